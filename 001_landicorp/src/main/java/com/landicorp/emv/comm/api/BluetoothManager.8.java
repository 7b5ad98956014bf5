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
public class BluetoothManager extends CommunicationManagerBase
{
	/**
	 * Assigned from mBluetoothAdapter at each open. It is never assigned independently.
	 */
	private BluetoothAdapter mBtAdapter;// same with mBluetoothAdapter
	private static Context mContext;

	// thread related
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
	// 连接状态监控
	private HandlerThread broadcastThreadConnect = null;
	private Handler broadcastHandlerConnect = null;
	private boolean ConnectStateReceiverRegistered = false;

	private boolean readBlockFlag = false;

	private boolean openFailedReturned = false;
	private boolean bondedLastTime = false;

	private boolean lrcError = false;
	private boolean isSearchComplete = false;
	private boolean lastStateIsConnected = false;

	/**
	 * -1 means no preference. 0 makes the open skip bonding.
	 */
	private short needPair = -1;
	private short needPair_adjust = -1;
	private SetupConnectionThread mSetupConnectionThread = null;
	private CtrlThread mCtrlThread = null;
	// 数据拆包线程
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
	private boolean isreconnectOpen = false;
	private BluetoothDevice btDevice = null;
	private BluetoothDevice btDeviceCmp = null;
	private int creabBondCount = 0;
	private int bondState = 0;
	private boolean isOpenWithPara = false;
	private Timer mScanTimeoutTimer = null;

	/* 拆包，数据校验 */
	private enum FrameState
	{
		/**
		 * The states are listed in the order a frame is read: start byte, type, two-byte number,
		 * two-byte length, data, LRC, end byte.
		 */
		STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX
	}

	;

	private FrameState curUnpackState = FrameState.STX;
	private ArrayList<Byte> rawDataList = new ArrayList<Byte>();
	private ArrayList<Byte> dataList = new ArrayList<Byte>();

	private CommFrame commFrame = null;
	private byte calcLRC = 0;
	private Object unpackObjectLock_data = new Object();

	private boolean isBreakOpenProcess = false;
	private boolean pairing = false;

	/**
	 * Start-of-frame byte. The unpacker begins in state STX and waits for this value.
	 */
	private static final byte STX = 0X02;

	private static boolean TestMode_notDelay = false;
	// seconds to wait for the connection setup
	private static int mOpeningBreakTimeout = 60;

	private BluetoothAdapter mBluetoothAdapter = null;

	/**打开蓝牙设备，同时设置配对信息*/

