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

import com.landicorp.liu.comm.api.BluetoothCommParam;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.ClsUtils;
import com.landicorp.liu.comm.api.CommFrame;
import java.util.ArrayList;
import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds one Bluetooth link at a time; tryOpenDevice resets every per-connection field before it
 * connects, so a second open starts from a clean state.
 */
@SuppressLint("DefaultLocale")
public class BluetoothManager extends CommunicationManagerBase {

	private BluetoothAdapter mBtAdapter;

	/**
	 * Static, so every instance registers its broadcast receivers through the same context.
	 */
	private static Context mContext;

	/**
	 * Held for the whole of tryOpenDevice. Every return path there must unlock it.
	 */
	private Lock mSendingLock = null;

	/** 套接字锁 */
	private Lock msocketLock = null;

	/** 设备状态 */
	private boolean mOpenState = false;

	/** 发送 */
	private boolean mSendingState = false;

	private boolean mSetupConnectionSuccess = false;

	private ConditionVariable mSetupConnectionCondition = null;

	private ConditionVariable mSetupBondCondition = null;

	private CommunicationCallBack mCallback = null;

	private HandlerThread broadcastThread = null;
	
	private Handler broadcastHandler = null;
	
	private HandlerThread broadcastThreadConnect = null;
	
	private Handler broadcastHandlerConnect = null;
	
	/** 是否注册过蓝牙连接状态广播监听 */
	private boolean ConnectStateReceiverRegistered = false;

	private boolean readBlockFlag = false;

	/** 打开失败是否已返回 */
	private boolean openFailedReturned = false;

	/** bonded last time */
	private boolean bondedLastTime = false;
	
	/** LRC校验是否出错 */
	private boolean lrcError = false;

	private boolean isSearchComplete = false;

	/** 上一状态是否为已连接 */
	private boolean lastStateIsConnected = false;
	
	/**
	 * A value of 0 makes tryOpenDevice skip bonding and connect directly; -1 is the initial value.
	 */
	private short needPair = -1;
	
	/**
	 * Set to 0 when a connection goes ahead although bonding did not finish; tryOpenDevice resets
	 * it to -1.
	 */
	private short needPair_adjust = -1;

	private SetupConnectionThread mSetupConnectionThread = null;
	
	private CtrlThread mCtrlThread = null;

	/** 协议处理 */
	private UnpackDataThread mUnpackDataThread = null;

	private ConditionVariable mSetupThreadCancelCondition = null;

	private int repeatCount = 0;

	private String identifiers = null;

	private boolean reconnected = false;

	private int reconnectSendRepeatCount = 0;

	private boolean userCloseDevice = false;

	private boolean closeDevice = false;

	/**
	 * -1 until tryOpenDevice maps the caller's mode to MODE_MASTERSLAVE or MODE_DUPLEX.
	 */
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

	/**
	 * Parser state, buffers, frame and running LRC are reset together under unpackObjectLock_data,
	 * so each connection starts parsing at STX.
	 */
	private FrameState curUnpackState = FrameState.STX;

	private ArrayList<Byte> rawDataList = new ArrayList<>();

	private ArrayList<Byte> dataList = new ArrayList<>();

	private CommFrame commFrame = null;

	private byte calcLRC = 0;
	
	private Object unpackObjectLock_data = new Object();

	/** 是否中途退出打开设备 */
	private boolean isBreakOpenProcess = false;

	private boolean pairing = false;

    /** Unpack Frame process state */
	private enum FrameState {
		/**
		 * Frame parser states, one for each field; number and length each take a high state and a
		 * low state.
		 */
		STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX
	}

	/** 帧起始字节 */
	private static final byte STX = 0x02;

	/** 超时时间 */
	private static int mOpeningBreakTimeout = 60;
	
	/**
	 * Set to true only after a successful open.
	 */
	private boolean mCanSendFlag = false;
	
	private int mDeviceState_temp = -1;

