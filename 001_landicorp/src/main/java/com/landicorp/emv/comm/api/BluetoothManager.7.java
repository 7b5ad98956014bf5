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

/**
 * Bluetooth communication manager. openDevice is synchronized and also holds mSendingLock, so an
 * open cannot overlap another open or a send.
 */
@SuppressLint("DefaultLocale")
public class  BluetoothManager extends CommunicationManagerBase
{
	/**
	 * UI发送线程锁:如果发送栈被占用，则挂起等待。
	 */
	private Lock mSendingLock = null;
	/**
	 * 数据包拆包线程
	 */
	private UnpackDataThread mUnpackDataThread = null;
	/**
	 * 蓝牙设备通讯底层输入输出数据流锁。
	 */
	private Lock msocketLock = null;
	/**
	 * 设备打开状态标志
	 */
	private boolean mOpenState = false;
	/**
	 * 蓝牙设备开启发送(通讯)线程标志，此标志不对外接口。
	 */
	private boolean mSendingState = false;
	/**
	 * 蓝牙设备打开成功标志，true:打开成功，false:打开失败，此标志不对外接口。
	 */
	private boolean mSetupConnectionSuccess = false;
	/**
	 * 等待连接线程建立连接的条件变量
	 */
	private ConditionVariable mSetupConnectionCondition = null;
	/**
	 * 蓝牙设备连接建立线程
	 */
	private SetupConnectionThread mSetupConnectionThread = null;
	/**
	 * 蓝牙设备通讯控制(收和发)线程
	 */
	private CtrlThread mCtrlThread = null;
	/**
	 * 取消打开设备线程结束条件变量，挂起主打开设备线程，直到mSetupConnectionThread线程cancel成功(主线程和mSetupConnectionThread线程通信)
	 */
	private ConditionVariable mSetupThreadCancelCondition = null;
	/**
	 * 蓝牙设备的ACL链接广播侦听线程
	 */
	private HandlerThread broadcastThreadConnect = null;
	/**
	 * 蓝牙设备的ACL链接广播侦听处理Handler
	 */
	private Handler broadcastHandlerConnect = null;
	/**
	 * 蓝牙设备的广播侦听注册与解除注册标识
	 */
	private boolean ConnectStateReceiverRegistered = false;
	
	private boolean readBlockFlag = false;

	/**
	 * 通讯回调
	 */
	private CommunicationCallBack mCallback = null;


	// --------------------发送相关成员---------------------------
	private boolean mCanSendFlag = false;
	// --------------------发送相关成员---------------------------

	// --------------------业务代码相关----------------------
	private static final byte STX = 2; // 同步字节
	// --------------------业务代码相关----------------------

	// --------------------打开失败通知状态---------------------------
	/**
	 * 打开返回失败，true 表示已经报告过失败 false表示还没有报告过失败
	 */
	private boolean openFailedReturned = false;
	
	/**
	 * Set to true when the device was already bonded at open, and false when pairing had to be
	 * requested.
	 */
	private boolean bondedLastTime = false;
	// --------------------打开失败通知状态---------------------------

	private boolean lrcError = false;

	// --------------------------bluetooth search------------------------------
	private boolean isSearchComplete = false;
	/**
	 * 扫描蓝牙设备超时Timer
	 */
	private Timer mScanTimeoutTimer = null;
	// --------------------------bluetooth search------------------------------

	// --------------------------broadcast------------------------------
	/**
	 * 蓝牙监听线程
	 */
	private HandlerThread broadcastThread = null;
	/**
	 * 蓝牙监听线程处理句柄
	 */
	private Handler broadcastHandler = null;
	// --------------------------broadcast------------------------------

	// --------------------------解析数据dataList------------------------------
	private FrameState curUnpackState = FrameState.STX;
	// 帧解析状态机的状态枚举
	private enum FrameState {
		STX, // 同步字节
		FRAMETYPE, // 帧类型
		FRAMENUMBER_HI, // 帧序号高位
		FRAMENUMBER_LO, // 帧序号低位
		FRAMELENGTH_HI, // 帧长度高位
		FRAMELENGTH_LO, // 帧长度低位
		FRAMEDATA, // 帧数据区
		FRAMELRC, // LRC校验字
		FRAMEETX; // 结束字节
	}

