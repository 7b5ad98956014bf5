package com.landicorp.emv.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.ClsUtils;
import com.landicorp.liu.comm.api.CommFrame;
import java.util.ArrayList;
import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@SuppressLint("DefaultLocale")
public class BluetoothManager extends CommunicationManagerBase {
	private BluetoothAdapter mBtAdapter;
	private static Context mContext;
	private Lock mSendingLock = null;
	private Lock msocketLock = null;
	private boolean mOpenState = false;
	private boolean mSendingState = false;
	private boolean mSetupConnectionSuccess = false;
	private ConditionVariable mSetupConnectionCondition = null;
	private ConditionVariable mSetupBondCondition = null;
	private CommunicationCallBack mCallback = null;
	private HandlerThread broadcastThread = null;
	private Handler broadcastHandler = null;
	private HandlerThread broadcastThreadConnect = null;
	private Handler broadcastHandlerConnect = null;
	private boolean ConnectStateReceiverRegistered = false;
	private boolean readBlockFlag = false;
	private boolean openFailedReturned = false;
	private boolean bondedLastTime = false;
	private boolean lrcError = false;
	private boolean isSearchComplete = false;
	private boolean lastStateIsConnected = false;
	private short needPair = -1;
	private short needPair_adjust = -1;
	private SetupConnectionThread mSetupConnectionThread = null;
	private CtrlThread mCtrlThread = null;
	private UnpackDataThread mUnpackDataThread = null;
	private ConditionVariable mSetupThreadCancelCondition = null;
	private int repeatCount = 0;
	private String pinCode = "0000";
	private boolean needSetpin = false;
	private String identifiers = null;
	private boolean reconnected = false;
	private int reconnectSendRepeatCount = 0;
	private boolean userCloseDevice = false;
	private boolean closeDevice = false;
	private int commMode = -1;
	public static final int MODE_MASTERSLAVE = 0;
	public static final int MODE_DUPLEX = 1;
	private boolean isreconnectOpen = false;
	private BluetoothDevice btDevice = null;
	private BluetoothDevice btDeviceCmp = null;
	private int creabBondCount = 0;
	private int bondState = 0;
	private boolean isOpenWithPara = false;
	private Timer mScanTimeoutTimer = null;
	private FrameState curUnpackState = FrameState.STX;
	private ArrayList<Byte> rawDataList = new ArrayList<Byte>();
	private ArrayList<Byte> dataList = new ArrayList<Byte>();
	private CommFrame commFrame = null;
	private byte calcLRC = 0;
	private Object unpackObjectLock_data = new Object();
	private boolean isBreakOpenProcess = false;
	private boolean pairing = false;
	/**
	 * ASCII start-of-text byte, expected first in every frame.
	 */
	private static final byte STX = 2;

	/**
	 * Frame parser states in the order the fields arrive. A new open resets the parser to STX.
	 */
	private enum FrameState {
		STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX
	}

	private static boolean TestMode_notDelay = false;
	private static int mOpeningBreakTimeout = 60;

	private boolean mCanSendFlag = false;
	private int mDeviceState_temp = -1;
	private boolean sOpenBluetoothSuccess = false;
	private ConditionVariable sOpenBluetoothCondition = null;

	private BluetoothAdapter mBluetoothAdapter = null;