	@Override
	public synchronized int openDeviceWithSetpin(String identifiers, String pinCode, CommunicationCallBack cb)
	{

		mSendingLock.lock();
		if (mOpenState)
		{
			mSendingLock.unlock();
			return 0;
		}
		BluetoothLog.w("BluetoothCommManager", "openDeviceWithSetpin(identifiers,pinCode,cb)");
		BluetoothLog.w("BluetoothCommManager", "mac=" + identifiers);
		BluetoothLog.w("BluetoothCommManager", "commMode = MODE_DUPLEX");

		isSearchComplete = true;
		super.stopSearchDevices();

		needSetpin = true;
		this.pinCode = pinCode;
		this.identifiers = identifiers;

		mCallback = cb;

		reconnected = false;
		repeatCount = 0;
		reconnectSendRepeatCount = 0;
		commMode = 1;
		mDeviceState_temp = -1;

		isreconnectOpen = false;
		mSetupBondCondition = new ConditionVariable();

		creabBondCount = 0;
		isBreakOpenProcess = false;
		readBlockFlag = false;
		pairing = false;
		// A new socket lock is created on every open, so a lock held by an earlier session is not
		// shared with this one.
		msocketLock = new ReentrantLock();
		closeDevice = false;
		openFailedReturned = false;
		lrcError = false;

		lastStateIsConnected = false;
		bondState = 0;

		needPair_adjust = -1;
		isOpenWithPara = false;
		if (mScanTimeoutTimer != null)
		{
			BluetoothLog.w("BluetoothCommManager", "cancel mScanTimeoutTimer--4");
			mScanTimeoutTimer.cancel();
			mScanTimeoutTimer = null;
		}

		// 拆包动作
		synchronized (unpackObjectLock_data)
		{
			curUnpackState = FrameState.STX;
			rawDataList.clear();
			dataList.clear();
			commFrame = new CommFrame();
			calcLRC = (byte) 0x00;
		}

		// Android accepts only the 17-character, colon-separated, upper-case hexadecimal form.
		// Anything else returns -1 before any state is touched.
		if (!BluetoothAdapter.checkBluetoothAddress(identifiers))
		{
			BluetoothLog.e("BluetoothCommManager", "bluetooth device is not legal," + identifiers);
			mSendingLock.unlock();
			return -1;
		}
		mBtAdapter = mBluetoothAdapter;
		BluetoothDevice btDev = mBtAdapter.getRemoteDevice(identifiers);
		btDevice = btDev;
		btDeviceCmp = btDev;

		if (!mBtAdapter.isEnabled())
		{
			BluetoothLog.e("BluetoothCommManager", "Bluetooth is not open,opening now!");
			// The broadcast is delivered on a separate looper because this thread blocks on
			// sOpenBluetoothCondition. A receiver that ran on this thread could not run until the
			// wait ended.
			HandlerThread hdthread = new HandlerThread("BluetoothOPThread");
			hdthread.start();
			Handler hd = new Handler(hdthread.getLooper());
			try
			{
				Thread.sleep(200);
			}
			catch (InterruptedException e2)
			{
				e2.printStackTrace();
			}

			// 注册蓝牙开启广播
			try
			{
				// The receiver is registered before enable(), so the state-change broadcast cannot
				// arrive unobserved.
				mContext.registerReceiver(sBluezStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), null, hd);
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "IllegalStateException--1-3-");
				hdthread.quit();
				mSendingLock.unlock();
				return -2;
			}
			catch (Exception e7)
			{
				e7.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--9--");
				hdthread.quit();
				mSendingLock.unlock();
				return -2;
			}
			if (!mBtAdapter.enable())
			{

				BluetoothLog.e("BluetoothCommManager", "Bluetooth is opening failed !");
				try
				{
					mContext.unregisterReceiver(sBluezStateReceiver);
				}
				catch (IllegalArgumentException e3)
				{
					BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
				}
				catch (Exception e4)
				{
					BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--25--");
				}
				hdthread.quit();
				mSendingLock.unlock();
				return -2;
			} else
			{
				// Waits up to 10000 ms for the adapter to come on. The outcome is taken from
				// sOpenBluetoothSuccess after the wait, whether or not the wait timed out.
				sOpenBluetoothCondition.block(10 * 1000);
				sOpenBluetoothCondition.close();
				try
				{
					mContext.unregisterReceiver(sBluezStateReceiver);
				}
				catch (IllegalArgumentException e3)
				{
					BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
				}
				catch (Exception e4)
				{
					BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--26--");
				}
				hdthread.quit();
				if (!sOpenBluetoothSuccess)
				{
					mSendingLock.unlock();
					return -2;
				}

			}
		}
		if (mBtAdapter.isDiscovering())
		{
			BluetoothLog.e("BluetoothCommManager", "is discovering, cancelDisCovery");
			mBtAdapter.cancelDiscovery();
		}
		// Pairing broadcasts are handled on their own thread so they can run while this method is
		// blocked in the 40 s and 60 s waits.
		broadcastThread = new HandlerThread("landirobertbluetoothmangerbroadcastthread");
		broadcastThread.start();
		broadcastHandler = new Handler(broadcastThread.getLooper());
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		// Maximum priority puts this receiver first among ordered receivers of these actions.
		filter.setPriority(Integer.MAX_VALUE);
		try
		{
			mContext.registerReceiver(bluetoothPairingRequest, filter, null, broadcastHandler);
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
			BluetoothLog.e("BluetoothCommManager", "IllegalStateException--2-3-");
			broadcastThread.quit();
			mSendingLock.unlock();
			return -2;
		}
		catch (Exception e9)
		{
			e9.printStackTrace();
			BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--10--");
			broadcastThread.quit();
			mSendingLock.unlock();
			return -2;
		}
		userCloseDevice = false;
		BluetoothLog.w("BluetoothCommManager", "opendeviceWithsetpin()--ConnectStateReceiverRegistered=" + ConnectStateReceiverRegistered);
		/*
		 * 增加远端监控，仅当未注册远端监控时，进行注册
		 */
		if (!ConnectStateReceiverRegistered)
		{
			// Any earlier registration is removed before registering again.
			// IllegalArgumentException here only means none existed.
			try
			{
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered = false;
			}
			catch (IllegalArgumentException e6)
			{

				BluetoothLog.w("BluetoothCommManager", "Receiver not registered--9--");
			}
			catch (Exception e8)
			{
				BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--27--");
			}

			// 远端状态监控
			broadcastThreadConnect = new HandlerThread("landibluetoothmangerbroadcastthreadconnect");
			broadcastThreadConnect.start();
			broadcastHandlerConnect = new Handler(broadcastThreadConnect.getLooper());
			IntentFilter filterConnect = new IntentFilter();
			filterConnect.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

			filterConnect.setPriority(Integer.MAX_VALUE);
			try
			{
				mContext.registerReceiver(bluetoothConnectStateRequest, filterConnect, null, broadcastHandlerConnect);
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "IllegalStateException--3-3-");
				// Undoes what was set up before this point, including the pairing receiver and
				// both handler threads, before returning -2.
				broadcastThread.quit();
				try
				{
					mContext.unregisterReceiver(bluetoothPairingRequest);
				}
				catch (IllegalArgumentException e3)
				{
					BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-3");
				}
				catch (Exception e4)
				{
					BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--28--");
				}
				broadcastThreadConnect.quit();
				mSendingLock.unlock();
				return -2;
			}
			catch (Exception e5)
			{
				e5.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--11--");
				broadcastThread.quit();
				try
				{
					mContext.unregisterReceiver(bluetoothPairingRequest);
				}
				catch (IllegalArgumentException e3)
				{
					BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-3");
				}
				catch (Exception e4)
				{
					BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--28--");
				}
				broadcastThreadConnect.quit();
				mSendingLock.unlock();
				return -2;
			}

			ConnectStateReceiverRegistered = true;
		}
		mSetupConnectionSuccess = false;
		mSetupConnectionThread = new SetupConnectionThread(btDev);
		BluetoothLog.w("BluetoothCommManager", "opendevice()--cancelDiscovery");
		mBtAdapter.cancelDiscovery();
		BluetoothLog.w("BluetoothCommManager", "phone model=" + Build.MODEL);

		// needPair of 0 skips bonding entirely and connects straight away.
		if (needPair == 0)
		{
			BluetoothLog.w("BluetoothCommManager", "par file indicate this phone can not pair here.");
			mSetupConnectionThread.setDaemon(true);
			mSetupConnectionThread.start();
			setDeviceState(1);
		} else if (btDev.getBondState() == BluetoothDevice.BOND_NONE)
		{
			bondedLastTime = false;
			try
			{
				if (!ClsUtils.createBond(btDev.getClass(), btDev))
				{
					BluetoothLog.e("BluetoothCommManager", "ClsUtils.createBond fail.");
					mSetupConnectionThread.setDaemon(true);
					mSetupConnectionThread.start();
					setDeviceState(1);
				} else
				{
					// 等待收到配对广播后再连接
					BluetoothLog.w("BluetoothCommManager", "opendevice()--wait pair");
					// Waits up to 40000 ms for the bond broadcast. ret is false only on timeout.
					// The condition is dropped afterwards, so later broadcasts no longer have one
					// to open.
					boolean ret = mSetupBondCondition.block(40 * 1000);
					mSetupBondCondition.close();
					mSetupBondCondition = null;
					if (btDev.getBondState() == BluetoothDevice.BOND_BONDED)
					{
						mSetupConnectionThread.setDaemon(true);
						mSetupConnectionThread.start();
						setDeviceState(1);
					} else
					{
						BluetoothLog.d("BluetoothCommManager", "pairing=" + pairing + ",block ret=" + ret + ",creabBondCount=" + creabBondCount);
						// The 40 s wait timed out and no pairing was seen, so the connection is
						// attempted without a bond and needPair_adjust is set to 0.
						if (!pairing && !ret)
						{
							needPair_adjust = 0;
							mSetupConnectionThread.setDaemon(true);
							mSetupConnectionThread.start();
							setDeviceState(1);
						} else
						{
							// Reached when the bond did not complete. If pairing is still in
							// progress or creabBondCount is below 6, the open is torn down and
							// returns -2. Otherwise the code falls through and connects without a
							// bond.
							if (pairing || creabBondCount < 6)
							{
								// pair failed
								broadcastThread.quit();
								try
								{
									mContext.unregisterReceiver(bluetoothPairingRequest);
								}
								catch (IllegalArgumentException e4)
								{
									BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--7");
								}
								catch (Exception e5)
								{
									BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--29--");
								}
								if (broadcastThreadConnect != null)
								{
									broadcastThreadConnect.quit();
									broadcastThreadConnect = null;
								} else
								{
									BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
								}

								try
								{
									mContext.unregisterReceiver(bluetoothConnectStateRequest);
									ConnectStateReceiverRegistered = false;
								}
								catch (IllegalArgumentException e6)
								{
									BluetoothLog.w("BluetoothCommManager", "Receiver not registered--133--");
								}
								catch (Exception e7)
								{
									BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--30--");
								}

								setDeviceState(0);
								if (mSetupConnectionThread != null)
								{
									mSetupConnectionThread.cancel();
									SetupConnectionThread thread_temp = mSetupConnectionThread;
									try
									{
										thread_temp.interrupt();
									}
									catch (Exception e23)
									{
										BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + e23);
									}
									mSetupConnectionThread = null;
								}
								try
								{
									Thread.sleep(100);
								}
								catch (InterruptedException e)
								{
									e.printStackTrace();
								}
								BluetoothLog.e("BluetoothCommManager", "opendevice--pair timeout or pinCode wrong");
								mSendingLock.unlock();
								return -2;
							}
							needPair_adjust = 0;
							mSetupConnectionThread.setDaemon(true);
							mSetupConnectionThread.start();
							setDeviceState(1);
						}
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "Exception e--ClsUtils.createBond fail.");

				// Reached when an exception escapes the bonding calls. Without a setup thread
				// there is nothing to start, so everything is torn down and -2 is returned.
				if (mSetupConnectionThread == null)
				{
					BluetoothLog.e("BluetoothCommManager", "mSetupConnectionThread=null--3--");

					broadcastThread.quit();
					try
					{
						mContext.unregisterReceiver(bluetoothPairingRequest);
					}
					catch (IllegalArgumentException e3)
					{
						BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--7");
					}
					catch (Exception e4)
					{
						BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--29--");
					}
					if (broadcastThreadConnect != null)
					{
						broadcastThreadConnect.quit();
						broadcastThreadConnect = null;
					} else
					{
						BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
					}

					try
					{
						mContext.unregisterReceiver(bluetoothConnectStateRequest);
						ConnectStateReceiverRegistered = false;
					}
					catch (IllegalArgumentException e3)
					{
						BluetoothLog.w("BluetoothCommManager", "Receiver not registered--133--");
					}
					catch (Exception e4)
					{
						BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--30--");
					}

					setDeviceState(0);
					if (mSetupConnectionThread != null)
					{
						mSetupConnectionThread.cancel();
						SetupConnectionThread thread_temp = mSetupConnectionThread;
						try
						{
							thread_temp.interrupt();
						}
						catch (Exception e25)
						{
							BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + e25);
						}
						mSetupConnectionThread = null;
					}
					try
					{
						Thread.sleep(100);
					}
					catch (InterruptedException e2)
					{
						e2.printStackTrace();
					}
					BluetoothLog.e("BluetoothCommManager", "opendevice--mSetupConnectionThread=null,return -2");
					mSendingLock.unlock();
					return -2;
				}
				mSetupConnectionThread.setDaemon(true);
				mSetupConnectionThread.start();
				setDeviceState(1);
			}
		} else
		{
			bondedLastTime = true;
			BluetoothLog.w("BluetoothCommManager", "bonded last time, connect directly");
			mSetupConnectionThread.setDaemon(true);
			mSetupConnectionThread.start();
			setDeviceState(1);
		}
		long tmp_time1 = System.currentTimeMillis();
		// Waits up to mOpeningBreakTimeout seconds for the setup thread to report. The result is
		// read from mSetupConnectionSuccess, not from the return value of block.
		mSetupConnectionCondition.block(mOpeningBreakTimeout * 1000);
		mSetupConnectionCondition.close();

		long tmp_time2 = System.currentTimeMillis();

		long diffTime = tmp_time2 - tmp_time1;

		TestMode_notDelay = false;

		// The pairing receiver is only needed while opening, so it is removed on both outcomes.
		// The disconnect receiver stays registered only on success.
		broadcastThread.quit();
		try
		{
			mContext.unregisterReceiver(bluetoothPairingRequest);
		}
		catch (IllegalArgumentException e3)
		{
			BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--9");
		}
		catch (Exception e4)
		{
			BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--31--");
		}

		if (mSetupConnectionSuccess)
		{
			// A break requested during the wait overrides a successful connection, and the
			// resources are released.
			if (isBreakOpenProcess)
			{
				BluetoothLog.e("BluetoothCommManager", "connecting bluetooth failed,beacuse user BreakOpenProcess--3");
				closeResourceInner();
				mSendingLock.unlock();
				return -2;
			}
			BluetoothLog.e("BluetoothCommManager", "creat CtrlThread");
			mCtrlThread = new CtrlThread();
			mCtrlThread.start();
			BluetoothLog.e("BluetoothCommManager", "creat UnpackDataThread");
			mUnpackDataThread = new UnpackDataThread();
			mUnpackDataThread.start();
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			// The open state is published only after both worker threads have started, so senders
			// never see an open link with no threads behind it.
			mOpenState = true;
			mSendingState = false;
			mCanSendFlag = true;
			setDeviceState(2);
			mSetupConnectionThread = null;
			BluetoothLog.e("BluetoothCommManager", "connecting bluetooth success");
			mSendingLock.unlock();
			return 0;
		} else
		{
			BluetoothLog.e("BluetoothCommManager", "mSetupConnectionSuccess=" + mSetupConnectionSuccess);
			if (broadcastThreadConnect != null)
			{
				broadcastThreadConnect.quit();
				broadcastThreadConnect = null;
			} else
			{
				BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
			}

			try
			{
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered = false;
			}
			catch (IllegalArgumentException e3)
			{
				BluetoothLog.w("BluetoothCommManager", "Receiver not registered--133--");
			}
			catch (Exception e5)
			{
				BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--32--");
			}

			openFailedReturned = true;
			setDeviceState(0);
			if (mSetupConnectionThread != null)
			{
				// cancel runs on its own thread so a cancel that blocks cannot hold this method
				// for more than the 10 s wait below.
				new Thread()
				{
					@Override
					public void run()
					{
						mSetupConnectionThread.cancel();
						mSetupThreadCancelCondition.open();
					}
				}.start();
				mSetupThreadCancelCondition.block(10 * 1000);
				mSetupThreadCancelCondition.close();
				SetupConnectionThread thread_temp = mSetupConnectionThread;
				try
				{
					thread_temp.interrupt();
				}
				catch (Exception e52)
				{
					BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + e52);
				}
				mSetupConnectionThread = null;

			}
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			BluetoothLog.e("BluetoothCommManager", "connecting bluetooth failed");
			mSendingLock.unlock();

			if (diffTime > 59000)// 当配对时间大于59秒时，则认为是超时的
			{
				return -3;
			}
			return -2;

		}
	}

	/**
	 * Set true only after a successful open.
	 */
	private boolean mCanSendFlag = false;
	private int mDeviceState_temp = -1;
	
	/**
	 * Read once the 10 s wait for the adapter to switch on has ended.
	 */
	private boolean sOpenBluetoothSuccess = false;

	private ConditionVariable sOpenBluetoothCondition = null;
}