	private ArrayList<Byte> rawDataList = new ArrayList<Byte>(); // 接收到的原始数据
	private ArrayList<Byte> dataList = new ArrayList<Byte>(); // 解析过程中的数据
	private CommFrame commFrame = null;
	private byte calcLRC = 0; // 计算出来的 lrc
	/**
	 * This lock guards the parse state from curUnpackState through calcLRC.
	 */
	private Object unpackObjectLock_data = new Object();
	// --------------------------解析数据dataList------------------------------
	
	
	//------------------蓝牙参数------------------
	/**
	 * BluetoothAdapter的对象
	 */
	private BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * Android的Context对象，用于注册广播
	 */
	private static Context mContext;
	private BluetoothAdapter mBtAdapter;

	/**
	 * openDevice sets this to 1.
	 */
	private int commMode = -1;
	private boolean isreconnectOpen = false;
	private int mDeviceState_temp = -1;
	private boolean reconnected = false;
	private int repeatCount = 0;
	private int reconnectSendRepeatCount = 0;

	private boolean userCloseDevice = false;
	private boolean closeDevice = false; // 关闭设备flag

	/**
	 * 自动打开蓝牙使用
	 */
	private boolean sOpenBluetoothSuccess = false;
	/**
	 * 等待蓝牙打开的条件变量
	 */
	private ConditionVariable sOpenBluetoothCondition;

	/**
	 * 打开设备唯一标识，根据此标识打开
	 */
	private String identifiers = null;
	private BluetoothDevice btDevice = null;
	private BluetoothDevice btDeviceCmp = null;
	
	/**
	 * A new condition is made on each open. It is set to null once the pairing wait ends.
	 */
	private ConditionVariable mSetupBondCondition = null;
	private boolean lastStateIsConnected = false;
	/**
	 * 蓝牙配对超时控制计数
	 */
	private int creabBondCount = 0;
	private int bondState = 0;
	
	private boolean pairing = false;
	/**
	 * 为0时不在此处配对，直接连接
	 */
	private short needPair = -1;
	/**
	 * Reset to -1 on each open. It becomes 0 only when pairing fails but the connection is tried
	 * anyway.
	 */
	private short needPair_adjust = -1;
	private boolean isOpenWithPara = false;

	/**
	 * 用户中断打开流程标志
	 */
	private boolean isBreakOpenProcess = false;
	//------------------蓝牙参数------------------
	
	
	// --------------------for test-----------------------
	private static boolean TestMode_notDelay = false;
	// 打开设备超时时间(秒)
	private static int mOpeningBreakTimeout = 60;
	// --------------------for test-----------------------