		/**
		 * Opens the link to the device at the given address and pairs with it first if needed.
		 * Returns 0 on success or if already open, -1 for an invalid address, -3 for an unknown
		 * mode or when the connect wait runs close to its full time, and -2 for every other
		 * failure.
		 */
		@Override
		public synchronized int openDeviceWithSetpin(String identifiers,
				String pinCode, CommunicationCallBack cb, CommunicationMode mode) {
			// mSendingLock is held for the whole open, so sends cannot run while it is in
			// progress. Every return path below must unlock it before returning.
			mSendingLock.lock();

			if(mOpenState){
				mSendingLock.unlock();
				return 0;
			}

			BluetoothLog.w ("BluetoothCommManager",
					"openDeviceWithSetpin(identifiers,pinCode,cb,mode)");

			BluetoothLog.w ("BluetoothCommManager", "mac=" + identifiers);

			if (mode == CommunicationMode.MODE_DUPLEX) {
				commMode = BluetoothManager.MODE_DUPLEX;
				BluetoothLog.w ("BluetoothCommManager",
						"opening device--CommunicationMode=MODE_DUPLEX");
			} else if (mode == CommunicationMode.MODE_MASTERSLAVE) {
				commMode = BluetoothManager.MODE_MASTERSLAVE;
				BluetoothLog.w ("BluetoothCommManager",
						"opening device--CommunicationMode=MODE_MASTERSLAVE");
			} else {
				BluetoothLog.w ("BluetoothCommManager",
						"opening device--CommunicationMode error");
				mSendingLock.unlock();
				// commMode is left unchanged when the mode is unknown.
				return -3;
			}

			// Device search is stopped before connecting.
			isSearchComplete = true;
			super.stopSearchDevices();
			needSetpin = true;
			this.pinCode = pinCode;
			this.identifiers = identifiers;
			mCallback = cb;

			reconnected = false;
			repeatCount = 0;
			reconnectSendRepeatCount = 0;
			mDeviceState_temp = -1;

			isreconnectOpen = false;
			mSetupBondCondition = new ConditionVariable();
			creabBondCount = 0;
			isBreakOpenProcess = false;
			readBlockFlag = false;
			pairing = false;
			msocketLock = new ReentrantLock();
			closeDevice = false;
			openFailedReturned = false;
			lrcError = false;
			lastStateIsConnected = false;
			bondState = 0;
			// Reset to -1 on every open. It is set to 0 only when no pairing prompt is seen during
			// this open.
			needPair_adjust = -1;//恢复needPair状态。

			isOpenWithPara = false;

			if(mScanTimeoutTimer != null) {
				BluetoothLog.w("BluetoothCommManager", "cancel mScanTimeoutTimer--5");
				mScanTimeoutTimer.cancel();
				mScanTimeoutTimer = null;
			}

			// The parser state is reset under the same lock the unpack thread uses, so that thread
			// never sees a half-reset frame. Every new open starts parsing from STX.
			synchronized(unpackObjectLock_data) {
				curUnpackState = FrameState.STX;
				rawDataList.clear();
				dataList.clear();
				commFrame = new CommFrame();
				calcLRC = 0;
			}

			// The address is checked after the fields are reset, but before any receiver is
			// registered. The -1 return therefore has nothing to undo.
			if (!BluetoothAdapter.checkBluetoothAddress(identifiers)) {
				BluetoothLog.e ("BluetoothCommManager",
						"bluetooth device is not legal," + identifiers);
				mSendingLock.unlock();
				return -1;
			}

			mBtAdapter = mBluetoothAdapter;
			BluetoothDevice btDev = mBtAdapter.getRemoteDevice(identifiers);
			btDevice = btDev;
			btDeviceCmp = btDev;

			if (!mBtAdapter.isEnabled()) {
				BluetoothLog.e ("BluetoothCommManager", "Bluetooth is not open,opening now!");
				// Listen for the adapter state change on its own thread while enabling Bluetooth
				HandlerThread hdthread = new HandlerThread("BluetoothOPThread");
				hdthread.start();
				Handler hd = new Handler(hdthread.getLooper());

				try{
					Thread.sleep(200);
				} catch(InterruptedException e3){
					e3.printStackTrace();
				}

				try {
					mContext.registerReceiver(sBluezStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), null, hd);
				} catch (IllegalStateException e3) {
					e3.printStackTrace();
					BluetoothLog.e ("BluetoothCommManager",
							"IllegalStateException--1-4-");
					hdthread.quit();
					mSendingLock.unlock();
					return -2;
				} catch(Exception e3){
					e3.printStackTrace();
					BluetoothLog.e ("BluetoothCommManager",
							"registerReceiver-unknow Exception catched--11--");
					hdthread.quit();
					mSendingLock.unlock();
					return -2;
				}

				if (!mBtAdapter.enable()) {
					BluetoothLog.e ("BluetoothCommManager", "Bluetooth is opening failed !");
					try {
						mContext.unregisterReceiver(sBluezStateReceiver);
					} catch (IllegalArgumentException e4) {
						BluetoothLog.w ("BluetoothCommManager",
								"IllegalArgumentException");
					} catch (Exception e4) {
						BluetoothLog.w ("BluetoothCommManager",
								"--unknown Exception catched--33--");
					}
					hdthread.quit();
					mSendingLock.unlock();
					return -2;
				}

				// Waits up to 10 s for the adapter to come on. The state receiver is unregistered
				// and its thread quit whether or not the adapter came on; only
				// sOpenBluetoothSuccess decides the result.
				sOpenBluetoothCondition.block(10000);
				sOpenBluetoothCondition.close();

				try {
					mContext.unregisterReceiver(sBluezStateReceiver);
				} catch (IllegalArgumentException e3) {
					BluetoothLog.w ("BluetoothCommManager",
							"IllegalArgumentException");
				} catch (Exception e3) {
					BluetoothLog.w ("BluetoothCommManager",
							"--unknown Exception catched--34--");
				}
				hdthread.quit();

				if (!sOpenBluetoothSuccess) {
					mSendingLock.unlock();
					return -2;
				}
			}