	private boolean sOpenBluetoothSuccess = false;
	
	private ConditionVariable sOpenBluetoothCondition = null;

	private BluetoothAdapter mBluetoothAdapter = null;

	/**
	 * 尝试打开单个设备<br>
	 * @param identifiers
	 *             蓝牙设备地址
	 * @param bluetoothParam
	 *             蓝牙配置参数
	 * @param cb
	 *             通讯事件回调接口
	 * @param mode
	 *             通讯模式（0：主从模式；1：双工模式） <br>
	 * @return 0：打开设备成功,通讯口已连接.<br>
	 *         -1：地址码非法.<br>
	 *         -2：打开设备失败.<br>
	 *         -3：外部指定的模式错误，或等待连接超时 <br>
	 */
	public synchronized int tryOpenDevice(String identifiers,BluetoothCommParam bluetoothParam,CommunicationCallBack cb,CommunicationMode mode) {
		// Taken before anything else and released just before each return. Any new early return
		// must unlock it, or later opens and sends will wait forever.
		mSendingLock.lock();
		// An already open device returns 0 at once; the new address, callback and mode are
		// ignored.
		if (mOpenState) {
			mSendingLock.unlock();
			return 0;
		}

		BluetoothLog.w("BluetoothCommManager", "tryOpenDevice(identifiers,bluetoothParam,cb,mode)");
		BluetoothLog.w("BluetoothCommManager", "mac=" + identifiers);

		// An unknown mode returns -3 before any state or receiver is touched.
		if (mode == CommunicationMode.MODE_DUPLEX) {
			commMode = MODE_DUPLEX;
			BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--CommunicationMode=MODE_DUPLEX");
		} else if (mode == CommunicationMode.MODE_MASTERSLAVE) {
			commMode = MODE_MASTERSLAVE;
			BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--CommunicationMode=MODE_MASTERSLAVE");
		} else {
			BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--CommunicationMode error");
			mSendingLock.unlock();
			return -3;
		}

		// 停止查找设备
		isSearchComplete = true;
		
		super.stopSearchDevices();
		
		this.identifiers = identifiers;
		mCallback = cb;

		// whether reconnected
		reconnected = false;

		repeatCount = 0;
		reconnectSendRepeatCount = 0;
		
		mDeviceState_temp = -1;
		
		isreconnectOpen = false;

		// A fresh condition for each attempt, because the pairing wait sets this field to null
		// afterwards.
		mSetupBondCondition = new ConditionVariable();
		
		creabBondCount = 0;

		isBreakOpenProcess = false;

		readBlockFlag = false;
		
		pairing = false;

		// A new socket lock for each open attempt.
		msocketLock = new ReentrantLock();

		closeDevice = false;

		openFailedReturned = false;

		lrcError = false;

		lastStateIsConnected = false;

		bondState = 0;
		
		needPair_adjust = -1;

		isOpenWithPara = true;

		if (mScanTimeoutTimer != null) {
			BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--cancel mScanTimeoutTimer--6");
			mScanTimeoutTimer.cancel();
			mScanTimeoutTimer = null;
		}

		// init unpack dataStruct
        synchronized (unpackObjectLock_data) {
			curUnpackState = FrameState.STX;
	
			rawDataList.clear();
			dataList.clear();
			commFrame = new CommFrame();
			calcLRC = 0;
        }

		
		// Checked only after the state reset, so a rejected address still leaves cleared fields.
		// Android accepts only upper-case colon form, e.g. "00:11:22:AA:BB:CC".
		if (!BluetoothAdapter
				.checkBluetoothAddress(identifiers)) {
			BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--bluetooth device is not legal,"+identifiers);
			mSendingLock.unlock();
			return -1;
		}

		
		// mBluetoothAdapter must be set before this method runs.
		mBtAdapter = mBluetoothAdapter;
		BluetoothDevice btDev = mBtAdapter.getRemoteDevice(identifiers);
		
		
		btDevice = btDev;
		btDeviceCmp = btDev;
		
		
		if (!mBtAdapter.isEnabled()) {
			BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--Bluetooth is not open,opening now!");

			// A separate looper delivers the state broadcast, because this thread blocks waiting
			// for it below.
			HandlerThread hdthread = new HandlerThread("BluetoothOPThread");
			hdthread.start();
			Handler hd = new Handler(hdthread.getLooper());
			
			try {
				Thread.sleep(200);
			} catch (InterruptedException e3) {
				e3.printStackTrace();
			}

			try {
				// The receiver is registered before enable() so the STATE_CHANGED broadcast cannot
				// arrive unheard.
				mContext.registerReceiver(sBluezStateReceiver, new IntentFilter(
						BluetoothAdapter.ACTION_STATE_CHANGED), null, hd);
			} catch (IllegalStateException e3) {
				e3.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--IllegalStateException--1-5-");
				hdthread.quit();
				mSendingLock.unlock();
				return -2;
			} catch (Exception e3) {
				e3.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--registerReceiver-unknow Exception catched--15--");
				hdthread.quit();
				mSendingLock.unlock();
				return -2;
			}
			if (!mBtAdapter.enable()) {
				BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--Bluetooth is opening failed !");
				
				try {
					mContext.unregisterReceiver(sBluezStateReceiver);
				} catch (IllegalArgumentException e4) {
					BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--IllegalArgumentException");
				}catch (Exception e4) {
					BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--unknown Exception catched--41--");
				}
				
				hdthread.quit();
				
				mSendingLock.unlock();
				return -2;
			}

			// 等待回调，超时时间最长10秒
			sOpenBluetoothCondition.block(10000);
			// Closed so that the next wait blocks again. Success is read from
			// sOpenBluetoothSuccess, not from the result of block().
			sOpenBluetoothCondition.close();
			
			try {
				mContext.unregisterReceiver(sBluezStateReceiver);
			} catch (IllegalArgumentException e3) {
				BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--IllegalArgumentException");
			}catch (Exception e3) {
				BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--unknown Exception catched--42--");
			}
			
			hdthread.quit();

			if (!sOpenBluetoothSuccess) {
				mSendingLock.unlock();
				return -2;
			}
		}
		
		// 如果处于扫描的状态，停止扫描
		if (mBtAdapter.isDiscovering()) {
			BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--is discovering, cancelDisCovery");
			mBtAdapter.cancelDiscovery();
		}

		// The pairing broadcasts get their own looper because this thread blocks during the bond
		// wait and the connection wait.
		broadcastThread = new HandlerThread("landirobertbluetoothmangerbroadcastthread");
		broadcastThread.start();
		broadcastHandler = new Handler(broadcastThread.getLooper());

		// 注册蓝牙配对广播监听
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		// Highest priority, so this receiver sees ordered pairing broadcasts before other
		// receivers.
		filter.setPriority(Integer.MAX_VALUE);

		try {
			mContext.registerReceiver(bluetoothPairingRequest, filter, null, broadcastHandler);
		} catch (IllegalStateException e2) {
			e2.printStackTrace();
			BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--IllegalStateException--2-5-");
			broadcastThread.quit();
			mSendingLock.unlock();
			return -2;
		} catch (Exception e2) {
			e2.printStackTrace();
			BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--registerReceiver-unknow Exception catched--16--");
			broadcastThread.quit();
			mSendingLock.unlock();
			return -2;
		}
		
		
		userCloseDevice = false;
		
		BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--ConnectStateReceiverRegistered=" + ConnectStateReceiverRegistered);
		// The disconnect receiver is registered once and kept across opens. The unregister
		// beforehand tolerates a receiver that is not registered.
		if (!ConnectStateReceiverRegistered) {

			try {
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered = false;
			} catch (IllegalArgumentException e2) {
				BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--Receiver not registered--8--");
			} catch (Exception e2) {
				BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--unknown Exception catched--43--");
			}

			broadcastThreadConnect = new HandlerThread("landibluetoothmangerbroadcastthreadconnect");
			broadcastThreadConnect.start();
			broadcastHandlerConnect = new Handler(broadcastThreadConnect.getLooper());
			
			IntentFilter filterConnect = new IntentFilter();
			filterConnect.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			filterConnect.setPriority(Integer.MAX_VALUE);
			
			try {
				mContext.registerReceiver(bluetoothConnectStateRequest, filterConnect, null, broadcastHandlerConnect);
			} catch (IllegalStateException e2) {
				e2.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--IllegalStateException--3-5-");

				// Undoes what is already set up: the pairing receiver and its thread, and the new
				// connect thread.
				broadcastThread.quit();
				
				try {
					mContext.unregisterReceiver(bluetoothPairingRequest);
				} catch (IllegalArgumentException e1) {
					BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-5");
				} catch (Exception e1) {
					BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--unknown Exception catched--44--");
				}
				
				broadcastThreadConnect.quit();
				
				mSendingLock.unlock();
				return -2;
			} catch (Exception e2) {
				e2.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--registerReceiver-unknow Exception catched--17--");
				
				broadcastThread.quit();
				
				try {
					mContext.unregisterReceiver(bluetoothPairingRequest);
				} catch (IllegalArgumentException e1) {
					BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-5");
				} catch (Exception e1) {
					BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--unknown Exception catched--44--");
				}
				
				broadcastThreadConnect.quit();
				
				mSendingLock.unlock();
				return -2;
			}
			
			ConnectStateReceiverRegistered = true;
		}
		

		/*初始化参数*/
		BluetoothLog.w("BluetoothCommManager", "user indicate para:RfCommMethod="+bluetoothParam.XCP_getRfCommMethod()+",SleepTime="+bluetoothParam.XCP_getSleepTime()+",NeedPair="+bluetoothParam.XCP_getNeedPair()+",ParamNumber="+bluetoothParam.bluetoothParamNumber);

		// 使用调用者提供的蓝牙配置参数
		BluetoothCommParam btcp = new BluetoothCommParam(
				bluetoothParam.XCP_getRfCommMethod(),
				bluetoothParam.XCP_getSleepTime(),
				bluetoothParam.XCP_getNeedPair());
		// The parameter number is not a constructor argument, so it is copied separately.
		btcp.bluetoothParamNumber = bluetoothParam.bluetoothParamNumber;
		
		// 设置测试蓝牙参数
		setTestBluetoothParameter(true, btcp.bluetoothParamNumber);

		// 默认不是连接成功
		mSetupConnectionSuccess = false;

		// 将获取的对象实例关联到连接线程上，只是初始化
		mSetupConnectionThread = new SetupConnectionThread(btDev);

		// 停止查找设备
		BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback----cancelDiscovery");
		// Discovery is cancelled again here regardless of the earlier check.
		mBtAdapter.cancelDiscovery();
	    
		BluetoothLog.w("BluetoothCommManager", "phone model=" + Build.MODEL);
		
	    if(needPair == 0){
		    BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--par file indicate this phone can not pair here.");
		    
			mSetupConnectionThread.setDaemon(true);
		    mSetupConnectionThread.start();
		    setDeviceState(1);
	    }else if(btDev.getBondState() == BluetoothDevice.BOND_NONE) {
	    	bondedLastTime = false;
	    	
	    	try {
				// If createBond reports failure, the connection is still tried without a bond.
				if (!ClsUtils.createBond(btDev.getClass(), btDev)) {
					BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--ClsUtils.createBond fail.");
					
					mSetupConnectionThread.setDaemon(true);
				    mSetupConnectionThread.start();
				    setDeviceState(1);
				} else {
					BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--wait pair");
					/* 等待配对成功 */ 
					boolean ret = mSetupBondCondition.block(40*1000);
					mSetupBondCondition.close();
					mSetupBondCondition = null;

					if (btDev.getBondState() == BluetoothDevice.BOND_BONDED) {
						mSetupConnectionThread.setDaemon(true);
					    mSetupConnectionThread.start();
					    setDeviceState(1);
					} else {
						BluetoothLog.d("BluetoothCommManager", "pairing="+pairing+",block ret="+ret+",creabBondCount="+creabBondCount);

						// 配对中或配对结果已通知（且重试次数未达上限）时视为配对失败，否则直接尝试连接
						if (pairing || (ret && creabBondCount < 6)) {
							broadcastThread.quit();
							try {
								mContext.unregisterReceiver(bluetoothPairingRequest);
							} catch (IllegalArgumentException e2) {
								BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--13");
							} catch (Exception e2) {
								BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--unknown Exception catched--45--");
							}
							
							if(broadcastThreadConnect != null){
								broadcastThreadConnect.quit();
								broadcastThreadConnect = null;
							}else{
								BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--broadcastThreadConnect=null");
							}
							
							try {
								mContext.unregisterReceiver(bluetoothConnectStateRequest);
								ConnectStateReceiverRegistered = false;
							} catch (IllegalArgumentException e2) {
								BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--Receiver not registered--133--");
							} catch (Exception e2) {
								BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--unknown Exception catched--46--");
							}
							
							// 初始为未打开设备状态
							setDeviceState(0);

							// The setup thread is cancelled and then interrupted so it does not
							// keep running after the -2 return.
							if (mSetupConnectionThread != null) {
								mSetupConnectionThread.cancel();
								SetupConnectionThread thread_temp = mSetupConnectionThread;
								try {
									thread_temp.interrupt();
								} catch (Exception e) {
									BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:"+e);
								}
								mSetupConnectionThread = null;
							}
							
							try {
								Thread.sleep(100);
							} catch (InterruptedException e2) {
								e2.printStackTrace();
							}

							BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--pair timeout or pinCode wrong");
							mSendingLock.unlock();
							return -2;
						} else {
							// Marks this attempt as connecting without a completed bond.
							needPair_adjust = 0;
							
							mSetupConnectionThread.setDaemon(true);
						    mSetupConnectionThread.start();
						    setDeviceState(1);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--Exception e--ClsUtils.createBond fail.");
				
				// The rollback and -2 happen only when no setup thread exists; otherwise the
				// exception from bonding still leads to a connection attempt.
				if (mSetupConnectionThread == null) {	
					BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--mSetupConnectionThread=null--5--");
					
					broadcastThread.quit();
					try {
						mContext.unregisterReceiver(bluetoothPairingRequest);
					} catch (IllegalArgumentException e1) {
						BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--13");
					} catch (Exception e1) {
						BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--unknown Exception catched--45--");
					}
					
					if(broadcastThreadConnect != null){
						broadcastThreadConnect.quit();
						broadcastThreadConnect = null;
					}else{
						BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--broadcastThreadConnect=null");
					}
					
					try {
						mContext.unregisterReceiver(bluetoothConnectStateRequest);
						ConnectStateReceiverRegistered = false;
					} catch (IllegalArgumentException e1) {
						BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--Receiver not registered--133--");
					} catch (Exception e1) {
						BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--unknown Exception catched--46--");
					}
					
					// 初始为未打开设备状态
					setDeviceState(0);

					if (mSetupConnectionThread != null) {
						mSetupConnectionThread.cancel();
						SetupConnectionThread thread_temp = mSetupConnectionThread;
						try {
							thread_temp.interrupt();
						} catch (Exception e2) {
							BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:"+e2);
						}
						mSetupConnectionThread = null;
					}
					
					try {
						Thread.sleep(100);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}

					BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--mSetupConnectionThread=null,return -2");
					mSendingLock.unlock();
					return -2;
				}

				mSetupConnectionThread.setDaemon(true);
			    mSetupConnectionThread.start();
			    setDeviceState(1);
			}
		} else {
			bondedLastTime = true;
			
			BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--bonded last time, connect directly");
			
			mSetupConnectionThread.setDaemon(true);
		    mSetupConnectionThread.start();
		    setDeviceState(1);
		}

		// 等待连接结果
		long tmp_time1 = System.currentTimeMillis();
		// Waits up to mOpeningBreakTimeout seconds, 60 * 1000 = 60 000 ms by default. The outcome
		// is read from mSetupConnectionSuccess.
		mSetupConnectionCondition.block(mOpeningBreakTimeout * 1000);
		mSetupConnectionCondition.close();

		long tmp_time2 = System.currentTimeMillis();
		long diffTime = tmp_time2 - tmp_time1;

		// The pairing receiver is needed only until the connection result. The disconnect receiver
		// stays registered on success.
		broadcastThread.quit();
		
		try {
			mContext.unregisterReceiver(bluetoothPairingRequest);
		} catch (IllegalArgumentException e2) {
			BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--15");
		} catch (Exception e2) {
			BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--unknown Exception catched--47--");
		}
		
		if (mSetupConnectionSuccess) {
			// A break request made during the wait wins over a successful connection; resources
			// are released and -2 is returned.
			if (isBreakOpenProcess) {
				BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--connecting bluetooth failed,beacuse user BreakOpenProcess--5");
				closeResourceInner();
				mSendingLock.unlock();
				return -2;
			}

			// 启动控制线程
			BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--creat CtrlThread");
			
			// Both worker threads start before mOpenState is set, so the device is never reported
			// open without them.
			CtrlThread mCtrlThread = new CtrlThread();
			this.mCtrlThread = mCtrlThread;
			this.mCtrlThread.start();
			
			BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--creat UnpackDataThread");
			UnpackDataThread unpackDataThread = new UnpackDataThread();
			mUnpackDataThread = unpackDataThread;
			unpackDataThread.start();

			try {
				Thread.sleep(100);
			} catch (InterruptedException e4) {
				e4.printStackTrace();
			}

			// 设备已经打开
			mOpenState = true;

			// 可以进行数据发送了
			mSendingState = false;

			mCanSendFlag = true;

			// 设备已经连接
			setDeviceState(2);

			// 不再需要mSetupConnectionThread引用
			mSetupConnectionThread = null;

			BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--connecting bluetooth success");
			mSendingLock.unlock();
			return 0;
		} else {
			BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--mSetupConnectionSuccess="+mSetupConnectionSuccess);
			
			if(broadcastThreadConnect != null){
				broadcastThreadConnect.quit();
				broadcastThreadConnect = null;
			}else{
				BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--broadcastThreadConnect=null");
			}
			
			try {
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered = false;
			} catch (IllegalArgumentException e3) {
				BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--Receiver not registered--133--");
			} catch (Exception e3) {
				BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--unknown Exception catched--48--");
			}
			
			// Set before the state change to 0, so anything reacting to that state sees the
			// failure as already reported.
			openFailedReturned = true;

			// 初始为未打开设备状态
			setDeviceState(0);

			if (mSetupConnectionThread != null) {
				// cancel() runs on a helper thread and the wait is capped at 10 s, so a blocking
				// cancel cannot hold this call indefinitely. mSetupThreadCancelCondition must
				// already exist.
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
				} catch (Exception e2) {
					BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:"+e2);
				}
				mSetupConnectionThread = null;
			}

			try {
				Thread.sleep(100);
			} catch (InterruptedException e3) {
				e3.printStackTrace();
			}

			BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--connecting bluetooth failed");
			mSendingLock.unlock();
			
			// A wait that ran almost to the timeout counts as a connection timeout (-3); an
			// earlier failure returns -2. With 60 s, 60 000 ms > 59 000 gives -3. The 59 000
			// threshold is fixed and does not follow mOpeningBreakTimeout.
			if(diffTime > 59000){
				return -3;
			}else{
				return -2;
			}
		}
	}

	
}