	@Override
	public synchronized int openDevice(String identifiers,
			CommunicationCallBack cb) {
		// Return codes are 0 when the device is open or was already open, -1 for an address that
		// fails the format check, -2 for any other failure, and -3 for a failed connection wait
		// longer than 59 s. The sending lock is held for the whole open, so senders wait until it
		// ends. Every return below must unlock it first.
		mSendingLock.lock();
		/**
		 * 设备已经打开，返回
		 */
		if (mOpenState) {
			// An open that is already in place returns at once, without resetting any state.
			mSendingLock.unlock();
			return 0;
		}

		BluetoothLog.w("BluetoothCommManager", "openDevice(identifiers,cb)");
		BluetoothLog.w("BluetoothCommManager","mac="+identifiers);
		BluetoothLog.w("BluetoothCommManager","commMode = MODE_DUPLEX");

		// Device search is stopped before connecting.
		isSearchComplete = true;
		super.stopSearchDevices();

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
		msocketLock = new ReentrantLock();
		
		closeDevice = false;
		openFailedReturned = false;
		lrcError = false;

		lastStateIsConnected = false;
		bondState = 0;
		needPair_adjust = -1;
		isOpenWithPara = false;
		// -----------------------下面的唯一原则是设备打开独占----------------------
		if (mScanTimeoutTimer != null) {
			BluetoothLog.w("BluetoothCommManager", "cancel mScanTimeoutTimer--3");
			mScanTimeoutTimer.cancel();
			mScanTimeoutTimer = null;
		}

		// The parser state is reset under the unpack lock so the unpack thread never reads a
		// half-cleared frame. After this, parsing restarts at STX with empty buffers and an LRC of
		// 0.
		synchronized (unpackObjectLock_data) {
			curUnpackState = FrameState.STX;
			rawDataList.clear();
			dataList.clear();
			commFrame = new CommFrame();
			calcLRC = 0;
		}
		// -----------------------上面的唯一原则是设备打开独占----------------------

		// 1.检查参数
		if (!BluetoothAdapter.checkBluetoothAddress(identifiers)) {
			BluetoothLog.e("BluetoothCommManager","bluetooth device is not legal,"+identifiers);
			mSendingLock.unlock();
			return -1;
		}

		// 获得蓝牙适配器对象

		mBtAdapter = this.mBluetoothAdapter;

		BluetoothDevice btDev = mBtAdapter.getRemoteDevice(identifiers);
		btDevice = btDev;
		btDeviceCmp = btDev;

		// 先打开蓝牙
		if (!mBtAdapter.isEnabled()) {
			BluetoothLog.e("BluetoothCommManager","Bluetooth is not open,opening now!");
			// Receiver callbacks run on this separate looper, because the calling thread blocks on
			// sOpenBluetoothCondition below and could not deliver them.
			HandlerThread hdthread = new HandlerThread("BluetoothOPThread");
			hdthread.start();
			Handler hd = new Handler(hdthread.getLooper());

		    try {  
			    Thread.sleep(200);  
		    } catch (InterruptedException e) {  
		        e.printStackTrace();  
		    }  

			// 2.注册监听蓝牙状态变化
			try {
				// The receiver is registered before enable() so that the state-change broadcast
				// cannot arrive unseen.
				mContext.registerReceiver(sBluezStateReceiver,
						new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),
						null, hd);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "IllegalStateException--1-2-");
				hdthread.quit();
				mSendingLock.unlock();
				return -2;
			} catch (Exception e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager","registerReceiver-unknow Exception catched--6--");
				hdthread.quit();
				mSendingLock.unlock();
				return -2;
			}

			// 3.打开蓝牙
			if (!mBtAdapter.enable()) {
				BluetoothLog.e("BluetoothCommManager","Bluetooth is opening failed !");
				try {
					mContext.unregisterReceiver(sBluezStateReceiver);
				} catch (IllegalArgumentException e) {
					BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
				} catch (Exception e) {
					BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--17--");
				}
				hdthread.quit();
				mSendingLock.unlock();
				return -2;
			}
			// 4.等待条件触发
			sOpenBluetoothCondition.block(10000);
			sOpenBluetoothCondition.close();