			// Discovery is cancelled before connecting.
			if (mBtAdapter.isDiscovering()) {
				BluetoothLog.e ("BluetoothCommManager",
						"is discovering, cancelDisCovery");
				mBtAdapter.cancelDiscovery();
			}

			broadcastThread = new HandlerThread(
					"landirobertbluetoothmangerbroadcastthread");
			broadcastThread.start();
			broadcastHandler = new Handler(broadcastThread.getLooper());

			IntentFilter filter = new IntentFilter();
			filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
			filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
			filter.setPriority(Integer.MAX_VALUE);

			try {

				mContext.registerReceiver(bluetoothPairingRequest, filter,
						null, broadcastHandler);
			} catch (IllegalStateException e2) {
				e2.printStackTrace();
				BluetoothLog.e ("BluetoothCommManager",
						"IllegalStateException--2-4-");
				broadcastThread.quit();
				mSendingLock.unlock();
				return -2;
			} catch(Exception e2){
				e2.printStackTrace();
				BluetoothLog.e ("BluetoothCommManager",
						"registerReceiver-unknow Exception catched--12--");
				broadcastThread.quit();
				mSendingLock.unlock();
				return -2;
			}


			userCloseDevice = false;

			BluetoothLog.w ("BluetoothCommManager",
					"opendeviceWithsetpin()--ConnectStateReceiverRegistered="
							+ ConnectStateReceiverRegistered);

			// Unregisters first because the flag may not match the real registration. An
			// IllegalArgumentException here only means nothing was registered.
			if (!ConnectStateReceiverRegistered) {
				try {
					mContext.unregisterReceiver(bluetoothConnectStateRequest);
					ConnectStateReceiverRegistered = false;
				} catch (IllegalArgumentException e2) {
					BluetoothLog.w ("BluetoothCommManager",
							"Receiver not registered--9--");
				}catch (Exception e2) {
					BluetoothLog.w ("BluetoothCommManager",
							"--unknown Exception catched--35--");
				}
				broadcastThreadConnect = new HandlerThread(
						"landibluetoothmangerbroadcastthreadconnect");
				broadcastThreadConnect.start();
				broadcastHandlerConnect = new Handler(
						broadcastThreadConnect.getLooper());

				IntentFilter filterConnect = new IntentFilter();
				filterConnect.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
				filterConnect.setPriority(Integer.MAX_VALUE);

				try{
					mContext.registerReceiver(bluetoothConnectStateRequest,
							filterConnect, null, broadcastHandlerConnect);
				} catch (IllegalStateException e2) {
					e2.printStackTrace();
					BluetoothLog.e ("BluetoothCommManager",
							"IllegalStateException--3-4-");
					// The connect-state receiver could not be registered, so the pairing receiver
					// and both handler threads set up earlier are released before returning.
					broadcastThread.quit();

					try {
						mContext.unregisterReceiver(bluetoothPairingRequest);
					} catch (IllegalArgumentException e1) {
						BluetoothLog.e ("BluetoothCommManager",
								"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-4");
					}catch (Exception e11) {
						BluetoothLog.w ("BluetoothCommManager",
								"--unknown Exception catched--36--");
					}

					broadcastThreadConnect.quit();
					mSendingLock.unlock();
					return -2;
				} catch(Exception e2){
					e2.printStackTrace();
					BluetoothLog.e ("BluetoothCommManager",
							"registerReceiver-unknow Exception catched--14--");
					broadcastThread.quit();

					try {
						mContext.unregisterReceiver(bluetoothPairingRequest);
					} catch (IllegalArgumentException e1) {
						BluetoothLog.e ("BluetoothCommManager",
								"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-4");
					}catch (Exception e11) {
						BluetoothLog.w ("BluetoothCommManager",
								"--unknown Exception catched--36--");
					}

					broadcastThreadConnect.quit();
					mSendingLock.unlock();
					return -2;
				}

				ConnectStateReceiverRegistered = true;
			}

