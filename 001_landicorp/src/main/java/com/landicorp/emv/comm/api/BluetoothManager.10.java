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
 * Bluetooth implementation of CommunicationManagerBase. mContext, mBluetoothAdapter, mSendingLock
 * and the ConditionVariable fields are used directly by openDevice without null checks, so they
 * must be set before it is called.
 */
@SuppressLint("DefaultLocale")
public class BluetoothManager  extends CommunicationManagerBase  {
	private BluetoothAdapter mBtAdapter = null;
	private static Context mContext = null;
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
	
	//for unpack
	private enum FrameState {
		STX,
		FRAMETYPE,
		FRAMENUMBER_HI,
		FRAMENUMBER_LO,
		FRAMELENGTH_HI,
		FRAMELENGTH_LO,
		FRAMEDATA,
		FRAMELRC,
		FRAMEETX
	}	
	/**
	 * Unpack state. openDevice resets it to STX, with both byte lists empty and the LRC at 0,
	 * while holding unpackObjectLock_data.
	 */
	private FrameState curUnpackState = FrameState.STX;
	private ArrayList<Byte> rawDataList = new ArrayList<Byte>();
	private ArrayList<Byte> dataList = new ArrayList<Byte>();	
	private CommFrame commFrame = null;
	private byte calcLRC = 0x00;
	private Object unpackObjectLock_data = new Object();

	private boolean isBreakOpenProcess = false;
	private boolean pairing = false;
	private static final byte STX = 2;
	private static boolean TestMode_notDelay = false;
	private static int mOpeningBreakTimeout = 60;

	private boolean mCanSendFlag = false;
	private int mDeviceState_temp = -1;
	private boolean sOpenBluetoothSuccess = false;
	private ConditionVariable sOpenBluetoothCondition = null;

    private BluetoothAdapter mBluetoothAdapter = null;  