			try {
				mContext.unregisterReceiver(sBluezStateReceiver);
			} catch (IllegalArgumentException e) {
				BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
			} catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--18--");
			}
			hdthread.quit();

			if (!sOpenBluetoothSuccess) {
				mSendingLock.unlock();
				return -2;
			}
		}
		
		// A running discovery is cancelled before the connection attempt.
		if (mBtAdapter.isDiscovering()) {
			BluetoothLog.e("BluetoothCommManager","is discovering, cancelDisCovery");
			mBtAdapter.cancelDiscovery();
		}
		
		broadcastThread = new HandlerThread(
				"landirobertbluetoothmangerbroadcastthread");
		broadcastThread.start();
		broadcastHandler = new Handler(broadcastThread.getLooper());
		// 注册广播，广播执行线程为broadcastHandler
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
		filter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
		// Highest priority, so this receiver runs first for ordered broadcasts.
		filter.setPriority(Integer.MAX_VALUE);
		try {
			mContext.registerReceiver(bluetoothPairingRequest, filter, null,
					broadcastHandler);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			BluetoothLog.e("BluetoothCommManager", "IllegalStateException--2-2-");
			broadcastThread.quit();
			mSendingLock.unlock();
			return -2;
		} catch (Exception e) {
			e.printStackTrace();
			BluetoothLog
					.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--7--");
			broadcastThread.quit();
			mSendingLock.unlock();
			return -2;
		}

		userCloseDevice = false;

		BluetoothLog.w("BluetoothCommManager", "opendevice()--ConnectStateReceiverRegistered="
				+ ConnectStateReceiverRegistered);
		// When the flag is false, the receiver is unregistered first in case it is still
		// registered. An IllegalArgumentException here just means it was not registered.
		if (ConnectStateReceiverRegistered == false) {
			try {
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered = false;
			} catch (IllegalArgumentException e) {
				BluetoothLog.w("BluetoothCommManager", "Receiver not registered--8--");
			} catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--19--");
			}

			broadcastThreadConnect = new HandlerThread(
					"landibluetoothmangerbroadcastthreadconnect");
			broadcastThreadConnect.start();
			broadcastHandlerConnect = new Handler(
					broadcastThreadConnect.getLooper());
			// 注册广播，广播执行线程为broadcastHandlerConnect
			IntentFilter filterConnect = new IntentFilter();
			filterConnect
					.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
			filterConnect.setPriority(Integer.MAX_VALUE);

			try {
			mContext.registerReceiver(bluetoothConnectStateRequest,
					filterConnect, null, broadcastHandlerConnect);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				BluetoothLog
						.e("BluetoothCommManager", "IllegalStateException--3-2-");
				// On failure both receiver threads are quit and the pairing receiver registered
				// above is removed, so nothing stays registered.
				broadcastThread.quit();

				try {
					mContext.unregisterReceiver(bluetoothPairingRequest);
				} catch (IllegalArgumentException e2) {
					BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-2");
				} catch (Exception e3) {
					BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--20--");
				}

				
				broadcastThreadConnect.quit();
				mSendingLock.unlock();
				return -2;
			} catch (Exception e) {
				e.printStackTrace();
				BluetoothLog
						.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--8--");
				broadcastThread.quit();

				try {
					mContext.unregisterReceiver(bluetoothPairingRequest);
				} catch (IllegalArgumentException e2) {
					BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-2");
				} catch (Exception e3) {
					BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--20--");
				}

				broadcastThreadConnect.quit();
				mSendingLock.unlock();
				return -2;
			}
			ConnectStateReceiverRegistered = true;

		}
		// 5.创建连接线程
		mSetupConnectionSuccess = false;

		mSetupConnectionThread = new SetupConnectionThread(btDev);
		BluetoothLog.w("BluetoothCommManager", "opendevice()--cancelDiscovery");
		mBtAdapter.cancelDiscovery();

		BluetoothLog.w("BluetoothCommManager",
				"phone model=" + Build.MODEL);
		// A needPair of 0 skips pairing here and connects directly.
		if (needPair == 0) {
			// 不配对，直接启动连接线程
			BluetoothLog.w("BluetoothCommManager","par file indicate this phone can not pair here.");
			mSetupConnectionThread.setDaemon(true);
			mSetupConnectionThread.start();
			setDeviceState(1);

		} else if (btDev.getBondState() == BluetoothDevice.BOND_NONE) {
			bondedLastTime = false;

			try {
				// If the bond request cannot be sent, the connection is tried without pairing.
				if (!ClsUtils.createBond(btDev.getClass(), btDev)) {
					// 配对请求失败，直接连接
					BluetoothLog.e("BluetoothCommManager","ClsUtils.createBond fail.");
					mSetupConnectionThread.setDaemon(true);
					mSetupConnectionThread.start();
					setDeviceState(1);
				} else {
					BluetoothLog
							.w("BluetoothCommManager", "opendevice()--wait pair");
					// ret为false表示等待配对超时
					boolean ret = mSetupBondCondition.block(40000);
					mSetupBondCondition.close();
					mSetupBondCondition = null;
					if (btDev.getBondState() == BluetoothDevice.BOND_BONDED) {
						mSetupConnectionThread.setDaemon(true);
						mSetupConnectionThread.start();
						setDeviceState(1);
					} else {
						BluetoothLog.d("BluetoothCommManager", "pairing=" + pairing
								+ ",block ret=" + ret + ",creabBondCount="
								+ creabBondCount);
						// The open fails if pairing is still in progress, or if the condition was
						// opened while fewer than 6 bond attempts were counted. Otherwise
						// needPair_adjust is set to 0 and the connection is tried without a bond.
						if (pairing || (ret && creabBondCount < 6)) {
							broadcastThread.quit();
							try {
								mContext.unregisterReceiver(bluetoothPairingRequest);
							} catch (IllegalArgumentException e) {
								BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--4");
							} catch (Exception e) {
								BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--21--");
							}
							
							if (broadcastThreadConnect != null) {
								broadcastThreadConnect.quit();
								broadcastThreadConnect = null;
							} else {
								BluetoothLog.w("BluetoothCommManager",
										"broadcastThreadConnect=null");
							}
							
							try {
								mContext.unregisterReceiver(bluetoothConnectStateRequest);
								ConnectStateReceiverRegistered = false;
							} catch (IllegalArgumentException e) {
								BluetoothLog.w("BluetoothCommManager", "Receiver not registered--133--");
							} catch (Exception e) {
								BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--22--");
							}
							setDeviceState(0);

							// cancel all the connection
							if (mSetupConnectionThread != null) {
								// The thread was constructed but not started on this path.
								// Cancelling and interrupting it only releases what it holds.
								mSetupConnectionThread.cancel();
								SetupConnectionThread thread_temp = mSetupConnectionThread;
								try {
									thread_temp.interrupt();
								} catch (Exception e) {
									BluetoothLog.w("BluetoothCommManager",
											"Exception-1-thread_temp.interrupt Exception:"
													+ e);
								}
								mSetupConnectionThread = null;
							}

							// 这里为配对失败，需要等待使用者重新打开设备
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							BluetoothLog.e("BluetoothCommManager","opendevice--pair timeout or pinCode wrong");
							mSendingLock.unlock();
							return -2;

						} else {
							needPair_adjust = 0;
							mSetupConnectionThread.setDaemon(true);
							mSetupConnectionThread.start();
							setDeviceState(1);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				BluetoothLog
						.e("BluetoothCommManager", "Exception e--ClsUtils.createBond fail.");
				// mSetupConnectionThread was created before pairing began, so this cleanup runs
				// only if it has since become null. In the usual case the connection thread is
				// started even though createBond threw.
				if (mSetupConnectionThread == null) {
					BluetoothLog
							.e("BluetoothCommManager", "mSetupConnectionThread=null--2--");
					broadcastThread.quit();
					try {
						mContext.unregisterReceiver(bluetoothPairingRequest);
					} catch (IllegalArgumentException e2) {
						BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--4");
					} catch (Exception e3) {
						BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--21--");
					}

					if (broadcastThreadConnect != null) {
						broadcastThreadConnect.quit();
						broadcastThreadConnect = null;
					} else {
						BluetoothLog.w("BluetoothCommManager",
								"broadcastThreadConnect=null");
					}
					try {
						mContext.unregisterReceiver(bluetoothConnectStateRequest);
						ConnectStateReceiverRegistered = false;
					} catch (IllegalArgumentException e2) {
						BluetoothLog.w("BluetoothCommManager", "Receiver not registered--133--");
					} catch (Exception e3) {
						BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--22--");
					}
					setDeviceState(0);
					
					if (mSetupConnectionThread != null) {
						mSetupConnectionThread.cancel();
						SetupConnectionThread thread_temp = mSetupConnectionThread;
						try {
							thread_temp.interrupt();
						} catch (Exception e2) {
							BluetoothLog.w("BluetoothCommManager","Exception-1-thread_temp.interrupt Exception:"+ e2);
						}
						mSetupConnectionThread = null;
					}

					try {
						Thread.sleep(100);
					} catch (InterruptedException e2) {
						e2.printStackTrace();
					}
					BluetoothLog.e(
									"BluetoothCommManager",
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
			BluetoothLog.w("BluetoothCommManager",
					"bonded last time, connect directly");
			// already bonded, connect now.
			mSetupConnectionThread.setDaemon(true);
			mSetupConnectionThread.start();
			setDeviceState(1);
		}
		
		long tmp_time1 = System.currentTimeMillis();
		// Waits up to mOpeningBreakTimeout seconds (60 gives 60000 ms). The elapsed time is
		// measured to tell a timeout from a plain failure.
		mSetupConnectionCondition.block(mOpeningBreakTimeout * 1000);
		mSetupConnectionCondition.close();
		
		long tmp_time2 = System.currentTimeMillis();
		long diffTime = tmp_time2-tmp_time1;
		
	    TestMode_notDelay = false;// 打开设备后清除TestMode_notDelay
		// The pairing receiver is needed only while opening. Every path that reaches here quits
		// its thread and unregisters it.
		broadcastThread.quit();
		
		try {
			mContext.unregisterReceiver(bluetoothPairingRequest);
		} catch (IllegalArgumentException e) {
			BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--6");
		} catch (Exception e) {
			BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--23--");
		}
		
		// 6.启动控制线程与解析线程
		if (mSetupConnectionSuccess) {
			// A user break that arrives after the connection succeeds still fails the open.
			// closeResourceInner releases what was already set up.
			if (isBreakOpenProcess) {
				BluetoothLog.e(
						"BluetoothCommManager",
						"connecting bluetooth failed,beacuse user BreakOpenProcess--2");
				this.closeResourceInner();
				mSendingLock.unlock();
				return -2;
			} else {
				BluetoothLog.e("BluetoothCommManager","creat CtrlThread");
				mCtrlThread = new CtrlThread();
				mCtrlThread.start();

				BluetoothLog.e("BluetoothCommManager","creat UnpackDataThread");
				mUnpackDataThread = new UnpackDataThread();
				mUnpackDataThread.start();

				// The 100 ms pause gives the control and unpack threads time to start before the
				// device is reported open.
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Finishing
				mOpenState = true;
				mSendingState = false;
				mCanSendFlag = true;
				
				setDeviceState(2);

				mSetupConnectionThread = null;
				BluetoothLog.e("BluetoothCommManager","connecting bluetooth success");
				mSendingLock.unlock();
				return 0;
			}
		} else {
			BluetoothLog.e("BluetoothCommManager", "mSetupConnectionSuccess="
					+ mSetupConnectionSuccess);
			if (broadcastThreadConnect != null) {
				broadcastThreadConnect.quit();
				broadcastThreadConnect = null;
			} else {
				BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
			}

			try {
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered = false;
			} catch (IllegalArgumentException e) {
				BluetoothLog.w("BluetoothCommManager", "Receiver not registered--133--");
			} catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--24--");
			}

			// Records that this failure has already been reported.
			openFailedReturned = true;

			setDeviceState(0);

			// 1.停止连接线程
			if (mSetupConnectionThread != null) {
						//cancel socket
						new Thread() {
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
						} catch (Exception e) {
							BluetoothLog
									.w("BluetoothCommManager",
											"Exception-1-thread_temp.interrupt Exception:"
													+ e);
						}
						mSetupConnectionThread = null;
					}

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			BluetoothLog.e("BluetoothCommManager","connecting bluetooth failed");

			this.mSendingLock.unlock();
			// The 59000 ms cut-off does not follow mOpeningBreakTimeout. With the default of 60 s,
			// a wait of 59 s or more is reported as a timeout (-3), and a shorter one as a
			// connection failure (-2).
			if(diffTime>59000){//蓝牙打开超时,返回-3
				return -3;
			}else{//连接失败,返回-2
				return -2;
			}
		}

	}
}