			mSetupConnectionSuccess = false;
			mSetupConnectionThread = new SetupConnectionThread(btDev);

			BluetoothLog.w ("BluetoothCommManager",
					"opendevice()--cancelDiscovery");
			mBtAdapter.cancelDiscovery();

			BluetoothLog.w ("BluetoothCommManager",
					"phone model=" + Build.MODEL);
			// needPair == 0 skips bonding and connects directly.
			if (needPair == 0) {
				BluetoothLog.w ("BluetoothCommManager",
						"par file indicate this phone can not pair here.");
				mSetupConnectionThread.setDaemon(true);
				mSetupConnectionThread.start();
				setDeviceState(1);

			} else if (btDev.getBondState() == BluetoothDevice.BOND_NONE) {
				bondedLastTime = false;
				try {
					boolean createBondSuccess = ClsUtils.createBond(btDev
							.getClass(), btDev);
					if (!createBondSuccess) {
						BluetoothLog.e ("BluetoothCommManager",
								"ClsUtils.createBond fail.");
						mSetupConnectionThread.setDaemon(true);
						mSetupConnectionThread.start();
						setDeviceState(1);
					} else {
						BluetoothLog.w ("BluetoothCommManager",
								"opendevice()--wait pair");
						// Waits up to 40 s for the bond to finish. The condition is cleared to
						// null afterwards, so only this one wait uses it.
						boolean ret = mSetupBondCondition.block(40000);
						mSetupBondCondition.close();
						mSetupBondCondition = null;

						if (btDev.getBondState() == BluetoothDevice.BOND_BONDED) {
							mSetupConnectionThread.setDaemon(true);
							mSetupConnectionThread.start();
							setDeviceState(1);
						} else {
							BluetoothLog.d ("BluetoothCommManager", "pairing="
									+ pairing + ",block ret=" + ret
									+ ",creabBondCount=" + creabBondCount);

							// The pairing flag was never set and the 40 s wait ran out. This is
							// recorded as the phone showing no pairing prompt (needPair_adjust =
							// 0), and the connection is tried anyway.
							if (!pairing && !ret) {
								//记录没有弹出配对界面情况
								needPair_adjust = 0;
								mSetupConnectionThread.setDaemon(true);
								mSetupConnectionThread.start();
								setDeviceState(1);
							}
							else if (pairing || creabBondCount < 6) {

								broadcastThread.quit();

								try {
									mContext.unregisterReceiver(bluetoothPairingRequest);
								} catch (IllegalArgumentException e2) {
									BluetoothLog.e ("BluetoothCommManager",
											"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--10");
								} catch (Exception e2) {
									BluetoothLog.w ("BluetoothCommManager",
											"--unknown Exception catched--37--");
								}

								if (broadcastThreadConnect != null) {
									broadcastThreadConnect.quit();
									broadcastThreadConnect = null;
								} else {
									BluetoothLog.w ("BluetoothCommManager",
											"broadcastThreadConnect=null");
								}

								try {
									mContext.unregisterReceiver(bluetoothConnectStateRequest);
									ConnectStateReceiverRegistered = false;
								} catch (IllegalArgumentException e2) {
									BluetoothLog.w ("BluetoothCommManager",
											"Receiver not registered--133--");
								} catch (Exception e2) {
									BluetoothLog.w ("BluetoothCommManager",
											"--unknown Exception catched--38--");
								}
								setDeviceState(0);

								if (mSetupConnectionThread != null) {
									mSetupConnectionThread.cancel();
									SetupConnectionThread thread_temp = mSetupConnectionThread;
									try {
										thread_temp.interrupt();
									} catch (Exception e3) {
										BluetoothLog.w ("BluetoothCommManager",
												"Exception-1-thread_temp.interrupt Exception:" + e3);
									}
									mSetupConnectionThread = null;
								}
								try{
									Thread.sleep(100);
								} catch(InterruptedException e3){
									e3.printStackTrace();
								}

								BluetoothLog.e ("BluetoothCommManager",
										"opendevice--pair timeout or pinCode wrong");

								mSendingLock.unlock();
								return -2;
							}
							else{
								//记录没有弹出配对界面情况
								needPair_adjust = 0;
								mSetupConnectionThread.setDaemon(true);
								mSetupConnectionThread.start();
								setDeviceState(1);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					BluetoothLog.e ("BluetoothCommManager",
							"Exception e--ClsUtils.createBond fail.");
					// If bonding threw and no setup thread exists, open cleans up and fails.
					// Otherwise it still tries to connect without a bond.
					if (mSetupConnectionThread == null) {
						BluetoothLog.e ("BluetoothCommManager",
								"mSetupConnectionThread=null--4--");

						broadcastThread.quit();
						try {
							mContext.unregisterReceiver(bluetoothPairingRequest);
						} catch (IllegalArgumentException e11) {
							BluetoothLog.e ("BluetoothCommManager",
									"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--10");
						}catch (Exception e11) {
							BluetoothLog.w ("BluetoothCommManager",
									"--unknown Exception catched--37--");
						}

						if (broadcastThreadConnect != null) {
							broadcastThreadConnect.quit();
							broadcastThreadConnect = null;
						} else {
							BluetoothLog.w ("BluetoothCommManager",
									"broadcastThreadConnect=null");
						}
						try {
							mContext.unregisterReceiver(bluetoothConnectStateRequest);
							ConnectStateReceiverRegistered = false;
						} catch (IllegalArgumentException e11) {
							BluetoothLog.w ("BluetoothCommManager",
									"Receiver not registered--133--");
						} catch (Exception e11) {
							BluetoothLog.w ("BluetoothCommManager",
									"--unknown Exception catched--38--");
						}
						setDeviceState(0);

						if (mSetupConnectionThread != null) {
							mSetupConnectionThread.cancel();
							SetupConnectionThread thread_temp = mSetupConnectionThread;
							try {
								thread_temp.interrupt();
							} catch (Exception e11) {
								BluetoothLog.w ("BluetoothCommManager",
										"Exception-1-thread_temp.interrupt Exception:" + e11);
							}
							mSetupConnectionThread = null;
						}
						try{
							Thread.sleep(100);
						} catch(InterruptedException e11){
							e11.printStackTrace();
						}

						BluetoothLog.e ("BluetoothCommManager",
								"opendevice--mSetupConnectionThread=null,return -2");
						mSendingLock.unlock();
						return -2;
					}
					mSetupConnectionThread.setDaemon(true);
					mSetupConnectionThread.start();
					setDeviceState(1);
				}
			} else {
				bondedLastTime = true;
				BluetoothLog.w ("BluetoothCommManager",
						"bonded last time, connect directly");
				mSetupConnectionThread.setDaemon(true);
				mSetupConnectionThread.start();
				setDeviceState(1);
			}

			long tmp_time1 = System.currentTimeMillis();
			// mOpeningBreakTimeout is in seconds, so the default of 60 waits up to 60000 ms. The
			// time is measured around the wait so the failure path can tell a timeout apart from
			// an early failure.
			mSetupConnectionCondition.block(mOpeningBreakTimeout * 1000);
			mSetupConnectionCondition.close();
			long tmp_time2 = System.currentTimeMillis();
			long diffTime = tmp_time2 - tmp_time1;

			TestMode_notDelay = false;

			// The pairing receiver is needed only while the link is being set up, so it is removed
			// on both success and failure.
			broadcastThread.quit();
			try {
				mContext.unregisterReceiver(bluetoothPairingRequest);
			} catch (IllegalArgumentException e2) {
				BluetoothLog.e ("BluetoothCommManager",
						"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--12");
			}catch (Exception e2) {
				BluetoothLog.w ("BluetoothCommManager",
						"--unknown Exception catched--39--");
			}

			// The connection succeeded but the open process was broken off meanwhile. Resources
			// are closed and -2 is returned instead of 0.
			if(mSetupConnectionSuccess){
				if (isBreakOpenProcess) {
					BluetoothLog.e ("BluetoothCommManager",
							"connecting bluetooth failed,beacuse user BreakOpenProcess--4");
					closeResourceInner();
					mSendingLock.unlock();
					return -2;
				}

				BluetoothLog.e ("BluetoothCommManager", "creat CtrlThread");
				// The control and unpack threads are started, with a 100 ms pause, before
				// mOpenState is set. Sending is allowed only once both are running.
				mCtrlThread = new CtrlThread();
				mCtrlThread.start();//启动控制线程

				BluetoothLog.e ("BluetoothCommManager", "creat UnpackDataThread");
				mUnpackDataThread = new UnpackDataThread();
				mUnpackDataThread.start();
				try{
					Thread.sleep(100);
				} catch(InterruptedException e4){
					e4.printStackTrace();
				}

				// mOpenState is set last, so an open call that sees it true returns 0 without
				// touching a live connection.
				mOpenState = true;
				mSendingState = false;
				mCanSendFlag = true;


				// Device state 1 means the connection thread has started, 2 means connected and 0
				// means failed or closed.
				setDeviceState(2);
				mSetupConnectionThread = null;
				BluetoothLog.e ("BluetoothCommManager",
						"connecting bluetooth success");
				mSendingLock.unlock();
				return 0;
			}
			else{
				BluetoothLog.e ("BluetoothCommManager", "mSetupConnectionSuccess="+mSetupConnectionSuccess);
				if (broadcastThreadConnect != null) {
					broadcastThreadConnect.quit();
					broadcastThreadConnect = null;
				} else {
					BluetoothLog.w ("BluetoothCommManager",
							"broadcastThreadConnect=null");
				}
				//配对不成功，或者连接失败了，此时已经不需要监听蓝牙连接回调了。
				try{
					mContext.unregisterReceiver(bluetoothConnectStateRequest);
					ConnectStateReceiverRegistered = false;
				}catch (IllegalArgumentException e3) {
					BluetoothLog.w ("BluetoothCommManager",
							"Receiver not registered--133--");
				}catch (Exception e3) {
					BluetoothLog.w ("BluetoothCommManager",
							"--unknown Exception catched--40--");
				}

				// openFailedReturned is set before the state drops to 0.
				openFailedReturned = true;
				setDeviceState(0);
				if(mSetupConnectionThread != null){
					// cancel() runs on a separate thread, so a cancel that blocks can hold up open
					// for at most 10 s before the interrupt below.
					new Thread(){
						@Override
						public void run() {
							mSetupConnectionThread.cancel();
							mSetupThreadCancelCondition.open();
						}
					}.start();

					mSetupThreadCancelCondition.block(10000);
					mSetupThreadCancelCondition.close();

					SetupConnectionThread thread_temp = mSetupConnectionThread;
					try {
						thread_temp.interrupt();
					} catch (Exception e3) {
						BluetoothLog.w ("BluetoothCommManager",
								"Exception-1-thread_temp.interrupt Exception:" + e3);
					}
					mSetupConnectionThread = null;

				}

				try{
					Thread.sleep(100);
				}catch(InterruptedException e3){
					e3.printStackTrace();
				}

				BluetoothLog.e ("BluetoothCommManager",
						"connecting bluetooth failed");

				// The lock is released before the timeout check, so both failure codes return
				// unlocked.
				mSendingLock.unlock();

				// The 59000 ms threshold is fixed. With the default mOpeningBreakTimeout of 60 it
				// separates a wait that ran to its full time (-3) from an early failure (-2). If
				// the timeout is changed, this value does not follow it.
				if(diffTime>59000){
					return -3;
				}

				return -2;
			}

		}

}