	/**
	 * Opens the device with the given address. It returns 0 when connected or already open, and -1
	 * for an address that fails checkBluetoothAddress. It returns -3 for an unknown mode, or when
	 * the connect wait lasted more than 59 s. Every other failure returns -2. The method is
	 * synchronized and holds mSendingLock the whole time, so every return path must unlock it
	 * first, or the lock stays held.
	 */
	@Override	
	public synchronized int openDevice(String identifiers, CommunicationCallBack cb, CommunicationMode mode) {

		mSendingLock.lock();
		// A second open while already open is a no-op and is not an error.
		if (mOpenState){
			mSendingLock.unlock();
            return 0;
        }
		BluetoothLog.w("BluetoothCommManager", "openDevice(identifiers,cb,mode)");
		BluetoothLog.w("BluetoothCommManager", "mac="+identifiers);
		
		if(mode == CommunicationMode.MODE_DUPLEX){
			commMode = MODE_DUPLEX;
			BluetoothLog.w("BluetoothCommManager", "opening device--CommunicationMode=MODE_DUPLEX");
		}
		else if(mode == CommunicationMode.MODE_MASTERSLAVE){
			commMode = MODE_MASTERSLAVE;
			BluetoothLog.w("BluetoothCommManager", "opening device--CommunicationMode=MODE_MASTERSLAVE");
		}
		else{
			BluetoothLog.w("BluetoothCommManager", "opening device--CommunicationMode error");
			mSendingLock.unlock();
			return -3;
		}
		
		// Stop any running device search first, because a search competing with the connection can
		// disturb it.
		isSearchComplete = true;
		super.stopSearchDevices();
		
		// The per-open state is reset before the address is validated. Even a -1 return leaves
		// identifiers and the callback replaced and all flags cleared.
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
		needPair_adjust = -1;
		isOpenWithPara = false;
		// Cancel any pending scan timeout so it cannot fire while this open is in progress.
		if(mScanTimeoutTimer!=null){
			BluetoothLog.w("BluetoothCommManager","cancel mScanTimeoutTimer--6");
			mScanTimeoutTimer.cancel();
			mScanTimeoutTimer = null;
		} 
		// Reset under the unpack lock so a running unpack thread never sees a half-cleared frame.
		synchronized(unpackObjectLock_data){
			curUnpackState = FrameState.STX;
			rawDataList.clear();
			dataList.clear();
			commFrame = new CommFrame();
			calcLRC = 0x00;
		}
				

		// checkBluetoothAddress accepts only the "XX:XX:XX:XX:XX:XX" form with uppercase hex
		// letters. A lowercase address is rejected with -1.
		if (!BluetoothAdapter.checkBluetoothAddress(identifiers)) { // 检查蓝牙地址是否有效
			BluetoothLog.e("BluetoothCommManager", "bluetooth device is not legal,"+identifiers);
			mSendingLock.unlock();
			return -1;
			
        }

		mBtAdapter = mBluetoothAdapter;
		BluetoothDevice btDev = mBtAdapter.getRemoteDevice(identifiers);
		btDevice = btDev;
		btDeviceCmp = btDev;

		//check bt status and register bt Receiver;
		if (!mBtAdapter.isEnabled()) {
			BluetoothLog.e("BluetoothCommManager", "Bluetooth is not open,opening now!");

			// The state receiver runs on its own looper thread, so the broadcast can still be
			// delivered while this thread is blocked on sOpenBluetoothCondition.
			HandlerThread hdthread = new HandlerThread("BluetoothOPThread");
			hdthread.start();
			Handler hd = new Handler(hdthread.getLooper()); 
			try {
				Thread.sleep(200);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			// The receiver is registered before enable() so that the STATE_CHANGED broadcast
			// cannot arrive before anyone is listening.
			try {
				mContext.registerReceiver(sBluezStateReceiver, new IntentFilter(
						BluetoothAdapter.ACTION_STATE_CHANGED),null,hd);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "IllegalStateException--1-5-");
				hdthread.quit();
				mSendingLock.unlock();
				return -2;
			} catch (Exception e){
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--15--");
				hdthread.quit();
				mSendingLock.unlock();
				return -2;
			}
			if (!mBtAdapter.enable()) {
				BluetoothLog.e("BluetoothCommManager", "Bluetooth is opening failed !");
				try {
					mContext.unregisterReceiver(sBluezStateReceiver);
				} catch (IllegalArgumentException e1) {
					BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
				} catch (Exception e1){
					BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--41--");
				}
				hdthread.quit();
				mSendingLock.unlock();
				return -2;
			}
			// This waits at most 10 s for the adapter to turn on. close() re-arms the condition
			// for the next open. The outcome is read from sOpenBluetoothSuccess, not from the
			// block result.
			sOpenBluetoothCondition.block(10*1000);
			sOpenBluetoothCondition.close();			
			try {
				mContext.unregisterReceiver(sBluezStateReceiver);
			} catch (IllegalArgumentException e1) {
				BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
			} catch (Exception e1){
				BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--42--");
			}
			hdthread.quit();
			if(!sOpenBluetoothSuccess){
				mSendingLock.unlock();
				return -2;
			}
		}

		// Discovery is cancelled before connecting, because an active discovery slows down or
		// breaks connections.
		if (mBtAdapter.isDiscovering()) {
			BluetoothLog.e("BluetoothCommManager", "is discovering, cancelDisCovery");
			mBtAdapter.cancelDiscovery();
		}

		// Pairing and bond broadcasts are handled on broadcastThread rather than the caller's
		// looper, so they still arrive while this method blocks on mSetupBondCondition or
		// mSetupConnectionCondition.
		broadcastThread = new HandlerThread("landirobertbluetoothmangerbroadcastthread");
		broadcastThread.start();
		broadcastHandler = new Handler(broadcastThread.getLooper());

		/* monitor PAIRING_REQUEST and BOND_STATE_CHANGED for bluetoothPairingRequest */
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		// Maximum priority means this receiver gets ordered broadcasts such as PAIRING_REQUEST
		// before other receivers.
		filter.setPriority(Integer.MAX_VALUE);
		try {
			mContext.registerReceiver(bluetoothPairingRequest, filter, null, broadcastHandler);
			BluetoothLog.w("BluetoothCommManager", "bluetoothPairingRequest is registered");
		} catch (IllegalStateException e) {
			e.printStackTrace();
			BluetoothLog.e("BluetoothCommManager", "IllegalStateException--2-5-");
			broadcastThread.quit();
			try {
				mContext.unregisterReceiver(bluetoothPairingRequest);
				BluetoothLog.w("BluetoothCommManager", "bluetoothPairingRequest is unregistered when differing handler happens");
			} catch (IllegalArgumentException e1){
				BluetoothLog.w("BluetoothCommManager", "Receiver not registered--8--");
			} catch (Exception e1){
				BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--43--");
			}
			mSendingLock.unlock();
			return -2;
		}  catch (Exception e){
			e.printStackTrace();
			BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--16--");
			broadcastThread.quit();
			mSendingLock.unlock();
			return -2;
		}
		userCloseDevice = false;
		BluetoothLog.w("BluetoothCommManager","opendevice()--ConnectStateReceiverRegistered="+ConnectStateReceiverRegistered);
		// Any earlier registration is dropped first. IllegalArgumentException here only means
		// nothing was registered, and it is ignored.
		if(!ConnectStateReceiverRegistered){
			try{
			    mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered = false;
			} catch (IllegalArgumentException e){
				BluetoothLog.w("BluetoothCommManager", "Receiver not registered--8--");
			} catch (Exception e){
				BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--43--");
			}
			broadcastThreadConnect = new HandlerThread("landibluetoothmangerbroadcastthreadconnect");
			broadcastThreadConnect.start();
			broadcastHandlerConnect = new Handler(broadcastThreadConnect.getLooper());
            IntentFilter filterConnect = new IntentFilter();
            // Only ACL disconnects are watched, on a separate thread from the pairing receiver.
            filterConnect.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            filterConnect.setPriority(Integer.MAX_VALUE);
            try {
		        mContext.registerReceiver(bluetoothConnectStateRequest,filterConnect,null,broadcastHandlerConnect);
            }catch (IllegalStateException e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "IllegalStateException--3-5-");
				broadcastThread.quit();
				try {
					mContext.unregisterReceiver(bluetoothPairingRequest);
					BluetoothLog.w("BluetoothCommManager", "bluetoothPairingRequest is unregistered when illegalStateException happens in registering connect receiver");
				} catch (IllegalArgumentException e2){
					BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-5");
				}  catch (Exception e2){
					BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--44--");
				}
				broadcastThreadConnect.quit();
				mSendingLock.unlock();
				return -2;
			}  catch (Exception e){
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--17--");
				broadcastThread.quit();
				try {
					mContext.unregisterReceiver(bluetoothPairingRequest);
					BluetoothLog.w("BluetoothCommManager", "bluetoothPairingRequest is unregistered when registering connect receiver fails");
				} catch (IllegalArgumentException e2){
					BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-5");
				}  catch (Exception e2){
					BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--44--");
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

		BluetoothLog.w("BluetoothCommManager", "phone model="+Build.MODEL);
		// When needPair is 0, bonding is skipped and the connect thread starts straight away.
		if(needPair==0){
			BluetoothLog.w("BluetoothCommManager", "par file indicate this phone can not pair here.");
			mSetupConnectionThread.setDaemon(true);
			mSetupConnectionThread.start();
			setDeviceState(1);
		}
		else if ( btDev.getBondState() == BluetoothDevice.BOND_NONE ) {
	    	bondedLastTime = false;
	    	try {
	    		// If createBond reports failure, the code still tries a direct connect instead of
	    		// giving up.
	    		if(!ClsUtils.createBond(btDev.getClass(), btDev)){
	    			BluetoothLog.e("BluetoothCommManager", "ClsUtils.createBond fail.");
	    			mSetupConnectionThread.setDaemon(true);
					mSetupConnectionThread.start();
					setDeviceState(1);
	    		}
	    		else{
	    			BluetoothLog.w("BluetoothCommManager", "opendevice()--wait pair");
	    			// This waits up to 40 s for the pairing receiver to open mSetupBondCondition.
	    			// The field is nulled afterwards, so the condition is used once per open.
	    			boolean ret = mSetupBondCondition.block(40*1000);
					mSetupBondCondition.close();
					mSetupBondCondition = null; 
					if (btDev.getBondState() == BluetoothDevice.BOND_BONDED){
						mSetupConnectionThread.setDaemon(true);
						mSetupConnectionThread.start();
						setDeviceState(1);
					}
	    			else{
	    				BluetoothLog.d("BluetoothCommManager", "pairing="+pairing+",block ret="+ret+",creabBondCount="+creabBondCount);
	    				// pairing failed: still pairing, or signalled without bonding before too many bond attempts
	    				if(pairing || (ret && creabBondCount<6)){
	    					// Teardown order is the pairing thread and receiver first, then the
	    					// connect-state thread and receiver, then the device state, then the
	    					// connect thread.
	    					broadcastThread.quit();
	    					try {
	    						mContext.unregisterReceiver(bluetoothPairingRequest);
	    						BluetoothLog.w("BluetoothCommManager", "bluetoothPairingRequest is unregistered when pairing fails");
	    					} catch (IllegalArgumentException e){
	    						BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--13");
	    					}  catch (Exception e){
	    						BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--45--");
	    					}
	    					
	    					if (broadcastThreadConnect==null){
								BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
							}else{
								broadcastThreadConnect.quit();
								broadcastThreadConnect = null;
							}
							
							try{
								mContext.unregisterReceiver(bluetoothConnectStateRequest);
								ConnectStateReceiverRegistered = false;
							} catch (IllegalArgumentException e){
								BluetoothLog.w("BluetoothCommManager", "Receiver not registered--133--");
							} catch (Exception e){
								BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--46--");
							}
							
	    					setDeviceState(0);

	    					if (mSetupConnectionThread != null) {
	    							mSetupConnectionThread.cancel();

	    							SetupConnectionThread thread_temp = mSetupConnectionThread;
	    							try {
	    								thread_temp.interrupt();
	    							} catch (Exception e){
	    								BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:"+e);
	    							}

	    								mSetupConnectionThread = null;
	    						}

	    					try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
	    					
	    					BluetoothLog.e("BluetoothCommManager", "opendevice--pair timeout or pinCode wrong");
	    					mSendingLock.unlock();
							return -2;
	    				}
	    				
	    				{
	    					// A bond that did not form here is not treated as fatal.
	    					// needPair_adjust is set to 0 and a plain connect is attempted.
	    					needPair_adjust = 0;	
	    					
							mSetupConnectionThread.setDaemon(true);
							mSetupConnectionThread.start();
							setDeviceState(1);
	    				}
	    			}
	    		}
         	} catch( Exception e) {
        	 	// An exception from the bond step falls back to a direct connect whenever the
        	 	// connect thread object still exists. Otherwise it tears down and returns -2, the
        	 	// same way a pairing failure does.
        	 	e.printStackTrace();
        	 	BluetoothLog.e("BluetoothCommManager", "Exception e--ClsUtils.createBond fail.");
        	 	if (mSetupConnectionThread != null){
	        	 	mSetupConnectionThread.setDaemon(true);
	        	 	mSetupConnectionThread.start();
	        	 	setDeviceState(1);
        	 	}
        	 	else{
        	 		BluetoothLog.e("BluetoothCommManager", "mSetupConnectionThread=null--5--");
        	 		broadcastThread.quit();
        	 		try {
						mContext.unregisterReceiver(bluetoothPairingRequest);
						BluetoothLog.w("BluetoothCommManager", "bluetoothPairingRequest is unregistered when active pairing fails");
					} catch (IllegalArgumentException e2){
						BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--13");
					} catch (Exception e3){
						BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--45--");
					}
					
    				if (broadcastThreadConnect==null){
						BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
					}else{
						broadcastThreadConnect.quit();
						broadcastThreadConnect = null;
					}
    				
		        	try{
						mContext.unregisterReceiver(bluetoothConnectStateRequest);
						ConnectStateReceiverRegistered = false;
					} catch (IllegalArgumentException e3) {
						BluetoothLog.w("BluetoothCommManager", "Receiver not registered--133--");
					} catch (Exception e3){
						BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--46--");
					}
		        	
		        	setDeviceState(0);

	        		if (mSetupConnectionThread != null) {
	        				mSetupConnectionThread.cancel();

	        				SetupConnectionThread thread_temp = mSetupConnectionThread;
	        				try {
	        					thread_temp.interrupt();
	        				} catch (Exception e3){
	        					BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:"+e3);
	        				}

	        					mSetupConnectionThread = null;
	        			}
	        		
	        		try
					{
						Thread.sleep(100);
					} catch (InterruptedException ee)
					{
						ee.printStackTrace();
					}
					
	        		BluetoothLog.e("BluetoothCommManager", "opendevice--mSetupConnectionThread=null,return -2");
	        		mSendingLock.unlock();
					return -2;
        	 	}
         	}
		} else {
			bondedLastTime = true;
			BluetoothLog.w("BluetoothCommManager", "bonded last time, connect directly");
			mSetupConnectionThread.setDaemon(true);
			mSetupConnectionThread.start();
			setDeviceState(1);
		}

		/** wait for the connection thread, at most mOpeningBreakTimeout seconds */
		long tmp_time1 = System.currentTimeMillis();
		// With the default 60 s timeout this is a 60,000 ms wait. diffTime records how long the
		// wait actually took, and that value later chooses between -2 and -3.
		mSetupConnectionCondition.block(mOpeningBreakTimeout*1000);
		mSetupConnectionCondition.close();
		long tmp_time2 = System.currentTimeMillis();
		long diffTime = tmp_time2 - tmp_time1;
		TestMode_notDelay = false;
		
		// The pairing receiver is only needed while connecting, so it is removed on both the
		// success and failure paths. The disconnect receiver stays registered only on success.
		broadcastThread.quit();
		try {
			mContext.unregisterReceiver(bluetoothPairingRequest);
			BluetoothLog.w("BluetoothCommManager", "bluetoothPairingRequest is unregistered in the main branch");
		} catch (IllegalArgumentException e1){
			BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--15");
		} catch (Exception e1){
			BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--47--");
		}
		
		if(mSetupConnectionSuccess){
			// A request to break the open wins even over a connection that succeeded. The
			// resources are closed and -2 is returned.
			if(isBreakOpenProcess){
				BluetoothLog.e("BluetoothCommManager", "connecting bluetooth failed,beacuse user BreakOpenProcess--5");
				closeResourceInner();
				mSendingLock.unlock();
				return -2;
			}
			/** connecting bluetooth success */
			BluetoothLog.e("BluetoothCommManager", "creat CtrlThread");
			// The control and unpack threads start before mOpenState is set. So once the open
			// state is visible, the reader threads already exist.
			mCtrlThread = new CtrlThread();
			mCtrlThread.start();
			BluetoothLog.e("BluetoothCommManager", "creat UnpackDataThread");
			mUnpackDataThread = new UnpackDataThread();
			mUnpackDataThread.start();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mOpenState = true;
			mSendingState = false;
			mCanSendFlag = true;
			// Device state goes to 1 once the connect thread starts, to 2 here on success, and to
			// 0 on every failure path.
			setDeviceState(2);
			mSetupConnectionThread = null;
			
			BluetoothLog.e("BluetoothCommManager", "connecting bluetooth success");

			mSendingLock.unlock();
			return 0;//连接成功
		} 
		else{
			BluetoothLog.e("BluetoothCommManager", "mSetupConnectionSuccess="+mSetupConnectionSuccess);
			if (broadcastThreadConnect==null){
				BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
			}else{
				broadcastThreadConnect.quit();
				broadcastThreadConnect = null;
			}
			
			try{
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered = false;
			} catch (IllegalArgumentException e2){
				BluetoothLog.w("BluetoothCommManager", "Receiver not registered--133--");
			} catch (Exception e2){
				BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--48--");
			}
			
			openFailedReturned = true;
			setDeviceState(0);

			if (mSetupConnectionThread != null) {
				
				// cancel() runs on a helper thread and the wait for it is capped at 10 s, so a
				// cancel that hangs cannot stall openDevice indefinitely.
				new Thread() {

					@Override
					public void run() {
						mSetupConnectionThread.cancel();
						mSetupThreadCancelCondition.open();
					}

				}.start();
				mSetupThreadCancelCondition.block(1000*10);
				mSetupThreadCancelCondition.close();

					SetupConnectionThread thread_temp = mSetupConnectionThread;
					try {
						thread_temp.interrupt();
					} catch (Exception e2){
						BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:"+e2);
					}

						mSetupConnectionThread = null;
				}
			
			try
			{
				Thread.sleep(100);
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			BluetoothLog.e("BluetoothCommManager", "connecting bluetooth failed");
			mSendingLock.unlock();
			// For example, a wait of 59,500 ms or longer returns -3, and a connect thread that
			// failed after 5,000 ms returns -2.
			if (diffTime>(59*1000))
			{
				// waited nearly the whole timeout: report -3
				return -3;
			}
			else{
				return -2;
			}
		}
	}
}
