package com.landicorp.emv.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.landicorp.liu.comm.api.BluetoothCommParam;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.CRC16;
import com.landicorp.liu.comm.api.ClsUtils;
import com.landicorp.liu.comm.api.CommData;
import com.landicorp.liu.comm.api.CommFrame;
import com.landicorp.liu.comm.api.CommParamLoader;
import com.landicorp.liu.comm.api.FrameParseException;
import com.landicorp.liu.comm.api.FrameUtil;
import com.landicorp.liu.comm.api.ResultCode;
import com.landicorp.util.Util;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@SuppressLint("DefaultLocale")
public class BluetoothManager extends CommunicationManagerBase{

    public static interface PasskeyCallBack {
        public void onPasskey(int passkey);
    }

    private static final String DEBUG_TAG = "BluetoothCommManager";
    
    private static String libManagerVersion="1.6.8.0121";
    
    private boolean bAbroadVersion = true ;
    
    private BluetoothAdapter mBtAdapter;
    /**
     * This field is static, so every instance shares the context of the most recently constructed
     * manager.
     */
    private static Context mContext;
    private Lock mSendingLock = null;
    private Lock msocketLock = null;
    private boolean mOpenState = false;
    private boolean mSendingState = false;
    private boolean mSetupConnectionSuccess = false;
    private ConditionVariable mSetupConnectionCondition = null;
    private ConditionVariable mSetupBondCondition = null;
    private ConditionVariable mCloseDeviceCondition = new ConditionVariable();
    private ConditionVariable mShutDownCondition = null;
    private int mCancelCount = 0;
    private int mShutDownCount = 0;
	
	private long mAckTimeout = 1000;
    private long mDataTimeout = 5000;
    
    
    private CommunicationCallBack mCallback = null;
    
    
    /**
     * This is the standard Serial Port Profile UUID used for RFCOMM serial links.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
     
    /**
     * These platform action and extra names are written as literal strings rather than taken from
     * BluetoothDevice.
     */
    private static final String PAIRING_REQUEST = "android.bluetooth.device.action.PAIRING_REQUEST";  
    public static final String EXTRA_PAIRING_VARIANT = "android.bluetooth.device.extra.PAIRING_VARIANT";  
    
    private HandlerThread broadcastThread = null;
    private Handler broadcastHandler = null;
    
    
    /**
     * The default bounds cover the full short range, from -32768 to 32767.
     */
    private short mLowRSSI = (short) 0x8000;
    private short mHighRSSI = (short) 0x7FFF;
    
    private static final String CONNECT_STATE_REQUEST ="android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED";
    private HandlerThread broadcastThreadConnect = null;
    private Handler broadcastHandlerConnect = null;
    private boolean ConnectStateReceiverRegistered= false;
    private boolean readBlockFlag = false;
    private boolean openFailedReturned = false;
    private boolean bondedLastTime = false;
    private boolean lrcError =false;
    private boolean isSearchComplete = false;
    private boolean lastStateIsConnected = false;
    
    private static final String TAG_BLUETOOTH_STRING =  "bluetooth"  ;
    private static final String  PATH_RESOURCE_STRING =  "com/landicorp/liu/comm/api/BluetoothCommParams.xml" ;
    
    private short rfCommMethod = -1;
    private short sleepTime = -1;
    private short needPair = -1;
    private short needPair_adjust = -1;
    private SetupConnectionThread mSetupConnectionThread = null;
    private ExchangeThread mExchangeThread = null;
    private CtrlThread mCtrlThread = null;
    private Handler mCtrlHandler = null;
    private UnpackDataThread mUnpackDataThread = null;
    private Handler mUnpackDataHandler = null;
    private ConditionVariable mSetupThreadCancelCondition = null;
    private BluetoothCommParam mBluetoothCommParameter = null;
    
    private int repeatCount = 0;
    private int repeatCount_wrongACK = 0;
    
    private ConditionVariable mDownloadSendCondVar = null;
    
    private static final int REPEAT_TIMES_MAX = 3;
    
    private CommData commdata = null;
    private int mRcvDataFrameNumNow = 75536;
    private int mRcvDataFrameNumLast = 75536;
    
    private String pinCode = "0000";
    private boolean needSetpin = false;
    private boolean defaultNeedSetpin = false;
    private String identifiers = null;
    private boolean reconnected = false;
    private int reconnectSendRepeatCount = 0;
    private boolean userCloseDevice = false;
    private boolean closeDevice = false ;
    
    
    
    private Timer mWaitAckTimeoutTimer = null;
    
    
    private Timer mWaitDataTimeoutTimer = null;
    
    
    private long mTransferTimeStart = 0;
    
    
    private int commMode = -1;
    public final static int MODE_MASTERSLAVE = 0;
    public final static int MODE_DUPLEX = 1;
    private boolean isExchanging = false;
    
    private boolean isreconnectOpen= false;
    
    private BluetoothDevice btDevice = null;
    private BluetoothDevice btDeviceCmp = null;
    
    private int creabBondCount = 0;
    private int bondState = 0;
    private boolean isOpenWithPara = false;
    private Timer mScanTimeoutTimer = null;
    
    private Set<BluetoothDevice> bondedDevices = null;
    
    
    /**
     * This bundles one send request: the payload, its timeout, the callback to report to, and
     * whether it is a download.
     */
    private class ExchangeInfo
    {
    	List<Byte> dataList = null;
    	long timeout = 0;
    	CommunicationCallBack cbBack = null;
    	boolean isDownload = false;
    }
    
    
    private boolean mCanSendFlag = false;
    
    private int mDeviceState;
    private int mDeviceState_temp = -1;
    
    private final static int STATE_DISCONNECT = 0;
    private final static int STATE_CONNECTING = 1;
    private final static int STATE_CONNECTED = 2;  
    private final static int STATE_SENDING = 3;  
    private final static int STATE_RECVING = 4; 
    private final static int STATE_CANCEL = 5; 
    private final static int STATE_CLOSING = 6; 

    private CommunicationManagerBase.DeviceSearchListener  sDeviceSearchListener = null;
    private Map<String, String> sBtDevMap = null;
    private boolean sOpenBluetoothSuccess = false;
    private ConditionVariable sOpenBluetoothCondition = null;
    private Context sSearchDeviceContext = null;
    private BluezSearchDeviceState sSearchState = BluezSearchDeviceState.NOTSTART;

    private enum BluezSearchDeviceState
    {
        NOTSTART,
        START
    }
    

    /**
     * The states are listed in frame field order. The frame number and length are two bytes each,
     * high byte first.
     */
    private enum FrameState
    {
        STX,
        FRAMETYPE,
        FRAMENUMBER_HI,
        FRAMENUMBER_LO,
        FRAMELENGTH_HI,
        FRAMELENGTH_LO,
        FRAMEDATA,
        FRAMELRC,
        FRAMEETX
    };
    
    private FrameState curUnpackState = FrameState.STX;
    private ArrayList<Byte> rawDataList = new ArrayList<Byte>();
    private ArrayList<Byte> dataList = new ArrayList<Byte>();
    private CommFrame commFrame = null;
    private byte calcLRC = 0;
    
    
    private Object unpackObjectLock_data = new Object();
    private Object reconnectObjectLock = new Object();
    
    private boolean needWaitDataTimeout =true;
    private boolean isBreakOpenProcess=false;
    private boolean pairing =false;
    
    public final static int MESSAGE_READ = 2;

    /**
     * These are the ASCII control codes STX (0x02), ETX (0x03) and ETB (0x17).
     */
    private final static byte STX = 0x02;
    private final static byte ETX = 0x03;
    private final static byte ETB = 0x17;

    /**
     * Negative codes are frame errors, and positive codes are non-error outcomes.
     */
    public static final int FRAME_STX_ERROR =  -1;
    public static final int FRAME_LENGTH_ERROR =  -2;
    public static final int FRAME_TYPE_ERROR =  -3;
    public static final int FRAME_LRC_ERROR =  -4;
    public static final int FRAME_ETX_ERROR =  -5;
    public static final int FRAME_IGNORE_ERROR = -11;
    public static final int FRAME_NUMBER_ERROR = -12;
    public static final int FRAME_PROTOCOL_ERROR = -13;
    public static final int FRAME_DATA_ERROR = -14;
    public static final int FRAME_NOT_OVER = 1;
    public static final int FRAME_REPEAT = 11;
    public static final int FRAME_SUB = 12;
    

    // test
    private static boolean isTestMode = false;
    private static short TestMode_RfCommMethodNum = -1;
    private static short TestMode_needPair = -1;
    private static short TestMode_SleepTime = -1;
    private static boolean TestMode_notDelay = false;
    
    
    private static int mOpenFailedBlockCounts = 0;
    
    private static int mOpeningBreakTimeout = 60;
    /**
     * This instance method writes a static field, so the timeout changes for every instance.
     */
    public void setOpeningBreakTimeout(int iTime){
    	mOpeningBreakTimeout = iTime;
    	
    }
    
    @Override
    public void setCallBack(CommunicationCallBack cb) {
        mCallback = cb;
        
    }
    
    @Override
    public CommunicationCallBack getCallBack(){
    	return mCallback;
    }

    /**
     * This callback is static, so a callback set through any instance is seen by all of them.
     */
    public static PasskeyCallBack passkeyCb = null;
    public static int mPassKey = 0;
    private FrameUtil frameUtil = new FrameUtil();
    /**
     * This has the same value as MSGWHAT_SEARCH_COMPLETE, so the two must never be sent to the
     * same handler.
     */
    private static final int MSGWHAT_BLUETOOTHADAPTER = 1;

    public BluetoothManager(Context ctx)
    {
        Log.i(DEBUG_TAG, "*********************************************");
        Log.i(DEBUG_TAG, "Acme BluetoothManager version=" + libManagerVersion);
        Log.i(DEBUG_TAG, "*********************************************");
        mContext = ctx;
        mSendingLock = new ReentrantLock();
        sOpenBluetoothCondition = new ConditionVariable();
        mSetupConnectionCondition = new ConditionVariable();
        mSetupThreadCancelCondition = new ConditionVariable();
        mShutDownCondition = new ConditionVariable();
        sOpenBluetoothSuccess = false;
        mOpenState = false;
        mSendingState = false;
        // The frame parser starts at STX with empty buffers and a zero running LRC.
        curUnpackState = FrameState.STX;
        rawDataList.clear();
        dataList.clear();
        calcLRC = 0;
        mBluetoothCommParameter = (BluetoothCommParam) new CommParamLoader<>(TAG_BLUETOOTH_STRING)
                .LoadFromResource(PATH_RESOURCE_STRING);
        // If the parameter resource cannot be loaded, the default BluetoothCommParam values are
        // used.
        if (mBluetoothCommParameter == null) {
            mBluetoothCommParameter = new BluetoothCommParam();
        }
        BluetoothLog.w(DEBUG_TAG, "phone model=" + Build.MODEL
                + ",rfCommMethod=" + mBluetoothCommParameter.XCP_getRfCommMethod()
                + ",SleepTime=" + mBluetoothCommParameter.XCP_getSleepTime()
                + ",needPair=" + mBluetoothCommParameter.XCP_getNeedPair());
        mDownloadSendCondVar = new ConditionVariable();
        mCanSendFlag = false;
        // A failure while initialising the frame numbering is only printed; construction still
        // completes.
        try {
            // random initial frame number
            SecureRandom mRandom = new SecureRandom();
            // nextInt() may be negative, so % 256 yields -255..255 and the byte cast folds it to
            // -128..127. For example, 200 becomes byte -56, and the short cast then sign-extends
            // it to -56, not 200.
            byte framNum = (byte) (mRandom.nextInt() % 256);
            BluetoothLog.w(DEBUG_TAG, "creator fun--framNum = " + framNum);
            frameUtil.init(2048, (short) framNum, (short) 0, (byte) 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Looper.prepare() throws if the thread already has a looper, so it is called only when
        // none exists.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        // This assignment survives even though the field is declared further down. Field
        // initializers run before the constructor body, regardless of where they appear in the
        // source.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    private BluetoothAdapter mBluetoothAdapter = null;

    private void setContext(Context ctx)
    {
        mContext = ctx;
    }

    private Context getContext()
    {
        return mContext;
    }
     
    public static String getLibVersion()
    {
        return libManagerVersion;
    }
    
    public static short getRfCommMethodNum()
    {
        return TestMode_RfCommMethodNum;
    }
    
    public static short getNeedPair()
    {
        return TestMode_needPair;
    }
    
    public static short getSleepTime()
    {
        return TestMode_SleepTime;
    }
    
    public static void initOpenFailedBlockCounts(int OpenFailedBlockCounts)
    {
        mOpenFailedBlockCounts = OpenFailedBlockCounts;
    }
    
    public static  int getOpenFailedBlockCounts ()
    {
        return mOpenFailedBlockCounts;
    }
    
    public  static boolean getTestMode()
    {
        return isTestMode;
    }
    
    /**
     * The settings are static and apply to all instances. Para 0, 13 and any unknown value switch
     * test mode off, and 13 also sets no-delay. The TestMode_ values keep whatever was set before
     * when test mode is off or para has no case.
     */
    public static void setTestBluetoothParameter(boolean testMode, short para)
    {
    	BluetoothLog.w(DEBUG_TAG,"setTestBluetoothParameter:testMode="+testMode+",para="+para);
        isTestMode = testMode;
        if (isTestMode)
        {
            switch(para)
            {
                case 0:
                    isTestMode = false;
                    break;
                    
                case 1:
                    TestMode_needPair = 0;
                    TestMode_RfCommMethodNum = 3;
                    TestMode_SleepTime = 3000;
                    break;
                    
                case 2:
                    TestMode_needPair = 0;
                    TestMode_RfCommMethodNum = 3;
                    TestMode_SleepTime = 1000;
                    break;
                    
                    
                case 3:
                    TestMode_needPair = 1;
                    TestMode_RfCommMethodNum = 3;
                    TestMode_SleepTime = 3000;
                    break;
                    
                    
                case 4:
                    TestMode_needPair = 1;
                    TestMode_RfCommMethodNum = 3;
                    TestMode_SleepTime = 1000;
                    break;   
                    
                    
                case 5:
                    TestMode_needPair = 0;
                    TestMode_RfCommMethodNum = 1;
                    TestMode_SleepTime = 3000;
                    break;
                    
                    
                case 6:
                    TestMode_needPair = 0;
                    TestMode_RfCommMethodNum = 1;
                    TestMode_SleepTime = 1000;
                    break;
                    
                    
                case 7:
                    TestMode_needPair = 1;
                    TestMode_RfCommMethodNum = 1;
                    TestMode_SleepTime = 3000;
                    break;
                    
                    
                case 8:
                    TestMode_needPair = 1;
                    TestMode_RfCommMethodNum = 1;
                    TestMode_SleepTime = 1000;
                    break;
                    
                    
                case 9:
                    TestMode_needPair = 0;
                    TestMode_RfCommMethodNum = 2;
                    TestMode_SleepTime = 3000;
                    break;
                    
                case 10:
                    TestMode_needPair = 0;
                    TestMode_RfCommMethodNum = 2;
                    TestMode_SleepTime = 1000;
                    break;
                    
                case 11:
                    TestMode_needPair = 1;
                    TestMode_RfCommMethodNum = 2;
                    TestMode_SleepTime = 3000;
                    break;
                    
                    
                case 12:
                    TestMode_needPair = 1;
                    TestMode_RfCommMethodNum = 2;
                    TestMode_SleepTime = 1000;
                    break;   
                    
                    
                case 13:
                    isTestMode = false;
                    TestMode_notDelay = true;
                    BluetoothLog.w(DEBUG_TAG, "setTestBluetoothParameter--user set no delay");
                    break;
                default:
                    isTestMode = false;
                    break;
            }
            BluetoothLog.w(DEBUG_TAG,"user set btParameter:needPair="+TestMode_needPair+",RfCommMethodNum="+TestMode_RfCommMethodNum +",SleepTime="+TestMode_SleepTime);
        }
        
    }
    
    private static boolean bNoWaitAclDisconnectBroadcast = false;
    private static final int MSGWHAT_SEARCH_COMPLETE = 1;

    /**
     *setCloseNoWaitAclDisconnectBroadcast
     *
     *@param enable    true means break the process of closeBT immediately;
     *               false means the default process.
     */
    public static void setCloseNoWaitAclDisconnectBroadcast(boolean enable){
        
    	BluetoothLog.w(DEBUG_TAG, "setCloseNoWaitAclDisconnectBroadcast--enable=" + enable);
        bNoWaitAclDisconnectBroadcast = enable;
    }
    
    /**
     *setPasskeyCallback
     *
     *This method is used to set the Callback.
     *
     *@param CallBack
     */
    public static void setPasskeyCallback(PasskeyCallBack CallBack)
    {
        
    	BluetoothLog.w(DEBUG_TAG, "setPasskeyCallback--CallBack=" + CallBack);
        passkeyCb = CallBack;
    }
    
    private int getDeviceState(){
    	return mDeviceState;
    } 
    
    private void setDeviceState(int state){
    	mDeviceState = state;
    }
 
    
    /**
     * This handler is bound to the main looper, so handleMessage always runs on the main thread.
     * btSearchObjectLock serialises it with other users of the search state.
     */
    private bluetoothSearchHandler btSearchHandler = new bluetoothSearchHandler(Looper.getMainLooper());
    private Object btSearchObjectLock = new Object() ;
    private class bluetoothSearchHandler extends Handler{
    	@SuppressLint("HandlerLeak") public bluetoothSearchHandler(Looper looper){
    		super(looper);
    	}  
    	@Override
        public void handleMessage(Message msg) {
    		synchronized(btSearchObjectLock){
	    		if(MSGWHAT_SEARCH_COMPLETE == msg.what){
	    			if(null != sDeviceSearchListener){
	    				BluetoothLog.w(DEBUG_TAG,"complete search because stopDiscovery or timeout! isSearchComplete:"+isSearchComplete);
	    				// discoverComplete() is delivered at most once while isSearchComplete
	    				// stays true, even if both stopDiscovery and the timeout post a message.
	    				if(!isSearchComplete){
	    					isSearchComplete = true;
	    					sDeviceSearchListener.discoverComplete();
	    				}
	    			}
	    		}
    		}
    	}
    }
    
    /**
     * The method is synchronized, so concurrent callers never overlap the enable-and-wait
     * sequence. It returns null when no context is set, Bluetooth cannot be enabled or the
     * receiver fails to register.
     */
    @Override
    public synchronized ArrayList<DeviceInfo> getBondedDevices() {

    	BluetoothLog.w(DEBUG_TAG,"getBondedDevices() begin!");

        if (mContext == null) {//haven't Initialize
        	BluetoothLog.w(DEBUG_TAG, "ctx==null");
            return null;
        }
        
    	if (!mBluetoothAdapter.isEnabled()) {//close
    		BluetoothLog.e(DEBUG_TAG, "Bluetooth is not open,opening now!");
            //open Bluetooth
            HandlerThread hdthread = new HandlerThread("getBondedDevices-BluetoothOPThread");
            hdthread.start();
            Handler hd = new Handler(hdthread.getLooper());
            
            try{
            	Thread.sleep(200);
            } catch(InterruptedException e1) {
                e1.printStackTrace();
            }
            try{
                // The receiver is registered before enable() is called, so a fast state change
                // cannot arrive unobserved.
                mContext.registerReceiver(sBluezStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),
                        null,hd);
            }catch (IllegalStateException e) {
            	e.printStackTrace();
            	BluetoothLog.e(DEBUG_TAG, "getBondedDevices-IllegalStateException--4-1-");
                hdthread.quit();
                    return null;
            }catch (Exception e) 
            {
            	BluetoothLog.e(DEBUG_TAG, "registerReceiver-unknow Exception catched--1--");
                hdthread.quit();
                return null;
            }
            
            // enable() returning false means the request was refused outright. The receiver and
            // thread are torn down here because no state change is expected.
            if (!mBluetoothAdapter.enable()) {
            	BluetoothLog.e(DEBUG_TAG, "Bluetooth is opening failed !");
            	try{
                    mContext.unregisterReceiver(sBluezStateReceiver);
                }catch(IllegalArgumentException e){
                	BluetoothLog.w(DEBUG_TAG, "IllegalArgumentException");
                }catch (Exception e) {
                	BluetoothLog.w(DEBUG_TAG, "--unknown Exception catched--3--");
                }
                hdthread.quit();
                return null;
            }
            // This waits at most 10000 ms and returns early once the condition is opened. The
            // outcome is read from sOpenBluetoothSuccess, not from block()'s return value.
            sOpenBluetoothCondition.block(10000);  //10s
            // close() re-arms the condition so that a later call blocks again instead of passing
            // straight through.
            sOpenBluetoothCondition.close();
            hdthread.quit();
            // Unregistering twice or after a failed register throws, and those exceptions are
            // swallowed here.
            try{
            	mContext.unregisterReceiver(sBluezStateReceiver);
            }catch(IllegalArgumentException e){
            	BluetoothLog.w(DEBUG_TAG, "IllegalArgumentException");
            }catch (Exception e) {
            	BluetoothLog.w(DEBUG_TAG, "--unknown Exception catched--4--");
            }
            if(!sOpenBluetoothSuccess){//open failed
            	return null;
            }
    	}

    	ArrayList<DeviceInfo> ListDeviceInfo= new ArrayList<DeviceInfo>();
    	Set<BluetoothDevice> Devices = mBluetoothAdapter.getBondedDevices();
    	// A null set from the system is passed on as null. A bonded set with no devices returns an
    	// empty list instead.
    	if(Devices == null){
    		BluetoothLog.w(DEBUG_TAG,"system method getBondedDevices() return is null");
    		return null;
    	}
    	for (Iterator<BluetoothDevice> it = Devices.iterator();it.hasNext(); ){
    		BluetoothDevice btd = it.next();
    		BluetoothLog.w(DEBUG_TAG,"bondedDevice:name="+btd.getName()+",address="+btd.getAddress());
    		DeviceInfo deviceInfo = new DeviceInfo();
            deviceInfo.setName(btd.getName());
            deviceInfo.setIdentifier(btd.getAddress());
            // Every entry comes from the bonded set, so each one is marked as paired.
            deviceInfo.setBtPairedStatus(true);
            deviceInfo.setDevChannel(DeviceCommunicationChannel.BLUETOOTH);
            ListDeviceInfo.add(deviceInfo);
    	}
    	return ListDeviceInfo;
    }
    
    
    
    /**
     * The low and high bounds are stored as given. low <= high is not checked.
     */
    public synchronized void SetRSSIParam(short sLowRSSI, short sHighRSSI){
   	 mLowRSSI = sLowRSSI;
   	 mHighRSSI = sHighRSSI;
    }
 
    

	/**
	 * Runs on the Timer thread, not the main thread.
	 */
	private class ScanTimeoutTask extends TimerTask{
		@Override
		public void run() {
			BluetoothLog.e("BluetoothCommManager", "ScanTimeoutTask--run()" );
			stopDiscovery();

		}

	}

	/**
	 * Starts a device search and reports each new device to dsl. Returns -4 for a null ctx or dsl,
	 * -1 with no adapter, -2 if Bluetooth cannot be turned on, -3 if a receiver cannot be
	 * registered or discovery fails to start, and 0 once discovery is launched.
	 */
	public synchronized int startDiscovery(final DeviceSearchListener dsl,
			long timeout, Context ctx ) {

		Log.d("BluetoothCommManager", Util.getMethodLine()+"begin");
		if (ctx == null || dsl == null) {
			Log.e("BluetoothCommManager", "startDiscovery--ctx==null||dsl==null");
			return -4;
		}
		// A search still marked active is reset here, and its receiver is removed from the old
		// context before sSearchDeviceContext is replaced; otherwise that context would keep the
		// receiver registered.
		if (sSearchState != BluezSearchDeviceState.NOTSTART) {
			// 确保SearchState
			updateSearchState(BluezSearchDeviceState.NOTSTART);
			if(this.sSearchDeviceContext==null){
				BluetoothLog.e("BluetoothCommManager",
						"startDiscovery()-1-sSearchDeviceContext==null");
			}else {
				try {
					sSearchDeviceContext.unregisterReceiver(sReceiver);
				} catch (IllegalArgumentException e) {
					BluetoothLog.w("BluetoothCommManager",
							"Receiver not registered--2--");
				}catch (Exception e){
					BluetoothLog.w("BluetoothCommManager",
							"--unknown Exception catched--2--");
				}


			}
		}
		sSearchDeviceContext = ctx;
		sDeviceSearchListener = dsl;
		// A new map for each search, so duplicates are only filtered within one search.
		sBtDevMap = new HashMap<String, String>();
		isSearchComplete = false;
		// Context, listener and map are already replaced when this returns -1.
		if (mBluetoothAdapter == null) {
			return -1;
		}

		if (mBluetoothAdapter.isEnabled() == false) {
			BluetoothLog.e("BluetoothCommManager", "Bluetooth is not open,opening now!");
			// The state receiver is delivered on this thread's looper rather than the caller's, so
			// the wait below can still be released when startDiscovery runs on the main thread.
			final HandlerThread hdthread = new HandlerThread(
					"BluetoothOPThread");
			hdthread.start();
			Handler hd = new Handler(hdthread.getLooper());
			try {
				Thread.sleep(200);


			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			try {
				sSearchDeviceContext.registerReceiver(sBluezStateReceiver,
						new IntentFilter(
								BluetoothAdapter.ACTION_STATE_CHANGED), null,
						hd);
			} catch (IllegalStateException e1) {
				e1.printStackTrace();
				BluetoothLog.e("BluetoothCommManager",
						"startDiscovery-IllegalStateException--4-1-");
				hdthread.quit();
				return -3;
			}catch (Exception e){
				BluetoothLog.e("BluetoothCommManager",
						"registerReceiver-unknow Exception catched--1--");
				hdthread.quit();
				return -3;
			}

			if (!mBluetoothAdapter.enable()) {
				BluetoothLog.e("BluetoothCommManager", "Bluetooth is opening failed !");
				try {
					sSearchDeviceContext.unregisterReceiver(sBluezStateReceiver);
				}  catch (IllegalArgumentException e) {
				BluetoothLog.w("BluetoothCommManager",
						"IllegalArgumentException");
				}catch (Exception e){
					BluetoothLog.w("BluetoothCommManager",
							"--unknown Exception catched--3--");
				}

				hdthread.quit();
				return -2;
			}
			// Waits at most 10 s for sBluezStateReceiver to see STATE_ON; if no STATE_ON arrives,
			// the full 10 s passes before the check below.
			sOpenBluetoothCondition.block(10 * 1000);
			// Closes the condition again so that a later enable has to wait for its own STATE_ON.
			sOpenBluetoothCondition.close();
			hdthread.quit();
			try {
				sSearchDeviceContext.unregisterReceiver(sBluezStateReceiver);
			} catch (IllegalArgumentException e) {
				BluetoothLog.w("BluetoothCommManager",
						"IllegalArgumentException");
			}catch (Exception e){
				BluetoothLog.w("BluetoothCommManager",
						"--unknown Exception catched--4--");
			}

			// Only the STATE_ON branch of sBluezStateReceiver sets this true; false here means
			// STATE_ON was not seen within the wait.
			if (sOpenBluetoothSuccess == false) {
				return -2;
			}
		}
		// The bonded set is read again on every start and used to mark each reported device as
		// paired or not.
		bondedDevices = mBluetoothAdapter.getBondedDevices();
		Iterator<BluetoothDevice> it = bondedDevices.iterator();
		while (it.hasNext()) {
			BluetoothDevice btd = it.next();
			BluetoothLog.w("BluetoothCommManager", "bondedDevice:name=" + btd.getName() + ",address="
					+ btd.getAddress());

		}

		// A running discovery is cancelled so that the startDiscovery below begins a fresh one.
		if (mBluetoothAdapter.isDiscovering() == true) {
			BluetoothLog.e("BluetoothCommManager",
					"startDiscovery()--is discovering, cancelDisCovery");
			mBluetoothAdapter.cancelDiscovery();
		}
		// unregisterReceiver drops every filter registered for sReceiver, so this call clears
		// whatever the three registrations below left from an earlier search.
		try {
			sSearchDeviceContext.unregisterReceiver(sReceiver);
		} catch (IllegalArgumentException e) {
			BluetoothLog.w("BluetoothCommManager", "Receiver not registered--3--");
		}catch (Exception e){
			BluetoothLog.w("BluetoothCommManager",
					"--unknown Exception catched--5--");
		}
		try {
			// The same receiver is registered three times with one action each, and one
			// unregisterReceiver call undoes all three.
			sSearchDeviceContext.registerReceiver(sReceiver, new IntentFilter(
					BluetoothDevice.ACTION_FOUND));
			sSearchDeviceContext.registerReceiver(sReceiver, new IntentFilter(
					BluetoothAdapter.ACTION_DISCOVERY_STARTED));
			sSearchDeviceContext.registerReceiver(sReceiver, new IntentFilter(
					BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		} catch (IllegalStateException e) {
			e.printStackTrace();
			BluetoothLog.e("BluetoothCommManager", "startDiscovery-IllegalStateException--4-2-");
			return -3;
		}catch (Exception e){
			BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--2--");
			return -3;
		}
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}


		BluetoothLog.w("BluetoothCommManager", "Scanning timeout=" + timeout);
		// 如果设置的超时扫描时间小于2秒，则以2秒为扫描超时
		if(timeout<2000)
			timeout=2000;
		// Cancels an earlier timeout so that it cannot stop this new search early.
		if(this.mScanTimeoutTimer!=null){
			BluetoothLog.w("BluetoothCommManager",
					"cancel mScanTimeoutTimer--1");
			this.mScanTimeoutTimer.cancel();
			this.mScanTimeoutTimer=null;
		}
		this.mScanTimeoutTimer=new Timer();
		// The task runs on the Timer's own thread and calls stopDiscovery, which is synchronized
		// with this method.
		this.mScanTimeoutTimer.schedule(new ScanTimeoutTask(), timeout);
		if (mBluetoothAdapter.startDiscovery() == true) {
			Log.e("BluetoothCommManager", "startDiscovery was launched");
		} else {
			BluetoothLog.e("BluetoothCommManager", "mBluetoothAdapter.startDiscovery() failed");
			if(this.sSearchDeviceContext==null){
				BluetoothLog.e("BluetoothCommManager",
						"startDiscovery()-2-sSearchDeviceContext==null");
			}else {
				try {
					sSearchDeviceContext.unregisterReceiver(sReceiver);
				} catch (IllegalArgumentException e) {
					BluetoothLog.w("BluetoothCommManager",
							"Receiver not registered--4--");
				}catch (Exception e){
					BluetoothLog.w("BluetoothCommManager",
							"--unknown Exception catched--6--");
				}

			}
			return -3;// 启动搜索蓝牙设备框架错误
		}
		return 0;
	}

	public void stopDiscovery() {
		BluetoothLog.w("BluetoothCommManager", "stopDiscovery() exposed");
		stopInternalDiscovery();
	}

	/**
	 * Does nothing unless a search is in START; only then are the receiver removed and
	 * btSearchHandler told.
	 */
	private synchronized void stopInternalDiscovery(){
		BluetoothLog.w("BluetoothCommManager", "stopDiscovery()--begin--");
		BluetoothLog.w("BluetoothCommManager", "sSearchState="+sSearchState);
		if (sSearchState != BluezSearchDeviceState.NOTSTART) {
			if (mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering() == true) {
				BluetoothLog.e("BluetoothCommManager",
						"stopDiscovery()--is discovering, cancelDiscovery");
				boolean retbol=mBluetoothAdapter.cancelDiscovery();
				BluetoothLog.w("BluetoothCommManager",
						"BT discovery has cancelled="+retbol);
			}
			updateSearchState(BluezSearchDeviceState.NOTSTART);
			if(this.sSearchDeviceContext==null){
				BluetoothLog.e("BluetoothCommManager", "stopDiscovery()--sSearchDeviceContext==null");
			}else {
				try {
					sSearchDeviceContext.unregisterReceiver(sReceiver);
				} catch (IllegalArgumentException e) {
					BluetoothLog.w("BluetoothCommManager",
							"Receiver not registered--5--");
				}catch (Exception e){
					BluetoothLog.w("BluetoothCommManager",
							"--unknown Exception catched--7--");
				}
			}
			// btSearchHandler runs on the main looper, so this message is handled there even when
			// the Timer thread called this method.
			btSearchHandler.obtainMessage(MSGWHAT_SEARCH_COMPLETE).sendToTarget();
		} else {
			// 不处于搜索状态,无所事事
			Log.w("[stopDiscovery]", "Not in discovery, nothing to do");
		}
	}

	/**
	 * The parameter has the same name as the field, so the field must be reached through this.
	 */
	private void updateSearchState(final BluezSearchDeviceState sSearchState) {
		Log.i("[updateSearchState]", "Update to " + sSearchState);
		this.sSearchState = sSearchState;
	}

	/**
	 * 蓝牙设备搜索广播接收器
	 */
	private final BroadcastReceiver sReceiver = new BroadcastReceiver() {
		@SuppressLint("NewApi") @Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (sSearchState == BluezSearchDeviceState.START
					&& BluetoothDevice.ACTION_FOUND.equals(action)) {
				final short iRssi = intent.getExtras().getShort(
						BluetoothDevice.EXTRA_RSSI);
				final BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				BluetoothLog.w("BluetoothCommManager", "find Device:" + device.getName() + ",address:"
								+ device.getAddress() + ",rssi:" + iRssi);

				// With the default bounds of -32768 and 32767, every short value passes; the
				// filter only acts once the bounds are narrowed.
				if (iRssi < mLowRSSI || iRssi > mHighRSSI) {
					BluetoothLog.e("BluetoothCommManager",
							"rssi not between:"+mLowRSSI+" and "+mHighRSSI);
					return;
				}
				// getType exists only from API 18, so below that every found device is reported
				// like a classic one.
				if (Build.VERSION.SDK_INT>=18) {
					int devType = 0;
					BluetoothLog.w("BluetoothCommManager", " api level>=18,level=:"+ Build.VERSION.SDK_INT);
					devType = device.getType();
					BluetoothLog.w("BluetoothCommManager", " device type:" + devType);
					// Devices that are not unknown, classic or dual are reported only in test
					// mode, with "-LE-4.0" appended to the name.
					if (devType!=BluetoothDevice.DEVICE_TYPE_UNKNOWN&&devType!=BluetoothDevice.DEVICE_TYPE_CLASSIC&&devType!=BluetoothDevice.DEVICE_TYPE_DUAL) {
						BluetoothLog.w("BluetoothCommManager","isTestMode="+isTestMode);

						if (isTestMode) {// 测试模式下LE4.0的设备也显示出来，一般的可能不要显示
							String devName_temp = "";
							devName_temp += (device.getName() + "-LE-4.0");
							BluetoothLog.w("BluetoothCommManager",
									"find Device:" + devName_temp + ",address:"
											+ device.getAddress());
							// Repeats are detected by address among the map values; the map key is
							// the reported name.
							if (sBtDevMap.containsValue(device
									.getAddress())==false) {

								if(sDeviceSearchListener!=null){
									DeviceInfo devInfo=new DeviceInfo();
									devInfo.setDevChannel(DeviceCommunicationChannel.BLUETOOTH);
									devInfo.setName(devName_temp);
									devInfo.setIdentifier(device.getAddress());
									devInfo.setRSSI(iRssi);

									/*
									获取已绑定的蓝牙设备
									*/
									if(bondedDevices!=null){
										if(bondedDevices.contains(device)){
											devInfo.setBtPairedStatus(true);
											BluetoothLog.d("BluetoothCommManager", "this device paired");
										}else{
											devInfo.setBtPairedStatus(false);
											BluetoothLog.d("BluetoothCommManager", "this device not paired");
										}
									}else{
										BluetoothLog.d("BluetoothCommManager", "bondedDevices=null");
									}

									// The listener is called on the main thread, since sReceiver
									// is registered without a handler.
									sDeviceSearchListener.discoverOneDevice(devInfo);
									sBtDevMap.put(devName_temp, device.getAddress());
								}

							} else {
								BluetoothLog.e(
										"BluetoothCommManager",
										"Repeat find Device:"
												+ devName_temp);
							}

						}

					} else {
						if (sBtDevMap.containsValue(device
								.getAddress())==false) {
							if(sDeviceSearchListener!=null){
								DeviceInfo devInfo=new DeviceInfo();
								devInfo.setDevChannel(DeviceCommunicationChannel.BLUETOOTH);
								devInfo.setName(device.getName());
								devInfo.setIdentifier(device.getAddress());
								devInfo.setRSSI(iRssi);
								/*
								获取已绑定的蓝牙设备
								*/
								if(bondedDevices!=null){
									if(bondedDevices.contains(device)){
										devInfo.setBtPairedStatus(true);
										BluetoothLog.d("BluetoothCommManager", "this device paired");
									}else{
										devInfo.setBtPairedStatus(false);
										BluetoothLog.d("BluetoothCommManager", "this device not paired");
									}
								}else{
									BluetoothLog.d("BluetoothCommManager", "bondedDevices=null");
								}

								sDeviceSearchListener.discoverOneDevice(devInfo);
								sBtDevMap.put(device.getName(), device.getAddress());
							}

						} else {
							BluetoothLog.e("BluetoothCommManager",
									"Repeat find Device:" + device.getName());
						}
					}

				}else {
					BluetoothLog.w("BluetoothCommManager", " api level<18,level=:"+ Build.VERSION.SDK_INT);
					if (sBtDevMap.containsValue(device
							.getAddress())==false) {
						if(sDeviceSearchListener!=null){
							DeviceInfo devInfo=new DeviceInfo();
							devInfo.setDevChannel(DeviceCommunicationChannel.BLUETOOTH);
							devInfo.setName(device.getName());
							devInfo.setIdentifier(device.getAddress());
							devInfo.setRSSI(iRssi);
							/*
							获取已绑定的蓝牙设备
							*/
							if(bondedDevices!=null){
								if(bondedDevices.contains(device)){
									devInfo.setBtPairedStatus(true);
									BluetoothLog.d("BluetoothCommManager", "this device paired");
								}else{
									devInfo.setBtPairedStatus(false);
									BluetoothLog.d("BluetoothCommManager", "this device not paired");
								}
							}else{
								BluetoothLog.d("BluetoothCommManager", "bondedDevices=null");
							}


							sDeviceSearchListener.discoverOneDevice(devInfo);
							sBtDevMap.put(device.getName(), device.getAddress());
						}

					} else {
						BluetoothLog.e(
								"BluetoothCommManager",
								"Repeat find Device:" + device.getName());
					}
				}

			} else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
				BluetoothLog.e("BluetoothCommManager",
						"start search!");
				// This is the only place the search enters START, so found and finished broadcasts
				// are ignored until the system reports that discovery has started.
				updateSearchState(BluezSearchDeviceState.START);
			} else if (sSearchState == BluezSearchDeviceState.START
					&& BluetoothAdapter.ACTION_DISCOVERY_FINISHED
					.equals(action)) {
				// 清除应用程序超时定时器
				if(mScanTimeoutTimer!=null){
					BluetoothLog.w("BluetoothCommManager",
							"cancel mScanTimeoutTimer--11");
					mScanTimeoutTimer.cancel();
					mScanTimeoutTimer=null;
				}
				if(sSearchDeviceContext==null){
					BluetoothLog.e("BluetoothCommManager",
							"BroadcastReceiver sReceiver()--sSearchDeviceContext==null");
				}else {
					try {
						sSearchDeviceContext.unregisterReceiver(sReceiver);
					} catch (IllegalArgumentException e) {
						BluetoothLog.w("BluetoothCommManager",
								"Receiver not registered--6--");
					}catch (Exception e){
						BluetoothLog.w("BluetoothCommManager",
								"--unknown Exception catched--8--");
					}
				}
				updateSearchState(BluezSearchDeviceState.NOTSTART);
				BluetoothLog.w("BluetoothCommManager",
						"BluetoothAdapter.ACTION_DISCOVERY_FINISHED! isSearchComplete:"+isSearchComplete);

				// isSearchComplete makes discoverComplete fire at most once per search, and
				// startDiscovery resets it.
				if (sDeviceSearchListener != null && isSearchComplete == false) {
					BluetoothLog.w("BluetoothCommManager",
							"complete search!");
					isSearchComplete = true;
					sDeviceSearchListener.discoverComplete();
				}
			}
		}
	};

	/**
	 * 下列蓝牙广播接收器用于处理搜索时打开蓝牙的状态变化
	 */

	private final BroadcastReceiver sBluezStateReceiver = new BroadcastReceiver() {
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// Only STATE_ON acts; the other states are just logged and leave the waiting thread
			// blocked until its timeout.
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				final int state = intent.getIntExtra(
						BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				switch (state) {
				case BluetoothAdapter.STATE_OFF:
					BluetoothLog.e("BluetoothCommManager",
							"STATE_OFF");
					break;
				case BluetoothAdapter.STATE_TURNING_OFF:
					BluetoothLog.e("BluetoothCommManager",
							"STATE_TURNING_OFF");
					break;
				case BluetoothAdapter.STATE_ON:
					BluetoothLog.e("BluetoothCommManager",
							"STATE_ON");
					sOpenBluetoothSuccess = true;
					sOpenBluetoothCondition.open();
					break;
				case BluetoothAdapter.STATE_TURNING_ON:
					BluetoothLog.e("BluetoothCommManager",
							"STATE_TURNING_ON");
					break;
				}
			}
		}
	};

	/**
	 * 蓝牙连接状态广播接收器。
	 * 只处理与最后所保存的连接设备btDeviceCmp相同的设备的广播；btDeviceCmp==null时
	 * 通常属于用户主动断开，直接退出，防止多次触发断开通知。
	 * 连接断开时收到的action可能为BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED，
	 * 也可能为BluetoothDevice.ACTION_ACL_DISCONNECTED。
	 */
	private BroadcastReceiver bluetoothConnectStateRequest = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			BluetoothLog.e("BluetoothCommManager",
					"receive disconnect state change broadcast:" + intent.getAction());
			// A broadcast without a device is ignored.
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (device == null) {
				BluetoothLog.w("BluetoothCommManager", "device is null");
				return;
			}
			BluetoothLog.e("BluetoothCommManager",
					"BluetoothDevice=" + device);
			BluetoothLog.e("BluetoothCommManager",
					"btDeviceCmp=" + btDeviceCmp);
			if (btDeviceCmp == null) {
				BluetoothLog.e("BluetoothCommManager",
						"btDeviceCmp==null,user close, so exit");
				return;
			}

			if (btDeviceCmp.equals(device) == false) {
				BluetoothLog.e("BluetoothCommManager",
						"BluetoothDevice is not equal last,exit");
				return;
			} else {
				BluetoothLog.w("BluetoothCommManager", "BluetoothDevice equal last,coutinue...");
			}
			// Each broadcast carries only one action, so at most one of the two checks below runs.
			if (intent.getAction().equals(
					BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)) {

				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.ERROR);
				BluetoothLog.w("BluetoothCommManager",
						"ACTION_CONNECTION_STATE_CHANGED state =" + state);
				switch (state) {
				case BluetoothAdapter.STATE_DISCONNECTED:
					BluetoothLog.e(
							"BluetoothCommManager",
							"disconnect state change--STATE_DISCONNECTED");
					if (mCtrlHandler != null) {
						Message updateMessage = mCtrlHandler.obtainMessage();
						// Both disconnect paths send arg1 20, so mCtrlHandler can get the notice
						// twice if both broadcasts arrive for one link.
						updateMessage.arg1 = 20;
						updateMessage.obj = null;
						updateMessage.sendToTarget();
					}
					break;
				case BluetoothAdapter.STATE_DISCONNECTING:
					BluetoothLog.e("BluetoothCommManager",
							"STATE_DISCONNECTING");
					break;
				case BluetoothAdapter.STATE_CONNECTED:
					BluetoothLog.e("BluetoothCommManager", "STATE_CONNECTED");
					break;
				case BluetoothAdapter.STATE_CONNECTING:
					BluetoothLog.e("BluetoothCommManager",
							"STATE_CONNECTING");
					break;
				default:
					break;
				}
			}
			if (intent.getAction().equals(
					BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
				BluetoothLog.w(
						"BluetoothCommManager",
						"receive disconnect state change broadcast:android.bluetooth.device.action.ACL_DISCONNECTED");
				// 无论是物理断开还是被调用方操作断开，都通知断开
				if (mCtrlHandler != null) {

					Message updateMessage = mCtrlHandler.obtainMessage();
					updateMessage.arg1 = 20;
					updateMessage.obj = null;
					updateMessage.sendToTarget();

				}
				// Releases a caller waiting on mCloseDeviceCondition for the link to drop, but
				// only while closeDevice is set.
				if(closeDevice==true&&mCloseDeviceCondition!=null){
					BluetoothLog.w("BluetoothCommManager",
							"ACTION_ACL_DISCONNECTED--closeDevice,open mCloseDeviceCondition block");
					mCloseDeviceCondition.open();
				}
			}

		}
	};

	@SuppressLint("DefaultLocale")
	private BroadcastReceiver bluetoothPairingRequest = new BroadcastReceiver() {  

		@SuppressLint("DefaultLocale") 
		public void onReceive(Context context, Intent intent) {  

			BluetoothLog.e("BluetoothCommManager","receive PairingRequest Broadcast:"+intent.getAction());  
			BluetoothDevice device = intent  
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE); 

			if(device==null)
			{	
				BluetoothLog.w("BluetoothCommManager","device is null");

				return;
			}
			BluetoothLog.e("BluetoothCommManager","BluetoothDevice="+device); 
			BluetoothLog.e("BluetoothCommManager","btDeviceCmp="+btDeviceCmp); 
			
			if(btDeviceCmp==null)
			{
				BluetoothLog.e("BluetoothCommManager","btDeviceCmp==null,user close, so exit");  
                return;
			}
			
			if(!btDeviceCmp.equals(device))//不是当前选择的蓝牙设备，不处理
			{
				BluetoothLog.e("BluetoothCommManager","BluetoothDevice is not equal last,exit");

				return;
			}
			else
			{
				BluetoothLog.w("BluetoothCommManager","BluetoothDevice equal last,coutinue...");
			}

			if (intent.getAction().equals(  
					"android.bluetooth.device.action.PAIRING_REQUEST")) {  
				BluetoothLog.w("BluetoothCommManager","PairingRequest");

                pairing=true;
				int type = intent.getIntExtra("android.bluetooth.device.extra.PAIRING_VARIANT",Integer.MIN_VALUE);

				BluetoothLog.w("BluetoothCommManager","Pair type="+type);
				
				if(type==2 || type==4)//配对码确认或显示配对码
				{
					 int passKey = intent.getIntExtra("android.bluetooth.device.extra.PASSKEY",Integer.MIN_VALUE);
					 if(passKey == Integer.MIN_VALUE)
					 {
						    BluetoothLog.w("BluetoothCommManager","android.bluetooth.device.extra.PASSKEY--Invalid ConfirmationPasskey received");
						    passKey = intent.getIntExtra("android.bluetooth.device.extra.PAIRING_KEY",Integer.MIN_VALUE);
							if(passKey == Integer.MIN_VALUE)
							 {
								 BluetoothLog.w("BluetoothCommManager","android.bluetooth.device.extra.PAIRING_KEY--Invalid ConfirmationPasskey received");
							 }
							 else
							 {
								 String strPasskey = String.format("%06d", passKey);
								 BluetoothLog.w("BluetoothCommManager","strPasskey="+strPasskey);
								 
								 if(passkeyCb!=null)
								 {
									mPassKey=passKey;
									new Thread() {
										@Override
										public void run() {
											passkeyCb.onPasskey(mPassKey);
										}
									
									
									}.start();
	
								 }
								 else
								 {
									 BluetoothLog.w("BluetoothCommManager","passkeyCb=null");
								 }
								 
							 }
					 }
					 else
					 {
						 String strPasskey = String.format("%06d", passKey);
						 BluetoothLog.w("BluetoothCommManager","strPasskey="+strPasskey);
					
						 if(passkeyCb!=null)
						 {
							mPassKey=passKey;
							new Thread() {
								@Override
								public void run() {
									passkeyCb.onPasskey(mPassKey);
								}
							
							}.start();
    
						 }
						 else
						 {
							 BluetoothLog.w("BluetoothCommManager","passkeyCb=null");
						 }
					 }
				}

				try {  

					if(needSetpin)
					{
						String passkey = pinCode;
						
						BluetoothLog.w("BluetoothCommManager","needSetpin=true--user ready setpin");
						
						if(type==0){//PIN
							if(!ClsUtils.setPin(device.getClass(), device, passkey)){
								BluetoothLog.e("BluetoothCommManager","setPin fail");
							}
						}
						else if(type==1){//PASSKEY
							if(!ClsUtils.setPasskey(device.getClass(), device, passkey)){  
								BluetoothLog.e("BluetoothCommManager","setPasskey fail");
							}
						}
						else if(type==2){//不需要设置配对码  
							if(!ClsUtils.setPairingConfirmation(device.getClass(), device, true)){  
								BluetoothLog.e("BluetoothCommManager","setPairingConfirmation fail");
							}
						}
						else if(type==3){//不需要设置配对码  
							if(!ClsUtils.setPairingConfirmation(device.getClass(), device, true)){  
								BluetoothLog.e("BluetoothCommManager","setPairingConfirmation fail");
							}
						}
						else if(type==5){
							if(!ClsUtils.setRemoteOutOfBandData(device.getClass(), device, passkey)){
								BluetoothLog.e("BluetoothCommManager","setRemoteOutOfBandData fail");
							}  
						}
						else if(type!=4)//4: 只显示配对码，不需要设置
						{
							BluetoothLog.e("BluetoothCommManager","Incorrect pairing type received");
						}
					}
					else if(defaultNeedSetpin)
					{
						String passkey = device.getName().substring(device.getName().length()-4);

	                   
						BluetoothLog.w("BluetoothCommManager","defaultNeedSetpin=true--ready setpin");
						
						if(type==0){//PIN
							if(!ClsUtils.setPin(device.getClass(), device, passkey)){
								BluetoothLog.e("BluetoothCommManager","setPin fail");
							}
						}
						else if(type==1){//PASSKEY
							if(!ClsUtils.setPasskey(device.getClass(), device, passkey)){  
								BluetoothLog.e("BluetoothCommManager","setPasskey fail");
							}
						}
						else if(type==2){//不需要设置配对码  
							if(!ClsUtils.setPairingConfirmation(device.getClass(), device, true)){  
								BluetoothLog.e("BluetoothCommManager","setPairingConfirmation fail");
							}
						}
						else if(type==3){//不需要设置配对码  
							if(!ClsUtils.setPairingConfirmation(device.getClass(), device, true)){  
								BluetoothLog.e("BluetoothCommManager","setPairingConfirmation fail");
							}
						}
						else if(type==5){
							if(!ClsUtils.setRemoteOutOfBandData(device.getClass(), device, passkey)){
								BluetoothLog.e("BluetoothCommManager","setRemoteOutOfBandData fail");
							}  
						}
						else if(type!=4)//4: 只显示配对码，不需要设置
						{
							BluetoothLog.e("BluetoothCommManager","Incorrect pairing type received");
						}
					}
					else
					{
						BluetoothLog.w("BluetoothCommManager","defaultNeedSetpin=false--not setpin");
					}
				} catch (Exception e) {  
					BluetoothLog.w("BluetoothCommManager","PAIRING failed");

					e.printStackTrace();


				}
			}  
			else if(intent.getAction().equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED))
			{
				BluetoothLog.w("BluetoothCommManager","ACTION_BOND_STATE_CHANGED--device.getBondState()="+device.getBondState());
		
				switch (device.getBondState()) {
				case BluetoothDevice.BOND_BONDING:
					BluetoothLog.w("BluetoothCommManager","BOND_BONDING--is bonding......");

					//bonding...
                    bondState=BluetoothDevice.BOND_BONDING;

					break;
				case BluetoothDevice.BOND_BONDED:
					BluetoothLog.w("BluetoothCommManager","BOND_BONDED--finish bonding");
					
					bondState=BluetoothDevice.BOND_BONDED;
					
					if(mSetupBondCondition!=null)
					{
						mSetupBondCondition.open();
						BluetoothLog.w("BluetoothCommManager","BOND_BONDED--mSetupBondCondition.open");
					}

					break;
				case BluetoothDevice.BOND_NONE:
					BluetoothLog.w("BluetoothCommManager","BOND_NONE--no bonded");

					bondState=BluetoothDevice.BOND_NONE;

					if(isBreakOpenProcess)
					{
						BluetoothLog.w("BluetoothCommManager","BOND_NONE--no bonded--isBreakOpenProcess="+isBreakOpenProcess);

						if(mSetupBondCondition!=null)
						{
							mSetupBondCondition.open();
							BluetoothLog.w("BluetoothCommManager","BOND_NONE--mSetupBondCondition.open");
						}
					}
					else
					{
						BluetoothLog.w("BluetoothCommManager","BOND_NONE--no bonded--isBreakOpenProcess="+isBreakOpenProcess);
						
						try
						{
							Thread.sleep(1000);
						}catch (InterruptedException e) {
							e.printStackTrace();
						}	
								
						BluetoothLog.w("BluetoothCommManager","BOND_NONE--no bonded--pairing="+pairing); 
						
						if(!pairing)
						{
						BluetoothLog.w("BluetoothCommManager","BOND_NONE--no bonded--creatBondCount="+creabBondCount); 
							
							if(creabBondCount < 6)
							{
							    //重新发起绑定
							    try
								{
									BluetoothLog.w("BluetoothCommManager","BOND_NONE--no bonded--createBond again...");
                                    creabBondCount++;
								    if(!ClsUtils.createBond(btDevice.getClass(), btDevice)){
										BluetoothLog.e("BluetoothCommManager", "ClsUtils.createBond fail in bluetoothPairingRequest BroadcastReceiver()");
									}
								}
								catch(Exception e)
								{
									e.printStackTrace();
									BluetoothLog.e("BluetoothCommManager","BOND_NONE--no bonded--ClsUtils.createBond Exception e");
								}
							}	
							else
							{
								if(mSetupBondCondition!=null)
								{
									mSetupBondCondition.open();
									BluetoothLog.w("BluetoothCommManager","BOND_NONE--mSetupBondCondition.open");
								}
							}
						  
						}
						else
						{
							BluetoothLog.w("BluetoothCommManager","BOND_NONE--no bonded--pairing, no createBond again");

							if(mSetupBondCondition!=null)
							{
								mSetupBondCondition.open();
								BluetoothLog.w("BluetoothCommManager","BOND_NONE--mSetupBondCondition.open");
							}
						}
					
					}
					break;
				}
			}
		}  
	};

	/** 0号文件 */
	public static final int CTRL = 0x00000000;

	/** 1号文件 */
	public static final int USER = 0x00000001;

	/** 2号文件 */
	public static final int PARA = 0x00000002;

	/** UNS文件，即新大陆的特有的应用程序文件 */
	public static final int UNS = 0x00000003;

	public static final int FONT = 0x00000004;

	public static final int USCFG = 0x00000005;

	public static final int DBCFG = 0x00000006;

	public static final int PROMPT = 0x00000007;

	public static final int BTFW = 0x00000008;

	public static final int GM = 0x0000009;

	public static final int NEWLAND = 50;

	/** 错误-文件类型不正确 */
	public static final int DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE = -1;

	/** 错误-UNS不支持的文件类型 */
	public static final int DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS = -2;

	/** 错误--握手失败 */
	public static final int DOWNLOAD_ERROR_HANDSHARK_FAILED = -3;

	/** 错误-文件路径错误 */
	public static final int DOWNLOAD_ERROR_FILEPATH_WRONG = -4;

	/** 文件操作失败 */
	public static final int DOWNLOAD_ERROR_FILE_OPERATE_FAILED = -5;

	/** 错误--设备没有打开 */
	public static final int DOWNLOAD_ERROR_DEVICE_NOT_OPEN = -6;

	/** 错误-正在下载中 */
	public static final int DOWNLOAD_ERROR_IS_DOWNLOADING_STATE = -7;

	/** 错误--没有回应ACK */
	public static final int DOWNLOAD_ERROR_NO_RESPOND_ACK = -8;

	/** 错误--错误帧 */
	public static final int DOWNLOAD_ERROR_WRONG_FRAM = -9;

	/** 错误--非正规状态 */
	public static final int DOWNLOAD_ERROR_EXCHANGE_ERROR_STATE = -10;

	/** 错误--蓝牙断开连接 */
	public static final int DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED = -11;

	/** 错误--链接超时 */
	public static final int DOWNLOAD_ERROR_HANDSHARK_TIMEOUT = -12;

	/** 错误--UNS文件校验不正确 */
	public static final int DOWNLOAD_ERROR_UNS_FILE_CRC_ERROR = -13;

	/** 错误--暂停下载成功 */
	public static final int DOWNLOAD_ERROR_SUSPEND_OK = -14;

	/** 错误--暂停下载失败 */
	public static final int DOWNLOAD_ERROR_SUSPEND_FAILED = -15;

	/** 错误--清除设备缓存失败 */
	public static final int DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED = -16;

	/** 错误--通信模式不是双工 */
	public static final int DOWNLOAD_ERROR_COM_MODE_NOT_DUPLEX = -17;

	/** 错误--未找到匹配的固件 */
	public static final int DOWNLOAD_ERROR_NOT_FIND_MATCH_FILE = -18;

	/** 未知错误 */
	public static final int DOWNLOAD_ERROR_UNKNOWN_ERROR = -100;

    /**
     * Returns 0 when connected or already open, -1 for an address Android rejects, -3 when the
     * connection wait ran nearly the whole opening timeout, and -2 for every other failure.
     * mSendingLock is held from entry to return, so every exit path must unlock it.
     */
    public synchronized int tryOpenDevice(String identifiers, BluetoothCommParam bluetoothParam) {
        mSendingLock.lock();
        // An already open link returns 0 without comparing the new address with the connected one.
        if (mOpenState) {
            mSendingLock.unlock();
            return 0;
        }

        BluetoothLog.w("BluetoothCommManager", "tryOpenDevice(String identifiers,BluetoothCommParam bluetoothParam)");
        BluetoothLog.w("BluetoothCommManager", "mac=" + identifiers);
        BluetoothLog.w("BluetoothCommManager", "commMode = MODE_MASTERSLAVE");

        // Device search is stopped before connecting, since a running search competes with the
        // connection.
        isSearchComplete = true;
        super.stopSearchDevices();
        this.identifiers = identifiers;
        reconnected = false;
        repeatCount = 0;
        reconnectSendRepeatCount = 0;
        commMode = 0;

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
        mRcvDataFrameNumLast = 75536;
        isOpenWithPara = true;
        if (mScanTimeoutTimer != null) {
            BluetoothLog.w("BluetoothCommManager", "tryOpenDevice--cancel mScanTimeoutTimer--2");
            mScanTimeoutTimer.cancel();
            mScanTimeoutTimer = null;
        }

        // The unpack state is reset under unpackObjectLock_data so the frame parser starts the new
        // link at STX with empty buffers and LRC 0.
        synchronized (unpackObjectLock_data) {
            curUnpackState = FrameState.STX;

            rawDataList.clear();
            dataList.clear();

            commFrame = new CommFrame();

            calcLRC = 0x00;
        }
        // getRemoteDevice throws on a malformed address, so the format is checked first. Android
        // accepts only upper-case "00:11:22:33:AA:BB" form.
        if (!BluetoothAdapter.checkBluetoothAddress(identifiers)) {
            BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--bluetooth device is not legal," + identifiers);
            mSendingLock.unlock();
            return -1;
        }
        // mBluetoothAdapter must already be set before this call; it is dereferenced on the next
        // line.
        mBtAdapter = mBluetoothAdapter;
        BluetoothDevice btDev = mBtAdapter.getRemoteDevice(identifiers);
        btDevice = btDev;
        btDeviceCmp = btDev;

        if (!mBtAdapter.isEnabled()) {
            BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--Bluetooth is not open,opening now!");
            HandlerThread hdthread = new HandlerThread("BluetoothOPThread");
            hdthread.start();
            Handler hd = new Handler(hdthread.getLooper());
            try {
                Thread.sleep(200);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }

            // The receiver is registered before enable() so the STATE_CHANGED broadcast cannot
            // arrive unheard. It runs on hdthread because this thread is blocked in the wait
            // below.
            try {
                mContext.registerReceiver(sBluezStateReceiver, new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED"), null, hd);
            } catch (IllegalStateException ise) {
                ise.printStackTrace();
                BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--IllegalStateException--1-1-");
                hdthread.quit();
                mSendingLock.unlock();
                return -2;
            } catch (Exception ex) {
                ex.printStackTrace();
                BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--registerReceiver-unknow Exception catched--3--");
                hdthread.quit();
                mSendingLock.unlock();
                return -2;
            }
            if (!mBtAdapter.enable()) {
                BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--Bluetooth is opening failed !");
                try {
                    mContext.unregisterReceiver(sBluezStateReceiver);
                } catch (IllegalArgumentException iae) {
                    BluetoothLog.w("BluetoothCommManager", "tryOpenDevice--IllegalArgumentException");
                } catch (Exception ex) {
                    BluetoothLog.w("BluetoothCommManager", "tryOpenDevice----unknown Exception catched--9--");
                }
                hdthread.quit();
                mSendingLock.unlock();
                return -2;
            }
            // block() also returns on timeout, so success is judged only by sOpenBluetoothSuccess.
            // close() rearms the condition for the next wait.
            sOpenBluetoothCondition.block(10000);
            sOpenBluetoothCondition.close();

            try {
                mContext.unregisterReceiver(sBluezStateReceiver);
            } catch (IllegalArgumentException iae) {
                BluetoothLog.w("BluetoothCommManager", "tryOpenDevice--IllegalArgumentException");
            } catch (Exception ex) {
                BluetoothLog.w("BluetoothCommManager", "tryOpenDevice----unknown Exception catched--10--");
            }
            hdthread.quit();

            if (!sOpenBluetoothSuccess) {
                mSendingLock.unlock();
                return -2;
            }

        }

        // An ongoing discovery is cancelled because it slows connection setup. cancelDiscovery is
        // called again just before the setup thread starts.
        if (mBtAdapter.isDiscovering()) {
            BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--is discovering, cancelDisCovery");
            mBtAdapter.cancelDiscovery();
        }

        // Pairing and bond broadcasts are delivered on their own looper because this thread blocks
        // on mSetupBondCondition and mSetupConnectionCondition while they are expected.
        broadcastThread = new HandlerThread("landirobertbluetoothmangerbroadcastthread");
        broadcastThread.start();
        broadcastHandler = new Handler(broadcastThread.getLooper());

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // ACTION_PAIRING_REQUEST is an ordered broadcast, so maximum priority lets this receiver
        // see it first.
        filter.setPriority(Integer.MAX_VALUE);
        try {
            mContext.registerReceiver(bluetoothPairingRequest, filter, null, broadcastHandler);
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
            BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--IllegalStateException--2-1-");
            broadcastThread.quit();
            mSendingLock.unlock();
            return -2;
        } catch (Exception ex) {
            ex.printStackTrace();
            BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--registerReceiver-unknow Exception catched--4--");

            broadcastThread.quit();
            mSendingLock.unlock();
            return -2;
        }

        userCloseDevice = false;

        BluetoothLog.w("BluetoothCommManager", "tryOpenDevice----ConnectStateReceiverRegistered=" + ConnectStateReceiverRegistered);
        // The ACL-disconnect receiver stays registered between opens. It is set up only when the
        // flag says it is not registered.
        if (!ConnectStateReceiverRegistered) {
            try {
                // Clears any leftover registration first. The IllegalArgumentException for a
                // receiver that is not registered is expected and only logged.
                mContext.unregisterReceiver(bluetoothConnectStateRequest);
                ConnectStateReceiverRegistered = false;
            } catch (IllegalArgumentException iae) {
                BluetoothLog.w("BluetoothCommManager", "tryOpenDevice--Receiver not registered--7--");
            } catch (Exception ex) {
                BluetoothLog.w("BluetoothCommManager", "tryOpenDevice----unknown Exception catched--11--");
            }

            broadcastThreadConnect = new HandlerThread("landibluetoothmangerbroadcastthreadconnect");
            broadcastThreadConnect.start();
            broadcastHandlerConnect = new Handler(broadcastThreadConnect.getLooper());

            IntentFilter filterConnect = new IntentFilter();
            filterConnect.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            filterConnect.setPriority(Integer.MAX_VALUE);
            try {
                mContext.registerReceiver(bluetoothConnectStateRequest, filterConnect, null, broadcastHandlerConnect);
            } catch (IllegalStateException ise) {
                ise.printStackTrace();
                BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--IllegalStateException--3-1-");
                // On this failure the pairing receiver and both broadcast threads are released, so
                // -2 leaves nothing registered from this call.
                broadcastThread.quit();
                try {
                    mContext.unregisterReceiver(bluetoothPairingRequest);
                } catch (IllegalArgumentException iae) {
                    BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-1");
                } catch (Exception ex) {
                    BluetoothLog.w("BluetoothCommManager", "tryOpenDevice----unknown Exception catched--12--");
                }
                broadcastThreadConnect.quit();
                mSendingLock.unlock();
                return -2;
            } catch (Exception ex2) {
                ex2.printStackTrace();
                BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--registerReceiver-unknow Exception catched--5--");
                broadcastThread.quit();
                try {
                    mContext.unregisterReceiver(bluetoothPairingRequest);
                } catch (IllegalArgumentException iae2) {
                    BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-1");
                } catch (Exception ex) {
                    BluetoothLog.w("BluetoothCommManager", "tryOpenDevice----unknown Exception catched--12--");
                }
                broadcastThreadConnect.quit();
                mSendingLock.unlock();
                return -2;
            }
            ConnectStateReceiverRegistered = true;
        }

        setTestBluetoothParameter(true, bluetoothParam.bluetoothParamNumber);

        mSetupConnectionSuccess = false;

        mSetupConnectionThread = new SetupConnectionThread(btDev);
        BluetoothLog.w("BluetoothCommManager", "tryOpenDevice----cancelDiscovery");
        mBtAdapter.cancelDiscovery();

        BluetoothLog.w("BluetoothCommManager", "phone model=" + Build.MODEL);

        // needPair 0 skips bonding and connects at once. Any other value, including the initial
        // -1, goes through the bond-state check.
        if (needPair == 0) {
            BluetoothLog.w("BluetoothCommManager", "tryOpenDevice--par file indicate this phone can not pair here.");

            mSetupConnectionThread.setDaemon(true);
            mSetupConnectionThread.start();

            setDeviceState(STATE_CONNECTING);
        } else {
            // Only BOND_NONE triggers createBond. BOND_BONDING and BOND_BONDED go straight to
            // connecting in the else branch.
            if (btDev.getBondState() == BluetoothDevice.BOND_NONE) {
                bondedLastTime = false;

                try {
                    // A createBond that returns false does not abort. The connection is still
                    // attempted.
                    if (!ClsUtils.createBond(btDev.getClass(), btDev)) {
                        BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--ClsUtils.createBond fail.");

                        mSetupConnectionThread.setDaemon(true);
                        mSetupConnectionThread.start();
                        setDeviceState(STATE_CONNECTING);
                    } else {
                        BluetoothLog.w("BluetoothCommManager", "tryOpenDevice----wait pair");
                        // Waits up to 40 s for pairing. The bond state is read again afterwards
                        // because block() also returns on timeout.
                        mSetupBondCondition.block(40000);

                        mSetupBondCondition.close();
                        mSetupBondCondition = null;

                        if (btDev.getBondState() != BluetoothDevice.BOND_BONDED) {
                            broadcastThread.quit();
                            try {
                                mContext.unregisterReceiver(bluetoothPairingRequest);
                            } catch (IllegalArgumentException iae) {
                                BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--1");
                            } catch (Exception ex) {
                                BluetoothLog.w("BluetoothCommManager", "tryOpenDevice----unknown Exception catched--13--");
                            }

                            if (broadcastThreadConnect != null) {
                                broadcastThreadConnect.quit();
                                broadcastThreadConnect = null;
                            } else {
                                BluetoothLog.w("BluetoothCommManager", "tryOpenDevice--broadcastThreadConnect=null");
                            }

                            try {
                                mContext.unregisterReceiver(bluetoothConnectStateRequest);
                                ConnectStateReceiverRegistered = false;
                            } catch (IllegalArgumentException iae) {
                                BluetoothLog.w("BluetoothCommManager", "tryOpenDevice--Receiver not registered--133--");
                            } catch (Exception ex) {
                                BluetoothLog.w("BluetoothCommManager", "tryOpenDevice----unknown Exception catched--14--");
                            }
                            setDeviceState(STATE_DISCONNECT);

                            // The setup thread has not been started on this path. It is still
                            // cancelled and interrupted before the reference is dropped.
                            if (mSetupConnectionThread != null) {
                                mSetupConnectionThread.cancel();
                                SetupConnectionThread thread_temp = mSetupConnectionThread;
                                try {
                                    thread_temp.interrupt();
                                } catch (Exception ex) {
                                    BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + ex);
                                }
                                mSetupConnectionThread = null;
                            }

                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException ie) {
                                ie.printStackTrace();
                            }

                            BluetoothLog.e("BluetoothCommManager", "tryOpenDevice----pair timeout or pinCode wrong");
                            mSendingLock.unlock();
                            return -2;
                        } else {
                            mSetupConnectionThread.setDaemon(true);
                            mSetupConnectionThread.start();
                            setDeviceState(STATE_CONNECTING);
                        }
                    }
                } catch (Exception e) {
                    // An exception from createBond is handled like a false return: the connection
                    // is still attempted.
                    e.printStackTrace();
                    BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--Exception e--ClsUtils.createBond fail.");

                    if (mSetupConnectionThread != null) {
                        mSetupConnectionThread.setDaemon(true);
                        mSetupConnectionThread.start();
                        setDeviceState(STATE_CONNECTING);
                    } else {
                        BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--mSetupConnectionThread=null--1--");
                        broadcastThread.quit();

                        try {
                            mContext.unregisterReceiver(bluetoothPairingRequest);
                        } catch (IllegalArgumentException iae) {
                            BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--1");
                        } catch (Exception ex) {
                            BluetoothLog.w("BluetoothCommManager", "tryOpenDevice----unknown Exception catched--13--");
                        }

                        if (broadcastThreadConnect != null) {
                            broadcastThreadConnect.quit();
                            broadcastThreadConnect = null;
                        } else {
                            BluetoothLog.w("BluetoothCommManager", "tryOpenDevice--broadcastThreadConnect=null");
                        }

                        try {
                            mContext.unregisterReceiver(bluetoothConnectStateRequest);
                            ConnectStateReceiverRegistered = false;
                        } catch (IllegalArgumentException iae) {
                            BluetoothLog.w("BluetoothCommManager", "tryOpenDevice--Receiver not registered--133--");
                        } catch (Exception ex) {
                            BluetoothLog.w("BluetoothCommManager", "tryOpenDevice----unknown Exception catched--14--");
                        }

                        setDeviceState(STATE_DISCONNECT);

                        if (mSetupConnectionThread != null) {
                            mSetupConnectionThread.cancel();
                            SetupConnectionThread thread_temp = mSetupConnectionThread;
                            try {
                                thread_temp.interrupt();
                            } catch (Exception ex) {
                                BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + ex);
                            }
                            mSetupConnectionThread = null;
                        }

                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ie) {
                            ie.printStackTrace();
                        }

                        BluetoothLog.e("BluetoothCommManager", "tryOpenDevice----mSetupConnectionThread=null,return -2");
                        mSendingLock.unlock();
                        return -2;
                    }
                }
            } else {
                bondedLastTime = true;

                BluetoothLog.w("BluetoothCommManager", "tryOpenDevice--bonded last time, connect directly");
                mSetupConnectionThread.setDaemon(true);
                mSetupConnectionThread.start();

                setDeviceState(STATE_CONNECTING);
            }
        }

        // The wait is timed so a failure can be told apart as a timeout below. With the default 60
        // s, the block lasts at most 60000 ms.
        long tmp_time1 = System.currentTimeMillis();
        mSetupConnectionCondition.block(mOpeningBreakTimeout * 1000);
        mSetupConnectionCondition.close();
        long tmp_time2 = System.currentTimeMillis();
        long diffTime = tmp_time2 - tmp_time1;
        broadcastThread.quit();
        try {
            mContext.unregisterReceiver(bluetoothPairingRequest);
        } catch (IllegalArgumentException iae) {
            BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3");
        } catch (Exception ex) {
            BluetoothLog.w("BluetoothCommManager", "tryOpenDevice----unknown Exception catched--15--");
        }

        // A break requested during the wait turns a successful connection into a failure, and the
        // link is closed again.
        if (mSetupConnectionSuccess) {
            if (isBreakOpenProcess) {
                BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--connecting bluetooth failed,beacuse user BreakOpenProcess--1");
                closeResourceInner();
                mSendingLock.unlock();
                return -2;
            } else {
                BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--creat CtrlThread");
                // The control and unpack threads are started before mOpenState and mCanSendFlag
                // are set, so the open state is reported only after both threads exist.
                mCtrlThread = new CtrlThread();
                mCtrlThread.start();
                BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--creat UnpackDataThread");

                mUnpackDataThread = new UnpackDataThread();
                mUnpackDataThread.start();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
                mOpenState = true;
                mSendingState = false;
                mCanSendFlag = true;

                // The setup thread finished its work. Dropping it here keeps the failure and
                // cancel paths from touching it later.
                mSetupConnectionThread = null;
                setDeviceState(STATE_CONNECTED);
                BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--connecting bluetooth success");
                mSendingLock.unlock();
                return 0;
            }
        } else {
            BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--mSetupConnectionSuccess=" + mSetupConnectionSuccess);

            if (broadcastThreadConnect != null) {
                broadcastThreadConnect.quit();
                broadcastThreadConnect = null;
            } else {
                BluetoothLog.w("BluetoothCommManager", "tryOpenDevice--broadcastThreadConnect=null");
            }
            try {
                mContext.unregisterReceiver(bluetoothConnectStateRequest);
                ConnectStateReceiverRegistered = false;
            } catch (IllegalArgumentException iae) {
                BluetoothLog.w("BluetoothCommManager", "tryOpenDevice--Receiver not registered--133--");
            } catch (Exception ex) {
                BluetoothLog.w("BluetoothCommManager", "tryOpenDevice----unknown Exception catched--16--");
            }

            // Marks that this call already returned a failure. The setup thread may still be
            // finishing at this point.
            openFailedReturned = true;
            setDeviceState(STATE_DISCONNECT);
            if (mSetupConnectionThread != null) {

                // cancel() runs on its own thread so that a cancel that blocks cannot hold this
                // call, and mSendingLock, for more than the 10 s wait below.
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
                } catch (Exception ex) {
                    BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + ex);
                }
                mSetupConnectionThread = null;
            }

            try {
                Thread.sleep(100);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }

            BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--connecting bluetooth failed");
            mSendingLock.unlock();

            // a wait of nearly the whole opening timeout is reported as a timeout
            if (diffTime > 59000) {
                // -3 separates a wait that ran to the timeout from the other failures, which
                // return -2.
                return -3;
            }
            return -2;
        }
    }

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
		mRcvDataFrameNumLast = 75536;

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
		    setDeviceState(STATE_CONNECTING);
	    }else if(btDev.getBondState() == BluetoothDevice.BOND_NONE) {
	    	bondedLastTime = false;
	    	
	    	try {
				// If createBond reports failure, the connection is still tried without a bond.
				if (!ClsUtils.createBond(btDev.getClass(), btDev)) {
					BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--ClsUtils.createBond fail.");
					
					mSetupConnectionThread.setDaemon(true);
				    mSetupConnectionThread.start();
				    setDeviceState(STATE_CONNECTING);
				} else {
					BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--wait pair");
					/* 等待配对成功 */ 
					boolean ret = mSetupBondCondition.block(40*1000);
					mSetupBondCondition.close();
					mSetupBondCondition = null;

					if (btDev.getBondState() == BluetoothDevice.BOND_BONDED) {
						mSetupConnectionThread.setDaemon(true);
					    mSetupConnectionThread.start();
					    setDeviceState(STATE_CONNECTING);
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
							setDeviceState(STATE_DISCONNECT);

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
						    setDeviceState(STATE_CONNECTING);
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
					setDeviceState(STATE_DISCONNECT);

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
			    setDeviceState(STATE_CONNECTING);
			}
		} else {
			bondedLastTime = true;
			
			BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--bonded last time, connect directly");
			
			mSetupConnectionThread.setDaemon(true);
		    mSetupConnectionThread.start();
		    setDeviceState(STATE_CONNECTING);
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
			setDeviceState(STATE_CONNECTED);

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
			setDeviceState(STATE_DISCONNECT);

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

    /**
     * Returns 0 when connected or already open, -1 for a malformed MAC, -2 for any setup failure,
     * and -3 when the connection wait ran out. mSendingLock is taken first and released by hand
     * before every return, so any new exit path must call unlock() itself.
     */
    @Override
    public synchronized int openDevice(String identifiers) {
        mSendingLock.lock();
        if (mOpenState) {
            mSendingLock.unlock();
            return 0;
        }
        BluetoothLog.w("BluetoothCommManager", "openDevice(String identifiers)");
        BluetoothLog.w("BluetoothCommManager", "mac=" + identifiers);
        BluetoothLog.w("BluetoothCommManager", "commMode = MODE_MASTERSLAVE");

        // Any running device search is stopped so it does not compete with the connection attempt.
        isSearchComplete = true;
        super.stopSearchDevices();
        BluetoothDevice btDev = null;
        this.identifiers = identifiers;

        // All per-connection flags are reset before the MAC is checked, so even a -1 return leaves
        // them in their initial state.
        reconnected = false;
        repeatCount = 0;
        reconnectSendRepeatCount = 0;
        commMode = 0;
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
        mRcvDataFrameNumLast = 75536;
        isOpenWithPara = false;
        if (mScanTimeoutTimer != null) {
            BluetoothLog.w("BluetoothCommManager", "cancel mScanTimeoutTimer--2");
            mScanTimeoutTimer.cancel();
            mScanTimeoutTimer = null;
        }

        // The frame parser is reset as one step under unpackObjectLock_data, so the parse state,
        // both buffers, the frame object and the LRC change together, and a new connection starts
        // at STX with nothing left over.
        synchronized (unpackObjectLock_data) {
            curUnpackState = FrameState.STX;
            rawDataList.clear();
            dataList.clear();
            commFrame = new CommFrame();
            calcLRC = (byte) 0x00;
        }

        // bluetooth mac is legal or not
        if (!BluetoothAdapter.checkBluetoothAddress(identifiers)) {
            BluetoothLog.e("BluetoothCommManager", "bluetooth device is not legal," + identifiers);
            mSendingLock.unlock();
            return -1;
        }

        mBtAdapter = mBluetoothAdapter;
        btDevice = btDev = mBtAdapter.getRemoteDevice(identifiers);
        btDeviceCmp = btDev;
        if (!mBtAdapter.isEnabled()) {
            BluetoothLog.e("BluetoothCommManager", "Bluetooth is not open,opening now!");
            HandlerThread hdthread = new HandlerThread("BluetoothOPThread");
            hdthread.start();
            Handler hd = new Handler(hdthread.getLooper());
            try {
                Thread.sleep(200);
            } catch (InterruptedException e3) {
                e3.printStackTrace();

            }
            try {
                // The state receiver is registered before enable() so the ACTION_STATE_CHANGED
                // broadcast cannot be missed. It runs on its own HandlerThread, so it can fire
                // while this thread blocks on sOpenBluetoothCondition.
                mContext.registerReceiver(sBluezStateReceiver,
                        new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), null, hd);
            } catch (IllegalStateException e3) {
                e3.printStackTrace();
                BluetoothLog.e("BluetoothCommManager", "IllegalStateException--1-1-");
                hdthread.quit();
                mSendingLock.unlock();
                return -2;
            } catch (Exception e3) {
                e3.printStackTrace();
                BluetoothLog.e("BluetoothCommManager",
                        "registerReceiver-unknow Exception catched--3--");
                hdthread.quit();
                mSendingLock.unlock();
                return -2;
            }

            if (!mBtAdapter.enable()) {
                BluetoothLog.e("BluetoothCommManager", "Bluetooth is opening failed !");
                try {
                    mContext.unregisterReceiver(sBluezStateReceiver);
                } catch (IllegalArgumentException e) {
                    BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
                } catch (Exception e) {
                    BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--9--");
                }
                hdthread.quit();
                mSendingLock.unlock();
                return -2;
            }

            // Waits at most 10 s for the adapter to come up. close() re-arms the condition for the
            // next open. The outcome is read from sOpenBluetoothSuccess, not from the result of
            // block().
            sOpenBluetoothCondition.block(10 * 1000);
            sOpenBluetoothCondition.close();
            try {
                mContext.unregisterReceiver(sBluezStateReceiver);
            } catch (IllegalArgumentException e) {
                BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
            } catch (Exception e) {
                BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--10--");
            }
            hdthread.quit();
            if (!sOpenBluetoothSuccess) {
                mSendingLock.unlock();
                return -2;
            }
        }


        // Discovery is cancelled before connecting and cancelled again just before the setup
        // thread starts.
        if (mBtAdapter.isDiscovering()) {
            BluetoothLog.e("BluetoothCommManager", "is discovering, cancelDisCovery");
            mBtAdapter.cancelDiscovery();
        }

        /**
         * regist pair request receiver
         */
        broadcastThread = new HandlerThread("landirobertbluetoothmangerbroadcastthread");
        // The pairing receiver gets its own HandlerThread and maximum priority. It is registered
        // before createBond so pairing requests and bond-state changes are handled while this
        // method is blocked waiting.
        broadcastThread.start();
        broadcastHandler = new Handler(broadcastThread.getLooper());
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.setPriority(Integer.MAX_VALUE);
        try {
            mContext.registerReceiver(bluetoothPairingRequest, filter, null,
                    broadcastHandler);
        } catch (IllegalStateException e2) {
            e2.printStackTrace();
            BluetoothLog.e("BluetoothCommManager", "IllegalStateException--2-1-");
            broadcastThread.quit();
            mSendingLock.unlock();
            return -2;
        } catch (Exception e2) {
            e2.printStackTrace();
            BluetoothLog.e("BluetoothCommManager",
                    "registerReceiver-unknow Exception catched--4--");
            broadcastThread.quit();
            mSendingLock.unlock();
            return -2;
        }


        userCloseDevice = false;
        BluetoothLog.w("BluetoothCommManager", "opendevice()--ConnectStateReceiverRegistered="
                + ConnectStateReceiverRegistered);
        // The connect-state receiver is registered only once across opens. Any leftover
        // registration is removed first; IllegalArgumentException just means none existed.
        if (ConnectStateReceiverRegistered == false) {
            try {
                mContext.unregisterReceiver(bluetoothConnectStateRequest);
                ConnectStateReceiverRegistered = false;
            } catch (IllegalArgumentException e) {
                BluetoothLog.w("BluetoothCommManager", "Receiver not registered--7--");
            } catch (Exception e2) {
                BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--11--");
            }
            /**
             * regist connect state receiver
             */
            broadcastThreadConnect = new HandlerThread(
                    "landibluetoothmangerbroadcastthreadconnect");
            broadcastThreadConnect.start();
            broadcastHandlerConnect = new Handler(broadcastThreadConnect.getLooper());

            IntentFilter _filterConnect = new IntentFilter();
            _filterConnect.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            _filterConnect.setPriority(Integer.MAX_VALUE);

            try {
                mContext.registerReceiver(bluetoothConnectStateRequest, _filterConnect, null,
                        broadcastHandlerConnect);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                BluetoothLog.e("BluetoothCommManager", "IllegalStateException--3-1-");
                // The pairing thread and pairing receiver were already set up, so both are
                // released before returning -2.
                broadcastThread.quit();
                try {
                    mContext.unregisterReceiver(bluetoothPairingRequest);
                } catch (IllegalArgumentException e1) {
                    BluetoothLog.e("BluetoothCommManager",
                            "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-1");
                } catch (Exception e1) {
                    BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--12--");
                }
                broadcastThreadConnect.quit();
                mSendingLock.unlock();
                return -2;

            } catch (Exception e) {
                e.printStackTrace();
                BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--5--");
                broadcastThread.quit();
                try {
                    mContext.unregisterReceiver(bluetoothPairingRequest);
                } catch (IllegalArgumentException e1) {
                    BluetoothLog.e("BluetoothCommManager",
                            "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-1");
                } catch (Exception e1) {
                    BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--12--");
                }
                broadcastThreadConnect.quit();
                mSendingLock.unlock();
                return -2;
            }
            ConnectStateReceiverRegistered = true;
        }

        mSetupConnectionSuccess = false;
        // start to connect
        mSetupConnectionThread = new SetupConnectionThread(btDev);
        BluetoothLog.w("BluetoothCommManager", "opendevice()--cancelDiscovery");
        mBtAdapter.cancelDiscovery();

        String phoneModel = Build.MODEL; // 手机型号
        BluetoothLog.w("BluetoothCommManager", "phone model=" + phoneModel);
        // needPair 0 skips bonding entirely and connects straight away.
        if (needPair == 0) {
            BluetoothLog.w("BluetoothCommManager",
                    "par file indicate this phone can not pair here.");
            mSetupConnectionThread.setDaemon(true);
            mSetupConnectionThread.start();

            setDeviceState(STATE_CONNECTING);
        } else {
            //check to see if paired before.
            if (btDev.getBondState() == BluetoothDevice.BOND_NONE) {
                bondedLastTime = false;
                // have not paired, start to pair
                try {
                    boolean returnValue = ClsUtils.createBond(btDev.getClass(), btDev);
                    // A false return from createBond is not fatal; the connection is still tried.
                    if (returnValue == false) {
                        BluetoothLog.e("BluetoothCommManager", "ClsUtils.createBond fail.");
                        mSetupConnectionThread.setDaemon(true);
                        mSetupConnectionThread.start();
                        setDeviceState(STATE_CONNECTING);
                    } else {
                        BluetoothLog.w("BluetoothCommManager", "opendevice()--wait pair");

                        // Waits up to 40 s for bonding, and ret is false on timeout. The condition
                        // is cleared afterwards, so it serves this one wait only.
                        boolean ret = mSetupBondCondition.block(40 * 1000);
                        mSetupBondCondition.close();
                        mSetupBondCondition = null;

                        if (btDev.getBondState() == BluetoothDevice.BOND_BONDED) {
                            // paired
                            mSetupConnectionThread.setDaemon(true);
                            mSetupConnectionThread.start();
                            setDeviceState(STATE_CONNECTING);
                        } else {
                            BluetoothLog
                                    .d("BluetoothCommManager", "pairing=" + pairing + ",block ret="
                                            + ret + ",creabBondCount=" + creabBondCount);

                            // The bond wait timed out (ret false) and no pairing was seen, so the
                            // connection is tried without bonding and needPair_adjust records
                            // that.
                            if (!pairing && !ret) {
                                // no pairing happened and the wait timed out: connect without pairing
                                needPair_adjust = 0;
                                mSetupConnectionThread.setDaemon(true);
                                mSetupConnectionThread.start();
                                setDeviceState(STATE_CONNECTING);
                            } else {
                                // This branch is reached when pairing was seen or the 40 s wait
                                // was signalled. If pairing was seen, or the signal came with
                                // creabBondCount below 6, the open aborts with -2. Only a signal
                                // with creabBondCount at 6 or more falls through to connect
                                // without bonding.
                                if (pairing || creabBondCount < 6) {
                                    // pair wrong
                                    broadcastThread.quit();
                                    try {
                                        mContext.unregisterReceiver(bluetoothPairingRequest);
                                    } catch (IllegalArgumentException e2) {
                                        BluetoothLog.e("BluetoothCommManager",
                                                "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--1");
                                    } catch (Exception e2) {
                                        BluetoothLog.w("BluetoothCommManager",
                                                "--unknown Exception catched--13--");
                                    }

                                    if (broadcastThreadConnect != null) {
                                        broadcastThreadConnect.quit();
                                        broadcastThreadConnect = null;
                                    } else {
                                        BluetoothLog
                                                .w("BluetoothCommManager", "broadcastThreadConnect=null");
                                    }
                                    try {
                                        mContext.unregisterReceiver(bluetoothConnectStateRequest);
                                        ConnectStateReceiverRegistered = false;
                                    } catch (IllegalArgumentException e) {
                                        BluetoothLog.w("BluetoothCommManager",
                                                "Receiver not registered--133--");
                                    } catch (Exception e) {
                                        BluetoothLog.w("BluetoothCommManager",
                                                "--unknown Exception catched--14--");
                                    }

                                    // Device state 0 marks a failed open. State 1 is set while the
                                    // setup thread connects, and 2 once the link is up.
                                    setDeviceState(STATE_DISCONNECT);

                                    if (mSetupConnectionThread != null) {
                                        mSetupConnectionThread.cancel();

                                        final SetupConnectionThread thread_temp = mSetupConnectionThread;
                                        try {
                                            thread_temp.interrupt();
                                        } catch (Exception e1) {
                                            BluetoothLog
                                                    .w("BluetoothCommManager",
                                                            "Exception-1-thread_temp.interrupt Exception:"
                                                                    + e1);
                                        }
                                        mSetupConnectionThread = null;
                                    }

                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException e1) {
                                        e1.printStackTrace();
                                    }

                                    BluetoothLog.e("BluetoothCommManager",
                                            "opendevice--pair timeout or pinCode wrong");

                                    mSendingLock.unlock();
                                    return -2;
                                }

                                needPair_adjust = 0;
                                mSetupConnectionThread.setDaemon(true);
                                mSetupConnectionThread.start();
                                setDeviceState(STATE_CONNECTING);
                            }
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    BluetoothLog.e("BluetoothCommManager", "Exception e--ClsUtils.createBond fail.");

                    // A createBond exception fails the open only if the setup thread reference is
                    // gone. Otherwise it falls back to connecting directly.
                    if (mSetupConnectionThread == null) {
                        BluetoothLog.e("BluetoothCommManager", "mSetupConnectionThread=null--1--");

                        broadcastThread.quit();
                        try {
                            mContext.unregisterReceiver(bluetoothPairingRequest);
                        } catch (IllegalArgumentException e1) {
                            BluetoothLog.e("BluetoothCommManager",
                                    "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--1");
                        } catch (Exception e1) {
                            BluetoothLog.w("BluetoothCommManager",
                                    "--unknown Exception catched--13--");
                        }

                        if (broadcastThreadConnect != null) {
                            broadcastThreadConnect.quit();
                            broadcastThreadConnect = null;
                        } else {
                            BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
                        }
                        try {
                            mContext.unregisterReceiver(bluetoothConnectStateRequest);
                            ConnectStateReceiverRegistered = false;
                        } catch (IllegalArgumentException e1) {
                            BluetoothLog.w("BluetoothCommManager",
                                    "Receiver not registered--133--");
                        } catch (Exception e1) {
                            BluetoothLog.w("BluetoothCommManager",
                                    "--unknown Exception catched--14--");
                        }

                        setDeviceState(STATE_DISCONNECT);

                        if (mSetupConnectionThread != null) {
                            mSetupConnectionThread.cancel();

                            final SetupConnectionThread thread_temp = mSetupConnectionThread;
                            try {
                                thread_temp.interrupt();
                            } catch (Exception e2) {
                                BluetoothLog
                                        .w("BluetoothCommManager",
                                                "Exception-1-thread_temp.interrupt Exception:"
                                                        + e2);
                            }
                            mSetupConnectionThread = null;
                        }

                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                        BluetoothLog.e("BluetoothCommManager",
                                "opendevice--mSetupConnectionThread=null,return -2");
                        mSendingLock.unlock();
                        return -2;
                    }

                    mSetupConnectionThread.setDaemon(true);
                    mSetupConnectionThread.start();
                    setDeviceState(STATE_CONNECTING);
                }
            }
            else { // bond before, connectting now
                bondedLastTime = true;
                BluetoothLog.w("BluetoothCommManager", "bonded last time, connect directly");
                mSetupConnectionThread.setDaemon(true);
                mSetupConnectionThread.start();
                setDeviceState(STATE_CONNECTING);
            } // end of bond before connect
        }// end of if need bond

        long tmp_time1 = System.currentTimeMillis();
        // Blocks up to mOpeningBreakTimeout seconds for the setup thread to report; with 60 that
        // is 60000 ms. The elapsed time decides between -2 and -3 below.
        mSetupConnectionCondition.block(mOpeningBreakTimeout * 1000);
        mSetupConnectionCondition.close();
        long tmp_time2 = System.currentTimeMillis();
        long diffTime = tmp_time2 - tmp_time1;

        // The pairing receiver and its thread are needed only while connecting and are released on
        // both outcomes. The ACL-disconnect receiver stays registered after a successful open and
        // is removed only on failure.
        TestMode_notDelay = false;
        broadcastThread.quit();
        try {
            mContext.unregisterReceiver(bluetoothPairingRequest);
        } catch (IllegalArgumentException e2) {
            BluetoothLog.e("BluetoothCommManager",
                    "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3");
        } catch (Exception e2) {
            BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--15--");
        }

        if (mSetupConnectionSuccess) {
            // A break request raised during the wait wins over a successful connection: resources
            // are closed and -2 is returned.
            if (isBreakOpenProcess == true) {
                BluetoothLog.e("BluetoothCommManager",
                        "connecting bluetooth failed,beacuse user BreakOpenProcess--1");
                closeResourceInner();
                mSendingLock.unlock();
                return -2;
            }
            BluetoothLog.e("BluetoothCommManager", "creat CtrlThread");
            // The control and unpack threads are started, then a 100 ms pause, and only then are
            // mOpenState and mCanSendFlag set. Sending is therefore enabled only after both
            // threads exist.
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
            mSetupConnectionThread = null;
            setDeviceState(STATE_CONNECTED);
            BluetoothLog.e("BluetoothCommManager", "connecting bluetooth success");

            mSendingLock.unlock();
            return 0;
        } else {
            BluetoothLog.e("BluetoothCommManager",
                    "mSetupConnectionSuccess=" + mSetupConnectionSuccess);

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
                BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--16--");
            }
            openFailedReturned = true;

            setDeviceState(STATE_DISCONNECT);

            // The cancel runs on a throwaway thread and is waited for at most 10 s. The setup
            // thread is then interrupted and dropped whether or not the cancel finished.
            if (mSetupConnectionThread != null) {
                // cancel on a separate thread so a hanging socket close cannot block forever
                new Thread() {

                    @Override
                    public void run() {
                        mSetupConnectionThread.cancel();
                        mSetupThreadCancelCondition.open();
                    }

                }.start();
                mSetupThreadCancelCondition.block(10 * 1000);
                mSetupThreadCancelCondition.close();
                final SetupConnectionThread thread_temp = mSetupConnectionThread;
                try {
                    thread_temp.interrupt();
                } catch (Exception e) {
                    BluetoothLog.w("BluetoothCommManager",
                            "Exception-1-thread_temp.interrupt Exception:" + e);
                }
                mSetupConnectionThread = null;
            }

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            BluetoothLog.e("BluetoothCommManager", "connecting bluetooth failed");

            mSendingLock.unlock();
        }
        // Only the failure path reaches here. A wait that lasted more than 59000 ms means the
        // 60000 ms connection wait nearly or fully ran out, which is reported as -3. An earlier
        // failure signal is reported as -2.
        if (diffTime > 59000) {
            return -3;
        }
        return -2;
    }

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
		mRcvDataFrameNumLast = 75536;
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
			setDeviceState(STATE_CONNECTING);

		} else if (btDev.getBondState() == BluetoothDevice.BOND_NONE) {
			bondedLastTime = false;

			try {
				// If the bond request cannot be sent, the connection is tried without pairing.
				if (!ClsUtils.createBond(btDev.getClass(), btDev)) {
					// 配对请求失败，直接连接
					BluetoothLog.e("BluetoothCommManager","ClsUtils.createBond fail.");
					mSetupConnectionThread.setDaemon(true);
					mSetupConnectionThread.start();
					setDeviceState(STATE_CONNECTING);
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
						setDeviceState(STATE_CONNECTING);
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
							setDeviceState(STATE_DISCONNECT);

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
							setDeviceState(STATE_CONNECTING);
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
					setDeviceState(STATE_DISCONNECT);
					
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
				setDeviceState(STATE_CONNECTING);

			}
		} else {
			bondedLastTime = true;
			BluetoothLog.w("BluetoothCommManager",
					"bonded last time, connect directly");
			// already bonded, connect now.
			mSetupConnectionThread.setDaemon(true);
			mSetupConnectionThread.start();
			setDeviceState(STATE_CONNECTING);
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
				
				setDeviceState(STATE_CONNECTED);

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

			setDeviceState(STATE_DISCONNECT);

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
		mRcvDataFrameNumLast = 75536;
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
			setDeviceState(STATE_CONNECTING);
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
					setDeviceState(STATE_CONNECTING);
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
						setDeviceState(STATE_CONNECTING);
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
							setDeviceState(STATE_CONNECTING);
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

								setDeviceState(STATE_DISCONNECT);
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
							setDeviceState(STATE_CONNECTING);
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

					setDeviceState(STATE_DISCONNECT);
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
				setDeviceState(STATE_CONNECTING);
			}
		} else
		{
			bondedLastTime = true;
			BluetoothLog.w("BluetoothCommManager", "bonded last time, connect directly");
			mSetupConnectionThread.setDaemon(true);
			mSetupConnectionThread.start();
			setDeviceState(STATE_CONNECTING);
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
			setDeviceState(STATE_CONNECTED);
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
			setDeviceState(STATE_DISCONNECT);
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
			mRcvDataFrameNumLast = 75536;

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
				setDeviceState(STATE_CONNECTING);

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
						setDeviceState(STATE_CONNECTING);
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
							setDeviceState(STATE_CONNECTING);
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
								setDeviceState(STATE_CONNECTING);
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
								setDeviceState(STATE_DISCONNECT);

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
								setDeviceState(STATE_CONNECTING);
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
						setDeviceState(STATE_DISCONNECT);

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
					setDeviceState(STATE_CONNECTING);
				}
			} else {
				bondedLastTime = true;
				BluetoothLog.w ("BluetoothCommManager",
						"bonded last time, connect directly");
				mSetupConnectionThread.setDaemon(true);
				mSetupConnectionThread.start();
				setDeviceState(STATE_CONNECTING);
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
				setDeviceState(STATE_CONNECTED);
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
				setDeviceState(STATE_DISCONNECT);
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
		mRcvDataFrameNumLast = 75536;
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
			setDeviceState(STATE_CONNECTING);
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
					setDeviceState(STATE_CONNECTING);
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
						setDeviceState(STATE_CONNECTING);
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
							
	    					setDeviceState(STATE_DISCONNECT);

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
							setDeviceState(STATE_CONNECTING);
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
	        	 	setDeviceState(STATE_CONNECTING);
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
		        	
		        	setDeviceState(STATE_DISCONNECT);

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
			setDeviceState(STATE_CONNECTING);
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
			setDeviceState(STATE_CONNECTED);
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
			setDeviceState(STATE_DISCONNECT);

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

	/**
	 * Holds both the object monitor and mSendingLock for the whole open, so every return path must
	 * unlock mSendingLock first. Returns 0 when already open or connected, -1 for a malformed MAC
	 * address, -2 for any setup failure, and -3 when the failure came after nearly the whole
	 * opening timeout.
	 */
	private synchronized int openDeviceForReconnect(String identifiers) {
		mSendingLock.lock();
		if (mOpenState == true) {
			mSendingLock.unlock();
			return 0;
		}

		BluetoothLog.w("BluetoothCommManager","openDeviceForReconnect(String identifiers)");
		BluetoothLog.w("BluetoothCommManager","mac=" + identifiers);
		// The receive state is reset under the unpack lock so the unpack thread never sees a
		// half-cleared frame buffer.
		synchronized (unpackObjectLock_data) {
			// 每重连一次，接收缓存清理一次，无论success
			// or failed
			curUnpackState = FrameState.STX;
			rawDataList.clear();
			dataList.clear();
			commFrame = new CommFrame();
			calcLRC = 0x00;
		}
		mDeviceState_temp = -1;
		isreconnectOpen = true;
		readBlockFlag = false;
		// A fresh socket lock is made on every reconnect, so no lock state carries over from the
		// previous connection.
		msocketLock = new ReentrantLock();
		closeDevice = false;
		openFailedReturned = false;
		lrcError = false;
		bondState = 0;
		needPair_adjust = -1;
		isOpenWithPara = false;
		if (!BluetoothAdapter.checkBluetoothAddress(identifiers)) {
			BluetoothLog.e("BluetoothCommManager","bluetooth device is not legal," + identifiers);
			mSendingLock.unlock();
			return -1;
		}

		mBtAdapter = mBluetoothAdapter;
		BluetoothDevice btDev = mBtAdapter.getRemoteDevice(identifiers);
		btDeviceCmp = btDev;
		if (mBtAdapter.isEnabled() == false) {
			BluetoothLog.e("BluetoothCommManager","Bluetooth is not open,opening now!");
			HandlerThread hdthread = new HandlerThread("BluetoothOPThread");
			hdthread.start();
			Handler hd = new Handler(hdthread.getLooper());

			try {
				Thread.sleep(200);
			} catch (InterruptedException e3) {
				e3.printStackTrace();
			}
			try {
				// The state receiver is registered before enable() so the adapter state change
				// cannot arrive unobserved. It is dispatched on its own handler thread because
				// this method blocks the calling thread.
				mContext.registerReceiver(sBluezStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), null, hd);
			} catch (IllegalStateException ise) {
				ise.printStackTrace();
				BluetoothLog.e("BluetoothCommManager","IllegalStateException--1-6-");
				hdthread.quit();
				mSendingLock.unlock();
				return -2;
			} catch (Exception e3) {
				e3.printStackTrace();
				BluetoothLog.e("BluetoothCommManager","registerReceiver-unknow Exception catched--18--");
				hdthread.quit();
				mSendingLock.unlock();
				return -2;
			}
			boolean bluetoothDisable = mBtAdapter.enable();
			if (bluetoothDisable == false) {
				BluetoothLog.e("BluetoothCommManager","Bluetooth is opening failed !");
				try {
					mContext.unregisterReceiver(sBluezStateReceiver);
				} catch (IllegalArgumentException ne) {
					BluetoothLog.w("BluetoothCommManager","IllegalArgumentException");
				} catch (Exception e4) {
					BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--49--");
				}
				hdthread.quit();
				mSendingLock.unlock();
				return -2;
			} else {
				// Waits at most 10 s for the adapter to come up. close() re-arms the condition so
				// the next open blocks again.
				sOpenBluetoothCondition.block(10 * 1000);
				sOpenBluetoothCondition.close();

				try {
					mContext.unregisterReceiver(sBluezStateReceiver);
				} catch (IllegalArgumentException ne) {
					BluetoothLog.w("BluetoothCommManager","IllegalArgumentException");
				} catch (Exception e3) {
					BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--50--");
				}
				hdthread.quit();
				if (sOpenBluetoothSuccess == false) {
					mSendingLock.unlock();
					return -2;
				}
			}
		}

		/// 到这里，蓝牙已经打开可以正常使用
		/// 开始配对流程
		if (mBtAdapter.isDiscovering()) {
			BluetoothLog.e("BluetoothCommManager","is discovering, cancelDisCovery");
			mBtAdapter.cancelDiscovery();
		}
		broadcastThread = new HandlerThread("landirobertbluetoothmangerbroadcastthread");
		broadcastThread.start();

		broadcastHandler = new Handler(broadcastThread.getLooper());
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
		// Maximum priority lets this receiver see the pairing request ahead of other receivers.
		filter.setPriority(Integer.MAX_VALUE);

		try {
			mContext.registerReceiver(bluetoothPairingRequest, filter, null, broadcastHandler);
		} catch (IllegalStateException ise) {
			ise.printStackTrace();
			BluetoothLog.e("BluetoothCommManager","IllegalStateException--2-6-");
			broadcastThread.quit();
			mSendingLock.unlock();
			return -2;
		} catch (Exception e2) {
			e2.printStackTrace();
			BluetoothLog.e("BluetoothCommManager","registerReceiver-unknow Exception catched--19--");
			broadcastThread.quit();
			mSendingLock.unlock();
			return -2;
		}

		userCloseDevice = false;

		BluetoothLog.w("BluetoothCommManager","opendeviceForReconnect()--ConnectStateReceiverRegistered=" + ConnectStateReceiverRegistered);

		// The disconnect receiver is registered once and stays registered across successful opens.
		// The flag tracks that, and it is cleared only on failure or when unregistering.
		if (ConnectStateReceiverRegistered == false) {
			// 注销上次的注册，如果存在
			try {
				// Removes a stale registration if one exists. IllegalArgumentException here only
				// means nothing was registered.
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered = false;
			} catch (IllegalArgumentException ne) {
				BluetoothLog.w("BluetoothCommManager","Receiver not registered--10--");
			} catch (Exception e3) {
				BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--51--");
			}

			broadcastThreadConnect = new HandlerThread("landibluetoothmangerbroadcastthreadconnect");
			broadcastThreadConnect.start();

			broadcastHandlerConnect = new Handler(broadcastThreadConnect.getLooper());
			IntentFilter filterConnect = new IntentFilter();
			filterConnect.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			filterConnect.setPriority(Integer.MAX_VALUE);
			try {
				mContext.registerReceiver(bluetoothConnectStateRequest, filterConnect, null, broadcastHandlerConnect);
			} catch (IllegalStateException ise) {
				ise.printStackTrace();
				BluetoothLog.e("BluetoothCommManager","IllegalStateException--3-6-");
				// Undoes the pairing receiver and its thread as well, so a failed open leaves no
				// receiver behind.
				broadcastThread.quit();
				try {
					mContext.unregisterReceiver(bluetoothPairingRequest);
				} catch (IllegalArgumentException ne) {
					BluetoothLog.e("BluetoothCommManager","unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-6");
				} catch (Exception e3) {
					BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--52--");
				}

				broadcastThreadConnect.quit();
				mSendingLock.unlock();
				return -2;
			} catch (Exception e2) {
				e2.printStackTrace();
				BluetoothLog.e("BluetoothCommManager","registerReceiver-unknow Exception catched--20--");
				broadcastThread.quit();
				try {
					mContext.unregisterReceiver(bluetoothPairingRequest);
				} catch (IllegalArgumentException ne) {
					BluetoothLog.e("BluetoothCommManager","unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-6");
				} catch (Exception e3) {
					BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--52--");
				}
				broadcastThreadConnect.quit();
				mSendingLock.unlock();
				return -2;
			}
			ConnectStateReceiverRegistered = true;
		}

		// The flag is cleared before the setup thread starts, so a stale true from an earlier open
		// cannot count as success.
		mSetupConnectionSuccess = false;
		mSetupConnectionThread = new SetupConnectionThread(btDev);
		mSetupConnectionThread.setDaemon(true);
		mSetupConnectionThread.start();

		setDeviceState(STATE_CONNECTING);

		long tmp_time1 = System.currentTimeMillis();
		// Waits up to mOpeningBreakTimeout seconds, which is 60 * 1000 = 60000 ms with the
		// default. diffTime measures only this wait.
		mSetupConnectionCondition.block(mOpeningBreakTimeout * 1000);
		mSetupConnectionCondition.close();
		long tmp_time2 = System.currentTimeMillis();
		long diffTime = tmp_time2 - tmp_time1;
		// 注销配对广播
		broadcastThread.quit();
		try {
			mContext.unregisterReceiver(bluetoothPairingRequest);
		} catch (IllegalArgumentException ne) {
			BluetoothLog.e("BluetoothCommManager","unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--16");
		} catch (Exception e2) {
			BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--53--");
		}

		// On success the control and unpack threads start before the 100 ms pause. Only after the
		// pause does the connection count as open and sendable.
		if (mSetupConnectionSuccess == true) {
			BluetoothLog.e("BluetoothCommManager","creat CtrlThread");
			mCtrlThread = new CtrlThread();
			mCtrlThread.start();
			BluetoothLog.e("BluetoothCommManager","creat UnpackDataThread");
			mUnpackDataThread = new UnpackDataThread();
			mUnpackDataThread.start();
			/**
			 * set CANSENDFLAG true after 100 ms
			 */
			try {
				Thread.sleep(100);
			} catch (InterruptedException e4) {
				e4.printStackTrace();
			}

			mOpenState = true;
			mSendingState = false;
			mCanSendFlag = true;
			// The setup thread reference is dropped on success. The disconnect receiver stays
			// registered.
			mSetupConnectionThread = null;
			BluetoothLog.e("BluetoothCommManager","connecting bluetooth success");
			setDeviceState(STATE_CONNECTED);

			mSendingLock.unlock();
			return 0;
		}

		BluetoothLog.e("BluetoothCommManager","mSetupConnectionSuccess=" + mSetupConnectionSuccess);
		// On failure the disconnect receiver and its thread are torn down, and the flag is cleared
		// so the next open registers it again.
		if (broadcastThreadConnect != null) {
			broadcastThreadConnect.quit();
			broadcastThreadConnect = null;
		} else {
			BluetoothLog.w("BluetoothCommManager","broadcastThreadConnect=null");
		}

		try {
			mContext.unregisterReceiver(bluetoothConnectStateRequest);
			ConnectStateReceiverRegistered = false;
		} catch (IllegalArgumentException ne) {
			BluetoothLog.w("BluetoothCommManager","Receiver not registered--133--");
		} catch (Exception e3) {
			BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--54--");
		}
		openFailedReturned = true;
		setDeviceState(STATE_DISCONNECT);
		if (mSetupConnectionThread != null) {
			// cancel synchronised
			new Thread() {
				@Override
				public void run() {
					mSetupConnectionThread.cancel();
					mSetupThreadCancelCondition.open();
				}
			}.start();
			mSetupThreadCancelCondition.block(10 * 1000);
			mSetupThreadCancelCondition.close();

			SetupConnectionThread thread_temp = mSetupConnectionThread;
			try {
				thread_temp.interrupt();
			} catch (Exception interruptE) {
				BluetoothLog.w("BluetoothCommManager","Exception-1-thread_temp.interrupt Exception:" + interruptE);
			}
			mSetupConnectionThread = null;
		}
		BluetoothLog.e("BluetoothCommManager","connecting bluetooth failed");

		mSendingLock.unlock();

		// a failure after nearly the whole opening timeout is reported as a timeout
		if (diffTime > 59000L)
			return -3;
		else
			return -2;
	}

	private final int SECTOR_SIZE = 4096;

	private final int BULK_SIZE = 1024;

	private final int DOWNLOAD_VENDOR_LANDI = 0;

	private final int DOWNLOAD_VENDOR_NEWLAND = 1;

	private int downloadVendor = DOWNLOAD_VENDOR_LANDI;

	private List<Byte> dataArray = new ArrayList<Byte>();

	private ConditionVariable mDownLoadCondition = null;

	private byte[] downloadRcvData = new byte[512];

	private int downloadRcvLen = 0;

	private boolean downloadFlag = false;

	private boolean downloadSendFramFlag = false;

	private DownloadCallback dlCallback = null;

	private DownloadCallback dlCallback_temp = null;

	private int AllFileTotalFrame = 0;

	private int currentDownloadFrame = 0;

	private boolean isUnsFileDownload = false;

	private int tempValue1 = 0;

	private int tempValue2 = 0;

	private boolean bDownloadSuspend = false;

	private boolean bDownloadClear = false;

    private enum DownLoadState{
        DOWNLOAD_START,DOWNLOAD_END,DOWNLOAD_SEND_OK,DOWNLOAD_RECEIVE,DOWNLOAD_TIMEOUT,DOWNLOAD_ERROR
    }

    /**
     * Must stay at exactly 5 bytes.
     */
    private byte[] downloadFinishData = {0x60, 0x55, 0x55, 0x55, 0x55};

    private DownLoadState mDownloadState = DownLoadState.DOWNLOAD_START;

    @Override
    public void downLoad(final String path, final DownloadCallback dlCB) {
		/**
		 *  处理下载
		 */
    	BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"downLoad(path, dlCB) begin");

		// Early rejections use dlCallback_temp, so rejecting a second call with -7 does not
		// replace the callback of the download already running.
		dlCallback_temp = dlCB;

		bDownloadSuspend = false;
    	if(mOpenState != true){
    		BluetoothLog.e("BluetoothCommManager",Util.getMethodLine()+"Device is not open");
			dataArray.clear();
			downloadFlag = false;
	        downloadSendFramFlag = false;
	        downloadRcvLen = 0;
	        needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			// callback error
			new Thread(){
				@Override
				public void run() {
					if(dlCallback_temp != null)
						dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_DEVICE_NOT_OPEN);
				}
			}.start();
    		return;
    	}
        if(downloadFlag == true){
        	/// 正在下载
        	BluetoothLog.e("BluetoothCommManager",Util.getMethodLine()+"is downloading state,you cann't download again");
			// callback error
			new Thread(){
				@Override
				public void run() {
					if(dlCallback_temp != null)
						dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_IS_DOWNLOADING_STATE);
				}
			}.start();
        	return;
        }
        // Each download gets its own condition, so a signal left over from an earlier download
        // cannot release this wait.
        mDownLoadCondition = new ConditionVariable();
        dlCallback = dlCB;
        downloadFlag = true;
        mDownloadState = DownLoadState.DOWNLOAD_START;
        needWaitDataTimeout = false;

		// 初始化参数
		downloadSendFramFlag = false;
        downloadRcvLen = 0;

        BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"filePath="+path);

        if(bAbroadVersion == false){
        	BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"bAbroadVersion=false,old protocal");
        	downLoad_old(path,dlCB);
        	return;
        }

        int i = 0,ret = 0;
        dataArray.clear();
        // A one-byte 0x80 probe decides the protocol. A reply starting 0x80 0x01 continues with
        // downLoad_Abroad, and a timeout falls back to downLoad_old.
        byte tmpdata = (byte)0x80;
		dataArray.add(tmpdata);
		downloadSendFramFlag = false;
		needWaitDataTimeout = true;
		downloadRcvLen = 0;
		i = 0;
		// The receive buffer is zeroed so bytes from an earlier exchange cannot pass the header
		// check below.
		while(i < downloadRcvData.length){
			downloadRcvData[i] = 0;
			i = i+1;
		}
		ret = downloadSendData(dataArray,2*1000);
		if(ret < 0){
			BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"downloadSendData failed");
			dataArray.clear();
			downloadFlag = false;
	        downloadSendFramFlag = false;
	        downloadRcvLen = 0;
	        needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			// callback error
			new Thread(){
				@Override
				public void run() {
					if(dlCallback != null) {
						if(mOpenState != true)
							dlCallback.onDownloadError(DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED);
						else
							dlCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);

					}
				}
			}.start();
			return;
		}

		BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"mDownLoadCondition block");
		// Waits at most 10 s for the reply. mDownloadState is then read to find out what ended the
		// wait.
		mDownLoadCondition.block(10*1000);
		mDownLoadCondition.close();
		BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"mDownLoadCondition close");
		BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"mDownloadState="+mDownloadState);
		// Only DOWNLOAD_RECEIVE continues. A timeout switches to the old protocol with
		// downloadFlag still true, and every other state ends the download with -3.
		if(mDownloadState != DownLoadState.DOWNLOAD_RECEIVE){
			switch(mDownloadState){
				case DOWNLOAD_TIMEOUT:
					BluetoothLog.e("BluetoothCommManager",Util.getMethodLine()+"old protocal");
					downLoad_old(path,dlCB);
					return;
				case DOWNLOAD_ERROR:
					BluetoothLog.e("BluetoothCommManager",Util.getMethodLine()+"DOWNLOAD_ERROR");
					// Every failure path resets the same download fields and restores
					// needWaitDataTimeout to true, so a later download starts from a clean state.
					dataArray.clear();
					downloadFlag = false;
			        downloadSendFramFlag = false;
			        downloadRcvLen = 0;
			        needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					// callback error
					new Thread(){
						@Override
						public void run() {
							if(dlCallback != null)
								dlCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
						}
					}.start();
					return;
				default:
					BluetoothLog.e("BluetoothCommManager",Util.getMethodLine()+"default--DOWNLOAD_ERROR");
					dataArray.clear();
					downloadFlag = false;
			        downloadSendFramFlag = false;
			        downloadRcvLen = 0;
			        needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					// callback error
					new Thread(){
						@Override
						public void run() {
							if(dlCallback != null)
								dlCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
						}
					}.start();
					return;
				}
		}
		// Both header bytes are read below, so a reply shorter than 2 bytes is treated as an
		// error.
		if(downloadRcvLen < 2){
			BluetoothLog.e("BluetoothCommManager",Util.getMethodLine()+"downloadRcvLen==0");
			dataArray.clear();
			downloadFlag = false;
	        downloadSendFramFlag = false;
	        downloadRcvLen = 0;
	        needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			// callback error
			new Thread(){
				@Override
				public void run() {
					if(dlCallback != null)
						dlCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
				}
			}.start();
			return;
		}

		byte tmprcv1 = downloadRcvData[0];
		byte tmprcv2 = downloadRcvData[1];
		if((tmprcv1 != (byte)0x80)&&(tmprcv2 != (byte)0x01)){
			BluetoothLog.e("BluetoothCommManager",Util.getMethodLine()+"(tmprcv1!=0x80)&&(tmprcv2!=0x01)");
			dataArray.clear();
			downloadFlag = false;
	        downloadSendFramFlag = false;
	        downloadRcvLen = 0;
	        needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			// callback error
			new Thread(){
				@Override
				public void run() {
					if(dlCallback != null)
						dlCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
				}
			}.start();
			return;
		}

		downLoad_Abroad(path,dlCB);

    }

	/**
	 * The hardcfg value is used only on the old-protocol path, through downLoad_cfg.
	 */
	public void downLoad(final String path, final DownloadCallback dlCB, String hardcfg) {
		/**
		 *  处理下载
		 */
		BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"downLoad(path, dlCB, hardcfg) begin");
		BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"filePath="+path+",hardcfg="+hardcfg);

		dlCallback_temp = dlCB;

		bDownloadSuspend = false;
		if(mOpenState != true){
			BluetoothLog.e("BluetoothCommManager",Util.getMethodLine()+"Device is not open");
			dataArray.clear();
			downloadFlag = false;
	        downloadSendFramFlag = false;
	        downloadRcvLen = 0;
	        needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			// callback error
			new Thread(){
				@Override
				public void run() {
					if(dlCallback_temp != null)
						dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_DEVICE_NOT_OPEN);
				}
			}.start();
			return;
		}

		if(downloadFlag == true){
			/// 正在下载
			BluetoothLog.e("BluetoothCommManager",Util.getMethodLine()+"is downloading state,you cann't download again");
			// callback error
			new Thread(){
				@Override
				public void run() {
					if(dlCallback_temp != null)
						dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_IS_DOWNLOADING_STATE);
				}
			}.start();
			return;
		}
		mDownLoadCondition = new ConditionVariable();
		dlCallback = dlCB;
		downloadFlag = true;

		if(bAbroadVersion == false){
			BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"bAbroadVersion=false,old protocal");
			downLoad_cfg(path,dlCB,hardcfg);
			return ;
		}
		BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"no support");
	}

	// Downloads a "LANDI-UNS" file frame by frame. The order is: optional buffer clear (0x30 'C'),
	// handshake 0x70 with CRC and length, reply 0x70 with CRC and resume frame, ready command 6
	// 'B', the frames, then the finish command with a 60 s wait for 0x60 0x05. Each outcome is
	// reported once through a callback started on a new thread, so it may run after this method
	// returns. Error codes: -6 not open, -4 file not found or null path, -5 read failure, -1
	// unsupported or short file, -16 clear failed, -3 handshake failed, -11 disconnected during a
	// send, -12 frame timeout, -14 or -15 suspend done or failed, -100 other failures.
	private void downLoad_Abroad(final String filePath,final DownloadCallback dlCB) {
        int version = -1;
		dlCallback_temp = dlCB;
		if(!mOpenState)
		{
			BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "Device is not open");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			// dlCallback is not yet assigned on this path, so the callback passed in is read
			// through dlCallback_temp.
			new Thread()
			{
				public void run()
				{
					if(dlCallback_temp!=null)
						dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_DEVICE_NOT_OPEN);
				}
			}.start(); 
			return;
		}
    	dlCallback = dlCB;
    	downloadFlag = true;
		mDownloadState = DownLoadState.DOWNLOAD_START;
		needWaitDataTimeout = false;
		downloadSendFramFlag = false;
		downloadRcvLen = 0;
		// The receive buffer is zeroed before every exchange, so a stale reply cannot pass the
		// byte checks that follow.
		for(int i=0;i<downloadRcvData.length;i++)
			downloadRcvData[i] = 0;
		
        FileInputStream is = null;
        int size = 0;
        int readLen = 0;
        byte[] rawFileData = null;

        //read the file data
        String filename = null;
        filename = filePath;
        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "filePath=" + filePath);
        //prepare the file data
        try {
			is = new FileInputStream(filename); 
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downLoad FileNotFoundException--1");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			new Thread()
			{
				public void run()
				{
					if(dlCallback!=null)
						dlCallback.onDownloadError(DOWNLOAD_ERROR_FILEPATH_WRONG);
				}
			}.start(); 
			return;
		} catch (NullPointerException e)
		{
			e.printStackTrace();
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downLoad NullPointerException--1");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			new Thread()
			{
				public void run()
				{
					if(dlCallback!=null)
						dlCallback.onDownloadError(DOWNLOAD_ERROR_FILEPATH_WRONG);
				}
			}.start(); 
			return;
		}
        try {
			size = is.available();
		} catch (IOException e) {
			e.printStackTrace();
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downLoad IOException--1");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			try {
				is.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			new Thread()
			{
				public void run()
				{
					if(dlCallback!=null)
						dlCallback.onDownloadError(DOWNLOAD_ERROR_FILE_OPERATE_FAILED);
				}
			}.start(); 
			return;
		}
        rawFileData = new byte[size];
        try {
			readLen = is.read(rawFileData);
		}
		catch (IOException e) {
			e.printStackTrace();
			BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "is.read failed--IOException--");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			try {
				is.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			new Thread()
			{
				public void run()
				{
					if(dlCallback!=null)
						dlCallback.onDownloadError(DOWNLOAD_ERROR_FILE_OPERATE_FAILED);
				}
			}.start(); 
			return;
		}
		// The whole file must arrive in one read of available() bytes. A short read is reported as
		// -5.
		if(readLen!=size)
		{
			BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "file size!=readLen,size=" + size + ",readLen=" + readLen);
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			new Thread()
			{
				public void run()
				{
					if(dlCallback!=null)
						dlCallback.onDownloadError(DOWNLOAD_ERROR_FILE_OPERATE_FAILED);
				}
			}.start(); 
			return;
		}
		//If the file length less than the length of the file header,it may be not a valid file
		if(readLen<0x10)
		{
			BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "fileLen<16, no surport this file");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			new Thread()
			{
				public void run()
				{
					if(dlCallback!=null)
						dlCallback.onDownloadError(DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE);
				}
			}.start();
			return;
		}
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
			BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "is.close() failed--IOException--11--");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			new Thread()
			{
				public void run()
				{
					if(dlCallback!=null)
						dlCallback.onDownloadError(DOWNLOAD_ERROR_FILE_OPERATE_FAILED);
				}
			}.start();
			return;
		}
		//check the file type,only allow landi-uns file to download
		byte[] buf =new byte[16];
		for(int i=0;i<0x10;i++)
			buf[i]=rawFileData[i];
		
		String bufString = null;
		try {
			bufString = new String (buf,new String("UTF-8"));
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "fileTypeString=" + bufString);
			if(null!=bufString)
			{
				if(!bufString.contains("LANDI-UNS"))
				{
					BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "no surport type");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					new Thread()
					{
						public void run()
						{
							if(dlCallback!=null)
								dlCallback.onDownloadError(DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE);
						}
					}.start();
					return;
				}
				else
				{
					BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "file is UNS file");
                    version = 3;
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "UnsupportedEncodingException");
		}
		// The clear step expects a reply starting 0x30, 0x05. Any other reply or a timeout ends
		// with -16 and resets bDownloadClear.
		if(bDownloadClear)
		{
			BluetoothLog.d("BluetoothCommManager", Util.getMethodLine() + "clear device buffer");
			dataArray.clear();
	        dataArray.add((byte) 0x30);
	        dataArray.add((byte) 'C');
	        downloadRcvLen = 0;
	        for(int i=0;i<downloadRcvData.length;i++)
	        	downloadRcvData[i] = 0;
	        downloadSendFramFlag = false;
	        needWaitDataTimeout = true;
			long timeout = 10000L;
			int ret = downloadSendData(dataArray, timeout);
			if(ret<0)
			{
				BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downloadSendData failed");
				dataArray.clear();
				downloadFlag = false;
				downloadSendFramFlag = false;
				downloadRcvLen = 0;
				needWaitDataTimeout = true;
				bDownloadClear = false;
				mDownloadState = DownLoadState.DOWNLOAD_END;
				new Thread()
				{
					public void run()
					{
						if(dlCallback!=null)
						{
							// mOpenState is read when the callback thread runs, not at the moment
							// the send failed.
							if(!mOpenState)//if device disconnect,download stop
								dlCallback.onDownloadError(DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED);
							else
								dlCallback.onDownloadError(DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED);
						}
					}
				}.start();
				return;
			}
			else
			{
				BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition block");
				// block() returns at once if the condition is already open, so it is closed right
				// after each wait to make the next wait block. mDownLoadCondition starts as null
				// and must have been created before a download gets here.
				mDownLoadCondition.block(timeout);
				mDownLoadCondition.close();
				BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition close");
				BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownloadState=" + mDownloadState);
				if (mDownloadState != DownLoadState.DOWNLOAD_RECEIVE)
				{
					switch(mDownloadState)
					{
						case DOWNLOAD_TIMEOUT:
							BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_TIMEOUT");
							dataArray.clear();
							downloadFlag = false;
							downloadSendFramFlag = false;
							downloadRcvLen = 0;
							needWaitDataTimeout = true;
							mDownloadState = DownLoadState.DOWNLOAD_END;
							bDownloadClear = false;
							new Thread()
							{
								public void run()
								{
									if(dlCallback!=null)
										dlCallback.onDownloadError(DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED);
								}
							}.start();
							return;
						case DOWNLOAD_ERROR:
							BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_ERROR");
							dataArray.clear();
							downloadFlag = false;
							downloadSendFramFlag = false;
							downloadRcvLen = 0;
							needWaitDataTimeout = true;
							mDownloadState = DownLoadState.DOWNLOAD_END;
							bDownloadClear = false;
							new Thread()
							{
								public void run()
								{
									if(dlCallback!=null)
										dlCallback.onDownloadError(DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED);
								}
							}.start();
							return;
						default:
							BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "default--DOWNLOAD_ERROR");
							dataArray.clear();
							downloadFlag = false;
							downloadSendFramFlag = false;
							downloadRcvLen = 0;
							needWaitDataTimeout = true;
							mDownloadState = DownLoadState.DOWNLOAD_END;
							bDownloadClear = false;
							new Thread()
							{
								public void run()
								{
									if(dlCallback!=null)
										dlCallback.onDownloadError(DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED);
								}
							}.start();
							return;
					}
				}
				if((downloadRcvData[0]==0x30)&&(downloadRcvData[1]==0x05)) //clear device buf successful
				{
					BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "clear device buf successful");
				}
				else
				{
					BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "clear device buf failed");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					bDownloadClear = false;
					new Thread()
					{
						public void run()
						{
							if(dlCallback!=null)
								dlCallback.onDownloadError(DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED);
						}
					}.start();
					return;
				}
			}
		}
		int packetCount = 0;
		int ret = 0;
		CRC16 verify_crc16 = new CRC16();	//CRC16 verification
		short cac_uns_CRC16 = verify_crc16.getCrc(rawFileData);
		// CRC16 over the whole file, split into the two bytes sent in the handshake and later
		// compared with the device's reply.
		byte cac_uns_CRC16_low = (byte) (cac_uns_CRC16 & 0xFF);
		byte cac_uns_CRC16_hi = (byte) ((cac_uns_CRC16 >> 8) & 0xFF);
        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "cac_uns_CRC16_hi=" + (cac_uns_CRC16_hi & 0xFF) + ",cac_uns_CRC16_low=" + (cac_uns_CRC16_low & 0xFF) + ",cac_uns_CRC16=" + (cac_uns_CRC16 & 0xFFFF));
		//prepare the transmit data bytes
        int totalframe = (size + 4 * 1024 - 1) / (4 * 1024);
        // Handshake command: 0x70, CRC high, CRC low, then the length. Only the first 7 of the 20
        // bytes are sent.
        byte[] data = new byte[20];
        data[0]=0x70;
        data[1] = cac_uns_CRC16_hi;
        data[2] = cac_uns_CRC16_low;
        // File length, big-endian in four bytes; size 10000 (0x2710) gives 0x00, 0x00, 0x27, 0x10.
        data[3] = (byte) ((size >> 24) & 0xFF);
        data[4] = (byte) ((size >> 16) & 0xFF);
        data[5] = (byte) ((size >> 8) & 0xFF);
        data[6] = (byte) (size & 0xFF);
        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "size=" + size + ",data[3]=" + (data[3] & 0xFF) + ",data[4]=" + (data[4] & 0xFF) + ",data[5]=" + (data[5] & 0xFF) + ",data[6]=" + (data[6] & 0xFF));
		dataArray.clear();
        for(int i=0;i<7;i++)
        	dataArray.add(data[i]);
        downloadRcvLen = 0;
        for(int i=0;i<downloadRcvData.length;i++)
        	downloadRcvData[i] = 0;
        downloadSendFramFlag = false;
        needWaitDataTimeout = true;
		long timeout = 10000L;
		ret = downloadSendData(dataArray, timeout);
		if(ret<0)
		{
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downloadSendData failed");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			new Thread()
			{
				public void run()
				{
					if(dlCallback!=null)
					{
						if(!mOpenState)//if device disconnect,download stop
							dlCallback.onDownloadError(DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED);
						else
							dlCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
					}
				}
			}.start();
			return;
		}
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition block");
		mDownLoadCondition.block(timeout);
		mDownLoadCondition.close();
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition close");
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownloadState=" + mDownloadState);
		if (mDownloadState != DownLoadState.DOWNLOAD_RECEIVE)
		{
			switch(mDownloadState)
			{
				case DOWNLOAD_TIMEOUT:
					BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_TIMEOUT");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					new Thread()
					{
						public void run()
						{
							if(dlCallback!=null)
								dlCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
						}
					}.start();
					return;
				case DOWNLOAD_ERROR:
					BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_ERROR");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					new Thread()
					{
						public void run()
						{
							if(dlCallback!=null)
								dlCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
						}
					}.start();
					return;
				default:
					BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "default--DOWNLOAD_ERROR");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					new Thread()
					{
						public void run()
						{
							if(dlCallback!=null)
								dlCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
						}
					}.start();
					return;
			}
		}
		byte tmprcv = downloadRcvData[0];
		if(tmprcv!=0x70)
		{
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "hand shake failed,tmprcv!=0x70");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			new Thread()
			{
				public void run()
				{
					if(dlCallback!=null)
						dlCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
				}
			}.start();
			return;
		}
		byte rcv_CRC16_hi = downloadRcvData[1];
		byte rcv_CRC16_low = downloadRcvData[2];
		int frameno = 0;
		// The device's reply carries the frame to resume from in bytes 3 and 4, high byte first.
		// Bytes 0x00, 0x05 give 5, and 0xFFFF is treated as frame 0.
		frameno = ((downloadRcvData[3]*256) & 0xFF00) + (downloadRcvData[4] & 0xFF);
		if(frameno==0xffff)
			frameno = 0;
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "rcv_CRC16_hi = " + rcv_CRC16_hi + ",rcv_CRC16_low=" + rcv_CRC16_low + ",rcvFrameno=" + frameno);
		boolean sendAllFrame = false;
		// A matching CRC means the device holds the same file, so sending resumes at frameno. Any
		// mismatch sends every frame from 0.
		if(cac_uns_CRC16_hi==rcv_CRC16_hi&&cac_uns_CRC16_low==rcv_CRC16_low)
		{
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "receive crc==send crc");
			//Don't send all the data again
			sendAllFrame = false;
		}
		else 
		{
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "receive crc!=send crc");
			sendAllFrame = true;
		}
		dataArray.clear();
        dataArray.add((byte) 6);
        dataArray.add((byte) 'B');
        downloadRcvLen = 0;
        for(int i=0;i<downloadRcvData.length;i++)
        	downloadRcvData[i] = 0;
        downloadSendFramFlag = false;
        needWaitDataTimeout = true;
		timeout = 10000L;
		ret = downloadSendData(dataArray, timeout);
		if(ret<0)
		{
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downloadSendData failed");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			new Thread()
			{
				public void run()
				{
					if(dlCallback!=null)
					{
						if(!mOpenState)//if device disconnect,download stop
							dlCallback.onDownloadError(DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED);
						else
							dlCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
					}
				}
			}.start();
			return;
		}
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition block");
		mDownLoadCondition.block(timeout);
		mDownLoadCondition.close();
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition close");
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownloadState=" + mDownloadState);
		if (mDownloadState != DownLoadState.DOWNLOAD_RECEIVE)
		{
			switch(mDownloadState)
			{
				case DOWNLOAD_TIMEOUT:
					BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_TIMEOUT");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					new Thread()
					{
						public void run()
						{
							if(dlCallback!=null)
								dlCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
						}
					}.start();
					return;
				case DOWNLOAD_ERROR:
					BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_ERROR");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					new Thread()
					{
						public void run()
						{
							if(dlCallback!=null)
								dlCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
						}
					}.start();
					return;
				default:
					BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "default--DOWNLOAD_ERROR");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					new Thread()
					{
						public void run()
						{
							if(dlCallback!=null)
								dlCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
						}
					}.start();
					return;
			}
		}
		// The device must answer 0x06, 0x42 ('B') before any data is sent. The 100 ms pause
		// follows that reply.
		if((downloadRcvData[0]==0x06)&&(downloadRcvData[1]==0x42)) //ready to download
		{
			//wait a while
	        try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
				BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downLoad IOException");
				dataArray.clear();
				downloadFlag = false;
				downloadSendFramFlag = false;
				downloadRcvLen = 0;
				needWaitDataTimeout = true;
				mDownloadState = DownLoadState.DOWNLOAD_END;
				new Thread()
				{
					public void run()
					{
						if(dlCallback!=null)
							dlCallback.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
					}
				}.start();
				return;
			}
			//send data bytes
			byte[] bulk = new byte[1024];
			// Four header bytes followed by up to 1024 data bytes.
			byte[] sendData = new byte[1024 + 4];
			int sendLen = 0;
			int sendLeft = size;
			for (packetCount = 0; packetCount < totalframe ; packetCount++) 
			{
				BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "totalFrame=" + totalframe + ",rcvFrameno=" + frameno + ",i=" + packetCount);
				// Each 4 KB frame goes out as four 1 KB packets, with a suspend check before each
				// one.
				for(int j=0;j<4096;j+=1024) //30ms/packet
				{ 	
					// A suspend request ends the download: -14 if downloadSuspend_internal returns
					// 0, -15 otherwise, and bDownloadSuspend is reset.
					if(bDownloadSuspend)
					{
						int retValue = 0;
						retValue = downloadSuspend_internal();
						if(retValue==0)
						{
							BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downLoadSuspend ok");
							new Thread()
							{
								public void run()
								{					
									if(dlCallback!=null)
										dlCallback.onDownloadError(DOWNLOAD_ERROR_SUSPEND_OK);
								}
							}.start();
						}
						else
						{
							BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "downLoadSuspend failed");	
							new Thread()
							{
								public void run()
								{
									if(dlCallback!=null)
										dlCallback.onDownloadError(DOWNLOAD_ERROR_SUSPEND_FAILED);
								}
							}.start();	
						}
						dataArray.clear();
						downloadFlag = false;
						downloadSendFramFlag = false;
						downloadRcvLen = 0;
						needWaitDataTimeout = true;
						mDownloadState = DownLoadState.DOWNLOAD_END;
						bDownloadSuspend = false;
						return;
					}
					int realsize = 0;
					int h = 0;
					if(sendLeft>1024)
						realsize = 1024;
					else
						realsize=sendLeft;
					BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "h=" + h + ",sendLen=" + sendLen + ",sendLeft=" + sendLeft);
					
					for(h=0;h<realsize;h++)
					{
						bulk[h] = rawFileData[h+sendLen];
					}
					// sendLen is the file offset of the next packet and sendLeft the bytes after
					// it. With size 10000, after three packets sendLen is 3072 and sendLeft 6928.
					sendLen += realsize;
					sendLeft = size - sendLen;
					// Packets before frameno are still copied and counted in sendLen, so byte
					// offsets stay aligned with the file. They are only sent when the CRC differs
					// or the frame is at or past frameno. With size 10000, frameno 1 and a
					// matching CRC, bytes 0..4095 are skipped and frames 1 and 2 are sent.
					if(sendAllFrame||packetCount>=frameno)
					{
						// Bytes 0 and 1 hold the frame number, high byte first; frame 300 gives
						// 0x01, 0x2C.
						sendData[0] = (byte) (packetCount / 256);
						sendData[1] = (byte) (packetCount % 256);
						// 0x80 in byte 2 marks the last packet of a frame (j = 3072) or any packet
						// shorter than 1024 bytes.
						if (((j + 1024) == 4096)|| (realsize < 1024))
							sendData[2] = (byte) 0x80;
						else
							sendData[2] = 0x00;
						sendData[3] = (byte) 0x00;
						BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "sendData[2]=" + sendData[2] + ",sendData[3]=" + sendData[3] + ",realsize=" + realsize);
						System.arraycopy(bulk, 0, sendData, 4, realsize);

						dataArray.clear();
						for(int k=0;k<(realsize+4);k++)
							dataArray.add(sendData[k]);
						// Frame packets set downloadSendFramFlag true and needWaitDataTimeout
						// false. Every command exchange sets the opposite before sending.
						downloadSendFramFlag = true;
						needWaitDataTimeout = false;
						timeout = 1000L;
						ret = downloadSendData(dataArray, timeout);
						if(ret<0)
						{
							BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downloadSendData failed");
							dataArray.clear();
							downloadFlag = false;
							downloadSendFramFlag = false;
							downloadRcvLen = 0;
							needWaitDataTimeout = true;
							// When the state is already DOWNLOAD_ERROR, this returns without
							// starting an error callback.
							if(mDownloadState == DownLoadState.DOWNLOAD_ERROR)
							{
								mDownloadState = DownLoadState.DOWNLOAD_END;
								return;
							}
							else
							{
								mDownloadState = DownLoadState.DOWNLOAD_END;
								new Thread()
								{
									public void run()
									{
										if(dlCallback!=null)
										{
											if(!mOpenState)//if device disconnect,download stop
												dlCallback.onDownloadError(DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED);
											else
												dlCallback.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
										}
									}
								}.start();
								return;
							}
						}
						else
						{
							BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition block");
							mDownLoadCondition.block(10000L);
							mDownLoadCondition.close();
							BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition close");
							BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownloadState=" + mDownloadState);
							// Frame packets are confirmed by DOWNLOAD_SEND_OK, while command
							// exchanges wait for DOWNLOAD_RECEIVE.
							if (mDownloadState != DownLoadState.DOWNLOAD_SEND_OK)
							{
								switch(mDownloadState)
								{
									case DOWNLOAD_TIMEOUT:
										BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_TIMEOUT");
										dataArray.clear();
										downloadFlag = false;
										downloadSendFramFlag = false;
										downloadRcvLen = 0;
										needWaitDataTimeout = true;
										mDownloadState = DownLoadState.DOWNLOAD_END;
										new Thread()
										{
											public void run()
											{
												if(dlCallback!=null)
													dlCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_TIMEOUT);
											}
										}.start();
										return;
									case DOWNLOAD_ERROR:
										BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_ERROR");
										dataArray.clear();
										downloadFlag = false;
										downloadSendFramFlag = false;
										downloadRcvLen = 0;
										needWaitDataTimeout = true;
										mDownloadState = DownLoadState.DOWNLOAD_END;
										new Thread()
										{
											public void run()
											{
												if(dlCallback!=null)
													dlCallback.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
											}
										}.start();
										return;
									default:
										BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "default--DOWNLOAD_ERROR");
										dataArray.clear();
										downloadFlag = false;
										downloadSendFramFlag = false;
										downloadRcvLen = 0;
										needWaitDataTimeout = true;
										mDownloadState = DownLoadState.DOWNLOAD_END;
										new Thread()
										{
											public void run()
											{
												if(dlCallback!=null)
													dlCallback.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
											}
										}.start();
										return;
								}
							}
							//wait a while
					        try {
									Thread.sleep(30);
								} catch (InterruptedException e) {
									e.printStackTrace();
									BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downLoad IOException");
									dataArray.clear();
									downloadFlag = false;
									downloadSendFramFlag = false;
									downloadRcvLen = 0;
									needWaitDataTimeout = true;
									mDownloadState = DownLoadState.DOWNLOAD_END;
									new Thread()
									{
										public void run()
										{
											if(dlCallback!=null)
												dlCallback.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
										}
									}.start();
									return;
								}
						}
					}
				}
				//download progress callback
				if(sendAllFrame||packetCount>=frameno)
				{
					// Progress is 1-based and reported only for frames actually sent. The values
					// pass through tempValue1 and tempValue2 because the anonymous thread cannot
					// capture the changing loop variable.
					tempValue1 = packetCount;
					tempValue2 = totalframe;
					new Thread()
					{
						public void run()
						{
							if(dlCallback!=null)
								dlCallback.onDownloadProgress(tempValue1+1, tempValue2);
						}
					}.start();
				}
			}
			
			if(packetCount==totalframe)
			{
				dataArray.clear();
				for(int k=0;k<downloadFinishData.length;k++)
			    	dataArray.add(downloadFinishData[k]);
				downloadRcvLen = 0;
				for(int j=0;j<downloadRcvData.length;j++)
					downloadRcvData[j] = 0;
				downloadSendFramFlag = false;
				needWaitDataTimeout = true;
				// The device gets up to 60 s to confirm the whole image, and the wait adds 5 ms to
				// that.
				timeout = 60000L; //60S
				BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "size=" + size + ",timeout=" + timeout);
				ret = downloadSendData(dataArray, timeout);
				if(ret<0)
				{
					BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downloadSendData failed");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					if(mDownloadState == DownLoadState.DOWNLOAD_ERROR)
					{
						mDownloadState = DownLoadState.DOWNLOAD_END;
						return;
					}
					else
					{
						mDownloadState = DownLoadState.DOWNLOAD_END;
						new Thread()
						{
							public void run()
							{
								if(dlCallback!=null)
								{
									if(!mOpenState)//if device disconnect,download stop
										dlCallback.onDownloadError(DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED);
									else
										dlCallback.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
								}
							}
						}.start();
						return;
					}
				}
				else
				{
					BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition block");
					mDownLoadCondition.block(timeout+5);
					mDownLoadCondition.close();
					BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition close");
					BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownloadState=" + mDownloadState);
					if (mDownloadState != DownLoadState.DOWNLOAD_RECEIVE)
					{
						switch(mDownloadState)
						{
							case DOWNLOAD_TIMEOUT:
								BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_TIMEOUT");
								dataArray.clear();
								downloadFlag = false;
								downloadSendFramFlag = false;
								downloadRcvLen = 0;
								needWaitDataTimeout = true;
								mDownloadState = DownLoadState.DOWNLOAD_END;
								new Thread()
								{
									public void run()
									{
										if(dlCallback!=null)
											dlCallback.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
									}
								}.start();
								return;
							case DOWNLOAD_ERROR:
								BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_ERROR");
								dataArray.clear();
								downloadFlag = false;
								downloadSendFramFlag = false;
								downloadRcvLen = 0;
								needWaitDataTimeout = true;
								mDownloadState = DownLoadState.DOWNLOAD_END;
								new Thread()
								{
									public void run()
									{
										if(dlCallback!=null)
											dlCallback.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
									}
								}.start();
								return;
							default:
								BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "default--DOWNLOAD_ERROR");
								dataArray.clear();
								downloadFlag = false;
								downloadSendFramFlag = false;
								downloadRcvLen = 0;
								needWaitDataTimeout = true;
								mDownloadState = DownLoadState.DOWNLOAD_END;
								new Thread()
								{
									public void run()
									{
										if(dlCallback!=null)
											dlCallback.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
									}
								}.start();
								return;
						}
					}
					// Success needs a reply of 0x60, 0x05. Resources are closed after the
					// completion callback thread is started.
					if(((downloadRcvData[0]&0xff)==0x60)&&((downloadRcvData[1]&0xff)==0x05))
					{
						//Download successful
						BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "Download successful");
						dataArray.clear();
						downloadFlag = false;
						downloadSendFramFlag = false;
						downloadRcvLen = 0;
						needWaitDataTimeout = true;
						mDownloadState = DownLoadState.DOWNLOAD_END;
						new Thread()
						{
							public void run()
							{
								if(dlCallback!=null)
									dlCallback.onDownloadComplete();
							}
						}.start();
						closeResource();
						return;
					}
					else 
					{
						BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "downloadRcvData[0]=0x" + Integer.toHexString(downloadRcvData[0]) + ",downloadRcvData[1]=0x" + Integer.toHexString(downloadRcvData[1]));
						BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "download failed,downloadRcvData[0]!=0x60||downloadRcvData[1]!=0x05");
						dataArray.clear();
						downloadFlag = false;
						downloadSendFramFlag = false;
						downloadRcvLen = 0;
						needWaitDataTimeout = true;
						mDownloadState = DownLoadState.DOWNLOAD_END;
						new Thread()
						{
							public void run()
							{
								if(dlCallback!=null)
									dlCallback.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
							}
						}.start();
						return;
					}	
				}
			}
			else
			{
				BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "Download failed--" + packetCount + " files downloaded");
				dataArray.clear();
				downloadFlag = false;
				downloadSendFramFlag = false;
				downloadRcvLen = 0;
				needWaitDataTimeout = true;
				mDownloadState = DownLoadState.DOWNLOAD_END;
				new Thread()
				{
					public void run()
					{
						if(dlCallback!=null)
							dlCallback.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
					}
				}.start();
				return;
			}
		}
		else
		{
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "hand shake failed,downloadRcvData[0]!=0x06||downloadRcvData[1]!=B");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			new Thread()
			{
				public void run()
				{
					if(dlCallback!=null)
						dlCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
				}
			}.start();
		}
    }

    // Loads the file and passes its bytes on. Names ending in "NLP" or "nlp" set downloadVendor to
    // 1; mixed case does not.
    private void downLoad_old(final String filePath,final DownloadCallback dlCB) {
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "filePath=" + filePath);
		downloadVendor = DOWNLOAD_VENDOR_LANDI;
		dlCallback_temp = dlCB;
		dlCallback = dlCB;
		if(filePath.endsWith("NLP")||filePath.endsWith("nlp") )
		{
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "newLand download--0");
    		downloadVendor=DOWNLOAD_VENDOR_NEWLAND;
    	}
		
		byte[] rawFileData = file2Bytes(filePath);
    	int size = rawFileData.length;
    	// file2Bytes signals failure with a one-byte array: 1 means not found (-4), 2 means read
    	// failed (-5), and any other value returns with no callback. A real one-byte file takes
    	// this path too.
    	if(size==1)
    	{
    		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downLoad FileNotFoundException");
			switch(rawFileData[0])
			{
				case 1: //file not found
					new Thread()
					{
						public void run()
						{
							if(dlCallback!=null)
								dlCallback.onDownloadError(DOWNLOAD_ERROR_FILEPATH_WRONG);
						}
					}.start();
					break;
				case 2: //file read failed
					new Thread()
					{
						public void run()
						{
							if(dlCallback!=null)
								dlCallback.onDownloadError(DOWNLOAD_ERROR_FILE_OPERATE_FAILED);
						}
					}.start();
					break;
				default:
					break;
			}
			return;
    	}
    	else if(size<16)
    	{
			// Files under 16 bytes are rejected with -1 before the bytes are passed on.
			BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "fileLen<16, no surport this file");
			new Thread()
			{
				public void run()
				{
					if(dlCallback!=null)
						dlCallback.onDownloadError(DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE);
				}
			}.start();
			return;
    	}
		downLoad_old(rawFileData, dlCB);
	}

	/**
	 * Resets every download field to its idle value before reporting, so the callback runs on its
	 * own thread after the state is already DOWNLOAD_END.
	 */
	private void finishDownloadWithError(final int errorCode) {
		dataArray.clear();
		downloadFlag = false;
		downloadSendFramFlag = false;
		downloadRcvLen = 0;
		needWaitDataTimeout = true;
		mDownloadState = DownLoadState.DOWNLOAD_END;
		new Thread() {
			public void run() {
				if (dlCallback != null) {
					dlCallback.onDownloadError(errorCode);
				}
			}
		}.start();
	}

	/**
	 * Sends rawFileData either as a UNS container holding several files or as one file of the type
	 * named in its header. Each step sends a frame, waits for mDownloadState to change, and stops
	 * on anything but DOWNLOAD_SEND_OK. Every exit resets dataArray, the flags and downloadRcvLen.
	 * Reported errors and completion reach the callback on a new thread.
	 */
	private void downLoad_old(final byte[] rawFileData,
			final DownloadCallback dlCB) {
		int ret = 0;
		int type = -1;
		int fileNum = 0;
		int i = 0;

		// dlCallback is assigned only after the open check, so the not-open error is reported
		// through dlCallback_temp.
		dlCallback_temp = dlCB;

		if (false == mOpenState) {
			BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + " Device is not open");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			new Thread() {
				public void run() {
					if (dlCallback_temp != null) {
                        dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_DEVICE_NOT_OPEN);
                    }
				}
			}.start();
			return ;
		}
		
		//start download work
		dlCallback = dlCB;
		downloadFlag = true;
		mDownloadState = DownLoadState.DOWNLOAD_START;
		needWaitDataTimeout = false;
		downloadSendFramFlag = false;
		downloadRcvLen = 0;
		// Clears the receive buffer so nothing from an earlier exchange remains.
		for (int i2 = 0; i2 < downloadRcvData.length; i2++) {
			downloadRcvData[i2] = 0x00;
		}

		int size = rawFileData.length;
		byte[] fileTypeData = new byte[16];
		if (downloadVendor == DOWNLOAD_VENDOR_LANDI) {
			// The first 16 bytes are the type header, so shorter input fails with -1.
			if (size < 16) {
				BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()
						+ "file too short, size=" + size);
				finishDownloadWithError(-1);
				return;
			}
			for (int i2 = 0; i2 < 16; i2++) {
				fileTypeData[i2] = rawFileData[i2];
			}
			try {
				String fileTypeString = new String(fileTypeData, new String(
						"UTF-8"));
				BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "fileTypeString="
						+ fileTypeString);
				if (fileTypeString != null) {
					// The keywords are tested in order and the first hit decides, so a header that
					// holds both "PAR" and "LANDI-UNS" is treated as PARA.
					if (fileTypeString.contains("CTRL")) {
						BluetoothLog.w("BluetoothCommManager",
								Util.getMethodLine() + "file is CTRL file");
						type = CTRL;
					} else if (fileTypeString.contains("USER")) {
						BluetoothLog.w("BluetoothCommManager",
								Util.getMethodLine() + "file is USER file");
						type = USER;
					} else if (fileTypeString.contains("PAR")) {
						BluetoothLog.w("BluetoothCommManager",
								Util.getMethodLine() + "file is PARA file");
						type = PARA;
					} else if (fileTypeString.contains("LANDI-UNS")) {
						BluetoothLog.w("BluetoothCommManager",
								Util.getMethodLine() + "file is UNS file");
						type = UNS;
					} else if (fileTypeString.contains("FONT")) {
						BluetoothLog.w("BluetoothCommManager",
								Util.getMethodLine() + "file is FONT file");
						type = FONT;
					} else if (fileTypeString.contains("USCFG")) {
						BluetoothLog.w("BluetoothCommManager",
								Util.getMethodLine() + "file is USCFG file");
						type = USCFG;
					} else if (fileTypeString.contains("DBCFG")) {
						BluetoothLog.w("BluetoothCommManager",
								Util.getMethodLine() + "file is DBCFG file");
						type = DBCFG;
					} else if (fileTypeString.contains("PMPT")) {
						BluetoothLog.w("BluetoothCommManager",
								Util.getMethodLine() + "file is PROMPT file");
						type = PROMPT;
					} else if (fileTypeString.contains("BTFW")) {
						BluetoothLog.w("BluetoothCommManager",
								Util.getMethodLine() + "file is BTFW file");
						type = BTFW;
					} else if (fileTypeString.contains("GM")) {
						BluetoothLog
								.w("BluetoothCommManager", Util.getMethodLine() + "file is GM file");
						type = GM;
					} else {
						BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()
								+ "no surport type");
						dataArray.clear();
						downloadFlag = false;
						downloadSendFramFlag = false;
						downloadRcvLen = 0;
						needWaitDataTimeout = true;
						mDownloadState = DownLoadState.DOWNLOAD_END;
						new Thread() {
							public void run() {
								if (dlCallback != null) {
	                                dlCallback
	                                        .onDownloadError(DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE);
	                            }
							}
						}.start();
						return;
					}
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()
						+ "download:UnsupportedEncodingException");
			}
		} else if (downloadVendor == DOWNLOAD_VENDOR_NEWLAND) {
			// Vendor 1 skips header parsing and always takes the whole-file path below. Any other
			// vendor value leaves type at -1.
			type = NEWLAND;
		}

		 if (type == UNS) {// uns
			isUnsFileDownload = true;
			// The UNS header needs bytes 16..19 for the CRC and the file count.
			if (size < 20) {
				BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()
						+ "uns header too short, size=" + size);
				finishDownloadWithError(-13);
				return;
			}
			byte uns_CRC16_low, uns_CRC16_hi;
			uns_CRC16_low = rawFileData[16];
			uns_CRC16_hi = rawFileData[17];

			fileNum = 0;
			fileNum = rawFileData[19];
			// The file count is little-endian in bytes 18 (low) and 19 (high). The mask drops the
			// sign extension of byte 19: 0x80 reads as -128, -128*256 = -32768, and & 0xff00 gives
			// 0x8000, so bytes 02 80 give 32770.
			fileNum = fileNum * 256;
			fileNum = fileNum & 0xff00;
			fileNum = fileNum + ((int) rawFileData[18] & 0x00ff);

			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "rawFileData[16]="
					+ rawFileData[16] + ",rawFileData[17]=" + rawFileData[17]
					+ ",rawFileData[18]=" + rawFileData[18]
					+ ",rawFileData[19]=" + rawFileData[19]);
			BluetoothLog.w("BluetoothCommManager",
					Util.getMethodLine() + "((int)rawFileData[18])&0xff="
							+ (((int) rawFileData[18]) & 0xff));

			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "fileNum=" + fileNum);
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "uns_CRC16_hi="
					+ uns_CRC16_hi + ",uns_CRC16_low=" + uns_CRC16_low);

			// check the CRC over the UNS data after the header CRC bytes
			byte[] unsCrcData = new byte[size - 18];
			for (int j = 18; j < size; j++) {
				unsCrcData[j - 18] = rawFileData[j];
			}

			CRC16 verify_crc16 = new CRC16();

			short cac_uns_CRC16 = verify_crc16.getCrc(unsCrcData);

			byte cac_uns_CRC16_low = (byte) (cac_uns_CRC16 & 0xff);
			byte cac_uns_CRC16_hi = (byte) (cac_uns_CRC16 >> 8 & 0xff);

			BluetoothLog.w("BluetoothCommManager",
					Util.getMethodLine() + "cac_uns_CRC16_hi="
							+ (cac_uns_CRC16_hi & 0xff)
							+ ",cac_uns_CRC16_low="
							+ (cac_uns_CRC16_low & 0xff) + ",cac_uns_CRC16="
							+ (cac_uns_CRC16 & 0xffff));

			if ((cac_uns_CRC16_low != uns_CRC16_low)
					|| (cac_uns_CRC16_hi != uns_CRC16_hi)) {
				BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "uns CRC wrong");
				dataArray.clear();
				downloadFlag = false;
				downloadSendFramFlag = false;
				downloadRcvLen = 0;
				needWaitDataTimeout = true;
				mDownloadState = DownLoadState.DOWNLOAD_END;
				new Thread() {

					@Override
					public void run() {
						if (dlCallback != null) {
							dlCallback
									.onDownloadError(DOWNLOAD_ERROR_UNS_FILE_CRC_ERROR);
						}
					}

				}.start();

				return;
			}

			// This first pass over the table only validates entries and counts frames, so a bad
			// entry is reported before the 0x70 frame is sent. The second pass below decodes the
			// same bytes again without checks and relies on this one.
			AllFileTotalFrame = 0;
			currentDownloadFrame = 0;
			for (int k = 0; k < fileNum; k++) {
				// Each table entry is 32 bytes starting at offset 128. Bytes 128..131 hold the
				// file offset and 132..135 the length, both little-endian. Entry k ends at 135 +
				// k*32, so with size 200 entry 2 (ending at 199) fits and entry 3 is rejected.
				if (135 + k * 32 >= size) {
					BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "k=" + k
							+ ",file table exceeds data, size=" + size);
					finishDownloadWithError(-13);
					return;
				}
				// file offset
				int fileOffSet = (int) rawFileData[131 + k * 32];
				// Only the top byte keeps its sign, so an offset of 0x80000000 or above comes out
				// negative and the range check below rejects it. For example, bytes 00 10 00 00
				// give 0x1000 = 4096.
				fileOffSet = fileOffSet
						* (256 * 256 * 256)
						+ ((int) rawFileData[130 + k * 32] * (256 * 256) & 0x00ff0000)
						+ ((int) rawFileData[129 + k * 32] * 256 & 0x0000ff00)
						+ ((int) rawFileData[128 + k * 32] & 0x000000ff);

				// file length
				int fileLen = (int) rawFileData[135 + k * 32];
				fileLen = fileLen
						* (256 * 256 * 256)
						+ ((int) rawFileData[134 + k * 32] * (256 * 256) & 0x00ff0000)
						+ ((int) rawFileData[133 + k * 32] * 256 & 0x0000ff00)
						+ ((int) rawFileData[132 + k * 32] & 0x000000ff);

				BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k=" + k
						+ ",fileOffSet=" + fileOffSet + ",fileLen=" + fileLen);

				// The upper bound is written as size - fileOffSet so that offset plus length
				// cannot overflow int. fileLen must be at least 16 because the 16 type bytes are
				// read from the start of the entry.
				if (fileOffSet < 0 || fileLen < 16 || fileLen > size - fileOffSet) {
					BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "k=" + k
							+ ",file entry out of range, size=" + size);
					finishDownloadWithError(-13);
					return;
				}

				for (int j = 0; j < 16; j++) {
					fileTypeData[j] = rawFileData[j + fileOffSet];
				}

				int fileType = -1;
				try {
					String fileTypeString = new String(fileTypeData,
							new String("UTF-8"));
					BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k=" + k
							+ ",fileTypeString=" + fileTypeString);
					if (fileTypeString != null) {
						// There is no LANDI-UNS branch here, so a nested UNS entry ends the
						// download with -2. As in the outer header check, the first keyword found
						// decides the type.
						if (fileTypeString.contains("CTRL")) {
							BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k="
									+ k + ",file is CTRL file");
							fileType = 0;
						} else if (fileTypeString.contains("USER")) {
							BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k="
									+ k + ",file is USER file");
							fileType = 1;
						} else if (fileTypeString.contains("PAR")) {
							BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k="
									+ k + ",file is PARA file");
							fileType = 2;
							// A PARA entry counts as at most 8192 bytes, so its frame total
							// matches what the second pass sends.
							if (fileLen > 8192) {
								BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()
										+ "k=" + k + ",PARA file--fileLen="
										+ fileLen + ",set it to 8192");
								fileLen = 8192;
							} else {
								BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()
										+ "k=" + k + ",PARA file--fileLen="
										+ fileLen);
							}
						} else if (fileTypeString.contains("FONT")) {
							BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k="
									+ k + ",file is FONT file");
							fileType = 4;
						} else if (fileTypeString.contains("USCFG")) {
							BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k="
									+ k + ",file is USCFG file");
							fileType = 5;
						} else if (fileTypeString.contains("DBCFG")) {
							BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k="
									+ k + ",file is DBCFG file");
							fileType = 6;
						} else if (fileTypeString.contains("PMPT")) {
							BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k="
									+ k + ",file is PROMPT file");
							fileType = 7;
						} else if (fileTypeString.contains("BTFW")) {
							BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k="
									+ k + ",file is BTFW file");
							fileType = 8;
						} else if (fileTypeString.contains("GM")) {
							BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k="
									+ k + ",file is GM file");
							fileType = 9;
						} else {
							BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "k="
									+ k + ",no surport type--0");
							dataArray.clear();
							downloadFlag = false;
							downloadSendFramFlag = false;
							downloadRcvLen = 0;
							needWaitDataTimeout = true;
							mDownloadState = DownLoadState.DOWNLOAD_END;
							new Thread() {
								public void run() {
									if (dlCallback != null) {
										dlCallback
												.onDownloadError(DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS);
									}
								}
							}.start();
							return;
						}
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "i=" + i
							+ ",UnsupportedEncodingException--11");
				}

				// calculate total frame (4K per frame)
				int singleFileTotalFrame = (int) ((fileLen + 4 * 1024 - 1) / (4 * 1024));

				AllFileTotalFrame = AllFileTotalFrame + singleFileTotalFrame;

				BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "k=" + k
						+ ",fileLen=" + fileLen + ",singleFileTotalFrame="
						+ singleFileTotalFrame);
			}

			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "AllFileTotalFrame="
					+ AllFileTotalFrame);
			dataArray.clear();
			byte tmpdata = 0x70;
			dataArray.add(tmpdata);
			// Unlike the header, the frame carries the CRC high byte before the low byte.
			dataArray.add(uns_CRC16_hi);
			dataArray.add(uns_CRC16_low);
			downloadSendFramFlag = true;
			needWaitDataTimeout = false;
			ret = downloadSendData(dataArray, 1000);

			if (ret < 0) {
				BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()
						+ "downloadSendData failed");
				dataArray.clear();
				downloadFlag = false;
				downloadSendFramFlag = false;
				downloadRcvLen = 0;
				needWaitDataTimeout = true;
				mDownloadState = DownLoadState.DOWNLOAD_END;
				new Thread() {
					public void run() {
						if (dlCallback != null) {
							// -11 is reported when the link is no longer open at the time the
							// callback runs, and -3 otherwise.
							if (false == mOpenState) {
								dlCallback.onDownloadError(DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED);
							} else {
								dlCallback
										.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
							}
						}
					}
				}.start();

				return;
			}
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()
					+ "mDownLoadCondition block");
			// Waits up to 10 seconds for mDownLoadCondition to be opened, and close() re-arms it
			// so the next block waits again. mDownLoadCondition must be non-null before a download
			// reaches this point. If the wait runs out, mDownloadState keeps its previous value
			// and the checks below decide.
			mDownLoadCondition.block(10000);
			mDownLoadCondition.close();

			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()
					+ "mDownLoadCondition close");
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownloadState="
					+ mDownloadState);
			// Only DOWNLOAD_SEND_OK lets the download go on; any other state resets the fields and
			// returns.
			if (mDownloadState == DownLoadState.DOWNLOAD_SEND_OK) {
				for (i = 0; i < fileNum; i++) {
					// file offset
					int fileOffSet = (int) rawFileData[131 + i * 32];
					fileOffSet = fileOffSet
							* (256 * 256 * 256)
							+ ((int) rawFileData[130 + i * 32] * (256 * 256) & (int) 0x00ff0000)
							+ ((int) rawFileData[129 + i * 32] * 256 & 0x0000ff00)
							+ ((int) rawFileData[128 + i * 32] & 0x000000ff);

					// file length
					int fileLen = (int) rawFileData[135 + i * 32];
					fileLen = fileLen
							* (256 * 256 * 256)
							+ ((int) rawFileData[134 + i * 32] * (256 * 256) & 0x00ff0000)
							+ ((int) rawFileData[133 + i * 32] * 256 & 0x0000ff00)
							+ ((int) rawFileData[132 + i * 32] & 0x000000ff);

					BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "i=" + i
							+ ",fileOffSet=" + fileOffSet + ",fileLen="
							+ fileLen);

					// Copies the whole entry, whose offset and length were checked in the first
					// pass.
					byte[] fileData = new byte[fileLen];
					for (int j = fileOffSet; j < (fileOffSet + fileLen); j++) {
						fileData[j - fileOffSet] = rawFileData[j];
					}

					for (int j = 0; j < 16; j++) {
						fileTypeData[j] = fileData[j];
					}

					int fileType = -1;
					try {
						String fileTypeString = new String(fileTypeData,
								new String("UTF-8"));
						BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "i=" + i
								+ ",fileTypeString=" + fileTypeString);
						if (fileTypeString != null) {
							if (fileTypeString.contains("CTRL")) {
								BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "i="
										+ i + ",file is CTRL file");
								fileType = 0;
							} else if (fileTypeString.contains("USER")) {
								BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "i="
										+ i + ",file is USER file");
								fileType = 1;
							} else if (fileTypeString.contains("PAR")) {
								BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "i="
										+ i + ",file is PARA file");
								fileType = 2;
								if (fileLen > 8192) {
									BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()
											+ "i=" + i + ",PARA file--fileLen="
											+ fileLen + ",set it to 8192");
									fileLen = 8192;
								} else {
									BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()
											+ "i=" + i + ",PARA file--fileLen="
											+ fileLen);
								}
							} else if (fileTypeString.contains("FONT")) {
								BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "i="
										+ i + ",file is FONT file");
								fileType = 4;
							} else if (fileTypeString.contains("USCFG")) {
								BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "i="
										+ i + ",file is USCFG file");
								fileType = 5;
							} else if (fileTypeString.contains("DBCFG")) {
								BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "i="
										+ i + ",file is DBCFG file");
								fileType = 6;
							} else if (fileTypeString.contains("PMPT")) {
								BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "i="
										+ i + ",file is PROMPT file");
								fileType = 7;
							} else if (fileTypeString.contains("BTFW")) {
								BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "i="
										+ i + ",file is BTFW file");
								fileType = 8;
							} else if (fileTypeString.contains("GM")) {
								BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "i="
										+ i + ",file is GM file");
								fileType = 9;
							} else {
								BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "i="
										+ i + ",no surport type--0");
								dataArray.clear();
								downloadFlag = false;
								downloadSendFramFlag = false;
								downloadRcvLen = 0;
								needWaitDataTimeout = true;
								mDownloadState = DownLoadState.DOWNLOAD_END;
								new Thread() {
									public void run() {
										if (dlCallback != null) {
											dlCallback
													.onDownloadError(DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS);
										}
									}
								}.start();
								return;
							}
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "i=" + i
								+ ",UnsupportedEncodingException--11");
					}

					// PARA data is truncated to the capped fileLen, while other types are sent
					// whole.
					if (fileType == 2) {// para file
						byte[] par_fileData = new byte[fileLen];
						for (int j = 0; j < fileLen; j++) {
							par_fileData[j] = fileData[j];
						}
						ret = downLoadSingleFile(par_fileData, fileType,
								fileLen);
						if (ret != 0) {
							// A failed file leaves i below fileNum, so the finish frame is not
							// sent.
							break;
						}
					} else {
						ret = downLoadSingleFile(fileData, fileType, fileLen);
						if (ret != 0) {
							break;
						}
					}

					// Progress advances by a file's frames only after it was sent without error,
					// and PARA files count their capped length.
					currentDownloadFrame = currentDownloadFrame
							+ (int) ((fileLen + 4 * 1024 - 1) / (4 * 1024));

				}
			} else {
				switch (mDownloadState) {
				case DOWNLOAD_TIMEOUT:
					BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()
							+ "DOWNLOAD_TIMEOUT");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					return;
				case DOWNLOAD_ERROR:
					BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()
							+ "DOWNLOAD_ERROR");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					return;
				default:
					BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()
							+ "default--DOWNLOAD_ERROR");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					return;
				}

			}
		} else {
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + " not uns file");
			// For a single file, the CRC covers the whole raw data, header included.
			CRC16 verify_crc16 = new CRC16();

			short data_CRC16 = verify_crc16.getCrc(rawFileData);

			byte data_CRC16_low = (byte) (data_CRC16 & 0xff);
			byte data_CRC16_hi = (byte) (data_CRC16 >> 8 & 0xff);

			BluetoothLog.w("BluetoothCommManager",
					Util.getMethodLine() + "0x70+crc-- data_CRC16 = "
							+ (data_CRC16&0xffff) + ",data_CRC16_hi="
							+ (data_CRC16_hi & 0xff)
							+ ",data_CRC16_low=" + (data_CRC16_low&0x00ff));

			dataArray.clear();
			byte tmpdata = 0x70;
			dataArray.add(tmpdata);
			dataArray.add(data_CRC16_hi);
			dataArray.add(data_CRC16_low);
			downloadSendFramFlag = true;
			needWaitDataTimeout = false;
			ret = downloadSendData(dataArray, 1000);

			if (ret < 0) {
				BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()
						+ "downloadSendData failed-");
				dataArray.clear();
				downloadFlag = false;
				downloadSendFramFlag = false;
				downloadRcvLen = 0;
				needWaitDataTimeout = true;
				mDownloadState = DownLoadState.DOWNLOAD_END;
				new Thread() {
					public void run() {
						if (dlCallback != null) {
							if (false == mOpenState) {
								dlCallback.onDownloadError(DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED);
							} else {
								dlCallback
										.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
							}
						}
					}
				}.start();

				return;
			}
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()
					+ "mDownLoadCondition block");
			mDownLoadCondition.block(10000);
			mDownLoadCondition.close();
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()
					+ "mDownLoadCondition close");
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownloadState="
					+ mDownloadState);
			if (mDownloadState == DownLoadState.DOWNLOAD_SEND_OK) {
				fileNum = 1;
				currentDownloadFrame = 0;
				isUnsFileDownload = false;

				if (type == 2) {// para file
					byte[] par_fileData;
					int par_size;
					// A single PARA file is also cut to its first 8192 bytes.
					if (size>8192) {
						BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()
								+ "PARA file--size=" + size + ",set it to 8192");
						par_size = 8192;
					} else {
						BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()
								+ "PARA file--fileLen=" + size);
						par_size = size;
					}
					
					AllFileTotalFrame = (int) ((par_size + 4 * 1024 - 1) / (4 * 1024));
					BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()
							+ "AllFileTotalFrame=" + AllFileTotalFrame);
					
					par_fileData = new byte[par_size];
					for (int j = 0; j < par_size; j++) {
						par_fileData[j] = rawFileData[j];
					}
					
					ret = downLoadSingleFile(par_fileData, type, par_size);
					if (ret == 0) {
						// After success i is 1, which matches fileNum = 1, so the finish frame
						// below is sent.
						i++;
					}		
				} else {
					AllFileTotalFrame = (int) ((size + 4 * 1024 - 1) / (4 * 1024));
					BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()
							+ "AllFileTotalFrame=" + AllFileTotalFrame);
					
					ret = downLoadSingleFile(rawFileData, type, size);			
					if (ret == 0) {
						i++;
					}
				}	
			} else {
				switch (mDownloadState) {
				case DOWNLOAD_TIMEOUT:
					BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()
							+ "DOWNLOAD_TIMEOUT");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					return;
				case DOWNLOAD_ERROR:
					BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()
							+ "DOWNLOAD_ERROR");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					return;
				default:
					BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()
							+ "default--DOWNLOAD_ERROR");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					return;
				}

			}

		}
		
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "fileNum=" + fileNum
				+ ",i=" + i);

		// downloadFinishData goes out only when every file was sent.
		if (i == fileNum) {
			dataArray.clear();

			for (int k = 0; k < downloadFinishData.length; k++) {
				dataArray.add(downloadFinishData[k]);
			}

			downloadSendFramFlag = true;
			needWaitDataTimeout = false;
			ret = downloadSendData(dataArray, 1000);

			if (ret < 0) {
				BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()
						+ "downloadSendData failed");
				dataArray.clear();
				downloadFlag = false;
				downloadSendFramFlag = false;
				downloadRcvLen = 0;
				needWaitDataTimeout = true;
				// When the state is already DOWNLOAD_ERROR, no error callback is started from
				// here.
				if (mDownloadState == DownLoadState.DOWNLOAD_ERROR) {
					mDownloadState = DownLoadState.DOWNLOAD_END;
				} else {
					mDownloadState = DownLoadState.DOWNLOAD_END;
					new Thread() {
						public void run() {
							if (dlCallback != null) {
								if (false == mOpenState) {
									dlCallback.onDownloadError(DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED);
								} else {
									dlCallback
											.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
								}
							}
						}
					}.start();
				}
				return;
			}
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()
					+ "mDownLoadCondition block");
			mDownLoadCondition.block(10000);
			mDownLoadCondition.close();
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()
					+ "mDownLoadCondition close");
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownloadState="
					+ mDownloadState);
			if (mDownloadState == DownLoadState.DOWNLOAD_SEND_OK) {
				BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()
						+ "Download successful");
				dataArray.clear();
				downloadFlag = false;
				downloadSendFramFlag = false;
				downloadRcvLen = 0;
				needWaitDataTimeout = true;
				mDownloadState = DownLoadState.DOWNLOAD_END;
				new Thread() {
					public void run() {
						if (dlCallback != null) {
							dlCallback.onDownloadComplete();
						}
					}
				}.start();
				
	            closeResource();
	            
			} else {
				switch (mDownloadState) {
				case DOWNLOAD_TIMEOUT:
					BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()
							+ "DOWNLOAD_TIMEOUT");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					return;
				case DOWNLOAD_ERROR:
					BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()
							+ "DOWNLOAD_ERROR");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					return;
				default:
					BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()
							+ "default--DOWNLOAD_ERROR");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					return;
				}

			}

		} else {
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()
					+ "Download failed--" + i + " files downloaded");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
		}

	}

	/**
	 * Loads the file at path, reports load or format errors through dlCB, and passes the filtered
	 * data to downLoad_old.
	 */
	private void downLoad_cfg(String path, DownloadCallback dlCB, String config) {

		byte[] rawFileData = null;
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "filePath=" + path+",hardcfg="+config);
		
		downloadVendor=DOWNLOAD_VENDOR_LANDI;
		dlCallback_temp = dlCB;
		dlCallback = dlCB;
		// Only the exact suffixes "NLP" and "nlp" select downloadVendor 1. Mixed case does not
		// match.
		if (path.endsWith("NLP") || path.endsWith("nlp")) {
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "newLand download--0");
			downloadVendor = DOWNLOAD_VENDOR_NEWLAND;
		}
		
		rawFileData = file2Bytes(path);

		int size = rawFileData.length;
		// A one-byte result from file2Bytes is read as an error code. 1 reports -4, 2 reports -5,
		// and any other value returns with no callback at all. A real one-byte file is handled the
		// same way.
		if (size == 1) {
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downLoad FileNotFoundException");
			switch (rawFileData[0]) {
			case 1:
				// Errors are reported on a new thread, so this method returns before the callback
				// runs.
				new Thread(){
					@Override
					public void run() {
					if(dlCallback != null){
						dlCallback.onDownloadError(DOWNLOAD_ERROR_FILEPATH_WRONG);
					}
				}}.start();
				break;
			case 2:
				new Thread(){
					@Override
					public void run() {
					if(dlCallback != null){
						dlCallback.onDownloadError(DOWNLOAD_ERROR_FILE_OPERATE_FAILED);
					}
				}}.start();
				break;
			default:
				break;
			}
			return;
		} else if (size < 16) {
			BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "fileLen<16, no surport this file");
			new Thread(){
				@Override
				public void run() {
				if(dlCallback != null){
					dlCallback.onDownloadError(DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE);
				}
			}}.start();
			return;
		} else {
			byte[] newFileData = null;
			newFileData = unsFileFilter(rawFileData,config);
			// A single byte 1 from unsFileFilter means no part of the file matches config; this
			// reports -18.
			if((newFileData.length == 1)&&(newFileData[0]==1)){
				BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "NOT_FIND_MATCH_FILE");
				new Thread(){
					@Override
					public void run() {
					if(dlCallback != null){
						dlCallback.onDownloadError(DOWNLOAD_ERROR_NOT_FIND_MATCH_FILE);
					}
				}}.start();
				return;
			}
			downLoad_old(newFileData, dlCB);
		}
	}

	/**
	 * Sends one file in three steps: a handshake, then a CRC and size exchange, then the data
	 * frames. Returns 0 only after every frame is handled and -1 on any failure. size must not
	 * exceed rawFileData.length.
	 */
	private int downLoadSingleFile(byte[] rawFileData, int type, int size) {
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "begin,type=" + type);
		mDownloadState = DownLoadState.DOWNLOAD_START;
		needWaitDataTimeout = false;
		downloadSendFramFlag=false;
		downloadRcvLen=0;
		// Stale bytes from an earlier reply must not be read as this handshake's answer.
		for (int i = 0; i < downloadRcvData.length; i++) {
			downloadRcvData[i] = 0;
		}
		dataArray.clear();

		// handshake request: 'P' followed by the code of the file type
		byte tmpdata=0x50;
		dataArray.add(Byte.valueOf(tmpdata));
		// Type 3 and any type not listed here are rejected with -1 before anything is sent.
		if (type == 0) {
			tmpdata=0x43;
			dataArray.add(Byte.valueOf(tmpdata));//c
		} else if (type == 1) {
			tmpdata=0x55;
			dataArray.add(Byte.valueOf(tmpdata));//u
		} else if (type == 2) {
			tmpdata=0x50;
			dataArray.add(Byte.valueOf(tmpdata));//p
		} else if (type == 4) {
			tmpdata=0x44;
			dataArray.add(Byte.valueOf(tmpdata));//d
		} else if (type == 5) {
			tmpdata=0x47;
			dataArray.add(Byte.valueOf(tmpdata));//g
		} else if (type == 6) {
			tmpdata=0x48;
			dataArray.add(Byte.valueOf(tmpdata));//h
		} else if (type == 7) {
			tmpdata=0x4F;
			dataArray.add(Byte.valueOf(tmpdata));//o
		} else if (type == 8) {
			tmpdata=0x51;
			dataArray.add(Byte.valueOf(tmpdata));//q
		} else if (type == 9) {
			tmpdata=0x49;
			dataArray.add(Byte.valueOf(tmpdata));//i
		} else if (type == 50) {
			tmpdata=0x4E;
			dataArray.add(Byte.valueOf(tmpdata));//n
		} else {
			BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "no surport type");
			dataArray.clear();
			downloadFlag=false;
			downloadSendFramFlag=false;
			downloadRcvLen=0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			new Thread(){
				@Override
				public void run() {
				if(dlCallback != null){
					dlCallback.onDownloadError(DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE);
				}
			}}.start();
			return -1;
		}
		needWaitDataTimeout = true;

		int ret = downloadSendData(dataArray, 1000*5);

		if (ret < 0) {
			BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "downloadSendData failed");
			dataArray.clear();
			downloadFlag=false;
			downloadSendFramFlag=false;
			downloadRcvLen=0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			new Thread(){
				@Override
				public void run() {
				if(dlCallback != null){
					// -11 is reported when the link is not open; any other send failure reports
					// -3.
					if(!mOpenState){
						dlCallback.onDownloadError(DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED);
					}else{
						dlCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
					}
				}
			}}.start();
			return -1;
		}

		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition block");
		// Waits up to 10 s for the receive side to change mDownloadState. close() re-arms the
		// condition for the next wait. If the state is still DOWNLOAD_START after the timeout, it
		// lands in the default branch and reports -3.
		mDownLoadCondition.block(1000*10);
		mDownLoadCondition.close();
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition close");
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownloadState=" + mDownloadState);
		if(mDownloadState != DownLoadState.DOWNLOAD_RECEIVE){
			switch(mDownloadState){
				case DOWNLOAD_TIMEOUT:
					BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_TIMEOUT");
					dataArray.clear();
					downloadFlag=false;
					downloadSendFramFlag=false;
					downloadRcvLen=0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					new Thread(){
						@Override
						public void run() {
						if(dlCallback != null){
							dlCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
						}
					}}.start();
					return -1;
				case DOWNLOAD_ERROR:
					BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_ERROR");
					dataArray.clear();
					downloadFlag=false;
					downloadSendFramFlag=false;
					downloadRcvLen=0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					new Thread(){
						@Override
						public void run() {
						if(dlCallback != null){
							dlCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
						}
					}}.start();
					return -1;
				default:
					BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "default--DOWNLOAD_ERROR");
					dataArray.clear();
					downloadFlag=false;
					downloadSendFramFlag=false;
					downloadRcvLen=0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					new Thread(){
						@Override
						public void run() {
						if(dlCallback != null){
							dlCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
						}
					}}.start();
					return -1;
			}
		}

		byte tmprcv = downloadRcvData[0];
		// The device must echo 'P' before the CRC and frame number bytes are trusted.
		if (tmprcv != 0x50) {
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "hand shake failed,tmprcv!=0x50");
			dataArray.clear();
			downloadFlag=false;
			downloadSendFramFlag=false;
			downloadRcvLen=0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			new Thread(){
				@Override
				public void run() {
				if(dlCallback != null){
					dlCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
				}
			}}.start();
			return -1;
		}

		// reply: 'P', CRC16 hi/low of the file on the device, frame number to resume from
		byte rcv_CRC16_hi = downloadRcvData[1];
		byte rcv_CRC16_low = downloadRcvData[2];
		// Frame number the device asks to resume from, read big-endian: bytes 0x01 0x02 give 258.
		// The value 0xFFFF means no frame is stored yet, so it is mapped to 0 and the whole file
		// is sent.
		int frameno = ((downloadRcvData[3] * 256) & 0xFF00) + (downloadRcvData[4] & 0xFF);
		if(frameno == 0xFFFF)
			frameno = 0;
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "rcv_CRC16_hi = " + rcv_CRC16_hi + ",rcv_CRC16_low=" + rcv_CRC16_low+",rcvFrameno=" + frameno);

		dataArray.clear();
		// Only the first 7 bytes are sent: 0x06, the CRC high and low bytes, and the 4-byte size.
		byte[] data =new byte[20];
		data[0] = 0x06;
		CRC16 verify_crc16 = new CRC16();
		// CRC covers the whole file, so a match with the device's CRC means the frames already
		// stored can be skipped.
		short data_CRC16 = verify_crc16.getCrc(rawFileData);
		byte data_CRC16_low = (byte) (0xFF & data_CRC16);
		byte data_CRC16_hi = (byte) (0xFF & (data_CRC16 >> 8));
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "data_CRC16 = " + (0xFFFF & data_CRC16) + ",data_CRC16_hi=" + (0xFF & data_CRC16_hi) + ",data_CRC16_low=" + (0xFF & data_CRC16_low));

		// a different CRC means the device holds another file, so every frame is sent again
		boolean sendAllFrame = false;
		if(data_CRC16_hi == rcv_CRC16_hi && data_CRC16_low == rcv_CRC16_low){
			sendAllFrame = false;
		}else{
			sendAllFrame = true;
		}

		data[1] = data_CRC16_hi;
		data[2] = data_CRC16_low;
		// Frames are 4096 bytes, rounded up. For 10000 bytes that is 3 frames. The last frame
		// sends 1024 and then 784 bytes, and its two remaining slots are skipped.
		int totalframe = (size + (1024 * 4 -1)) /(1024 * 4);
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "size = " + size + ",totalframe=" + totalframe+",rcvFrameno="+frameno);

		// File size goes out big-endian: 10000 is sent as 00 00 27 10.
		data[3] = (byte) ((size >> 24) & 0xFF);
		data[4] = (byte) ((size >> 16) & 0xFF);
		data[5] = (byte) ((size >> 8) & 0xFF);
		data[6] = (byte) (size & 0xFF);

		for (int i=0;i<7;i++){
			dataArray.add(Byte.valueOf(data[i]));
		}

		needWaitDataTimeout = true;
		ret = downloadSendData(dataArray, 1000*5);

		if (ret < 0) {
			dataArray.clear();
			downloadFlag=false;
			downloadSendFramFlag=false;
			downloadRcvLen=0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			new Thread(){
				@Override
				public void run() {
				if(dlCallback != null){
					if(!mOpenState){
						dlCallback.onDownloadError(DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED);
					}else{
						dlCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
					}
				}
			}}.start();
			return -1;
		}

		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition block");
		mDownLoadCondition.block(1000*10);
		mDownLoadCondition.close();
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition close");
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownloadState=" + mDownloadState);
		if(mDownloadState != DownLoadState.DOWNLOAD_RECEIVE){
			switch(mDownloadState){
				case DOWNLOAD_TIMEOUT:
					BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_TIMEOUT");
					dataArray.clear();
					downloadFlag=false;
					downloadSendFramFlag=false;
					downloadRcvLen=0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					new Thread(){
						@Override
						public void run() {
						if(dlCallback != null){
							dlCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
						}
					}}.start();
					return -1;
				case DOWNLOAD_ERROR:
					BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_ERROR");
					dataArray.clear();
					downloadFlag=false;
					downloadSendFramFlag=false;
					downloadRcvLen=0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					new Thread(){
						@Override
						public void run() {
						if(dlCallback != null){
							dlCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
						}
					}}.start();
					return -1;
				default:
					BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "default--DOWNLOAD_ERROR");
					dataArray.clear();
					downloadFlag=false;
					downloadSendFramFlag=false;
					downloadRcvLen=0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					new Thread(){
						@Override
						public void run() {
						if(dlCallback != null){
							dlCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
						}
					}}.start();
					return -1;
			}
		}

		// The second reply must start with 0x06, matching the byte this side sent.
		tmprcv = downloadRcvData[0];
		if (tmprcv != 0x06) {
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "hand shake failed,tmprcv!=0x06");
			dataArray.clear();
			downloadFlag=false;
			downloadSendFramFlag=false;
			downloadRcvLen=0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			new Thread(){
				@Override
				public void run() {
				if(dlCallback != null){
					dlCallback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
				}
			}}.start();
			return -1;
		}

		// Pause between the handshake and the first data packet. An interrupt aborts with -100.
		try {
			Thread.sleep(100);
		} catch (InterruptedException e2) {
			e2.printStackTrace();
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downLoad IOException");
			dataArray.clear();
			downloadFlag=false;
			downloadSendFramFlag=false;
			downloadRcvLen=0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			new Thread(){
				@Override
				public void run() {
				if(dlCallback != null){
					dlCallback.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
				}
			}}.start();
			return -1;
		}

		byte[] bulk =new byte[1024];
		byte[] sendData =new byte[1028];
		int i = 0;
		int sendLen = 0;
		int sendLeft = size;

		// each 4096-byte frame goes out as up to four 1024-byte packets
		for (i = 0; i < totalframe; i++) {
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "totalFrame=" + totalframe+",rcvFrameno="+frameno+",i="+i);
			for (int j = 0; j < 4096; j += 1024) {
				int realsize = 0;
				downloadSendFramFlag=true;
				int h = 0;
				int singleSendLen = 0;
				if (sendLeft > 1024) {
					singleSendLen = 1024;
				} else {
					singleSendLen = sendLeft;
				}
				BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "h=" + h+",sendLen="+sendLen+",sendLeft="+sendLeft);

				for (h = 0; h < singleSendLen; h++) {
					bulk[h] = rawFileData[h + sendLen];
				}

				realsize = h;
				sendLen += realsize;
				sendLeft = size - sendLen;
				// Frames below frameno are still copied so that sendLen and sendLeft keep
				// advancing. They are only skipped on the wire, and only when the CRCs matched.
				// Empty packets past the end of the file are never sent.
				if ((sendAllFrame || i >= frameno) && realsize > 0) {
					// Packet header: frame number high byte, low byte, end flag, a zero byte, then
					// up to 1024 payload bytes.
					sendData[0] = (byte) (i / 256);
					sendData[1] = (byte) (i % 256);
					byte frameEndFlag = 0x00;
					// End flag goes on the fourth packet of a frame, on a short packet, or when
					// nothing is left. This also covers a file whose length is a multiple of 1024
					// but not of 4096.
					if ((j == 4096 - 1024) || realsize < 1024 || sendLeft < 1) {
						frameEndFlag = 0x01;// single 1024 frame end
					}
					sendData[2] = frameEndFlag;
					sendData[3] = 0x00;
					System.arraycopy(bulk, 0, sendData, 4, realsize);

					dataArray.clear();
					for (int k = 0; k < realsize+4; k++) {
						dataArray.add(Byte.valueOf(sendData[k]));
					}

					// needWaitDataTimeout is true for the two handshake sends and false for data
					// packets.
					needWaitDataTimeout = false;
					ret = downloadSendData(dataArray, 1000*1);

					if (ret < 0) {
						BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downloadSendData failed");
						dataArray.clear();
						downloadFlag=false;
						downloadSendFramFlag=false;
						downloadRcvLen=0;
						needWaitDataTimeout = true;

						// When the state was already DOWNLOAD_ERROR, no error callback is started
						// here.
						if(mDownloadState == DownLoadState.DOWNLOAD_ERROR){
							mDownloadState = DownLoadState.DOWNLOAD_END;
							return -1;
						}
						mDownloadState = DownLoadState.DOWNLOAD_END;
						new Thread(){
							@Override
							public void run() {
							if(dlCallback != null){
								if(!mOpenState){
									dlCallback.onDownloadError(DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED);
								}else{
									dlCallback.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
								}
							}
						}}.start();
						return -1;
					}

					BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition block");
					mDownLoadCondition.block(1000*10);
					mDownLoadCondition.close();
					BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition close");
					BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownloadState=" + mDownloadState);
					// Data packets must be acknowledged with DOWNLOAD_SEND_OK, not
					// DOWNLOAD_RECEIVE. Failures at this point return -1 without starting an error
					// callback.
					if(mDownloadState != DownLoadState.DOWNLOAD_SEND_OK){
						switch(mDownloadState){
							case DOWNLOAD_TIMEOUT:
								BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_TIMEOUT");
								dataArray.clear();
								downloadFlag=false;
								downloadSendFramFlag=false;
								downloadRcvLen=0;
								needWaitDataTimeout = true;
								mDownloadState = DownLoadState.DOWNLOAD_END;
								return -1;
							case DOWNLOAD_ERROR:
								BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_ERROR");
								dataArray.clear();
								downloadFlag=false;
								downloadSendFramFlag=false;
								downloadRcvLen=0;
								needWaitDataTimeout = true;
								mDownloadState = DownLoadState.DOWNLOAD_END;
								return -1;
							default:
								BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "default--DOWNLOAD_ERROR");
								dataArray.clear();
								downloadFlag=false;
								downloadSendFramFlag=false;
								downloadRcvLen=0;
								needWaitDataTimeout = true;
								mDownloadState = DownLoadState.DOWNLOAD_END;
								return -1;
						}
					}
				}
			}

			if(sendAllFrame||i >= frameno){
				// In uns mode, progress counts frames from earlier files too. Frame index 2 with
				// currentDownloadFrame 5 reports 8 of AllFileTotalFrame.
				if(isUnsFileDownload){
					tempValue1 = i;
					tempValue2 = currentDownloadFrame;
					new Thread(){
						@Override
						public void run() {
						if(dlCallback != null){
							int temp1 = tempValue1;
							int temp2 = tempValue2;
							int temp3 = AllFileTotalFrame;
							dlCallback.onDownloadProgress(temp1+1+temp2, temp3);
						}
					}}.start();
				}else{
					tempValue1 = i;
					tempValue2 = totalframe;
					new Thread(){
						@Override
						public void run() {
						if(dlCallback != null){
							int temp1 = tempValue1;
							int temp2 = tempValue2;
							dlCallback.onDownloadProgress(temp1+1, temp2);
						}
					}}.start();
				}
			}
		}

		// The frame loop only finishes normally with i equal to totalframe, so this is the success
		// path.
		if (i == totalframe) {
			return 0;
		}
		return -1;
	}

    /**
     * Runs on the Timer thread. It takes mSendingLock so it cannot interleave with a send, and
     * posts only while the device state is still 3.
     */
    private class WaitAckTimeoutTask extends TimerTask {

        @Override
        public void run() {
            mSendingLock.lock();
            if (getDeviceState() == STATE_SENDING) {
                if (mCtrlHandler != null) {
                    BluetoothLog.w("BluetoothCommManager", "WaitAckTimeoutTask-send ack timeout error handle event");
                    Message updateMessage = mCtrlHandler.obtainMessage();
                    updateMessage.arg1 = 5;
                    updateMessage.obj = null;
                    updateMessage.sendToTarget();
                }
            }
            mSendingLock.unlock();
        }
    }

    /**
     * Takes reconnectObjectLock before mSendingLock. Code that holds both must take them in the
     * same order, or the two threads can deadlock. Unlike the ack task, this one posts whatever
     * the device state is.
     */
    private class WaitDataTimeoutTask extends TimerTask {

        @Override
        public void run() {
            synchronized (reconnectObjectLock) {
                mSendingLock.lock();
                if (mCtrlHandler != null) {
                    BluetoothLog.w("BluetoothCommManager", "WaitDataTimeoutTask-send data timeout error handle event");
                    Message updateMessage = mCtrlHandler.obtainMessage();
                    updateMessage.arg1 = 14;
                    updateMessage.obj = null;
                    updateMessage.sendToTarget();
                }
                mSendingLock.unlock();
            }
        }
    }

    /**
     * 下装暂停
     *
     * @return 0 成功 -1 失败
     */
    private int downloadSuspend_internal() {
        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "download suspend");
        int i = 0;
        int ret = 0;
        byte[] data = new byte[20];
        data[0] = (byte) 0XFF;
        data[1] = (byte) 0XFF;
        data[2] = (byte) 0XFF;
        data[3] = (byte) 0XFF;
        data[4] = (byte) 'S';

        // dataArray is a shared field, so anything left from an earlier send would be sent along
        // with the command.
        dataArray.clear();//必须首先清空
        for (i = 0; i < 5; i++) {
            dataArray.add(data[i]);
        }

        // The receive buffer and its length are zeroed, so the reply check below cannot match
        // bytes left over from an earlier exchange.
        downloadRcvLen = 0;
        for (i = 0; i < downloadRcvData.length; i++) {
            downloadRcvData[i] = 0;
        }
        downloadSendFramFlag = false;

        needWaitDataTimeout = true;

        ret = downloadSendData(dataArray, 10000);

        if (ret < 0) {
            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downloadSendData failed");
            dataArray.clear();
            downloadFlag = false;
            downloadSendFramFlag = false;
            downloadRcvLen = 0;
            needWaitDataTimeout = true;
            mDownloadState = DownLoadState.DOWNLOAD_END;
            return -1;
        }
        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition block");
        // block() returns after 10000 ms even if no open() comes. mDownloadState is then whatever
        // it held before, so the switch below decides the result.
        mDownLoadCondition.block(10000);//"下装暂停"指令发送成功，阻塞，等待设备返回
        // Closing it again makes the next wait start closed. Otherwise the open() from this reply
        // would let the next block() return at once.
        mDownLoadCondition.close();
        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition close");
        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownloadState=" + mDownloadState);
        if (mDownloadState != DownLoadState.DOWNLOAD_RECEIVE) {
            switch (mDownloadState) {
                case DOWNLOAD_TIMEOUT:
                    BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_TIMEOUT");
                    dataArray.clear();
                    downloadFlag = false;
                    downloadSendFramFlag = false;
                    downloadRcvLen = 0;
                    needWaitDataTimeout = true;
                    mDownloadState = DownLoadState.DOWNLOAD_END;
                    return -1;
                case DOWNLOAD_ERROR:
                    BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_ERROR");
                    dataArray.clear();
                    downloadFlag = false;
                    downloadSendFramFlag = false;
                    downloadRcvLen = 0;
                    needWaitDataTimeout = true;
                    mDownloadState = DownLoadState.DOWNLOAD_END;
                    return -1;
                default:
                    BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "default--DOWNLOAD_ERROR");
                    dataArray.clear();
                    downloadFlag = false;
                    downloadSendFramFlag = false;
                    downloadRcvLen = 0;
                    needWaitDataTimeout = true;
                    mDownloadState = DownLoadState.DOWNLOAD_END;
                    return -1;
            }
        } else {
            // A wrong reply returns -1 but leaves downloadFlag and the other download fields as
            // they are.
            if (downloadRcvData[0] != 0X06 || downloadRcvData[1] != 'S') {
                BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "downloadRcvData[0]!=0x06||downloadRcvData[1]!='S'");
                return -1;
            } else {
                return 0;
            }
        }
    }

    /**
     * 将bin文件读取到字节数组中
     *
     * @param filePath bin文件路径
     * @return 成功 文件内容
     * 1 bin文件未找到
     * 2 bin文件读取异常
     */
    private byte[] file2Bytes(String filePath) {
        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "filePath=" + filePath);
        FileInputStream is;
        byte[] rawFileData;
        int size = 0;
        try {
            is = new FileInputStream(filePath);
            try {
                // available() is taken as the whole file size. A single read() must then fill the
                // array, or the call fails with {2}.
                size = is.available();
            } catch (IOException e) {
                e.printStackTrace();
                BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downLoad IOException--1");
                byte[] ret = new byte[1];
                try {
                    is.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                ret[0] = 2;
                return ret;
            }
            rawFileData = new byte[size];
            int readLen = 0;

            try {
                readLen = is.read(rawFileData);
            } catch (IOException e) {
                e.printStackTrace();
                BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "is.read failed--IOException--");
                byte[] ret = new byte[1];
                try {
                    is.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                ret[0] = 2;
                return ret;
            }
            if (readLen != size) {
                BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()
                        + "file size!=readLen,size=" + size + ",readLen=" + readLen);
                byte[] ret = new byte[1];
                try {
                    is.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                ret[0] = 2;
                return ret;
            }
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downLoad FileNotFoundException--1");
            byte[] ret = new byte[1];
            ret[0] = 1;
            return ret;
        }

        try {
            is.close();
        } catch (IOException e1) {
            e1.printStackTrace();
            BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "is.close() failed--IOException--");
            byte[] ret = new byte[1];
            ret[0] = 2;
            return ret;
        }
        return rawFileData;
    }

    /**
     * 升级包过滤函数
     * 以文件头标记 hardconfig 区分某个文件的硬件版本，只保留与config匹配的子文件
     *
     * @param srcData 升级包数据
     * @param config  H1S1 / H2S2 / H3S3 硬件配置
     * @return 过滤后的升级包数据,
     * 1 config参数非法或未找到匹配的子文件
     */
    private byte[] unsFileFilter(byte[] srcData, String config) {
        BluetoothLog.d("BluetoothCommManager", Util.getMethodLine() + "config=" + config);
        int i, j, readLen = srcData.length;
        if (readLen < 128) {
            BluetoothLog.d("BluetoothCommManager", Util.getMethodLine() + "file header is incomplete,readLen=" + readLen);
            byte[] ret = new byte[1];
            ret[0] = 1;
            return ret;
        }
        int fileNum2 = (srcData[18] & 0xff) | ((srcData[19] & 0xff) << 8);
        BluetoothLog.d("BluetoothCommManager", Util.getMethodLine() + "readLen=" + readLen + ",fileNum2=" + fileNum2);

        byte[] tempData = new byte[readLen];

        int newFileLen = 0;
        byte[] subFiles = new byte[readLen];
        int subFilesLen = 0;
        int subFileNum = 0;
        int addr = 0, singleFileLen = 0;
        int cfglen = 0;
        String strcfg = "";
        // The copy is safe because of the check above that readLen is at least 128.
        System.arraycopy(srcData, 0, tempData, newFileLen, 128);
        //拷贝128字节的文件头
        newFileLen += 128;

        if (config != null) {
            if (config.contains("H1S1")) {
                strcfg = "H1S1";
                cfglen = strcfg.length();
            } else if (config.contains("H2S2")) {
                strcfg = "H2S2";
                cfglen = strcfg.length();
            } else if (config.contains("H3S3")) {
                // Needing length 7 means substring(5) has at least 2 characters. A 2-character
                // tail is padded with a space to the 3 bytes compared. Example: "H3S3-AB" gives
                // "AB ".
                if (config.length() < 7) {
                    BluetoothLog.d("BluetoothCommManager", Util.getMethodLine() + "the parameter config is illegal--config.length()<7");
                    byte[] ret = new byte[1];
                    ret[0] = 1;
                    return ret;
                }
                cfglen = 3;
                strcfg = config.substring(5);
                if (strcfg.length() < 3) {
                    strcfg = strcfg + " ";
                }
            } else {
                BluetoothLog.d("BluetoothCommManager", Util.getMethodLine() + "the parameter config is illegal");
                byte[] ret = new byte[1];
                ret[0] = 1;
                return ret;
            }
        }
        BluetoothLog.d("BluetoothCommManager", Util.getMethodLine() + "strcfg=" + strcfg);
        byte[] HardConfig = new byte[cfglen];
        for (i = 0; i < fileNum2; i++) {//查找不同硬件版本对应的主文件并拷贝数据
            //获得第 i + 1 个子文件所对应info的地址
            int subFileHead = 128 + i * 32;
            BluetoothLog.d("BluetoothCommManager", Util.getMethodLine() + "subFileHead=" + subFileHead);
            // Each entry and each sub-file body is checked against readLen before any copy. The
            // long casts stop addr + length from wrapping past Integer.MAX_VALUE and passing the
            // check.
            if (subFileHead + 32 > readLen) {
                BluetoothLog.d("BluetoothCommManager", Util.getMethodLine() + "sub file info out of range");
                byte[] ret = new byte[1];
                ret[0] = 1;
                return ret;
            }
            //获得第 i + 1 个子文件在bin包内的偏移
            addr = (int) ((srcData[subFileHead + 0] & 0xff) | ((srcData[subFileHead + 1] & 0xff) << 8)
                    | ((srcData[subFileHead + 2] & 0xff) << 16) | ((srcData[subFileHead + 3] & 0xff) << 24));
            BluetoothLog.d("BluetoothCommManager", Util.getMethodLine() + "addr=" + addr);
            //获得第 i + 1 个子文件的长度
            singleFileLen = (int) ((srcData[subFileHead + 4] & 0xff) | ((srcData[subFileHead + 5] & 0xff) << 8)
                    | ((srcData[subFileHead + 6] & 0xff) << 16) | ((srcData[subFileHead + 7] & 0xff) << 24));
            BluetoothLog.d("BluetoothCommManager", Util.getMethodLine() + "singleFileLen=" + singleFileLen);
            if (addr < 0 || singleFileLen < 0 || (long) addr + singleFileLen > readLen) {
                BluetoothLog.d("BluetoothCommManager", Util.getMethodLine() + "sub file out of range");
                byte[] ret = new byte[1];
                ret[0] = 1;
                return ret;
            }
            //获得第 i + 1 个子文件的硬件版本号，用以区分处理
            int cfgAddr;
            // The hardconfig sits 5 bytes into the sub-file when config is exactly "H1S1" or
            // "H2S2", and 48 bytes in otherwise.
            if (config.compareTo("H1S1") == 0 || config.compareTo("H2S2") == 0) {
                cfgAddr = addr + 5;
            } else {
                cfgAddr = addr + 48;
            }
            if ((long) cfgAddr + cfglen > readLen) {
                BluetoothLog.d("BluetoothCommManager", Util.getMethodLine() + "hardconfig out of range");
                byte[] ret = new byte[1];
                ret[0] = 1;
                return ret;
            }
            System.arraycopy(srcData, cfgAddr, HardConfig, 0, cfglen);
            try {
                String strFileName = new String(HardConfig, new String("UTF-8"));
                BluetoothLog.d("BluetoothCommManager", Util.getMethodLine() + "strFileName=" + strFileName + ".");
                if (strFileName.compareTo(strcfg) == 0) {
                    // tempData and subFiles are both readLen long. This check keeps the header,
                    // the copied entries and the bodies collected so far inside that size.
                    if ((long) subFilesLen + singleFileLen > readLen
                            || (long) newFileLen + 32 + subFilesLen + singleFileLen > readLen) {
                        BluetoothLog.d("BluetoothCommManager", Util.getMethodLine() + "sub files total length out of range");
                        byte[] ret = new byte[1];
                        ret[0] = 1;
                        return ret;
                    }
                    // The copied entry's offset is first overwritten with the sub-file's position
                    // inside subFiles. The remaining 28 bytes are kept, so 4 + 28 moves newFileLen
                    // past one whole 32-byte entry.
                    System.arraycopy(srcData, subFileHead, tempData, newFileLen, 32);
                    for (j = 0; j < 4; j++) {
                        //新的子文件的偏移地址
                        tempData[newFileLen] = (byte) ((subFilesLen >> (j * 8)) & 0xff);
                        newFileLen++;
                    }
                    newFileLen += 28;
                    //子文件主体拷贝
                    System.arraycopy(srcData, addr, subFiles, subFilesLen, singleFileLen);
                    //子文件总长度
                    subFilesLen += singleFileLen;
                    //子文件个数
                    subFileNum++;
                }
            } catch (UnsupportedEncodingException e) {
                BluetoothLog.d("BluetoothCommManager", Util.getMethodLine() + "get hardconfig UnsupportedEncodingException");
                e.printStackTrace();
            }
        }

        // No matching sub-file means failure with {1}, so an output is never built with a count of
        // 0.
        if (subFileNum < 1) {
            BluetoothLog.d("BluetoothCommManager", Util.getMethodLine() + "not find bin files");
            byte[] ret = new byte[1];
            ret[0] = 1;
            return ret;
        } else {
            //更新子文件个数
            tempData[18] = (byte) (subFileNum & 0xff);
            tempData[19] = (byte) ((subFileNum >> 8) & 0xff);
            BluetoothLog.d("BluetoothCommManager", Util.getMethodLine() + "subFileNum=" + subFileNum + ",newFileData[18]="
                    + tempData[18] + ",newFileData[19]=" + tempData[19]);
        }
        //子文件拷贝
        System.arraycopy(subFiles, 0, tempData, newFileLen, subFilesLen);
        newFileLen += subFilesLen;
        BluetoothLog.d("BluetoothCommManager", Util.getMethodLine() + "subFilesLen=" + subFilesLen);

        //更新子文件的首地址
        for (i = 0; i < subFileNum; i++) {
            int head = 128 + i * 32;
            //获得第 i + 1 个子文件在bin包内的偏移
            addr = (int) ((tempData[head + 0] & 0xff) | ((tempData[head + 1] & 0xff) << 8) |
                    ((tempData[head + 2] & 0xff) << 16) | ((tempData[head + 3] & 0xff) << 24));
            //第 i + 1 个子文件的长度
            int subfileLen = (int) ((tempData[head + 4] & 0xff) | ((tempData[head + 5] & 0xff) << 8)
                    | ((tempData[head + 6] & 0xff) << 16) | ((tempData[head + 7] & 0xff) << 24));
            //加上文件头和子文件信息区的长度
            addr += (128 + subFileNum * 32);
            BluetoothLog.d("BluetoothCommManager", Util.getMethodLine() + "addr=" + addr + ",subfileLen=" + subfileLen);

            tempData[head + 3] = (byte) ((addr >> 24) & 0xff);
            tempData[head + 2] = (byte) ((addr >> 16) & 0xff);
            tempData[head + 1] = (byte) ((addr >> 8) & 0xff);
            tempData[head] = (byte) (addr & 0xff);
        }

        // The CRC covers byte 18 to the end, which includes the updated count and offsets. So it
        // must be computed after both are written. It is stored little-endian at 16-17, just
        // before the covered range.
        byte[] crcSrcData = new byte[newFileLen - 18];
        System.arraycopy(tempData, 18, crcSrcData, 0, newFileLen - 18);
        //更新bin文件校验值
        CRC16 verify_crc16 = new CRC16();
        short crc = verify_crc16.getCrc(crcSrcData);
        tempData[16] = (byte) (crc & 0xff);
        tempData[17] = (byte) ((crc >> 8) & 0xff);

        //裁剪掉tempData尾部的冗余长度
        byte[] dstData = new byte[newFileLen];
        System.arraycopy(tempData, 0, dstData, 0, newFileLen);

        return dstData;
    }

    /**
     * Function: exchange data
     *
     * @param data      数据
     * @param timeout   超时时间
     * @param cb        交换数据回调函数
     * @return int 0 成功
     * -1 失败，操作过程中不能再次操作
     * -2 连接设备未打开
     * -3 正在下装
     */
    @Override
    public int exchangeData(List<Byte> data, long timeout, CommunicationCallBack cb) {
        // This is checked before the lock is taken. Starting a send clears the flag. In the code
        // shown, only the packing-failure path sets it true again.
        if (mCanSendFlag == false) {
            BluetoothLog.e("BluetoothCommManager", "operating, you can't exchange data");
            return -1;
        }

        mSendingLock.lock();
        BluetoothLog.e("BluetoothCommManager", "exchange timeout:" + timeout);

        if (!mOpenState) {
            BluetoothLog.e("BluetoothCommManager", "exhangeData Device is not open");
            mSendingLock.unlock();
            return -2;
        }
        if (downloadFlag == true) {
            BluetoothLog.e("BluetoothCommManager", "exchangeData\uff1a is downloading state,you cann't do anything ");
            mSendingLock.unlock();
            return -3;
        }
        if (mSendingState) {
            BluetoothLog.e("BluetoothCommManager", "exchanging data,can't enter exchanging data");
            mSendingLock.unlock();
            return -1;
        }
        isExchanging = true;
        mTransferTimeStart = System.currentTimeMillis();
        mCallback = cb;
        BluetoothLog.w("BluetoothCommManager", "Enter Sending!");
        mSendingState = true;
        mCanSendFlag = false;
        setDeviceState(STATE_SENDING);

        // Integer division adds 1000 ms for each full 3072 bytes on top of a 3000 ms base. An
        // empty list gives 3000 ms, and 10000 bytes give 3 * 1000 + 3000 = 6000 ms.
        mAckTimeout = ((data.size() / 3072) * 1000) + 3000;
        BluetoothLog.w("BluetoothCommManager", "mAckTimeout = " + mAckTimeout);
        // The old timer is cancelled first so that only one timeout task is left pending.
        if (mWaitAckTimeoutTimer != null) {
            mWaitAckTimeoutTimer.cancel();
            mWaitAckTimeoutTimer = null;
        }
        mWaitAckTimeoutTimer = new Timer();
        mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(), mAckTimeout);
        // The data timeout is never shorter than the ack timeout.
        if (timeout > mAckTimeout) {
            mDataTimeout = timeout;
        } else {
            mDataTimeout = mAckTimeout;
        }
        // The data timer is armed only while needWaitDataTimeout is set. Otherwise a data timer
        // scheduled earlier is left running.
        if (needWaitDataTimeout) {
            if (mWaitDataTimeoutTimer != null) {
                mWaitDataTimeoutTimer.cancel();
                mWaitDataTimeoutTimer = null;
            }

            mWaitDataTimeoutTimer = new Timer();
            mWaitDataTimeoutTimer.schedule(new WaitDataTimeoutTask(), mDataTimeout);
        }
        commdata = new CommData((byte) 68, data);

        exchangeData(commdata);
        mSendingLock.unlock();
        return 0;
    }

    /**
     * 有控制流的数据交互函数
     *
     * @param data    数据
     * @param timeout 超时时间
     * @return int 0 成功
     * -1 失败，操作过程中不能再次操作
     * -2 连接设备未打开
     * -3 正在下装
     */
    @Override
    public int exchangeData(List<Byte> data, long timeout) {
        return exchangeData(data, timeout, mCallback);
    }

    /**
     * 下装暂停指令交换数据，发送后阻塞直到发送完成
     *
     * @return 0 成功 -1 正在发送 -2 连接设备未打开
     */
    private int downloadSendData(List<Byte> data, long timeout) {
        mSendingLock.lock();
        BluetoothLog.e("BluetoothCommManager", "downloadSendData timeout:" + timeout);

        if (!mOpenState) {
            BluetoothLog.e("BluetoothCommManager", "downloadSendData Device is not open");
            mSendingLock.unlock();
            return -2;
        }
        if (mSendingState) {
            BluetoothLog.e("BluetoothCommManager", "downloadSendData, can't enter exchanging data");
            mSendingLock.unlock();
            return -1;
        }
        mTransferTimeStart = System.currentTimeMillis();
        BluetoothLog.w("BluetoothCommManager", "Enter Sending!");
        mSendingState = true;
        mCanSendFlag = false;
        setDeviceState(STATE_SENDING);

        mAckTimeout = ((data.size() / 3072) * 1000) + 3000;
        BluetoothLog.w("BluetoothCommManager", "mAckTimeout = " + mAckTimeout);
        if (mWaitAckTimeoutTimer != null) {
            mWaitAckTimeoutTimer.cancel();
            mWaitAckTimeoutTimer = null;
        }
        mWaitAckTimeoutTimer = new Timer();
        mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(), mAckTimeout);
        if (timeout > mAckTimeout) {
            mDataTimeout = timeout;
        } else {
            mDataTimeout = mAckTimeout;
        }
        if (needWaitDataTimeout) {
            if (mWaitDataTimeoutTimer != null) {
                mWaitDataTimeoutTimer.cancel();
                mWaitDataTimeoutTimer = null;
            }

            mWaitDataTimeoutTimer = new Timer();
            mWaitDataTimeoutTimer.schedule(new WaitDataTimeoutTask(), mDataTimeout);
        }

        commdata = new CommData((byte) 68, data);

        exchangeData(commdata);
        // The lock is released before blocking, so mSendingLock is not held while this thread
        // waits.
        mDownloadSendCondVar.close();
        mSendingLock.unlock();
        BluetoothLog.w("BluetoothCommManager", "mDownloadSendCondVar block");
        mDownloadSendCondVar.block();
        BluetoothLog.e("BluetoothCommManager", "mDownloadSendCondVar block and close...");
        return 0;

    }

    /**
     * 有控制流打包，并发送
     *
     * @param commdata 通讯单元
     * @return int 0 (打包失败时异步通知下装错误)
     */
    private int exchangeData(CommData commdata) {
        try {
            CommFrame commframe = frameUtil.PackBluetoothFrame(commdata);
            mExchangeThread.write(commframe.toByteArray());
            return 0;
        } catch (NullPointerException e) {
            BluetoothLog.e("BluetoothCommManager", "exchangeData(CommData commdata)--NullPointerException");
            // After 200 ms this wakes any downloadSendData waiter, allows sending again and
            // reports error -100 to the download callback.
            new Thread() {
                @Override
                public void run() {
                    try {
                        sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    mDownloadSendCondVar.open();
                    mCanSendFlag = true;
                    if (dlCallback != null) {
                        dlCallback.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
                    }
                }
            }.start();
            return 0;
        }
    }

    /**
     * Function: cancel echange data
     * Name: cancelExchange
     *
     * @return int 0   成功
     * -2  连接未打开
     * -3  正在取消，不能再次取消
     * -4  正在下装
     */
    @Override
    public int cancelExchange() {
        mSendingLock.lock();
        BluetoothLog.d("BluetoothCommManager", "begin cancel exhangeData");
        if (!mOpenState) {
            BluetoothLog.e("BluetoothCommManager", "exhangeData Device is not open");
            mSendingLock.unlock();
            return -2;
        }
        if (downloadFlag) {
            BluetoothLog.e("BluetoothCommManager", "cancelExchange: is downloading state,you cann't do anything ");
            mSendingLock.unlock();
            return -4;
        }

        if (getDeviceState() == STATE_CANCEL) {
            BluetoothLog.e("BluetoothCommManager", "canceling ,can't cancel exchange again");
            mSendingLock.unlock();
            return -3;
        }
        if (isExchanging) {
            isExchanging = false;
        }
        setDeviceState(STATE_CANCEL);
        mSendingState = true;
        mCancelCount = 0;
        mAckTimeout = 1000;
        if (mWaitAckTimeoutTimer != null) {
            mWaitAckTimeoutTimer.cancel();
            mWaitAckTimeoutTimer = null;
        }
        // The ack timer is rearmed with a fixed 1000 ms. WaitAckTimeoutTask posts only in device
        // state 3, so it does nothing while the state is still 5.
        mWaitAckTimeoutTimer = new Timer();
        mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(), mAckTimeout);

        // The cancel frame is sent with a null payload.
        CommData cancelData = new CommData((byte) 67, null);
        exchangeData(cancelData);
        BluetoothLog.d("BluetoothCommManager", "cancel exhangeData end");
        mSendingLock.unlock();
        return 0;
    }

	@Override
	public synchronized void closeDevice() {
		mSendingLock.lock();
		// A close on a device that is not open returns at once, so repeated close calls are
		// no-ops. resetOpenVar clears mOpenState at the end of each close.
		if (mOpenState == false) {
			BluetoothLog.w("BluetoothCommManager", "closeDevice--not open");
			mSendingLock.unlock();
			return;
		}
		BluetoothLog.w("BluetoothCommManager", "closing device");

		// Flags are set before the 20 ms pause so running threads can see the close before their
		// resources are torn down.
		closeDevice = true;
		userCloseDevice = true;

		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		reconnected = false;
		// remove any waiting send threads;
		mCanSendFlag = false;
		// mCanSendFlag is cleared first so that a sender woken by this open() sees sending is no
		// longer allowed.
		mDownloadSendCondVar.open();

		// cancel pending timeout timers
		if (mWaitDataTimeoutTimer != null) {
			mWaitDataTimeoutTimer.cancel();
			mWaitDataTimeoutTimer = null;
		}
		if (mWaitAckTimeoutTimer != null) {
			mWaitAckTimeoutTimer.cancel();
			mWaitAckTimeoutTimer = null;
		}
		// stop CtrlThread
		if (mCtrlHandler != null) {
			// Only messages with what 0 are removed; messages from obtainMessage() keep what 0, as
			// in WaitAckTimeoutTask. quit() then ends the looper, so the handler is unusable from
			// here on.
			mCtrlHandler.removeMessages(0);
			mCtrlHandler.getLooper().quit();
			mCtrlHandler = null;
			mCtrlThread = null;
		}

		// stop dataUnPackThread
		if (mUnpackDataHandler != null) {
			mUnpackDataHandler.removeMessages(0);
			mUnpackDataHandler.getLooper().quit();
			mUnpackDataHandler = null;
			mUnpackDataThread = null;
		}

		if (mSetupConnectionThread != null) {
			mSetupConnectionThread.cancel();
			// The thread is interrupted through a local copy and the field nulled right away;
			// close does not join it.
			final SetupConnectionThread thread_temp = mSetupConnectionThread;
			try {
				// 打断socket然后就是将这个thread对象置为null,，不阻塞closedevice
				thread_temp.interrupt();
			} catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + e);
			}
			mSetupConnectionThread = null;
		}

		if (mExchangeThread != null) {
			mExchangeThread.cancel();
			mExchangeThread = null;
		}

		// block current thread to wait for disconnect callback;
		long tempTime1 = System.currentTimeMillis();
		BluetoothLog.w("BluetoothCommManager", "close--wait ACL disconnect broadcast");
		// Waits up to 3000 ms for the ACL disconnect broadcast, or 500 ms when
		// bNoWaitAclDisconnectBroadcast is set; returns earlier if the condition is opened.
		if (bNoWaitAclDisconnectBroadcast == false) {
			mCloseDeviceCondition.block(3000);
		} else {
			mCloseDeviceCondition.block(500);
		}
		// delay some time to prevent new action before SDK;
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Re-close the condition so the next close waits for a new broadcast instead of returning
		// at once on this one.
		mCloseDeviceCondition.close();

		// Close broadcastThreadConnect and make it available for garbage collection
		if (broadcastThreadConnect != null) {
			broadcastThreadConnect.quit();
			broadcastThreadConnect = null;
		} else {
			BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
		}

		// unregister bluetoothConnectStateRequest
		BluetoothLog.w("BluetoothCommManager", "closeResource()--ConnectStateReceiverRegistered=" + ConnectStateReceiverRegistered);
		if (ConnectStateReceiverRegistered == true) {
			try {
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				// The flag is cleared only when unregistering succeeds; on an exception it stays
				// true.
				ConnectStateReceiverRegistered = false;
			} catch (IllegalArgumentException e) {
				// 这里可能会有异常捕获， 主要原因是之前使用了通信接口但没有注册BroadcastReceiver;
				BluetoothLog.w("BluetoothCommManager", "Receiver not registered--13--");
			} catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--55--");
			}
		}
		needSetpin = false;
		// reset all the global variables;
		resetOpenVar();
		// reset an interrupted download
		if (downloadFlag == true) {
			BluetoothLog.e("BluetoothCommManager", "closeDevice:downloadFlag=true,reset it");
			dataArray.clear();// 将数据区清空
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			mDownLoadCondition.open();
		}

		commMode = -1;
		isExchanging = false;
		mDeviceState_temp = -1;
		isreconnectOpen = false;
		btDeviceCmp = null;
		if (mScanTimeoutTimer != null) {
			BluetoothLog.w("BluetoothCommManager", "cancel mScanTimeoutTimer--7");
			mScanTimeoutTimer.cancel();
			mScanTimeoutTimer = null;
		}

		long tempTime2 = System.currentTimeMillis();
		BluetoothLog.w("BluetoothCommManager", "tempTime2=" + tempTime2 + ",tempTime1=" + tempTime1 + ",tempTime2-tempTime1=" + (tempTime2 - tempTime1));
		// Pads a close that finished quickly. Example: the broadcast opens the condition after 300
		// ms, so elapsed is about 400 ms, below 2000, and another 1000 ms is slept, about 1.4 s in
		// all. If the 3000 ms wait times out, elapsed is at least 3100 ms and no pad is added. No
		// pad is added when the short wait was requested.
		if (bNoWaitAclDisconnectBroadcast == false && (tempTime2 - tempTime1) < 2000) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// The flag is static and cleared after every close, so a short wait applies to one close
		// only and to all instances.
		bNoWaitAclDisconnectBroadcast = false;
		// After close the socket lock is null, and any later socket operation sees null until it
		// is set again.
		msocketLock = null;

		mSendingLock.unlock();
		BluetoothLog.w("BluetoothCommManager", "closing device end");
	}

	/**
	 * Same teardown as closeDevice(). When needShutDown is true, the 0x53 shutdown command is sent
	 * first and the call blocks until mShutDownCondition opens.
	 */
	public synchronized void closeDevice(boolean needShutDown) {
		mSendingLock.lock();
		if (mOpenState == false) {
			BluetoothLog.w("BluetoothCommManager", "closeDevice(boolean needShutDown)--not open");
			mSendingLock.unlock();
			return;
		}
		BluetoothLog.e("BluetoothCommManager", "closing device");

		closeDevice = true;
		userCloseDevice = true;
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		reconnected = false;
		// remove any waiting send threads;
		mCanSendFlag = false;
		mDownloadSendCondVar.open();

		if (needShutDown) {
			if (isExchanging) {
				isExchanging = false;
			}
			// state 6: shutdown processing
			setDeviceState(STATE_CLOSING);

			mSendingState = true;
			mShutDownCount = 0;
			// 0x53 ('S'): shutdown command
			CommData shutdownData = new CommData((byte) 83, null);
			mAckTimeout = 1000;

			if (mWaitAckTimeoutTimer != null) {
				mWaitAckTimeoutTimer.cancel();
				mWaitAckTimeoutTimer = null;
			}
			// The ACK timer is armed before the shutdown command is sent, so the timeout runs even
			// if exchangeData does not return quickly; it fires once, after mAckTimeout (1000 ms).
			mWaitAckTimeoutTimer = new Timer();
			WaitAckTimeoutTask task = new WaitAckTimeoutTask();
			mWaitAckTimeoutTimer.schedule(task, mAckTimeout);

			exchangeData(shutdownData);
			mSendingLock.unlock();
			// The sending lock is released before this wait so the ACK timeout task and other
			// paths that take mSendingLock can still run; holding it here would stall them. The
			// wait has no timeout, so it returns only after mShutDownCondition is opened
			// elsewhere, and mShutDownCondition must be set before closeDevice(true) is called.
			mShutDownCondition.block();

			mShutDownCondition.close();
			// Retake the lock so the rest of the teardown runs under mSendingLock, as in the other
			// close paths.
			mSendingLock.lock();
		}// end of if(needShutDown)

		// cancel pending timeout timers
		if (mWaitDataTimeoutTimer != null) {
			mWaitDataTimeoutTimer.cancel();
			mWaitDataTimeoutTimer = null;
		}
		if (mWaitAckTimeoutTimer != null) {
			mWaitAckTimeoutTimer.cancel();
			mWaitAckTimeoutTimer = null;
		}
		// stop CtrlThread
		if (mCtrlHandler != null) {
			mCtrlHandler.removeMessages(0);
			mCtrlHandler.getLooper().quit();
			mCtrlHandler = null;
			mCtrlThread = null;
		}

		// stop dataUnPackThread
		if (mUnpackDataHandler != null) {
			mUnpackDataHandler.removeMessages(0);
			mUnpackDataHandler.getLooper().quit();
			mUnpackDataHandler = null;
			mUnpackDataThread = null;
		}

		// close running threads;
		if (mSetupConnectionThread != null) {
			mSetupConnectionThread.cancel();
			final SetupConnectionThread thread_temp = mSetupConnectionThread;
			try {
				// 打断socket然后就是将这个thread对象置为null,，不阻塞closedevice
				thread_temp.interrupt();
			} catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + e);
			}
			mSetupConnectionThread = null;
		}

		if (mExchangeThread != null) {
			mExchangeThread.cancel();
			mExchangeThread = null;
		}

		// block current thread to wait for disconnect callback;
		long tempTime1 = System.currentTimeMillis();
		BluetoothLog.w("BluetoothCommManager", "close--wait ACL disconnect broadcast");
		if (bNoWaitAclDisconnectBroadcast == false) {
			mCloseDeviceCondition.block(3000);
		} else {
			mCloseDeviceCondition.block(500);
		}
		// delay some time to prevent new action before SDK;
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mCloseDeviceCondition.close();

		// Close broadcastThreadConnect and make it available for garbage collection
		if (broadcastThreadConnect != null) {
			broadcastThreadConnect.quit();
			broadcastThreadConnect = null;
		} else {
			BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
		}

		// unregister bluetoothConnectStateRequest
		BluetoothLog.w("BluetoothCommManager", "closeResource()--ConnectStateReceiverRegistered=" + ConnectStateReceiverRegistered);
		if (ConnectStateReceiverRegistered == true) {
			try {
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered = false;
			} catch (IllegalArgumentException e) {
				BluetoothLog.w("BluetoothCommManager", "Receiver not registered--13--");
			} catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--56--");
			}
		}

		needSetpin = false;
		// reset all the global variables;
		resetOpenVar();

		// reset an interrupted download
		if (downloadFlag == true) {
			BluetoothLog.e("BluetoothCommManager", "closeDevice:downloadFlag=true,reset it");
			dataArray.clear();// 将数据区清空
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			mDownLoadCondition.open();
		}

		commMode = -1;
		isExchanging = false;
		mDeviceState_temp = -1;
		isreconnectOpen = false;
		btDeviceCmp = null;
		if (mScanTimeoutTimer != null) {
			BluetoothLog.w("BluetoothCommManager", "cancel mScanTimeoutTimer--8");
			mScanTimeoutTimer.cancel();
			mScanTimeoutTimer = null;
		}

		long tempTime2 = System.currentTimeMillis();
		BluetoothLog.w("BluetoothCommManager", "tempTime2=" + tempTime2 + ",tempTime1=" + tempTime1 + ",tempTime2-tempTime1=" + (tempTime2 - tempTime1));
		// 这里的意思是如果需要等待广播，而广播的队列里立刻收到了广播，就自动等一会
		if (bNoWaitAclDisconnectBroadcast == false && (tempTime2 - tempTime1) < 2000) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		bNoWaitAclDisconnectBroadcast = false;
		msocketLock = null;

		mSendingLock.unlock();
		BluetoothLog.w("BluetoothCommManager", "closing device end");
	}// end of closeDevice(boolean needShutDown)

	/**
	 * Prepares a new send: timeouts back to 1000 and 5000 ms, state 2, sending allowed.
	 */
	private void resetSendVar() {
		mAckTimeout = 1000;
		mDataTimeout = 5000;
		// state 2: operation
		setDeviceState(STATE_CONNECTED);
		mSendingState = false;
		mCanSendFlag = true;
	}

	/**
	 * Puts the object back to closed: state 0, not open, sending not allowed, default timeouts.
	 */
	private void resetOpenVar() {
		mAckTimeout = 1000;
		mDataTimeout = 5000;
		// state 0: closed
		setDeviceState(STATE_DISCONNECT);
		mSendingState = false;
		mOpenState = false;
		mCanSendFlag = false;
	}

	@Override
	public synchronized void closeResource() {
		mSendingLock.lock();
		if (mOpenState == false) {
			BluetoothLog.w("BluetoothCommManager", "closeResource--not open");
			mSendingLock.unlock();
			return;
		}
		BluetoothLog.w("BluetoothCommManager", "closing Resource");

		closeDevice = true;
		userCloseDevice = true;

		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		reconnected = false;
		// remove any waiting send threads;
		mCanSendFlag = false;
		mDownloadSendCondVar.open();

		// cancel pending timeout timers
		if (mWaitDataTimeoutTimer != null) {
			mWaitDataTimeoutTimer.cancel();
			mWaitDataTimeoutTimer = null;
		}
		if (mWaitAckTimeoutTimer != null) {
			mWaitAckTimeoutTimer.cancel();
			mWaitAckTimeoutTimer = null;
		}
		// stop CtrlThread
		if (mCtrlHandler != null) {
			mCtrlHandler.removeMessages(0);
			mCtrlHandler.getLooper().quit();
			mCtrlHandler = null;
			mCtrlThread = null;
		}

		// stop dataUnPackThread
		if (mUnpackDataHandler != null) {
			mUnpackDataHandler.removeMessages(0);
			mUnpackDataHandler.getLooper().quit();
			mUnpackDataHandler = null;
			mUnpackDataThread = null;
		}

		if (mSetupConnectionThread != null) {
			mSetupConnectionThread.cancel();
			final SetupConnectionThread thread_temp = mSetupConnectionThread;
			try {
				thread_temp.interrupt();
			} catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + e);
			}
			mSetupConnectionThread = null;
		}

		if (mExchangeThread != null) {
			mExchangeThread.cancel();
			mExchangeThread = null;
		}

		// block current thread to wait for disconnect callback;
		long tempTime1 = System.currentTimeMillis();
		BluetoothLog.w("BluetoothCommManager", "close--wait ACL disconnect broadcast");
		if (bNoWaitAclDisconnectBroadcast == false) {
			mCloseDeviceCondition.block(3000);
		} else {
			mCloseDeviceCondition.block(500);
		}
		// delay some time to prevent new action before SDK;
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mCloseDeviceCondition.close();

		// Close broadcastThreadConnect and make it available for garbage collection
		if (broadcastThreadConnect != null) {
			broadcastThreadConnect.quit();
			broadcastThreadConnect = null;
		} else {
			BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
		}

		// unregister bluetoothConnectStateRequest
		BluetoothLog.w("BluetoothCommManager", "closeResource()--ConnectStateReceiverRegistered=" + ConnectStateReceiverRegistered);
		if (ConnectStateReceiverRegistered == true) {
			try {
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered = false;
			} catch (IllegalArgumentException e) {
				BluetoothLog.w("BluetoothCommManager", "Receiver not registered--13--");
			} catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--57--");
			}
		}
		// reset all the global variables;
		resetOpenVar();
		needSetpin = false;
		// reset an interrupted download
		if (downloadFlag == true) {
			BluetoothLog.e("BluetoothCommManager", "closeDevice:downloadFlag=true,reset it");
			dataArray.clear();// 将数据区清空
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			mDownLoadCondition.open();
		}

		commMode = -1;
		isExchanging = false;
		mDeviceState_temp = -1;
		isreconnectOpen = false;
		btDeviceCmp = null;
		if (mScanTimeoutTimer != null) {
			BluetoothLog.w("BluetoothCommManager", "cancel mScanTimeoutTimer--9");
			mScanTimeoutTimer.cancel();
			mScanTimeoutTimer = null;
		}

		long tempTime2 = System.currentTimeMillis();
		BluetoothLog.w("BluetoothCommManager", "tempTime2=" + tempTime2 + ",tempTime1=" + tempTime1 + ",tempTime2-tempTime1=" + (tempTime2 - tempTime1));
		if (bNoWaitAclDisconnectBroadcast == false && (tempTime2 - tempTime1) < 2000) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		bNoWaitAclDisconnectBroadcast = false;
		msocketLock = null;

		mSendingLock.unlock();
		BluetoothLog.w("BluetoothCommManager", "closing Resource end");
	}

	/*
	 * Releases all connection resources without taking mSendingLock and
	 * always waiting the full time for the ACL disconnect broadcast.
	 */
	private void closeResourceInner() {
		BluetoothLog.w("BluetoothCommManager", "closeResourceInner");

		closeDevice = true;
		userCloseDevice = true;

		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		reconnected = false;
		// remove any waiting send threads;
		mCanSendFlag = false;
		mDownloadSendCondVar.open();

		// cancel pending timeout timers
		if (mWaitDataTimeoutTimer != null) {
			mWaitDataTimeoutTimer.cancel();
			mWaitDataTimeoutTimer = null;
		}
		if (mWaitAckTimeoutTimer != null) {
			mWaitAckTimeoutTimer.cancel();
			mWaitAckTimeoutTimer = null;
		}
		// stop CtrlThread
		if (mCtrlHandler != null) {
			mCtrlHandler.removeMessages(0);
			mCtrlHandler.getLooper().quit();
			mCtrlHandler = null;
			mCtrlThread = null;
		}

		// stop dataUnPackThread
		if (mUnpackDataHandler != null) {
			mUnpackDataHandler.removeMessages(0);
			mUnpackDataHandler.getLooper().quit();
			mUnpackDataHandler = null;
			mUnpackDataThread = null;
		}

		if (mSetupConnectionThread != null) {
			mSetupConnectionThread.cancel();
			final SetupConnectionThread thread_temp = mSetupConnectionThread;
			try {
				thread_temp.interrupt();
			} catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + e);
			}
			mSetupConnectionThread = null;
		}

		if (mExchangeThread != null) {
			mExchangeThread.cancel();
			mExchangeThread = null;
		}

		// block current thread to wait for disconnect callback;
		long tempTime1 = System.currentTimeMillis();
		BluetoothLog.w("BluetoothCommManager", "close--wait ACL disconnect broadcast");
		mCloseDeviceCondition.block(3000);
		// delay some time to prevent new action before SDK;
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mCloseDeviceCondition.close();

		// Close broadcastThreadConnect and make it available for garbage collection
		if (broadcastThreadConnect != null) {
			broadcastThreadConnect.quit();
			broadcastThreadConnect = null;
		} else {
			BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
		}

		// unregister bluetoothConnectStateRequest
		BluetoothLog.w("BluetoothCommManager", "closeResource()--ConnectStateReceiverRegistered=" + ConnectStateReceiverRegistered);
		if (ConnectStateReceiverRegistered == true) {
			try {
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered = false;
			} catch (IllegalArgumentException e) {
				BluetoothLog.w("BluetoothCommManager", "Receiver not registered--13--");
			} catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--58--");
			}
		}
		// reset all the global variables;
		resetOpenVar();
		needSetpin = false;
		// reset an interrupted download
		if (downloadFlag == true) {
			BluetoothLog.e("BluetoothCommManager", "closeResourceInner:downloadFlag=true,reset it");
			dataArray.clear();// 将数据区清空
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			mDownLoadCondition.open();
		}

		commMode = -1;
		isExchanging = false;
		mDeviceState_temp = -1;
		isreconnectOpen = false;
		btDeviceCmp = null;
		if (mScanTimeoutTimer != null) {
			BluetoothLog.w("BluetoothCommManager", "cancel mScanTimeoutTimer--9");
			mScanTimeoutTimer.cancel();
			mScanTimeoutTimer = null;
		}

		long tempTime2 = System.currentTimeMillis();
		BluetoothLog.w("BluetoothCommManager", "tempTime2=" + tempTime2 + ",tempTime1=" + tempTime1 + ",tempTime2-tempTime1=" + (tempTime2 - tempTime1));
		// Always pads by 1000 ms when the 3000 ms wait ended within 2000 ms, since the short-wait
		// flag is ignored here.
		if ((tempTime2 - tempTime1) < 2000) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		msocketLock = null;
		BluetoothLog.w("BluetoothCommManager", "closeResourceInner done");
	}

	/**
	 * Holds mSendingLock for the whole teardown, so the timeout tasks, which take the same lock,
	 * cannot post to mCtrlHandler while it is being cleared. Does nothing if the link is not open.
	 */
	private synchronized void closeResourceForReconnect() {
		mSendingLock.lock();

		if (!mOpenState) {
			BluetoothLog.w("BluetoothCommManager", "closeResourceForReconnect--not open");
			mSendingLock.unlock();
			return;
		}

		BluetoothLog.w("BluetoothCommManager", "closeResourceForReconnect");

		userCloseDevice = true;
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		reconnected = false;

		mCanSendFlag = false;

		// Releases any thread blocked on this condition variable, so none is left waiting after
		// the link is torn down.
		mDownloadSendCondVar.open();

		// Cancelled and nulled so a pending ack timeout cannot fire against the closed link.
		if (mWaitAckTimeoutTimer != null) {
			BluetoothLog.w("BluetoothCommManager", "closeResourceForReconnect-cancel mWaitAckTimeoutTimer");
			mWaitAckTimeoutTimer.cancel();
			mWaitAckTimeoutTimer = null;
		}

		// Close the internal threads in the socket object and the receiving and sending data threads
		if (mCtrlHandler != null) {
			// obtainMessage() leaves what at 0 and the timeout tasks set only arg1, so this clears
			// their pending events.
			mCtrlHandler.removeMessages(0);// to empty MessageQueue
			// Quitting the looper ends the control thread; the null handler then makes the timeout
			// tasks skip posting.
			mCtrlHandler.getLooper().quit();
			mCtrlHandler = null;
			mCtrlThread = null;
		}
		if (mUnpackDataHandler != null) {
			mUnpackDataHandler.removeMessages(0);// to empty MessageQueue
			mUnpackDataHandler.getLooper().quit();
			mUnpackDataHandler = null;
			mUnpackDataThread = null;
		}
		if (mSetupConnectionThread != null) {
			mSetupConnectionThread.cancel();
			SetupConnectionThread thread_temp = mSetupConnectionThread;
			try {
				thread_temp.interrupt();
			}

			catch (Exception e11) {
				BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + e11);
			}
			mSetupConnectionThread = null;
		}

		if (mExchangeThread != null) {
			mExchangeThread.cancel();
			mExchangeThread = null;
		}

		try {
			// The threads above are cancelled but not joined; this fixed pause is the only wait
			// before the receiver is unregistered.
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		if (broadcastThreadConnect != null) {
			broadcastThreadConnect.quit();
			broadcastThreadConnect = null;
		} else {
			BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
		}

		BluetoothLog.w("BluetoothCommManager", "closeResource()--ConnectStateReceiverRegistered=" + ConnectStateReceiverRegistered);

		if (ConnectStateReceiverRegistered) {

			try {
				mContext.unregisterReceiver(bluetoothConnectStateRequest);

				// Cleared only when unregistering succeeds; on an exception the flag stays true.
				ConnectStateReceiverRegistered = false;

			} catch (IllegalArgumentException e) {
				BluetoothLog.w("BluetoothCommManager", "Receiver not registered--13--");

			} catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--59--");
			}
		}

		resetOpenVar();
		needSetpin = false;

		mDeviceState_temp = -1;

		isreconnectOpen = false;
		msocketLock = null;
		btDeviceCmp = null;

		mSendingLock.unlock();
		BluetoothLog.w("BluetoothCommManager", "closeResourceForReconnect end");
	}

	/**
	 * Obtain the save path and save parameters here.
	 */
	private boolean saveBluetoothCommParameterToFileSystem(Context ctx, BluetoothCommParam bcp) {
		com.landicorp.liu.comm.api.CommParameter cp = new com.landicorp.liu.comm.api.CommParameter(bcp);

		BluetoothLog.w("BluetoothCommManager", "save par to filesystem," + "BluetoothCommParam.rfCommMethod=" + bcp.XCP_getRfCommMethod() + ","
				+ "BluetoothCommParam.sleepTime=" + bcp.XCP_getSleepTime() + "," + "BluetoothCommParam.needPair=" + bcp.XCP_getNeedPair());

		File extDir = ctx.getFilesDir();

		// Configuration parameter directory
		File btComParDir = new File(extDir.getPath() + File.separator + "btCommParam");

		// Configuration parameter file
		File btComParFile = new File(extDir.getPath() + File.separator + "btCommParam" + File.separator + "btCommParams.xml");

		// directory and file do not exist, then create directory and file
		if (!btComParDir.exists()) {
			btComParDir.mkdirs();

			try {
				btComParFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				BluetoothLog.w("BluetoothCommManager", "save--btComParFile.createNewFile() failure!---IOException");
				return false;
			}
		}

		BluetoothLog.w("BluetoothCommManager", "save path = " + btComParFile.getAbsolutePath());

		if (cp.save(btComParFile.getAbsolutePath())) {
			BluetoothLog.w("BluetoothCommManager", "save path success!");

			return true;

		} else {
			BluetoothLog.w("BluetoothCommManager", "save path failure!");

			return false;
		}
	}

	/**
	 * Load the saved parameters from the save path here.
	 */
	private BluetoothCommParam loadBluetoothCommParameterFromFileSystem(Context ctx) {
		com.landicorp.liu.comm.api.CommParameter cp = new com.landicorp.liu.comm.api.CommParameter();

		File extDir = ctx.getFilesDir();

		File btComParDir = new File(extDir.getPath() + File.separator + "btCommParam");
		File btComParFile = new File(extDir.getPath() + File.separator + "btCommParam" + File.separator + "btCommParams.xml");

		if (!btComParFile.exists()) {
			// file does not exist
			BluetoothLog.w("BluetoothCommManager", "load-- " + btComParFile.toString() + ",not exist ");
			return null;
		}

		BluetoothLog.w("BluetoothCommManager", "Load path = " + btComParFile.getAbsolutePath());

		if (cp.load(btComParFile.getAbsolutePath())) {
			BluetoothLog.w("BluetoothCommManager", "load path success!");
			BluetoothLog.w("BluetoothCommManager", "load--commparams = " + cp.getBluetoothCommParam().toString());
			return cp.getBluetoothCommParam();

		} else {
			BluetoothLog.w("BluetoothCommManager", "load--load path failure!");

			return null;
		}
	}

	// Opens an RFCOMM socket to the device, retrying with the other socket methods,
	// then starts the exchange thread and sends the connection parameters.
	private class SetupConnectionThread extends Thread {
		@SuppressLint("NewApi")
		public SetupConnectionThread(BluetoothDevice device) {
			// Exactly one flag is set to 1 below, naming the socket method tried, even if socket
			// creation then fails.
			RfCommMethodFlag1 = 0;
			RfCommMethodFlag2 = 0;
			RfCommMethodFlag3 = 0;

			BluetoothSocket tmp = null;

			btdevice = device;

			BluetoothCommParam bcp = loadBluetoothCommParameterFromFileSystem(mContext);

			// Order of precedence: saved file, then the base table, then test-mode values override
			// both.
			if (bcp == null) {
				BluetoothLog.w("BluetoothCommManager", "load par from FileSystem failed, load it from base table");

				rfCommMethod = mBluetoothCommParameter.XCP_getRfCommMethod();// get the default via the table
				sleepTime = mBluetoothCommParameter.XCP_getSleepTime();
				needPair = mBluetoothCommParameter.XCP_getNeedPair();

				BluetoothLog.w("BluetoothCommManager", "phone model=" + android.os.Build.MODEL + "," + "RfCommMethod=" + rfCommMethod + "," + "sleepTime="
						+ sleepTime + "," + "needPair=" + needPair);

			} else {
				BluetoothLog.w("BluetoothCommManager", "load par from FileSystem successful");

				rfCommMethod = bcp.XCP_getRfCommMethod();
				sleepTime = bcp.XCP_getSleepTime();
				needPair = bcp.XCP_getNeedPair();

				BluetoothLog.w("BluetoothCommManager", "phone model=" + android.os.Build.MODEL + "," + "RfCommMethod=" + rfCommMethod + "," + "sleepTime="
						+ sleepTime + "," + "needPair=" + needPair);
			}

			// test mode
			if (isTestMode) {
				BluetoothLog.w("BluetoothCommManager", "isTestMode-" + "user parameter:" + "needPair=" + TestMode_needPair + "," + "rfCommMethod="
						+ TestMode_RfCommMethodNum + "," + "sleepTime=" + TestMode_SleepTime);

				needPair = TestMode_needPair;
				rfCommMethod = TestMode_RfCommMethodNum;
				sleepTime = TestMode_SleepTime;

			} else {
				BluetoothLog.w("BluetoothCommManager", "is not in TestMode");
			}
			// Test-mode values apply to one connection setup only.
			isTestMode = false;

			// Stores the values actually used, so a later test-mode run without new values repeats
			// this setup.
			TestMode_needPair = needPair;
			TestMode_SleepTime = sleepTime;
			TestMode_RfCommMethodNum = rfCommMethod;

			BluetoothLog.w("BluetoothCommManager", "Build.VERSION.SDK_INT=" + android.os.Build.VERSION.SDK_INT);

			// Applied after test mode, so below API 10 method 3 always wins.
			if (android.os.Build.VERSION.SDK_INT < 10) {
				BluetoothLog.w("BluetoothCommManager", "Build.VERSION.SDK_INT<10," + "use RfCommMethod 3");
				rfCommMethod = 3;
			}

			try {
				// reflection call
				if (rfCommMethod == 1) {
					BluetoothLog.w("BluetoothCommManager", "RfCommMethod=1," + "phone model=" + android.os.Build.MODEL);

					RfCommMethodFlag1 = 1;
					tmp = ClsUtils.createInsecureRfcommSocketToServiceRecord(device.getClass(), device, SPP_UUID);

				} else if (rfCommMethod == 2) {
					BluetoothLog.w("BluetoothCommManager", "RfCommMethod=2," + "phone model=" + android.os.Build.MODEL);

					RfCommMethodFlag2 = 1;
					tmp = ClsUtils.createInsecureRfcommSocket(device.getClass(), device, 6);

				} else if (rfCommMethod == 3) {
					BluetoothLog.w("BluetoothCommManager", "RfCommMethod=3," + "phone model=" + android.os.Build.MODEL);

					RfCommMethodFlag3 = 1;
					tmp = device.createRfcommSocketToServiceRecord(SPP_UUID);// must be paired

				} else {
					// Any value other than 1 to 3, including the initial -1, falls back to method
					// 3 and is stored as 3.
					BluetoothLog.w("BluetoothCommManager", "RfCommMethod is default," + "phone model=" + android.os.Build.MODEL);

					RfCommMethodFlag3 = 1;
					rfCommMethod = 3;
					tmp = device.createRfcommSocketToServiceRecord(SPP_UUID);
				}

			} catch (IOException e) {
				BluetoothLog.e("BluetoothCommManager", "create() failed", e);

				if (!isreconnectOpen) {
				}

			} catch (IllegalArgumentException e) {
				BluetoothLog.e("BluetoothCommManager", "IllegalArgumentException-", e);
				e.printStackTrace();

			} catch (NoSuchMethodException e) {
				BluetoothLog.e("BluetoothCommManager", "NoSuchMethodException-", e);
				e.printStackTrace();

			} catch (IllegalAccessException e) {
				BluetoothLog.e("BluetoothCommManager", "IllegalAccessException-", e);
				e.printStackTrace();

			} catch (InvocationTargetException e) {
				BluetoothLog.e("BluetoothCommManager", "InvocationTargetException-", e);
				e.printStackTrace();
			}

			mmSocket = tmp;
		}

		/**
		 * close setup socket; the socket lock is taken first unless a read is
		 * currently blocking.
		 */
		public void cancel()
		{
			try
			{
				BluetoothLog.w("BluetoothCommManager", "SetupConnectionThread--cancel()");

				if (readBlockFlag)
				{
					BluetoothLog.w("BluetoothCommManager",
							"SetupConnectionThread--cancel()--readBlockFlag="
									+ readBlockFlag);
					if (mmSocket != null)
					{

						mmSocket.close();
						mmSocket = null;
					}
				}
				else
				{
					boolean retval = false;
					try
					{
						// This waits at most one second. The socket is closed even if the lock was
						// not obtained, and it is unlocked only if it was.
						retval = msocketLock.tryLock(1, TimeUnit.SECONDS);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					BluetoothLog
							.w("BluetoothCommManager",
									"SetupConnectionThread--cancel()--get socketObjectLock");
					if (mmSocket != null)
					{

						mmSocket.close();
						mmSocket = null;
					}
					if (retval)
					{
						msocketLock.unlock();
					}

				}
			}
			catch (IOException e)
			{
				BluetoothLog
						.e("BluetoothCommManager",
								"unable to close socket,socket during connection failure",
								e);
			}
		}

	    @Override
	    @SuppressLint("NewApi")
		public void run() {
	        boolean bConnected = false;
	        BluetoothLog.w("BluetoothCommManager", "BEGIN ConnectThread ");
	        
	        // This check runs before any delay, so a break requested before the thread starts
	        // costs no sleep.
	        if(isBreakOpenProcess){
	        	BluetoothLog.e("BluetoothCommManager", "user BreakOpenProcess--1");
	        	if (mSetupConnectionThread != null){
	    			mSetupConnectionThread = null;
	    		}
	    		mSetupConnectionSuccess = false;
	    		mSetupConnectionCondition.open();
	    		return;
	        }
	        /**** Connect ****/
	        if(mmSocket != null){
        		// The saved sleep time picks the first attempt. 1000 tries with a short delay and
        		// may retry once. Any other value, including the unset -1, takes the 3 s branch
        		// below because bConnected is still false there.
        		if(sleepTime == 1000){//----------------------sleep 1s---------------------------------------
	        		try {
	        			BluetoothLog.w("BluetoothCommManager", "BEGIN mmSocket.connect()--0--sleep 1s--par file indicate sleep 1s");
	        			if(TestMode_notDelay){
	        				BluetoothLog.w("BluetoothCommManager", "user set no delay,so no delay--1");
	        			}else{
	        				// With needPair == 1 and no bond recorded last time, the wait is 3 s.
	        				// Every other case waits 1 s before connect().
	        				if(needPair ==1){
	        					if(bondedLastTime){
		        					BluetoothLog.w("BluetoothCommManager", "par file indicate need pair,bonded Last Time,so sleep 1s");
		        					Thread.sleep(1000);
		        				}else{
		        					BluetoothLog.w("BluetoothCommManager", "par file indicate need pair,not bonded Last Time,so sleep 3s");
		        					Thread.sleep(3000);
		        				}
	        				}else{
	        					BluetoothLog.w("BluetoothCommManager", "par file indicate need not pair,so sleep 1s");
	        					Thread.sleep(1000);
	        				}
	        			}
	        			BluetoothLog.w("BluetoothCommManager", "BEGIN mmSocket.connect()");
	    	            mmSocket.connect();
	    	            bConnected = true;
	    	            
	    	          //--------------for testing--------------- 
	    	            if(RfCommMethodFlag1 == 1){
	    	            	TestMode_RfCommMethodNum = 1;
	    	            }else if(RfCommMethodFlag2 == 1){
	    	            	TestMode_RfCommMethodNum = 2;
	    	            }else if(RfCommMethodFlag3 == 1){
	    	            	TestMode_RfCommMethodNum = 3;
	    	            }
	    	            //--------------for testing--------------- 
	    	            sleepTime = 1000;
	    	            // A needPair_adjust of 0 overrides needPair before the parameters are
	    	            // saved. Any other value leaves needPair as loaded.
	    	            if(needPair_adjust == 0){
	    	            	needPair = needPair_adjust;
	    	            }
	    	            
	    	            // Saving the combination that connected lets the next open start with it.
	    	            // A failed save is only logged and does not undo the connection.
	    	            BluetoothCommParam bcp_temp = new BluetoothCommParam(rfCommMethod,sleepTime,needPair);
	    	            if(!saveBluetoothCommParameterToFileSystem(mContext,bcp_temp)){
	    	            	BluetoothLog.e("BluetoothCommManager", "saveBluetoothCommParameterToFileSystem() failed");
	    	            }
        		    }catch (IOException e) {
        		    	BluetoothLog.e("BluetoothCommManager", "connect failed--1--IOException--message="+e.getMessage());
	                	
	                	try {
	                		// cancel() closes the socket held by the thread stored in
	                		// mSetupConnectionThread. It runs before the next attempt assigns a
	                		// new mmSocket.
	                		if(mSetupConnectionThread != null){
		                		mSetupConnectionThread.cancel();
	                		}
		        			bConnected = false;
		        			// A "Host is down" or "socket might closed" message ends the whole
		        			// setup with failure instead of trying the remaining socket methods.
		        			// If the message is null, the NullPointerException is caught below and
		        			// the next attempt still runs.
		        			if(e.getMessage().contains("Host is down")||e.getMessage().contains("socket might closed")){
		        				mSetupConnectionThread = null;
		        	    		mSetupConnectionSuccess = false;
		        	    		mSetupConnectionCondition.open();
		        	    		return;
		        			}
	        			} catch (NullPointerException e3) {
	        				e3.printStackTrace();
	    					BluetoothLog.e("BluetoothCommManager", "Host is down--NullPointerException");
	        			}
	                } catch (InterruptedException e) {
	        			e.printStackTrace();
	        			BluetoothLog.e("BluetoothCommManager", "connect failed--1--InterruptedException");
        				
	        			if(mSetupConnectionThread != null){
	                		mSetupConnectionThread.cancel();
	        			}
	        			bConnected = false;
	        		}catch (NullPointerException e){
	        			e.printStackTrace();
	        			BluetoothLog.e("BluetoothCommManager", "connect failed--1--NullPointerException");
        				
	        			if(mSetupConnectionThread != null){
	                		mSetupConnectionThread.cancel();
	        			}
	        			bConnected = false;
	        		}
	        		// When openFailedReturned is set, the thread returns without opening
	        		// mSetupConnectionCondition or clearing mSetupConnectionThread. Only
	        		// mOpenFailedBlockCounts records that this happened.
	        		if(openFailedReturned == true){
	        			BluetoothLog.e("BluetoothCommManager", "openFailedReturned,setup thread now return--1");
	        			mOpenFailedBlockCounts ++;
	        			return;
	        		}
	        		if(!bConnected){//--------------sleep 3s--if connect with sleep 1s failed---------
	        			if(TestMode_notDelay){
	        				BluetoothLog.w("BluetoothCommManager", "user set no delay,so no try delay 3s--1");
	        			}else{
	        				// Break, calibration and open-with-parameters all stop the retry and
	        				// report failure through the condition. Any later retry must keep this
	        				// check before sleeping.
	        				if(isBreakOpenProcess || isCalibrating || isOpenWithPara){
	    	        			BluetoothLog.e("BluetoothCommManager", "user BreakOpenProcess--2");
	    	        			BluetoothLog.e("BluetoothCommManager", "isBreakOpenProcess="+isBreakOpenProcess+",isCalibrating="+isCalibrating+",isOpenWithPara="+isOpenWithPara+",pairing="+pairing);
	    	        			if (mSetupConnectionThread != null){
	    	            			mSetupConnectionThread = null;
	    	        			}
	    	        			mSetupConnectionSuccess = false;
	    	        			mSetupConnectionCondition.open();
	    	        			return;
	    	        		}
	        				// The 1 s pause plus the 3 s sleep before connect() gives 4 s between
	        				// the failed attempt and the retry. An interrupt during the 1 s pause
	        				// is ignored.
	        				try {
	         				   Thread.sleep(1000);
	         				} catch (InterruptedException e) {
	         				   e.printStackTrace();
	         				}
		        			try {
		        				BluetoothSocket tmp = null;
		        				// rfCommMethod selects the socket factory: 1 builds an insecure
		        				// socket to SPP_UUID, 2 builds an insecure socket on channel 6,
		        				// and 3 uses the platform createRfcommSocketToServiceRecord. Any
		        				// other value falls back to the method 1 factory. Setting the
		        				// matching flag keeps the later fallback steps from repeating it.
		        				if(rfCommMethod == 1){
			        				BluetoothLog.w("BluetoothCommManager", "sleep 1s failed,try sleep 3s--RfCommMethod=1");
		        					RfCommMethodFlag1 = 1;
			        				tmp = ClsUtils.createInsecureRfcommSocketToServiceRecord(btdevice.getClass(), btdevice, SPP_UUID);
		    		        	}else if(rfCommMethod == 2){
			        				BluetoothLog.w("BluetoothCommManager", "sleep 1s failed,try sleep 3s--RfCommMethod=2");
		    	        			RfCommMethodFlag2 = 1;
		    						tmp =  ClsUtils.createInsecureRfcommSocket(btdevice.getClass(), btdevice, 6);
		    		        	}else if(rfCommMethod == 3){
			        				BluetoothLog.w("BluetoothCommManager", "sleep 1s failed,try sleep 3s--RfCommMethod=3");
		    	        			RfCommMethodFlag3 = 1;
		    	        			tmp =  btdevice.createRfcommSocketToServiceRecord(SPP_UUID);
		    		        	}else{
			        				BluetoothLog.w("BluetoothCommManager", "sleep 1s failed,try sleep 3s--RfCommMethod is default");
		    	        			RfCommMethodFlag1 = 1;
		    						tmp =  ClsUtils.createInsecureRfcommSocketToServiceRecord(btdevice.getClass(), btdevice, SPP_UUID);
		    		        	}
		        				// A null socket is only logged. bConnected stays false and the
		        				// fallback steps below take over.
		        				mmSocket = tmp;
		        				if(mmSocket == null){
		        					BluetoothLog.e("BluetoothCommManager", "mmSocket == null--1--");
		        				}else{
		        					
		 	        				Thread.sleep(3000);
		        					 BluetoothLog.w("BluetoothCommManager", "BEGIN mmSocket.connect()--0--sleep 1s failed,try sleep 3s-- ");
		        					mmSocket.connect();
		        					bConnected = true;
		        					
		        					
		    		            	//--------------for testing--------------
		        				   if(RfCommMethodFlag1 == 1){
		    		            	TestMode_RfCommMethodNum = 1;
		        				   }else if(RfCommMethodFlag2 == 1){
		        		            TestMode_RfCommMethodNum = 2;
		        				   }else if(RfCommMethodFlag3 == 1){
		        		            TestMode_RfCommMethodNum = 3;
		        				   }
		        				   //--------------for testing---------------
		    		            sleepTime = 3000;
		    		            if(needPair_adjust == 0){
		        	            	needPair = needPair_adjust;
		        	            }
		    		            BluetoothCommParam bcp_temp = new BluetoothCommParam(rfCommMethod,sleepTime,needPair);
		    		            if(!saveBluetoothCommParameterToFileSystem(mContext,bcp_temp)){
		    		            	BluetoothLog.e("BluetoothCommManager", "saveBluetoothCommParameterToFileSystem() failed");
		        	            }
		        				}
		        		    }catch (IOException e) {
		        		    	BluetoothLog.e("BluetoothCommManager", "connect failed--1--IOException--message="+e.getMessage());
			                	
			                	try {
			                		if(mSetupConnectionThread != null){
				                		mSetupConnectionThread.cancel();
			                		}
				        			bConnected = false;
				        			if(e.getMessage().contains("Host is down")||e.getMessage().contains("socket might closed")){
				        				mSetupConnectionThread = null;
				        	    		mSetupConnectionSuccess = false;
				        	    		mSetupConnectionCondition.open();
				        	    		return;
				        			}
			        			} catch (NullPointerException e3) {
			        				e3.printStackTrace();
			    					BluetoothLog.e("BluetoothCommManager", "Host is down--NullPointerException");
			        			}
			                } catch (InterruptedException e) {
			        			e.printStackTrace();
			        			BluetoothLog.e("BluetoothCommManager", "connect failed--1--InterruptedException");
		        				
			        			if(mSetupConnectionThread != null){
			                		mSetupConnectionThread.cancel();
			        			}
			        			bConnected = false;
			        		} catch (IllegalArgumentException e) {
								e.printStackTrace();
								bConnected = false;
							} catch (NoSuchMethodException e) {
								e.printStackTrace();
								bConnected = false;
							} catch (IllegalAccessException e) {
								e.printStackTrace();
								bConnected = false;
							} catch (InvocationTargetException e) {
								e.printStackTrace();
								bConnected = false;
							} catch (NullPointerException e){
			        			e.printStackTrace();
			        			BluetoothLog.e("BluetoothCommManager", "connect failed--2--NullPointerException");
		        				
			        			if(mSetupConnectionThread != null){
			                		mSetupConnectionThread.cancel();
			        			}
			        			bConnected = false;
			        		}
	        			//----------sleep 1s failed and try RfCommMethod=X,begin sleep 3s-----------end--
	        			}
	        		}//----------sleep 3s--if connect with sleep 1s failed---------end
	        	}//--sleep 1s
        		else if(!bConnected){//-----------sleep 3s--par file indicate sleep 3s---------
        			
        			try {
        				if(TestMode_notDelay){
	        				BluetoothLog.w("BluetoothCommManager", "user set no delay,so no delay--2");
	        			}else{
	        				Thread.sleep(3000);
	        			}
	        			BluetoothLog.w("BluetoothCommManager", "BEGIN mmSocket.connect()--0--sleep 3s--par file indicate sleep 3s");
	    	            mmSocket.connect();
	    	            bConnected = true;
	    	            
		    		    //--------------for testing--------------
	    	            if(RfCommMethodFlag1 == 1){
	    		            TestMode_RfCommMethodNum = 1;
	    				}else if(RfCommMethodFlag2 == 1){
	    					TestMode_RfCommMethodNum = 2;
	        			}else if(RfCommMethodFlag3 == 1){
	        				TestMode_RfCommMethodNum = 3;
	        			}
	        				//--------------for testing---------------
		    		    sleepTime = 3000;
		    		    if(needPair_adjust == 0){
		    	        	needPair = needPair_adjust;
		    	        }
		    		    BluetoothCommParam bcp_temp = new BluetoothCommParam(rfCommMethod,sleepTime,needPair);
	    	            if(!saveBluetoothCommParameterToFileSystem(mContext,bcp_temp)){
	    	            	BluetoothLog.e("BluetoothCommManager", "saveBluetoothCommParameterToFileSystem() failed");
	        	        }
        		}catch (IOException e) {
			        BluetoothLog.e("BluetoothCommManager", "connect failed--1--IOException--message="+e.getMessage());
                	
                	try {
                		if(mSetupConnectionThread != null){
	                		mSetupConnectionThread.cancel();
                		}
	        			bConnected = false;
	        			if(e.getMessage().contains("Host is down")||e.getMessage().contains("socket might closed")){
	        				mSetupConnectionThread = null;
	        	    		mSetupConnectionSuccess = false;
	        	    		mSetupConnectionCondition.open();
	        	    		return;
	        			}
	        		} catch (NullPointerException e3) {
	        			e3.printStackTrace();
						BluetoothLog.e("BluetoothCommManager", "Host is down--NullPointerException");
	        		}
				} catch (InterruptedException e) {
		        	e.printStackTrace();
		        	BluetoothLog.e("BluetoothCommManager", "connect failed--1--InterruptedException");
    				
		        	if(mSetupConnectionThread != null){
		        		mSetupConnectionThread.cancel();
		        	}
		        	bConnected = false;
		        }catch (NullPointerException e){
		        	e.printStackTrace();
		        	BluetoothLog.e("BluetoothCommManager", "connect failed--3--NullPointerException");
    				
		        	if(mSetupConnectionThread != null){
		        		mSetupConnectionThread.cancel();
	        		}
		        	bConnected = false;
		        }
        	}//-----------sleep 3s--par file indicate sleep 3s-------end-- 
        	
    	}//----------------mmSocket != null-----------------------
        else{
        	BluetoothLog.w("BluetoothCommManager", "mmSocket=null--0--");
        }
        /**** 1、try connect--RfCommMethod=1--sleep 3s ****/
    	if(openFailedReturned == true){
			BluetoothLog.e("BluetoothCommManager", "openFailedReturned,setup thread now return--2");
			mOpenFailedBlockCounts ++;
			return;
		}
    	BluetoothLog.w("BluetoothCommManager", "phone model="+Build.MODEL);
		    	
		// This step needs API level 10 or higher. On a reconnect (isreconnectOpen) every fallback
		// step is skipped, so only the saved socket is tried.
		if(!bConnected && !isreconnectOpen && android.os.Build.VERSION.SDK_INT >= 10)//2.3.3---API 10
		{
			// A specific Build.MODEL value combined with TestMode_notDelay also ends setup here,
			// before any fallback method is tried.
			if(isBreakOpenProcess || isCalibrating || isOpenWithPara || (Build.MODEL.equals("MX4")&&TestMode_notDelay)){
				BluetoothLog.e("BluetoothCommManager", "user BreakOpenProcess--4");
    			BluetoothLog.e("BluetoothCommManager", "isBreakOpenProcess="+isBreakOpenProcess+",isCalibrating="+isCalibrating+",isOpenWithPara="+isOpenWithPara+",pairing="+pairing);
    			if (mSetupConnectionThread != null){
        			mSetupConnectionThread = null;
    			}
    			mSetupConnectionSuccess = false;
    			mSetupConnectionCondition.open();
    			return;	
    	    }
			try {
	   				Thread.sleep(1000);
	   		} catch (InterruptedException e) {
	   				e.printStackTrace();
	   		}
			BluetoothSocket tmp = null;
	   		if(RfCommMethodFlag1 == 0){//not execute above code
				BluetoothLog.w("BluetoothCommManager", "try connect--RfCommMethod=1--sleep 3s ");
				try {
		        tmp =  ClsUtils.createInsecureRfcommSocketToServiceRecord(btdevice.getClass(), btdevice, SPP_UUID);
		                        
		        mmSocket = tmp;
				RfCommMethodFlag1 = 1;
	                	
	         	try {
		            // Connect to server side
		        	//sleep 3s
					if(mmSocket == null){
						BluetoothLog.e("BluetoothCommManager", "mmSocket == null--2--");
					}else{
						if(TestMode_notDelay){
	        				BluetoothLog.w("BluetoothCommManager", "user set no delay,so no delay--3");
	        			}else{
	        				Thread.sleep(3000);
	        			}
		        		BluetoothLog.w("BluetoothCommManager", "BEGIN mmSocket.connect()---1 ");
		        		mmSocket.connect();
		        		bConnected = true;
		        		//--------------for testing---------------
		        		if(RfCommMethodFlag1 == 1){
		        			TestMode_RfCommMethodNum = 1;
		        		}
		        		//--------------for testing---------------
		        		rfCommMethod = 1;
		        		// After a fallback connects, the saved sleep time comes from the loaded
		        		// parameters: 3000 stays 3000 and anything else becomes 1000. If
		        		// mBluetoothCommParameter is null, the NullPointerException is caught
		        		// below, the socket is closed and the attempt counts as failed even though
		        		// connect() returned.
		        		if(mBluetoothCommParameter.XCP_getSleepTime() == 3000){
		        			BluetoothLog.w("BluetoothCommManager", "para file indicate sleep 3s,so save sleep 3s to btCommpara.xml---1 ");
		        			sleepTime = 3000;
		        		}else{
		        			sleepTime = 1000;
		        		}
		        		if(needPair_adjust == 0){
		        			needPair = needPair_adjust;
		        		}
		        		BluetoothCommParam bcp_temp = new BluetoothCommParam(rfCommMethod,sleepTime,needPair);
		        		if(!saveBluetoothCommParameterToFileSystem(mContext,bcp_temp)){
		        			BluetoothLog.e("BluetoothCommManager", "saveBluetoothCommParameterToFileSystem() failed");
                        }
					}
				}catch (IOException e) {
	    		    BluetoothLog.e("BluetoothCommManager", "connect failed--2--IOException--message="+e.getMessage());
                	
                	try {
                		if(mSetupConnectionThread != null){
	                		mSetupConnectionThread.cancel();
                		}
	        			bConnected = false;
	        			if(e.getMessage().contains("Host is down")||e.getMessage().contains("socket might closed")){
	        				mSetupConnectionThread = null;
	        	    		mSetupConnectionSuccess = false;
	        	    		mSetupConnectionCondition.open();
	        	    		return;
	        			}
        			} catch (NullPointerException e3) {
        				e3.printStackTrace();
    					BluetoothLog.e("BluetoothCommManager", "Host is down--NullPointerException");
        			}
                } catch (InterruptedException e) {
        			e.printStackTrace();
        			BluetoothLog.e("BluetoothCommManager", "connect failed--2--InterruptedException");
    				
        			if(mSetupConnectionThread != null){
                		mSetupConnectionThread.cancel();
        			}
        			bConnected = false;
        		}catch(NullPointerException e){
        			e.printStackTrace();
        			BluetoothLog.e("BluetoothCommManager", "connect failed--4--NullPointerException");
    				
        			if(mSetupConnectionThread != null){
                		mSetupConnectionThread.cancel();
        			}
        			bConnected = false;
        		}
                    	
        	} catch (IOException e) {
				e.printStackTrace();
				bConnected = false;
			} catch (IllegalArgumentException e) {
				BluetoothLog.e("BluetoothCommManager", "IllegalArgumentException-",e);
       	     e.printStackTrace();
  			 bConnected = false;
       	    }catch (NoSuchMethodException e2) {
       	    	BluetoothLog.e("BluetoothCommManager", "NoSuchMethodException-",e2);
       	     e2.printStackTrace();
  			 bConnected = false;
       	    }catch (IllegalAccessException e3) {
                BluetoothLog.e("BluetoothCommManager", "IllegalAccessException-",e3);
                e3.printStackTrace();
  			 bConnected = false;
               } catch (InvocationTargetException e4) {
                  BluetoothLog.e("BluetoothCommManager", "InvocationTargetException-",e4);
                   e4.printStackTrace();
  			 bConnected = false;
           }
	   		
   	 }
	   }
	   	 
	   /**** 2、try connect--RfCommMethod=3--sleep 3s ****/
	   	if(openFailedReturned == true){
				BluetoothLog.e("BluetoothCommManager", "openFailedReturned,setup thread now return--3");
				mOpenFailedBlockCounts ++;
				return;
		}
     	// Fallback order is method 1, then method 3, then method 2. Each step runs only if no
     	// earlier step connected and this is not a reconnect. Each step also checks the
     	// RfCommMethodFlag of its method, so a socket type already tried above is skipped.
     	if (!bConnected && !isreconnectOpen)//not support rfcommMethod=1--sleep3s
     	{
     		if(isBreakOpenProcess || isCalibrating || isOpenWithPara || (Build.MODEL.equals("MX4")&&TestMode_notDelay)){
     			BluetoothLog.e("BluetoothCommManager", "isBreakOpenProcess="+isBreakOpenProcess+",isCalibrating="+isCalibrating+",isOpenWithPara="+isOpenWithPara+",pairing="+pairing);
     			BluetoothLog.e("BluetoothCommManager", "user BreakOpenProcess--5");
     			if (mSetupConnectionThread != null){
         			mSetupConnectionThread = null;
     			}
     			mSetupConnectionSuccess = false;
     			mSetupConnectionCondition.open();
     			return;	
     	    }
     		try {
      			Thread.sleep(1000);
     		} catch (InterruptedException e) {
      			e.printStackTrace();
     		}
     		BluetoothSocket tmp = null;
     		if(RfCommMethodFlag3 == 0){//not execute above code
     			BluetoothLog.w("BluetoothCommManager", "try connect--RfCommMethod=3--sleep 3s ");	
         		try {
	 				BluetoothLog.w("BluetoothCommManager", "RfCommMethod=3 ");	
	 				tmp =  btdevice.createRfcommSocketToServiceRecord(SPP_UUID);
	        	 
     		        mmSocket = tmp;
     		        RfCommMethodFlag3 = 1;
     		     
     		        try {

     		            //sleep 3s
     		        	if(mmSocket == null){
     		        		BluetoothLog.e("BluetoothCommManager", "mmSocket == null--3--");
     		        	}else{
     		        		if(TestMode_notDelay){
     	        				BluetoothLog.w("BluetoothCommManager", "user set no delay,so no delay--4");
     	        			}else{
     	        				Thread.sleep(3000);
     	        			}
     		        		BluetoothLog.w("BluetoothCommManager", "BEGIN mmSocket.connect()---3 ");
     		        		mmSocket.connect();
     		        		bConnected = true;
     		        		//--------------for testing---------------
     		        		if(RfCommMethodFlag3 == 1){
     	    		           TestMode_RfCommMethodNum = 3;
     		        		}
     		        		//--------------for testing---------------
     		        		rfCommMethod = 3;
     		        		// The saved sleep time follows the loaded parameters here too: 3000
     		        		// stays 3000, and anything else is saved as 1000.
     		        		if(mBluetoothCommParameter.XCP_getSleepTime() == 3000){
     		        			BluetoothLog.w("BluetoothCommManager", "para file indicate sleep 3s,so save sleep 3s to btCommpara.xml---2 ");	
     		        			sleepTime = 3000;
     		        		}else{
     		        			sleepTime = 1000;
     		        		}
     		        		if(needPair_adjust == 0){
			        			needPair = needPair_adjust;
			        		}
     		        		BluetoothCommParam bcp_temp = new BluetoothCommParam(rfCommMethod,sleepTime,needPair);
     		        		if(!saveBluetoothCommParameterToFileSystem(mContext,bcp_temp)){
     		        			BluetoothLog.e("BluetoothCommManager", "saveBluetoothCommParameterToFileSystem() failed");
       				        }
     		        	}
                    	} catch (IOException e) {
                    		BluetoothLog.e("BluetoothCommManager", "connect failed--4--IOException--message="+e.getMessage());
                        	
                        	try {
                        		if(mSetupConnectionThread != null){
        	                		mSetupConnectionThread.cancel();
                        		}
        	        			bConnected = false;
        	        			if(e.getMessage().contains("Host is down")||e.getMessage().contains("socket might closed")){
        	        				mSetupConnectionThread = null;
		        	                mSetupConnectionSuccess = false;
		        	                mSetupConnectionCondition.open();
		        	                return;
        	        			}
                			} catch (NullPointerException e3) {
                				e3.printStackTrace();
            					BluetoothLog.e("BluetoothCommManager", "Host is down--NullPointerException");
                			}
                        } catch (InterruptedException e) {
                			e.printStackTrace();
                			BluetoothLog.e("BluetoothCommManager", "connect failed--1--InterruptedException");
        				
                			if(mSetupConnectionThread != null){
                        		mSetupConnectionThread.cancel();
                			}
                			bConnected = false;
                		}catch (NullPointerException e){
                			e.printStackTrace();
                			BluetoothLog.e("BluetoothCommManager", "connect failed--6--NullPointerException");
        				
                			if(mSetupConnectionThread != null){
                        		mSetupConnectionThread.cancel();
                			}
                			bConnected = false;
                		}
     		
	   		 	} catch (IOException e1) {
     			e1.printStackTrace();
       			 bConnected = false;
        		}catch (IllegalArgumentException e3) {
        			BluetoothLog.e("BluetoothCommManager", "IllegalArgumentException-",e3);
        			e3.printStackTrace();
        			bConnected = false;
        		}
     		}
     	 }

     	if(openFailedReturned == true){
				BluetoothLog.e("BluetoothCommManager", "openFailedReturned,setup thread now return--4");
				mOpenFailedBlockCounts ++;
				return;
		}
     	// The last fallback uses method 2 on the fixed channel 6. It runs only when methods 1 and
     	// 3 did not connect.
     	if (!bConnected && !isreconnectOpen)//not support rfcommMethod=3--sleep3s
     	{
     		if(isBreakOpenProcess || isCalibrating || isOpenWithPara || (Build.MODEL.equals("MX4")&&TestMode_notDelay)){
     			BluetoothLog.e("BluetoothCommManager", "user BreakOpenProcess--6");
     			BluetoothLog.e("BluetoothCommManager", "isBreakOpenProcess="+isBreakOpenProcess+",isCalibrating="+isCalibrating+",isOpenWithPara="+isOpenWithPara+",pairing="+pairing);
     			if (mSetupConnectionThread != null){
         			mSetupConnectionThread = null;
     			}
     			mSetupConnectionSuccess = false;
     			mSetupConnectionCondition.open();
     			return;	
     	    }
     		try {
      			Thread.sleep(1000);
     		} catch (InterruptedException e) {
      			e.printStackTrace();
     		}
     		BluetoothSocket tmp = null;
     		if(RfCommMethodFlag2 == 0){//not execute above code
     			BluetoothLog.w("BluetoothCommManager", "try connect--RfCommMethod=2--sleep 3s ");	
         		try {
	 				BluetoothLog.w("BluetoothCommManager", "RfCommMethod=2 ");	
	 				tmp =  ClsUtils.createInsecureRfcommSocket(btdevice.getClass(), btdevice, 6);
	        	 
     		        mmSocket = tmp;
     		        RfCommMethodFlag2 = 1;
     		     
     		        try {

     		            //sleep 3s
     		        	if(mmSocket == null){
     		        		BluetoothLog.e("BluetoothCommManager", "mmSocket == null--4--");
     		        	}else{
     		        		if(TestMode_notDelay){
     	        				BluetoothLog.w("BluetoothCommManager", "user set no delay,so no delay--5");
     	        			}else{
     	        				Thread.sleep(3000);
     	        			}
     		        		BluetoothLog.w("BluetoothCommManager", "BEGIN mmSocket.connect()---2 ");
     		        		mmSocket.connect();
     		        		bConnected = true;
     		        		//--------------for testing---------------RfCommMethodFlag2
     		        		if(RfCommMethodFlag2 == 1){
     	    		          TestMode_RfCommMethodNum = 2;
     		        		}
     		        		//--------------for testing---------------
     		        		rfCommMethod = 2;
     		        		if(mBluetoothCommParameter.XCP_getSleepTime() == 3000){
     		        			BluetoothLog.w("BluetoothCommManager", "para file indicate sleep 3s,so save sleep 3s to btCommpara.xml---2 ");	
     		        			sleepTime = 3000;
     		        		}else{
     		        			sleepTime = 1000;
     		        		}
     		        		if(needPair_adjust == 0){
			        			needPair = needPair_adjust;
			        		}
     		        		BluetoothCommParam bcp_temp = new BluetoothCommParam(rfCommMethod,sleepTime,needPair);
     		        		if(!saveBluetoothCommParameterToFileSystem(mContext,bcp_temp)){
     		        			BluetoothLog.e("BluetoothCommManager", "saveBluetoothCommParameterToFileSystem() failed");
       				        }
     		        	}
                    	} catch (IOException e) {
                    		BluetoothLog.e("BluetoothCommManager", "connect failed--3--IOException--message="+e.getMessage());
                        	
                        	try {
                        		if(mSetupConnectionThread != null){
        	                		mSetupConnectionThread.cancel();
                        		}
        	        			bConnected = false;
        	        			if(e.getMessage().contains("Host is down")||e.getMessage().contains("socket might closed")){
        	        				mSetupConnectionThread = null;
		        	                mSetupConnectionSuccess = false;
		        	                mSetupConnectionCondition.open();
		        	                return;
        	        			}
                			} catch (NullPointerException e3) {
                				e3.printStackTrace();
            					BluetoothLog.e("BluetoothCommManager", "Host is down--NullPointerException");
                			}
                        } catch (InterruptedException e) {
                			e.printStackTrace();
                			BluetoothLog.e("BluetoothCommManager", "connect failed--3--InterruptedException");
        				
                			if(mSetupConnectionThread != null){
                        		mSetupConnectionThread.cancel();
                			}
                			bConnected = false;
                		}catch (NullPointerException e){
                			e.printStackTrace();
                			BluetoothLog.e("BluetoothCommManager", "connect failed--7--NullPointerException");
        				
                			if(mSetupConnectionThread != null){
                        		mSetupConnectionThread.cancel();
                			}
                			bConnected = false;
                		}
     		
	   		 	} catch (IOException e1) {
     			        e1.printStackTrace();
  			        bConnected = false;
                } catch (IllegalArgumentException e1) {
                    e1.printStackTrace();
			        bConnected = false;
                } catch (NoSuchMethodException e1) {
                    e1.printStackTrace();
			        bConnected = false;
                } catch (IllegalAccessException e1) {
                    e1.printStackTrace();
			        bConnected = false;
                } catch (InvocationTargetException e1) {
                    e1.printStackTrace();
			        bConnected = false;
                }
     		}
     	 }

// Every path that ends without a connection must clear mSetupConnectionThread, set success to
// false and open the condition, or the waiting caller is never released.
if (!bConnected)
	{
		if (!isreconnectOpen)
		{
		}
	
		BluetoothLog.e("BluetoothCommManager", "connect failed");
	
		mSetupConnectionThread = null;
		mSetupConnectionSuccess = false;
		mSetupConnectionCondition.open();
		return;
	}
		
	BluetoothLog.w("BluetoothCommManager", "connect ok");
	
	// Start the thread to manage the connection and perform transmissions
	if (mExchangeThread != null) 
	{
		// Any earlier exchange thread is cancelled first, so only one thread owns a connected
		// socket.
		mExchangeThread.cancel(); 
		mExchangeThread = null;
	}
		
	mExchangeThread = new ExchangeThread(mmSocket);    
	mExchangeThread.start();
	try {
		// This gives the new exchange thread 100 ms to start before the first exchangeData call.
		Thread.sleep(100);
	} catch (InterruptedException e) {
		e.printStackTrace();
	}
	// The parameter frame is sent only on a fresh open, not on a reconnect. Layout: method byte,
	// sleep time high byte, sleep time low byte, then the Build.MODEL bytes in the platform
	// default charset. Example: method 1 with 3000 ms gives 01 0B B8 followed by the model bytes.
	if(!isreconnectOpen){
		BluetoothLog.w("BluetoothCommManager", "send PARAMATER");
		List<Byte> paraList = new ArrayList<Byte>();
		byte tmpdata = (byte) rfCommMethod;
		// A short is truncated to two bytes. For example, 1000 splits into 0x03 and 0xE8.
		byte sleepTemeHi = (byte) (sleepTime>>8&0xff);
		byte sleepTemeLow = (byte) (sleepTime&0xff);
		String phoneModel = Build.MODEL;
		BluetoothLog.w("BluetoothCommManager", "phoneModel ="+phoneModel+",rfCommMethod = "+tmpdata+",sleepTemeHi="+(sleepTemeHi&0xff)+",sleepTemeLow="+(sleepTemeLow&0xff));
		paraList.add(tmpdata);
		paraList.add(sleepTemeHi);
		paraList.add(sleepTemeLow);				
		for(int j=0;j<phoneModel.getBytes().length;++j){
			paraList.add(phoneModel.getBytes()[j]);
		}
		
		CommData paraData = new CommData((byte)80,paraList);
		exchangeData(paraData);
		
	}
	// Success is set before the condition opens, so a waiter released by open() reads true.
	mSetupConnectionSuccess = true;
	mSetupConnectionCondition.open();
		
	return;
 }

		private int RfCommMethodFlag1;
		private int RfCommMethodFlag2;
		private int RfCommMethodFlag3;

		private final BluetoothDevice btdevice;

		private BluetoothSocket mmSocket = null;
	}

	private boolean isCalibrating = false;

	private class ExchangeThread extends Thread
	{
		private BluetoothSocket mmSocket;
		private final InputStream mmInStream;
		private final OutputStream mmOutStream;

		public ExchangeThread(BluetoothSocket socket)
		{
			BluetoothLog.w("BluetoothCommManager", "create ExchangeThread");
			mmSocket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;
			try
			{
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			}
			catch (IOException e)
			{
				BluetoothLog.e("BluetoothCommManager", "temp sockets not created", e);
			}
			catch (NullPointerException e)
			{
				BluetoothLog.e("BluetoothCommManager",
						"ExchangeThread--socket=null,return now", e);
			}
			mmInStream = tmpIn;
			mmOutStream = tmpOut;
		}

		@Override
		public void run()
		{
			byte[] buffer = new byte[4096];
			int bytes = 0;
			try
			{
				while (!userCloseDevice)
				{
					// Every exit path below must release this lock. cancel() relies on it to avoid
					// closing the socket while this thread is between available() and read().
					msocketLock.lock();

					if (!mBluetoothAdapter.isEnabled())
					{
						BluetoothLog.w("BluetoothCommManager", "BluetoothAdapter is disabled");
						if (msocketLock != null)
						{
							try
							{
								msocketLock.unlock();
							}
							catch (IllegalMonitorStateException ex)
							{
								BluetoothLog
										.e("BluetoothCommManager",
												"IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
							}
						}

						// When the adapter is switched off, a disconnect event (arg1 20) is posted
						// only if the user did not close the device.
						if (!userCloseDevice)
						{
							if (mCtrlHandler != null)
							{
								Message updateMessage = mCtrlHandler
										.obtainMessage();
								// abnormal disconnect event
								updateMessage.arg1 = 20;
								updateMessage.obj = null;
								updateMessage.sendToTarget();
							}
						}
						return;
					}

					// A null socket passed to the constructor leaves the streams null. The thread
					// then ends here without posting any event.
					if (mmSocket != null)
					{

						// read() is entered only when bytes are already waiting. readBlockFlag
						// marks the read, so cancel() closes the socket directly instead of
						// waiting on the lock this thread holds.
						if (mmInStream.available() != 0)
						{
							BluetoothLog.w("BluetoothCommManager", "begin read");
							readBlockFlag = true;
							BluetoothLog.w("BluetoothCommManager", "begin read------22222");
							bytes = 0;
							for (int i = 0; i < buffer.length; i++)
							{
								buffer[i] = 0;
							}

							bytes = mmInStream.read(buffer);
							readBlockFlag = false;
							if (bytes > 0)
							{
								// The handler gets an exactly sized copy, because buffer is reused
								// on the next pass.
								byte[] newbuffer = new byte[bytes];
								System.arraycopy(buffer, 0, newbuffer, 0, bytes);
								BluetoothLog.e("BluetoothCommManager", "read thread readLen="
										+ bytes);
								if (mUnpackDataHandler != null)
									mUnpackDataHandler
											.obtainMessage(MESSAGE_READ, bytes, -1,
													newbuffer).sendToTarget();

							}

						}

						msocketLock.unlock();

						try
						{
							// The sleep runs outside the lock, giving cancel() a window to acquire
							// it between polls.
							Thread.sleep(10);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
					else
					{
						BluetoothLog.w("BluetoothCommManager", "socket null");
						msocketLock.unlock();
						return;
					}
				}

				BluetoothLog.w("BluetoothCommManager",
						"user close device, so exit ExchangeThread");

			}
			catch (IOException e)
			{
				BluetoothLog.e("BluetoothCommManager", "IOException in ExchangeThread run()");
				// unlock() may run while this thread does not hold the lock, which throws
				// IllegalMonitorStateException. That case is only logged.
				if (msocketLock != null)
				{
					try
					{
						msocketLock.unlock();
					}
					catch (IllegalMonitorStateException ex)
					{
						BluetoothLog
								.e("BluetoothCommManager",
										"IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
					}
				}
				// Only IOException posts the disconnect event. The NullPointerException and
				// generic paths below just release the lock and end the thread.
				if (!userCloseDevice)
				{
					if (mCtrlHandler != null)
					{
						Message updateMessage = mCtrlHandler.obtainMessage();
						updateMessage.arg1 = 20;
						updateMessage.obj = null;
						updateMessage.sendToTarget();
					}
				}
			}
			catch (NullPointerException e)
			{
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager",
						"NullPointerException in ExchangeThread run()");
				if (msocketLock != null)
				{
					try
					{
						msocketLock.unlock();
					}
					catch (IllegalMonitorStateException ex)
					{
						BluetoothLog
								.e("BluetoothCommManager",
										"IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
					}
				}

			}
			catch (Exception e)
			{
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager",
						"unknown Exception in ExchangeThread run()");
				if (msocketLock != null)
				{
					try
					{
						msocketLock.unlock();
					}
					catch (IllegalMonitorStateException ex)
					{
						BluetoothLog
								.e("BluetoothCommManager",
										"IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
					}
				}
			}
		}

		/* send data to the remote device */
		public void write(byte[] bytes)
		{
			try
			{
				mmOutStream.write(bytes);
			}
			catch (IOException e)
			{
				BluetoothLog.e("BluetoothCommManager", "Exception during write", e);
				// A failed write reports the same abnormal disconnect event (arg1 20) as a failed
				// read.
				if (mCtrlHandler != null)
				{
					Message updateMessage = mCtrlHandler.obtainMessage();
					updateMessage.arg1 = 20;
					updateMessage.obj = null;
					updateMessage.sendToTarget();
				}
			}
		}

		/* shutdown the connection */
		public void cancel()
		{
			try
			{
				BluetoothLog.w("BluetoothCommManager", "ExchangeThread--cancel()");
				if (readBlockFlag)
				{
					BluetoothLog.w("BluetoothCommManager",
							"ExchangeThread--cancel()--readBlockFlag="
									+ readBlockFlag);

					if (mmSocket != null)
					{
						mmSocket.close();
						mmSocket = null;
						mmInStream.close();
						mmOutStream.close();
					}
				}
				else
				{
					boolean retval = false;
					try
					{
						// This waits at most one second. The socket and streams are closed even
						// without the lock, and unlock() runs only when tryLock succeeded.
						retval = msocketLock.tryLock(1, TimeUnit.SECONDS);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					BluetoothLog.w("BluetoothCommManager",
							"ExchangeThread--cancel()--get socketObjectLock");
					if (mmSocket != null)
					{
						mmSocket.close();
						mmSocket = null;
						mmInStream.close();
						mmOutStream.close();
					}
					if (retval)
					{
						msocketLock.unlock();
					}

				}
			}
			catch (IOException e)
			{
				BluetoothLog.e("BluetoothCommManager", "close() of connect socket failed", e);
			}
		}
	}

	private short frameLength = 0;

	private int frameNumber = 0;

	// Bytes are appended to rawDataList, and the parse state persists between calls, so a frame
	// may span several buffers and one buffer may hold several frames. commFrame starts as null,
	// so it must be set before the first call.
	public void UnPackBluetoothFrame(byte[] buffer, int length)
			throws FrameParseException
	{
		synchronized (unpackObjectLock_data)
		{
			for (int i = 0; i < length; i++)
			{
				rawDataList.add(buffer[i]);
			}

			BluetoothLog.w("BluetoothCommManager",
					"UnPackBluetoothFrame, rawDataList.size="
							+ rawDataList.size() + ",curUnpackState="
							+ curUnpackState);
			// Each pass consumes at most one byte. A zero-length frame moves from FRAMEDATA to
			// FRAMELRC without consuming one.
			while (rawDataList.size() != 0)
			{

				switch (curUnpackState)
				{
					case STX:
					{
						BluetoothLog.w("BluetoothCommManager", "STX");
						if (rawDataList.get(0).byteValue() != STX)
						{
							BluetoothLog.w("BluetoothCommManager", "STX is wrong!");
							FrameParseException e = new FrameParseException(
									"STX is wrong!");
							e.setErrorType(-1);
							throw e;
						}
						commFrame.setSTX(rawDataList.get(0).byteValue());

						rawDataList.remove(0);

						curUnpackState = FrameState.FRAMETYPE;
						break;
					}
					case FRAMETYPE:
					{
						BluetoothLog.w("BluetoothCommManager", "FRAMETYPE");
						BluetoothLog
								.w("BluetoothCommManager", "FRAMETYPE=" + rawDataList.get(0));
						// Only these seven type bytes are accepted. The type byte is the first
						// byte folded into calcLRC.
						if (rawDataList.get(0).byteValue() != 0x50
								&& rawDataList.get(0).byteValue() != 0x53
								&& rawDataList.get(0).byteValue() != 0x41
								&& rawDataList.get(0).byteValue() != 0x4E
								&& rawDataList.get(0).byteValue() != 0x4D
								&& rawDataList.get(0).byteValue() != 0x44
								&& rawDataList.get(0).byteValue() != 0x43)
						{
							BluetoothLog
									.w("BluetoothCommManager", "FrameType is wrong!");
							FrameParseException e = new FrameParseException(
									"FrameType is wrong!");
							e.setErrorType(-3);
							throw e;
						}
						calcLRC = (byte) (calcLRC ^ (rawDataList.get(0)));
						commFrame.setFrameType(rawDataList.get(0));

						rawDataList.remove(0);

						curUnpackState = FrameState.FRAMENUMBER_HI;
						break;
					}
					case FRAMENUMBER_HI:
					{
						BluetoothLog.w(
								"BluetoothCommManager",
								"FRAMENUMBER_HI,FRAMENUMBER_HI="
										+ (rawDataList.get(0).byteValue() & 0xFF));
						calcLRC = (byte) (calcLRC ^ (rawDataList.get(0)));
						frameNumber = 0x00;
						// Big-endian with the high byte masked to 8 bits: bytes 0x01 then 0x02
						// give frame number 258.
						frameNumber = ((rawDataList.get(0).byteValue() << 8) & 0xFF00);
						rawDataList.remove(0);

						curUnpackState = FrameState.FRAMENUMBER_LO;
						break;
					}
					case FRAMENUMBER_LO:
					{
						BluetoothLog.w(
								"BluetoothCommManager",
								"FRAMENUMBER_LO,FRAMENUMBER_LO="
										+ (rawDataList.get(0).byteValue() & 0xFF));
						frameNumber = (frameNumber | (rawDataList.get(0)
								.byteValue() & 0xFF));
						BluetoothLog.w("BluetoothCommManager", "RcvFrameNumber="
								+ frameNumber);
						calcLRC = (byte) (calcLRC ^ (rawDataList.get(0)));
						rawDataList.remove(0);
						commFrame.setFrameNumber(frameNumber);
						curUnpackState = FrameState.FRAMELENGTH_HI;
						break;
					}
					case FRAMELENGTH_HI:
					{
						BluetoothLog.w("BluetoothCommManager", "FRAMELENGTH_HI");
						calcLRC = (byte) (calcLRC ^ (rawDataList.get(0)));
						frameLength = 0x00;
						// frameLength is a short. A high byte of 0x80 or above makes it negative,
						// and the range check in FRAMELENGTH_LO then rejects the frame. For
						// example, bytes 0x01 then 0x2C give 300.
						frameLength = (short) (rawDataList.get(0).byteValue() << 8);
						rawDataList.remove(0);
						curUnpackState = FrameState.FRAMELENGTH_LO;
						break;
					}
					case FRAMELENGTH_LO:
					{
						BluetoothLog.w("BluetoothCommManager", "FRAMELENGTH_LO");
						frameLength = (short) (frameLength | (rawDataList.get(0)
								.byteValue() & 0xFF));
						BluetoothLog
								.w("BluetoothCommManager", "frameLength=" + frameLength);
						if (frameLength < 0 || frameLength > 65534)
						{
							BluetoothLog
									.w("BluetoothCommManager", "FrameLength is wrong!");
							FrameParseException e = new FrameParseException(
									"FrameLength is wrong!");
							e.setErrorType(-2);
							throw e;
						}
						calcLRC = (byte) (calcLRC ^ (rawDataList.get(0)));

						rawDataList.remove(0);

						commFrame.setFrameLength(frameLength);
						curUnpackState = FrameState.FRAMEDATA;
						break;
					}
					case FRAMEDATA:
					{
						// A length of zero skips the add, and the equality test below then moves
						// straight to FRAMELRC.
						if (dataList.size() < commFrame.getFrameLength())
						{
							calcLRC = (byte) (calcLRC ^ (rawDataList.get(0)));
							dataList.add(rawDataList.get(0));
							rawDataList.remove(0);
						}
						// otherwise stay in FRAMEDATA and wait for more data
						if (dataList.size() == commFrame.getFrameLength())
						{
							BluetoothLog.w("BluetoothCommManager", "FRAMEDATA--read all data="
									+ dataList.size());
							commFrame.setFrameData(dataList);
							curUnpackState = FrameState.FRAMELRC;
						}
						break;
					}
					case FRAMELRC:
					{
						BluetoothLog.w("BluetoothCommManager", "FRAMELRC");
						// The received LRC byte is removed before the comparison, whether it
						// matches or not.
						byte compareLRC = rawDataList.get(0);
						rawDataList.remove(0);

						BluetoothLog.w("BluetoothCommManager", " calcLRC:"
								+ (calcLRC & 0xFF) + " compareLRC:"
								+ (compareLRC & 0xFF));
						if (calcLRC != compareLRC)
						{
							FrameParseException e = new FrameParseException(
									"FrameLRC is wrong! calcLRC:"
											+ (calcLRC & 0xFF) + " compareLRC:"
											+ (compareLRC & 0xFF));
							// lrcError is written under mSendingLock, the same lock held while a
							// parsed frame is posted.
							mSendingLock.lock();
							lrcError = true;
							mSendingLock.unlock();
							e.setErrorType(-4);
							throw e;
						}
						commFrame.setFrameLRC(compareLRC);
						calcLRC = 0;
						curUnpackState = FrameState.FRAMEETX;
						break;
					}
					case FRAMEETX:
					{
						BluetoothLog.w("BluetoothCommManager", "FRAMEETX");
						if (rawDataList.get(0).byteValue() != 0x03)
						{
							BluetoothLog.w("BluetoothCommManager", "ETX is wrong!");
							FrameParseException e = new FrameParseException(
									"ETX is wrong!");
							e.setErrorType(-5);
							throw e;
						}
						commFrame.setETX(rawDataList.get(0).byteValue());

						rawDataList.remove(0);
						BluetoothLog.w("BluetoothCommManager",
								"rawDataList size=" + rawDataList.size());
						// The payload is copied into a fresh list, so the delivered CommData does
						// not hold dataList, which is cleared and reused for the next frame.
						ArrayList<Byte> dataListNew = new ArrayList<Byte>();

						for (int i = 0; i < dataList.size(); i++)
						{
							dataListNew.add(dataList.get(i));
						}

						// This local hides the field of the same name; the field is not set here.
						CommData commdata = new CommData(commFrame
								.getFrameType(), dataListNew);
						// the sequence num of this frame
						commdata.setFrameNum(commFrame.getFrameNumber());
						dataList.clear();
						curUnpackState = FrameState.STX;
						// Each frame gets a new CommFrame, so fields from the previous frame do
						// not carry over.
						commFrame = new CommFrame();
						mSendingLock.lock();
						if (mCtrlHandler != null)
						{
							// connected -> connected with data process
							if (getDeviceState() == STATE_CONNECTED)
							{
								setDeviceState(STATE_RECVING);
								lastStateIsConnected = true;
							}
							BluetoothLog
									.w("BluetoothCommManager",
											"UnPackBluetoothFrame-send data handle event");
							Message updateMessage = mCtrlHandler
									.obtainMessage();
							// data arrived event
							updateMessage.arg1 = 0;
							updateMessage.obj = commdata;
							updateMessage.sendToTarget();
						}
						mSendingLock.unlock();
						break;
					}
				}
			}
		}
	}

	/** unpack the data message */
	private class UnpackDataThread extends Thread
	{
		@Override
		public void run()
		{
			// The Looper must be prepared before the Handler is created so that the Handler binds
			// to this thread. Until then mUnpackDataHandler is null, and ExchangeThread drops what
			// it reads.
			Looper.prepare();

			mUnpackDataHandler = new Handler() {
				@Override
				public void handleMessage(Message msg)
				{
					byte[] readBuf = null;

					BluetoothLog.w("BluetoothCommManager",
							"UnpackDataThread handleMessage data len=:"
									+ msg.arg1);
					switch (msg.what)
					{
						// MESSAGE_READ carries a byte[] copy from ExchangeThread in obj, with its length
						// in arg1.
						case MESSAGE_READ:
							readBuf = (byte[]) msg.obj;
							BluetoothLog.w("BluetoothCommManager", "data len=" + readBuf.length);
							try
							{
								UnPackBluetoothFrame(readBuf, readBuf.length);
							}
							catch (FrameParseException e)
							{
								// Parse errors are reported as arg1 7, and the looper keeps
								// running for later buffers.
								BluetoothLog.e("BluetoothCommManager",
										e.toString());
								if (mCtrlHandler != null)
								{
									Message updateMessage = mCtrlHandler
											.obtainMessage();
									// data exception event
									updateMessage.arg1 = 7;
									updateMessage.obj = null;
									updateMessage.sendToTarget();
								}
							}
							break;
					}
				}
			};
			Looper.loop();
		}
	}

	// Handles received frames, send/receive errors and disconnects according to the device state
	private class CtrlThread extends Thread
	{

		@Override
		public void run() 
		{
			// Preparing the looper on this thread binds mCtrlHandler to the control thread, so
			// control messages are handled one at a time, in order.
			Looper.prepare(); 
			mCtrlHandler = new Handler(){
				@Override
				public void handleMessage(Message msg){   

					BluetoothLog.e("BluetoothCommManager","CtrlThread handleMessage result:"+msg.arg1);

					// Every branch below must release mSendingLock exactly once before the message
					// returns. Some branches release it early, before waking waiters or starting
					// callbacks. The reconnect paths release it and take it again around closing
					// and reopening the device.
					mSendingLock.lock();
					BluetoothLog.e("BluetoothCommManager","CtrlThread  lock 1");
					int result = 0;
					if(msg.arg1 == 0)
					{
						CommData recvCommData = (CommData)msg.obj;  
						if(recvCommData == null)
						{
							BluetoothLog.e("BluetoothCommManager","recvCommData==null");
						}
						BluetoothLog.e("BluetoothCommManager","Device state:"+getDeviceState());
						switch(getDeviceState())
						{
							case STATE_DISCONNECT:
								mSendingLock.unlock();
								break;
							case STATE_CONNECTING:
								mSendingLock.unlock();
								break;
							case STATE_CONNECTED:
								mSendingLock.unlock();
								break;
							case STATE_SENDING: // sending
							{
								// Duplex mode: the peer may send data while our frame still waits
								// for its ACK. That data is ACKed and delivered without leaving
								// the sending state.
								if((commMode==1)&&(recvCommData.getType() == 68))
								{
									BluetoothLog.w("BluetoothCommManager","in state_sending--MODE_DUPLEX--receive data");
									mRcvDataFrameNumNow=recvCommData.getFrameNum();
									BluetoothLog.w("BluetoothCommManager","recvData framNum="+mRcvDataFrameNumNow);
									final byte recvData[]=new byte[recvCommData.getData().size()];
									for(int i=0;i<recvCommData.getData().size();i++)
									{
										recvData[i]=(byte)recvCommData.getData().get(i);
									}
									CommData ackData = new CommData((byte) 65, null);
									int sendFrameNumberSave=frameUtil.getSendFrameNumber();
									// An ACK carries the received frame number plus one. The send
									// counter is borrowed for that single frame and then restored,
									// so the outgoing data sequence is not disturbed. For example,
									// receiving frame 10 is answered with ACK 11.
									frameUtil.setSendFrameNumber((short)(mRcvDataFrameNumNow+1));
									exchangeData(ackData);
									frameUtil.setSendFrameNumber((short)sendFrameNumberSave);
									// The ACK above is sent even for a repeat, because a repeat
									// means the peer missed our previous ACK. Only the payload of
									// a repeat is dropped.
									if(mRcvDataFrameNumNow==mRcvDataFrameNumLast)
									{
										BluetoothLog.w("BluetoothCommManager","in state_sending--MODE_DUPLEX-received same fram,but we have received it last time,abandon it now");
									}
									else
									{
										mRcvDataFrameNumLast=mRcvDataFrameNumNow;
										// Callbacks run on their own short-lived threads, so user
										// code never runs on the control looper and cannot stall
										// frame handling.
										new Thread()
										{
											public void run()
											{ 				
												if(mCallback!=null)
												{

													mCallback.onReceive(recvData);

												}
											}							
										}.start();
									}
								}
								else if((commMode==1)&&(recvCommData.getType() == 77))
								{
									BluetoothLog.w("BluetoothCommManager","in state_sending--MODE_DUPLEX--receive message");
									final byte recvMessage[]=new byte[recvCommData.getData().size()];
									for(int i=0;i<recvCommData.getData().size();i++)
									{
										recvMessage[i]=(byte)recvCommData.getData().get(i);
									}
										new Thread()
										{
											public void run()
											{ 
												if(mCallback!=null)
												{

													mCallback.onProgress(recvMessage);
												}
											}							
										}.start();
								}
								else if(recvCommData.getType() == 65)
								{

									// The send counter already stands 8 past the frame that awaits
									// an ACK, so the last frame sent is the counter minus 8, and a
									// matching ACK carries that number plus one. For example,
									// counter 100 means frame 92 went out and ACK 93 is expected.
									BluetoothLog.w("BluetoothCommManager","received ACK:FrameNum="+recvCommData.getFrameNum()+",last send data framNUM="+(frameUtil.getSendFrameNumber()-8));
									boolean ack_frameNum_right=false;
									if(frameUtil.getSendFrameNumber()>=0&&frameUtil.getSendFrameNumber()<=7)
									{
										// While the counter is 0 to 7 the subtraction crosses the
										// 16-bit wrap, so 0x10000 is added first. Counter 3 gives
										// last frame 0xFFFB and expects ACK 0xFFFC. Counter 7
										// gives last frame 0xFFFF, and the expected ACK is then 0,
										// not 0x10000.
										int temp_frameNum_last=(frameUtil.getSendFrameNumber()+0x10000)-8;
										if(recvCommData.getFrameNum()==0&&temp_frameNum_last==0xffff)
										{
											ack_frameNum_right=true;
										}
										else if(recvCommData.getFrameNum()==temp_frameNum_last+1)
										{
											ack_frameNum_right=true;
										}
									}
									else if(recvCommData.getFrameNum()==(frameUtil.getSendFrameNumber()-8)+1)
									{
										ack_frameNum_right=true;
									}
									if(ack_frameNum_right)
									{	repeatCount = 0;
										repeatCount_wrongACK=0;
										mSendingState = false;
										setDeviceState(STATE_RECVING);
										BluetoothLog.w("BluetoothCommManager","time of from send to received ack ="+(System.currentTimeMillis()-mTransferTimeStart));
										if(mWaitAckTimeoutTimer!=null){
											mWaitAckTimeoutTimer.cancel();
											mWaitAckTimeoutTimer=null;
										}

										BluetoothLog.w("BluetoothCommManager","send open 2");
										mCanSendFlag=true;
										mDownloadSendCondVar.open();
										reconnected = false;
										repeatCount = 0;
										reconnectSendRepeatCount = 0;
										if(downloadFlag)
										{
											mDownloadState = DownLoadState.DOWNLOAD_SEND_OK;
											// During a download, the waiter is woken on ACK only
											// when downloadSendFramFlag is set. Otherwise only
											// mDownloadState records the success.
											if(downloadSendFramFlag)
											{
												mDownLoadCondition.open();
												BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--0");
											}
										}
										else
										{
											new Thread(){public void run(){
												if(mCallback!=null)
												{
													mCallback.onSendOK();
												}
											}}.start();
										}
									}
									else if(repeatCount_wrongACK >= REPEAT_TIMES_MAX)
									{
										result = -1;
										repeatCount_wrongACK = 0;
										resetSendVar();
										BluetoothLog.w("BluetoothCommManager","STATE_SEND - Recv wrong ACK SendData Times too many!- stopResolve");
										BluetoothLog.w("BluetoothCommManager","send open 9");
										mCanSendFlag=true;
										mDownloadSendCondVar.open();
										if(mWaitAckTimeoutTimer!=null){
											mWaitAckTimeoutTimer.cancel();
											mWaitAckTimeoutTimer=null;
										}
										if(downloadFlag)
										{
											mDownloadState = DownLoadState.DOWNLOAD_ERROR;
											mDownLoadCondition.open();
											BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--1");
											new Thread()
											{
												public void run()
												{
													if(dlCallback != null)
													{
														dlCallback.onDownloadError(DOWNLOAD_ERROR_NO_RESPOND_ACK);
													}
												}
											}.start();
										}
										else
										{
											if(isExchanging){
												isExchanging =false;
											}
											new Thread(){public void run(){
												if(mCallback!=null)
												{
		
													mCallback.onError(8, "Sending StateUnknown Error, "
															+ "call closeResource and open device again.");
		
												}
											}}.start();						
										}
									}
									else
									{
										BluetoothLog.e("BluetoothCommManager","received wrong ACK, resend data");
										int sendFrameNumberSave=frameUtil.getSendFrameNumber();
										// Rewinding the counter by 8 makes exchangeData reuse the
										// number of the unacknowledged frame. The saved value is
										// restored right after, so the next new frame keeps its
										// own number. Every resend below follows this same rewind,
										// send, restore order.
										frameUtil.setSendFrameNumber((short)(sendFrameNumberSave-8));
										BluetoothLog.e("BluetoothCommManager","resend data framNumber="+frameUtil.getSendFrameNumber());
										if(mWaitAckTimeoutTimer!=null){
											mWaitAckTimeoutTimer.cancel();
											mWaitAckTimeoutTimer=null;
										}
										mWaitAckTimeoutTimer=new Timer();
										mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(), mAckTimeout);
										exchangeData(commdata);
										frameUtil.setSendFrameNumber((short)sendFrameNumberSave);
										repeatCount_wrongACK++;
									}

								}
								else if(recvCommData.getType() == 78)
								{
									// NAK retries share repeatCount with the ack-timeout retries,
									// so NAKs and timeouts together allow three resends. The next
									// NAK after that reports error 8 and stops both timers.
									if(repeatCount >= REPEAT_TIMES_MAX)
									{
										result = -1;
										repeatCount = 0;
										resetSendVar();
										BluetoothLog.w("BluetoothCommManager","STATE_SEND - Recv NAK SendData Times too many!- stopResolve");
										BluetoothLog.w("BluetoothCommManager","send open 3");
										mCanSendFlag=true;
										mDownloadSendCondVar.open();
										if(mWaitAckTimeoutTimer!=null){
											mWaitAckTimeoutTimer.cancel();
											mWaitAckTimeoutTimer=null;
										}
										if(mWaitDataTimeoutTimer!=null){
											mWaitDataTimeoutTimer.cancel();
											mWaitDataTimeoutTimer=null;
										}
										if(downloadFlag)
										{
											mDownloadState = DownLoadState.DOWNLOAD_ERROR;
											mDownLoadCondition.open();
											BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--2");
											new Thread()
											{
												public void run()
												{
													if(dlCallback != null)
													{
														dlCallback.onDownloadError(DOWNLOAD_ERROR_NO_RESPOND_ACK);
													}
												}
											}.start();
										}
										else
										{
											if(isExchanging){
												isExchanging =false;
											}
											new Thread(){public void run(){
												if(mCallback!=null)
												{
		
													mCallback.onError(8, "Sending StateUnknown Error, "
														+ "call closeResource and open device again.");
		
												}
											}}.start();	
										}
									}
									else
									{
										BluetoothLog.e("BluetoothCommManager","received NAK, resend data");
										int sendFrameNumberSave=frameUtil.getSendFrameNumber();
										frameUtil.setSendFrameNumber((short)(sendFrameNumberSave-8));
										BluetoothLog.e("BluetoothCommManager","resend data framNumber="+frameUtil.getSendFrameNumber());
										if(mWaitAckTimeoutTimer!=null){
											mWaitAckTimeoutTimer.cancel();
											mWaitAckTimeoutTimer=null;
										}
										mWaitAckTimeoutTimer=new Timer();
										mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(), mAckTimeout);
										exchangeData(commdata);
										frameUtil.setSendFrameNumber((short)sendFrameNumberSave);
										repeatCount++;
									}								
								}
								else if((recvCommData.getType() != 68)&&(recvCommData.getType() != 77))
								{
									if(recvCommData.getType() == 80)
									{
										BluetoothLog.w("BluetoothCommManager","receive paramater fram in sending state,abandon");
									}
									else
									{
										BluetoothLog.w("BluetoothCommManager","unknoe commond,abandon...");
									}
								}
								else
								{
									BluetoothLog.w("BluetoothCommManager","received data or message in sending state");
									// This branch sees data or message frames outside duplex mode.
									// A data frame equal to the last one received is ACKed again,
									// because the peer is still resending it. Anything else is
									// ignored while our own frame is in flight.
									if((recvCommData.getType() == 68)&&(mRcvDataFrameNumLast==recvCommData.getFrameNum()))
									{
										CommData ackData = new CommData((byte) 65, null);
										int sendFrameNumberSave=frameUtil.getSendFrameNumber();
										frameUtil.setSendFrameNumber((short)(mRcvDataFrameNumNow+1));
										exchangeData(ackData);
										frameUtil.setSendFrameNumber((short)sendFrameNumberSave);
									}
								}
							mSendingLock.unlock();
								break;
							}
							case STATE_RECVING: // receiving
							{
								if(recvCommData == null)
								{
									BluetoothLog.w("BluetoothCommManager","recvCommData==null in ctrl thread");
								}
								if(recvCommData.getData() == null)
								{
									BluetoothLog.w("BluetoothCommManager","recvCommData.getData()==null in ctrl thread");
								}
								BluetoothLog.w("BluetoothCommManager","SUCCESS STATE_RECVING");
								mRcvDataFrameNumNow=recvCommData.getFrameNum();
								BluetoothLog.w("BluetoothCommManager","SUCCESS STATE_RECVING,FrameNum= "+mRcvDataFrameNumNow);
								if((recvCommData.getType() == 65)||(recvCommData.getType() == 78)||(recvCommData.getType() == 80))
								{
									BluetoothLog.w("BluetoothCommManager","COMMAND/NAK/PARAMATER ABANDON");
									// lastStateIsConnected is cleared by the first frame handled
									// while receiving. For ACK, NAK or parameter frames the state
									// also goes back to 2.
									if(lastStateIsConnected)
									{
										BluetoothLog.w("BluetoothCommManager","lastStateIsConnected=true,set it false--1");
										lastStateIsConnected=false;
										setDeviceState(STATE_CONNECTED);
									}
									mSendingLock.unlock();
								}
								else if(recvCommData.getType() == 68)
								{
									if(lastStateIsConnected)
									{
										BluetoothLog.w("BluetoothCommManager","lastStateIsConnected=true,set it false--2");
										lastStateIsConnected=false;
									}
									final byte recvData[]=new byte[recvCommData.getData().size()];
									// Download replies are also copied into downloadRcvData. The
									// buffer grows when a frame is longer than its current size
									// (512 at the start) and never shrinks; downloadRcvLen records
									// how many bytes are valid.
									if(downloadFlag&&recvData.length>downloadRcvData.length)
									{
										downloadRcvData=new byte[recvData.length];
									}
									for(int i=0;i<recvCommData.getData().size();i++)
									{
										recvData[i]=(byte)recvCommData.getData().get(i);
										if(downloadFlag)
										{
											downloadRcvData[i]=(byte)recvCommData.getData().get(i);
										}
									}
									CommData ackData = new CommData((byte) 65, null);
									int sendFrameNumberSave=frameUtil.getSendFrameNumber();
									frameUtil.setSendFrameNumber((short)(mRcvDataFrameNumNow+1));
									exchangeData(ackData);
									frameUtil.setSendFrameNumber((short)sendFrameNumberSave);
									if(mRcvDataFrameNumNow==mRcvDataFrameNumLast)
									{
										BluetoothLog.w("BluetoothCommManager","received same fram,but we have received it last time,abandon it now");
										resetSendVar();
										mSendingLock.unlock();
									}
									else
									{
										mRcvDataFrameNumLast=mRcvDataFrameNumNow;
										resetSendVar();
										if(mWaitDataTimeoutTimer!=null){
											mWaitDataTimeoutTimer.cancel();
											mWaitDataTimeoutTimer=null;
										}
										// The lock is released before notifying, so the download
										// waiter or the receive callback can start another send at
										// once.
										mSendingLock.unlock();
										BluetoothLog.w("BluetoothCommManager","downloadFlag="+downloadFlag+",commMode="+commMode);
										if(downloadFlag)
										{
											downloadRcvLen=recvData.length;
											mDownloadState = DownLoadState.DOWNLOAD_RECEIVE;
											mDownLoadCondition.open();
											BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--3");
										}
										else if(commMode==0)
										{
											BluetoothLog.w("BluetoothCommManager","CtrlThead:commMode=MODE_MASTERSLAVE,isExchanging="+isExchanging);
											if(isExchanging)
											{
												isExchanging=false;
												new Thread()
												{
													public void run()
													{
														if(mCallback!=null)
														{
															mCallback.onReceive(recvData);
														}
													}
												}.start();
											}
										}
										else if(commMode==1)
										{
											BluetoothLog.w("BluetoothCommManager","CtrlThead:commMode=MODE_DUPLEX");
											new Thread()
											{
												public void run()
												{
													if(mCallback!=null)
													{
														mCallback.onReceive(recvData);
													}
												}
											}.start();
										}
									}
								}
								else if(recvCommData.getType() == 77)
								{
									if(lastStateIsConnected)
									{
										BluetoothLog.w("BluetoothCommManager","lastStateIsConnected=true,set it false--3");
										lastStateIsConnected=false;
									}
									final byte recvMessage[]=new byte[recvCommData.getData().size()];
									for(int i=0;i<recvCommData.getData().size();i++)
									{
										recvMessage[i]=(byte)recvCommData.getData().get(i);
									}
									// During a download, a message frame ends the download with
									// error -9.
									if(downloadFlag)
									{
										if(mWaitAckTimeoutTimer!=null){
											mWaitAckTimeoutTimer.cancel();
											mWaitAckTimeoutTimer=null;
										}
										if(mWaitDataTimeoutTimer!=null){
											mWaitDataTimeoutTimer.cancel();
											mWaitDataTimeoutTimer=null;
										}
										resetSendVar();
										mSendingLock.unlock();
										mDownloadState = DownLoadState.DOWNLOAD_ERROR;
										mDownLoadCondition.open();
										BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--333");
										new Thread()
										{
											public void run()
											{
												if(dlCallback != null)
												{
													dlCallback.onDownloadError(DOWNLOAD_ERROR_WRONG_FRAM);
												}
											}
										}.start();
									}
									else
									{
										mSendingLock.unlock();
										if(commMode==0)
										{
											if(isExchanging)
											{
												new Thread()
												{
													public void run()
													{
														if(mCallback!=null)
														{
															mCallback.onProgress(recvMessage);
														}
													}
												}.start();
											}
										}
										else if(commMode==1)
										{
											new Thread()
											{
												public void run()
												{
													if(mCallback!=null)
													{
														mCallback.onProgress(recvMessage);
													}
												}
											}.start();
										}
									}
								}
								else
								{
									// Any other frame type while receiving clears both timers and
									// reports error 11, or download error -9.
									if(lastStateIsConnected)
									{
										BluetoothLog.w("BluetoothCommManager","lastStateIsConnected=true,set it false--4");
										lastStateIsConnected=false;
									}
									if(mWaitAckTimeoutTimer!=null){
										mWaitAckTimeoutTimer.cancel();
										mWaitAckTimeoutTimer=null;
									}
									if(mWaitDataTimeoutTimer!=null){
										mWaitDataTimeoutTimer.cancel();
										mWaitDataTimeoutTimer=null;
									}
									resetSendVar();
									mSendingLock.unlock();
									if(downloadFlag)
									{
										mDownloadState = DownLoadState.DOWNLOAD_ERROR;
										mDownLoadCondition.open();
										BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--4");
										new Thread()
										{
											public void run()
											{
												if(dlCallback != null)
												{
													dlCallback.onDownloadError(DOWNLOAD_ERROR_WRONG_FRAM);
												}
											}
										}.start();
									}
									else
									{
										if(isExchanging){
											isExchanging =false;
										}
										new Thread(){public void run(){
											if(mCallback!=null)
											{
												mCallback.onError(11, "Recving StateExchage state error,prompt send command again.");
											}
										}}.start();
									}
								}
								break;
							}
							case STATE_CANCEL: // cancel
							{
								// Only a reply of type 67, the same type as the cancel request,
								// counts as a successful cancel.
								if(recvCommData.getType() == 67)
								{
									BluetoothLog.e("BluetoothCommManager","cancel success!");
									resetSendVar();
									if(mWaitAckTimeoutTimer!=null){
										mWaitAckTimeoutTimer.cancel();
										mWaitAckTimeoutTimer=null;
									}
									mSendingLock.unlock();
									if(downloadFlag)
									{
										mDownloadState = DownLoadState.DOWNLOAD_ERROR;
										mDownLoadCondition.open();
										BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--5");
										new Thread()
										{
											public void run()
											{
												if(dlCallback != null)
												{
													dlCallback.onDownloadError(DOWNLOAD_ERROR_EXCHANGE_ERROR_STATE);
												}
											}
										}.start();
									}
									else
									{
										new Thread(){public void run(){
											if(mCallback!=null)
											{
	
												mCallback.onError(12, "Cancel success.");
	
											}
										}}.start();
									}
								}
								else
								{
									BluetoothLog.e("BluetoothCommManager","cancell failed!");
									// The first two failures resend the cancel with a fresh 1000
									// ms ack timer. The third failure gives up with error 13, or
									// download error -10.
									mCancelCount++;
									if(mCancelCount > 2){
										resetSendVar();
										if(mWaitAckTimeoutTimer!=null){
											mWaitAckTimeoutTimer.cancel();
											mWaitAckTimeoutTimer=null;
										}
										mSendingLock.unlock();
										if(downloadFlag)
										{
											mDownloadState = DownLoadState.DOWNLOAD_ERROR;
											mDownLoadCondition.open();
											BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--6");
											new Thread()
											{
												public void run()
												{
													if(dlCallback != null)
													{
														dlCallback.onDownloadError(DOWNLOAD_ERROR_EXCHANGE_ERROR_STATE);
													}
												}
											}.start();
										}
										else
										{
											new Thread(){public void run(){
												if(mCallback!=null)
												{
		
													mCallback.onError(13, "Cancel failed.");
		
												}
											}
											}.start();
										}
	
									}else{
	
										mAckTimeout = 1000;
										CommData cancelData = new CommData((byte) 67,null);
										if(mWaitAckTimeoutTimer!=null){
											mWaitAckTimeoutTimer.cancel();
											mWaitAckTimeoutTimer=null;
										}
										mWaitAckTimeoutTimer=new Timer();
										mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(), mAckTimeout);
										exchangeData(cancelData);
										mSendingLock.unlock();
									}
								}
							break;
							}
							case STATE_CLOSING: // shutdown
								if(recvCommData.getType() == 83)
								{
									BluetoothLog.e("BluetoothCommManager","shutdown success!");
									if(mWaitAckTimeoutTimer!=null){
										mWaitAckTimeoutTimer.cancel();
										mWaitAckTimeoutTimer=null;
									}
									mSendingLock.unlock();
									mShutDownCondition.open();
								}
								else
								{
									BluetoothLog.e("BluetoothCommManager","shutdown failed!");
									// The first two failures resend the shutdown request. On the
									// third failure, or on success, mShutDownCondition is opened
									// so the waiter can go on.
									mShutDownCount++;
									if(mShutDownCount > 2){
										if(mWaitAckTimeoutTimer!=null){
											mWaitAckTimeoutTimer.cancel();
											mWaitAckTimeoutTimer=null;
										}
										mSendingLock.unlock();
										mShutDownCondition.open();
									}else{

										mAckTimeout = 1000;
										CommData shutDownData = new CommData((byte) 83,null);
										if(mWaitAckTimeoutTimer!=null){
											mWaitAckTimeoutTimer.cancel();
											mWaitAckTimeoutTimer=null;
										}
										mWaitAckTimeoutTimer=new Timer();
										mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(), mAckTimeout);
										exchangeData(shutDownData);
										mSendingLock.unlock();
									}
								}
								// Any frame received in shutdown state also fails a running
								// download, whatever the shutdown result.
								if(downloadFlag)
								{
									mDownloadState = DownLoadState.DOWNLOAD_ERROR;
									mDownLoadCondition.open();
									BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--7");
								}
								break;
							default:
								break;
								
						}
					}
					else if(msg.arg1 == 20)
					{
						BluetoothLog.e("BluetoothCommManager","ctrl thread--disconnect,deviceState="+getDeviceState());
							// Disconnect handling runs under reconnectObjectLock, the same lock
							// the timeout path holds around closeResourceForReconnect and
							// openDeviceForReconnect, so the two never reopen the device at the
							// same time.
							synchronized (reconnectObjectLock) {
								switch(getDeviceState())
								{
								case STATE_DISCONNECT:
									// mDeviceState_temp records the state at the moment of
									// disconnect. Only this value decides below whether to
									// reconnect.
									mDeviceState_temp=STATE_DISCONNECT;
									mSendingLock.unlock();
									break;
								case STATE_CONNECTING:
									mSetupConnectionSuccess=false;
									mSendingLock.unlock();
									mSetupConnectionCondition.open();
									mDeviceState_temp=STATE_CONNECTING;
									break;
								case STATE_CONNECTED:
									if(!mOpenState)
									{
										BluetoothLog.e("BluetoothCommManager","already closed device");
										mSendingLock.unlock();
										break;
									}
									// For an open device in states 2 to 5, the worker threads are
									// stopped and the handler fields are cleared. Once
									// mCtrlHandler is null, WaitAckTimeoutTask stops posting to
									// it.
									if(mSetupConnectionThread != null){
										mSetupConnectionThread.cancel();
										mSetupConnectionThread = null;
									}
									if(mExchangeThread != null){
										mExchangeThread.cancel();
										mExchangeThread = null;
									}
										mCtrlHandler=null;
										mCtrlThread=null;
										if(mUnpackDataHandler!=null)
										{
											mUnpackDataHandler.removeMessages(0);
											mUnpackDataHandler.getLooper().quit();
											mUnpackDataHandler=null;
											mUnpackDataThread=null;
										}
									if(mWaitAckTimeoutTimer!=null){
										mWaitAckTimeoutTimer.cancel();
										mWaitAckTimeoutTimer=null;
									}
									// Quitting this looper ends the control thread after the
									// current message. Messages still queued are not handled.
									getLooper().quit();
									mDeviceState_temp=STATE_CONNECTED;
									mSendingLock.unlock();
									break;
								case STATE_SENDING:
									if(!mOpenState)
									{
										BluetoothLog.e("BluetoothCommManager","already closed device");
										mSendingLock.unlock();
										break;
									}
									if(mSetupConnectionThread != null){
										mSetupConnectionThread.cancel();
										mSetupConnectionThread = null;
									}
									if(mExchangeThread != null){
										mExchangeThread.cancel();
										mExchangeThread = null;
									}
									mCtrlHandler=null;
									mCtrlThread=null;
									if(mUnpackDataHandler!=null)
									{
										mUnpackDataHandler.removeMessages(0);
										mUnpackDataHandler.getLooper().quit();
										mUnpackDataHandler=null;
										mUnpackDataThread=null;
									}
									if(mWaitAckTimeoutTimer!=null){
										mWaitAckTimeoutTimer.cancel();
										mWaitAckTimeoutTimer=null;
									}
									BluetoothLog.w("BluetoothCommManager", "send open 7");
									// A sender blocked on mDownloadSendCondVar is released with
									// mCanSendFlag false, meaning its frame was not confirmed.
									mCanSendFlag = false;
									mDownloadSendCondVar.open();
									getLooper().quit();
									mSendingLock.unlock();
									mDeviceState_temp=STATE_SENDING;
									break;
								case STATE_RECVING:
									if(!mOpenState)
									{
										BluetoothLog.e("BluetoothCommManager","already closed device");
										mSendingLock.unlock();
										break;
									}
									if(mSetupConnectionThread != null){
										mSetupConnectionThread.cancel();
										mSetupConnectionThread = null;
									}
									if(mExchangeThread != null){
										mExchangeThread.cancel();
										mExchangeThread = null;
									}
									mCtrlHandler=null;
									mCtrlThread=null;
									if(mUnpackDataHandler!=null)
									{
										mUnpackDataHandler.removeMessages(0);
										mUnpackDataHandler.getLooper().quit();
										mUnpackDataHandler=null;
										mUnpackDataThread=null;
									}
									if(mWaitAckTimeoutTimer!=null){
										mWaitAckTimeoutTimer.cancel();
										mWaitAckTimeoutTimer=null;
									}
									getLooper().quit();
									mSendingLock.unlock();
									mDeviceState_temp=STATE_RECVING;
									break;
								case STATE_CANCEL:
									if(!mOpenState)
									{
										BluetoothLog.e("BluetoothCommManager","already closed device");
										mSendingLock.unlock();
										break;
									}
									if(mSetupConnectionThread != null){
										mSetupConnectionThread.cancel();
										mSetupConnectionThread = null;
									}
									if(mExchangeThread != null){
										mExchangeThread.cancel();
										mExchangeThread = null;
									}
									mCtrlHandler=null;
									mCtrlThread=null;
									if(mUnpackDataHandler!=null)
									{
										mUnpackDataHandler.removeMessages(0);
										mUnpackDataHandler.getLooper().quit();
										mUnpackDataHandler=null;
										mUnpackDataThread=null;
									}
									if(mWaitAckTimeoutTimer!=null){
										mWaitAckTimeoutTimer.cancel();
										mWaitAckTimeoutTimer=null;
									}
									getLooper().quit();
									mSendingLock.unlock();
									mDeviceState_temp=STATE_CANCEL;
									break;
								case STATE_CLOSING:
									if(mWaitAckTimeoutTimer!=null){
										mWaitAckTimeoutTimer.cancel();
										mWaitAckTimeoutTimer=null;
									}
									mSendingLock.unlock();
									mShutDownCondition.open();
									mDeviceState_temp=STATE_CLOSING;
									break;
								default:
									break;
								}

								//reconnect
								if(commMode==0)
								{
									BluetoothLog.w("BluetoothCommManager", "MODE_MASTERSLAVE--mDeviceState_temp ="+mDeviceState_temp);
									if(mDeviceState_temp==STATE_SENDING
											||mDeviceState_temp==STATE_RECVING)
									{
										int ret = 0;
										int deviceState_beforReconnect=mDeviceState_temp;
										closeResourceForReconnect();
										ret = openDeviceForReconnect(identifiers);

											// A failed reconnect stops both timers and reports
											// download error -11 or error 20.
											if(ret < 0)
											{
												if(mWaitAckTimeoutTimer!=null){
													mWaitAckTimeoutTimer.cancel();
													mWaitAckTimeoutTimer=null;
												}
												if(mWaitDataTimeoutTimer!=null){
													mWaitDataTimeoutTimer.cancel();
													mWaitDataTimeoutTimer=null;
												}
												if(downloadFlag)
												{
													mDownloadState = DownLoadState.DOWNLOAD_ERROR;
													mDownLoadCondition.open();
													BluetoothLog.w("BluetoothCommManager", "MODE_MASTERSLAVE--mDownLoadCondition open--8");
													new Thread()
													{
														public void run()
														{
															if(dlCallback != null)
															{
																dlCallback.onDownloadError(DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED);
															}
														}
													}.start();
												}
												else if(commMode==0)
												{
													if(isExchanging){
														isExchanging =false;
													}
													new Thread(){public void run(){
														BluetoothLog.e("BluetoothCommManager", "MODE_MASTERSLAVE--openDeviceForReconnect failed--");
														if(mCallback!=null)
														{

															mCallback.onError(20, "Bluetooth channel disconnected");

														}
													}}.start();
												}
												else if(commMode==1)
													{
													
													new Thread()
													{ 		
														public void run()
														{ 
															BluetoothLog.e("BluetoothCommManager", "MODE_DUPLEX--openDeviceForReconnect failed--");
															if(mCallback!=null)
															{

																mCallback.onError(20, "Bluetooth channel disconnected");

															}
														}							
													}.start();
												}


											}
											else
											{

												BluetoothLog.w("BluetoothCommManager", "MODE_MASTERSLAVE--reconnect successful--not send data again--");
												BluetoothLog.w("BluetoothCommManager", "MODE_MASTERSLAVE--reconnect successful-set DeviceState to before reconnect,DeviceState="+deviceState_beforReconnect);
												// On success the state from before the disconnect is
												// restored. If a frame was in flight it is resent
												// under its old number with a fresh ack timer, and
												// reconnected is set so the timeout path allows only
												// one more resend.
												setDeviceState(deviceState_beforReconnect);
												if(deviceState_beforReconnect==3)
												{
													if(commdata==null)
													{
														BluetoothLog.e("BluetoothCommManager", "MODE_MASTERSLAVE--reconnect successful--commdata==null--1");
													}
													else
													{
													try
													{
														int sendFrameNumberSave=commdata.getFrameNum();
														setDeviceState(STATE_SENDING);
														BluetoothLog.e("BluetoothCommManager", "MODE_MASTERSLAVE--reconnect successful--timeout, resend data");
														sendFrameNumberSave = frameUtil.getSendFrameNumber();
														frameUtil.setSendFrameNumber((short)(sendFrameNumberSave-8));
														BluetoothLog.e("BluetoothCommManager", "MODE_MASTERSLAVE--reconnect successful--resend data framNumber="+frameUtil.getSendFrameNumber());
														if(mWaitAckTimeoutTimer!=null){
															mWaitAckTimeoutTimer.cancel();
															mWaitAckTimeoutTimer=null;
														}
														mWaitAckTimeoutTimer=new Timer();
														mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(), mAckTimeout);
														exchangeData(commdata);
														frameUtil.setSendFrameNumber((short)sendFrameNumberSave);
														reconnected=true;
													}
													catch(NullPointerException e )
													{
														BluetoothLog.e("BluetoothCommManager", "MODE_MASTERSLAVE--reconnect successful--commdata==null--2");
													}
													}
												}
											}
									
									}
									else
									{
										if(commMode==0)
										{
											if(isExchanging){
												isExchanging =false;
											}
											new Thread(){public void run(){
												BluetoothLog.e("BluetoothCommManager", "--ctrlThread--MODE_MASTERSLAVE--disconnect--");
												if(mCallback!=null)
												{

													mCallback.onError(20, "Bluetooth channel disconnected");

												}
											}}.start();
										}
										else if(commMode==1)
										{
											new Thread()
											{ 		
												public void run()
												{ 
													BluetoothLog.e("BluetoothCommManager", "--ctrlThread--disconnect--MODE_DUPLEX--commMode=MODE_DUPLEX");
													if(mCallback!=null)
													{

														mCallback.onError(20, "Bluetooth channel disconnected");

													}
												}								
											}.start();
										}
											// The error callback is started first; the resource is
											// then closed on this thread.
											closeResource();
									}
								}
								else if(commMode==1)
								{
									BluetoothLog.w("BluetoothCommManager", "MODE_DUPLEX--mDeviceState_temp="+mDeviceState_temp);
									if(mDeviceState_temp==STATE_SENDING)
									{
										int ret = 0;
										int deviceState_beforReconnect=mDeviceState_temp;
										closeResourceForReconnect();
										ret = openDeviceForReconnect(identifiers);

											if(ret < 0)
											{
												if(mWaitAckTimeoutTimer!=null){
													mWaitAckTimeoutTimer.cancel();
													mWaitAckTimeoutTimer=null;
												}
												if(mWaitDataTimeoutTimer!=null){
													mWaitDataTimeoutTimer.cancel();
													mWaitDataTimeoutTimer=null;
												}
												if(downloadFlag)
												{
													mDownloadState = DownLoadState.DOWNLOAD_ERROR;
													mDownLoadCondition.open();
													BluetoothLog.w("BluetoothCommManager", "MODE_DUPLEX--mDownLoadCondition open--8");
													new Thread()
													{
														public void run()
														{
															if(dlCallback != null)
															{
																dlCallback.onDownloadError(DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED);
															}
														}
													}.start();
												}
												else if(commMode==0)
												{
													if(isExchanging){
														isExchanging =false;
													}
													new Thread(){public void run(){
														BluetoothLog.e("BluetoothCommManager", "MODE_MASTERSLAVE--openDeviceForReconnect failed--");
														if(mCallback!=null)
														{

															mCallback.onError(20, "Bluetooth channel disconnected");

														}
													}}.start();
												}
												else if(commMode==1)
												{

														new Thread()
														{ 		
															public void run()
															{ 
																BluetoothLog.e("BluetoothCommManager", "MODE_DUPLEX--openDeviceForReconnect failed--");
																if(mCallback!=null)
																{

																	mCallback.onError(20, "Bluetooth channel disconnected");

																}
															}							
														}.start();
														
												}


											}
											else
											{

												BluetoothLog.w("BluetoothCommManager", "MODE_DUPLEX--reconnect successful--not send data again--");
												BluetoothLog.w("BluetoothCommManager", "MODE_DUPLEX--reconnect successful-set DeviceState to before reconnect,DeviceState="+deviceState_beforReconnect);
												setDeviceState(deviceState_beforReconnect);
												// Same recovery as master-slave mode: restore state
												// 3 and resend the pending frame under its old
												// number.
												if(deviceState_beforReconnect==3)
												{
													if(commdata==null)
													{
														BluetoothLog.e("BluetoothCommManager", "MODE_DUPLEX--reconnect successful--commdata==null--1");
													}
													else
													{
													try
													{
														int sendFrameNumberSave=commdata.getFrameNum();
														setDeviceState(STATE_SENDING);
														BluetoothLog.e("BluetoothCommManager", "MODE_DUPLEX--reconnect successful--timeout, resend data");
														sendFrameNumberSave = frameUtil.getSendFrameNumber();
														frameUtil.setSendFrameNumber((short)(sendFrameNumberSave-8));
														BluetoothLog.e("BluetoothCommManager", "MODE_DUPLEX--reconnect successful--resend data framNumber="+frameUtil.getSendFrameNumber());
														if(mWaitAckTimeoutTimer!=null){
															mWaitAckTimeoutTimer.cancel();
															mWaitAckTimeoutTimer=null;
														}
														mWaitAckTimeoutTimer=new Timer();
														mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(), mAckTimeout);
														exchangeData(commdata);
														frameUtil.setSendFrameNumber((short)sendFrameNumberSave);
														reconnected=true;
													}
													catch(NullPointerException e )
													{
														BluetoothLog.e("BluetoothCommManager", "MODE_DUPLEX--reconnect successful--commdata==null--2");
													}
													}
												}
											}
									
									}
									else
									{
										if(commMode==0)
										{
											if(isExchanging){
												isExchanging =false;
											}
											new Thread(){public void run(){
												BluetoothLog.e("BluetoothCommManager", "--ctrlThread--MODE_MASTERSLAVE--disconnect--");
												if(mCallback!=null)
												{

													mCallback.onError(20, "Bluetooth channel disconnected");

												}
											}}.start();
										}
										else if(commMode==1)
										{

											new Thread()
											{ 		
												public void run()
												{ 
													BluetoothLog.e("BluetoothCommManager", "--ctrlThread--MODE_DUPLEX--disconnect--");
													if(mCallback!=null)
													{

														mCallback.onError(20, "Bluetooth channel disconnected");

													}
												}							
											}.start();
										}
											closeResource();
									}
								}
							}

					}
					else
					{
						
						ResultCode rs = new ResultCode(8, "Unknown Error, "
								+ "call closeResource and open device again.");
						rs.setCode(msg.arg1);
						rs.autoDespriction(msg.arg1);
						int frameNum=0;

						// Frame format error: the parser goes back to STX and drops its partial
						// frame. mSendingLock is released while unpackObjectLock_data is held, so
						// this thread never holds both locks at once.
						if((int)msg.arg1==7)
						{
							BluetoothLog.e("BluetoothCommManager","ctrlThead--FRAMEFORMAT ERROR,code="+msg.arg1);
							mSendingLock.unlock();
							synchronized (unpackObjectLock_data) {
								curUnpackState=FrameState.STX;
								rawDataList.clear();
								dataList.clear();
								// The number of the broken frame is read before commFrame is
								// replaced. The NAK below is numbered from it plus one.
								frameNum=commFrame.getFrameNumber();
								BluetoothLog.e("BluetoothCommManager","ctrlThead--FRAMEFORMAT ERROR,frameNum ="+frameNum);
								commFrame=new CommFrame();
								calcLRC  = 0;
							}
							mSendingLock.lock();
						}
						BluetoothLog.w("BluetoothCommManager","DeviceState="+getDeviceState());
						switch(getDeviceState())
						{
						case STATE_DISCONNECT:
							mSendingLock.unlock();
							break;
						case STATE_CONNECTING:
							mSendingLock.unlock();
							break;
						case STATE_CONNECTED:
							if((int)msg.arg1==7)
							{
								BluetoothLog.w("BluetoothCommManager","STATE_CONNECTED--lrcError="+lrcError);
								// A NAK goes out only when lrcError is set, and the flag is then
								// cleared, so one bad frame yields one NAK. Other format errors
								// are dropped without a reply.
								if(lrcError)
								{
									BluetoothLog.w("BluetoothCommManager","STATE_CONNECTED--LRC ERROR,send NAK");
									CommData nakData = new CommData((byte) 78, null);
									int sendFrameNumberSave=frameUtil.getSendFrameNumber();
									frameUtil.setSendFrameNumber((short)(frameNum+1));
									exchangeData(nakData);
									frameUtil.setSendFrameNumber((short)sendFrameNumberSave);
									lrcError =false;
								}
								mSendingLock.unlock();
							}
							else
							{
							if(mWaitAckTimeoutTimer!=null){
								mWaitAckTimeoutTimer.cancel();
								mWaitAckTimeoutTimer=null;
							}
							mSendingLock.unlock();
							if(downloadFlag)
							{
								mDownloadState = DownLoadState.DOWNLOAD_ERROR;
								mDownLoadCondition.open();
								BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--9");
							}
							}
							break;
						case STATE_SENDING:
							// A data timeout while still sending ends a pending master-slave
							// exchange with onTimeout, but the resend logic below still runs.
							if((int)msg.arg1==14)
							{
								BluetoothLog.w("BluetoothCommManager","wait data timeout--state=STATE_SENDING");
								if((!downloadFlag)&&(commMode==0)&&isExchanging)
								{
									isExchanging =false;
									new Thread()
									{
										public void run()
										{
											if(mCallback != null){
												mCallback.onTimeout();
											}
										}
									}.start();
								}
							}
							// Timeout retry ladder: up to three resends, counted in repeatCount,
							// which NAK retries share. After that comes one reconnect and resend.
							// Once reconnected, one more resend is allowed. The timeout after that
							// gives up, sets state 0 and closes the resource.
							if(repeatCount < REPEAT_TIMES_MAX && !reconnected)
							{
								BluetoothLog.e("BluetoothCommManager","timeout, resend data");
								int sendFrameNumberSave=frameUtil.getSendFrameNumber();
								frameUtil.setSendFrameNumber((short)(sendFrameNumberSave-8));
								BluetoothLog.e("BluetoothCommManager", "resend data framNumber="+frameUtil.getSendFrameNumber());
								if(mWaitAckTimeoutTimer!=null){
									mWaitAckTimeoutTimer.cancel();
									mWaitAckTimeoutTimer=null;
								}
								mWaitAckTimeoutTimer=new Timer();
								mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(), mAckTimeout);
								exchangeData(commdata);
								frameUtil.setSendFrameNumber((short)sendFrameNumberSave);
								repeatCount++;							
							}
							else if (!reconnected)
							{
								// Retries are used up: the send is abandoned and any blocked
								// sender is released with mCanSendFlag false before the reconnect
								// is tried.
								result = -1;
								repeatCount = 0;
								resetSendVar();
								BluetoothLog.w("BluetoothCommManager","STATE_SEND - Recv timeout SendData Times too many!- stopResolve");
								BluetoothLog.w("BluetoothCommManager","send open 7");
								mCanSendFlag=false;
								mDownloadSendCondVar.open();
								int ret = 0;
								// The lock is released during the reconnect and taken again
								// afterwards. mOpenState is checked again once it is retaken,
								// because the device may have been closed in between.
								mSendingLock.unlock();
								synchronized (reconnectObjectLock) {
									closeResourceForReconnect();
									ret=openDeviceForReconnect(identifiers);
								}

									if(ret < 0)
									{
										mSendingLock.lock();
										if(mWaitAckTimeoutTimer!=null){
											mWaitAckTimeoutTimer.cancel();
											mWaitAckTimeoutTimer=null;
										}
										if(mWaitDataTimeoutTimer!=null){
											mWaitDataTimeoutTimer.cancel();
											mWaitDataTimeoutTimer=null;
										}
										if(downloadFlag)
										{
											mDownloadState = DownLoadState.DOWNLOAD_ERROR;
											mDownLoadCondition.open();
											BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--10");
											new Thread()
											{
												public void run()
												{
													if(dlCallback != null)
													{
														dlCallback.onDownloadError(DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED);
													}
												}
											}.start();
										}
										else
										{
											if(isExchanging){
												isExchanging =false;
											}
											new Thread(){public void run(){
												if(mCallback!=null)
												{

													mCallback.onError(20, "Bluetooth channel disconnected");

												}
											}}.start();
										}
									}
									else
									{	mSendingLock.lock();
										if(mOpenState)
										{
											setDeviceState(STATE_SENDING);
											BluetoothLog.e("BluetoothCommManager", "reconnect successful--timeout, resend data");
											int sendFrameNumberSave=frameUtil.getSendFrameNumber();
											frameUtil.setSendFrameNumber((short)(sendFrameNumberSave-8));
											BluetoothLog.e("BluetoothCommManager", "reconnect successful--resend data framNumber="+frameUtil.getSendFrameNumber());
											if(mWaitAckTimeoutTimer!=null){
												mWaitAckTimeoutTimer.cancel();
												mWaitAckTimeoutTimer=null;
											}
											mWaitAckTimeoutTimer=new Timer();
											mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(), mAckTimeout);
											exchangeData(commdata);
											frameUtil.setSendFrameNumber((short)sendFrameNumberSave);
											reconnected=true;
											BluetoothLog.w("BluetoothCommManager", "set reconnected=true--1");
										}
									}
							}
							else
							{
								if (reconnectSendRepeatCount >= 1)
								{
									result = -1;
									reconnectSendRepeatCount = 0;
									resetSendVar();
									BluetoothLog.w("BluetoothCommManager","STATE_SEND-reconnect--send reach max 2");
									mCanSendFlag=false;
									mDownloadSendCondVar.open();
									// State 0 is the disconnected state, so later messages for
									// this session fall into the no-op branches.
									setDeviceState(STATE_DISCONNECT);
									reconnected = false;
									if(mWaitAckTimeoutTimer!=null){
										mWaitAckTimeoutTimer.cancel();
										mWaitAckTimeoutTimer=null;
									}
									if(mWaitDataTimeoutTimer!=null){
										mWaitDataTimeoutTimer.cancel();
										mWaitDataTimeoutTimer=null;
									}	
									if(broadcastThreadConnect!=null){
										broadcastThreadConnect.quit();
										broadcastThreadConnect=null;
									}
									else
									{
										BluetoothLog.w("BluetoothCommManager","broadcastThreadConnect=null");
									}
									BluetoothLog.w("BluetoothCommManager","ctrlThread()--ConnectStateReceiverRegistered="+ConnectStateReceiverRegistered);
									// Unregistering a receiver that is not registered throws
									// IllegalArgumentException. That case is caught, and the flag
									// is left set.
									if(ConnectStateReceiverRegistered)
									{
										try
										{
											mContext.unregisterReceiver(bluetoothConnectStateRequest); 
											ConnectStateReceiverRegistered = false;
										}
										catch(IllegalArgumentException e)
										{
											BluetoothLog.w("BluetoothCommManager","Receiver not registered--14--");
										}
										catch(Exception e)
										{
											BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--60--");
										}
									}
									BluetoothLog.e("BluetoothCommManager","reconnect--send reach max 2, set STATE_DISCONNECT");
									if(downloadFlag)
									{
										mDownloadState = DownLoadState.DOWNLOAD_ERROR;
										mDownLoadCondition.open();
										BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--11");
										new Thread()
										{
											public void run()
											{
												if(dlCallback != null)
												{
													dlCallback.onDownloadError(DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED);
												}
											}
										}.start();
									}
									else
									{
										if(isExchanging){
											isExchanging =false;
										}
										new Thread(){public void run(){
											if(mCallback!=null)
											{

												mCallback.onError(20, "Bluetooth channel disconnected");

											}
										}
										}.start();
									}
									// closeResource runs without mSendingLock. The lock is retaken
									// afterwards so that the unlock at the end of this case stays
									// balanced.
									mSendingLock.unlock();
									closeResource();
									mSendingLock.lock();
								}
								else
								{
									BluetoothLog.e("BluetoothCommManager","reconnect successful--timeout, resend data");
									int sendFrameNumberSave=frameUtil.getSendFrameNumber();
									frameUtil.setSendFrameNumber((short)(sendFrameNumberSave-8));
									BluetoothLog.e("BluetoothCommManager", "reconnect successful--resend data framNumber="+frameUtil.getSendFrameNumber());
									if(mWaitAckTimeoutTimer!=null){
										mWaitAckTimeoutTimer.cancel();
										mWaitAckTimeoutTimer=null;
									}
									mWaitAckTimeoutTimer=new Timer();
									mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(), mAckTimeout);
									exchangeData(commdata);
									frameUtil.setSendFrameNumber((short)sendFrameNumberSave);
									reconnectSendRepeatCount++;
								
								}
							}
							mSendingLock.unlock();
							break;
						case STATE_RECVING:
							if((int)msg.arg1==7)
							{
								BluetoothLog.w("BluetoothCommManager","STATE_RECVING--lrcError="+lrcError);
								if(lrcError)
								{
									BluetoothLog.w("BluetoothCommManager","STATE_RECVING--LRC ERROR,send NAK");
									CommData nakData = new CommData((byte) 78, null);
									int sendFrameNumberSave=frameUtil.getSendFrameNumber();
									frameUtil.setSendFrameNumber((short)(frameNum+1));
									exchangeData(nakData);
									frameUtil.setSendFrameNumber((short)sendFrameNumberSave);
									lrcError =false;
								}
								mSendingLock.unlock();
							}
							else
							{
							resetSendVar();
							if(mWaitAckTimeoutTimer!=null){
								mWaitAckTimeoutTimer.cancel();
								mWaitAckTimeoutTimer=null;
							}
							if(mWaitDataTimeoutTimer!=null){
								mWaitDataTimeoutTimer.cancel();
								mWaitDataTimeoutTimer=null;
							}
							mSendingLock.unlock();
							if((int)msg.arg1==14)
							{
								BluetoothLog.w("BluetoothCommManager","wait data timeout--state=STATE_RECVING");
								if(downloadFlag)
								{
									mDownloadState = DownLoadState.DOWNLOAD_TIMEOUT;
									mDownLoadCondition.open();
										BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--12");
								}
								else
								{
											BluetoothLog.w("BluetoothCommManager","ctrlThead:timeout,commMode="+commMode+",isExchanging="+isExchanging);
											if((commMode==0)&&isExchanging)
											{
												isExchanging =false;
												new Thread()
												{
													public void run()
													{
														if(mCallback != null){
															mCallback.onTimeout();
														}
													}
												}.start();
											}
									
									
								}
							}
							else if(downloadFlag)
							{
								mDownloadState = DownLoadState.DOWNLOAD_ERROR;
								mDownLoadCondition.open();
								BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--13");
								new Thread()
								{
									public void run()
									{
										if(dlCallback != null)
										{
											dlCallback.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
										}
									}
								}.start();	
							}
							else
							{
								if(isExchanging){
									isExchanging =false;
								}
								// Code 5 is the value WaitAckTimeoutTask posts; in this state it
								// is not reported through onError.
								if(rs.getCode()!=5)
								{
									new Thread(){public void run(){
										if(mCallback!=null)
										{

											mCallback.onError(rs.getCode(), rs.getCodeDespriction());

										}
									}}.start();
								}
							}
							}
							break;
						case STATE_CANCEL:
							BluetoothLog.e("BluetoothCommManager","cancel failed!");
							// mCancelCount is shared with the reply path above, so every kind of
							// cancel failure counts toward the limit of three.
							mCancelCount++;
							if(mCancelCount > 2){
								resetSendVar();
								if(mWaitAckTimeoutTimer!=null){
									mWaitAckTimeoutTimer.cancel();
									mWaitAckTimeoutTimer=null;
								}
								if(mWaitDataTimeoutTimer!=null){
									mWaitDataTimeoutTimer.cancel();
									mWaitDataTimeoutTimer=null;
								}
								mSendingLock.unlock();
								if(downloadFlag)
								{
									mDownloadState = DownLoadState.DOWNLOAD_ERROR;
									mDownLoadCondition.open();
									BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--14");
									new Thread()
									{
										public void run()
										{
											if(dlCallback != null)
											{
												dlCallback.onDownloadError(DOWNLOAD_ERROR_EXCHANGE_ERROR_STATE);
											}
										}
									}.start();	
								}
								else
								{
									if(isExchanging){
										isExchanging =false;
									}
									new Thread(){public void run(){
										if(mCallback!=null)
										{

											mCallback.onError(13, "Cancel failed.");

										}
									}
									}.start();
								}

							}else{

								mAckTimeout = 1000;
								CommData cancelData = new CommData((byte) 67,null);
								if(mWaitAckTimeoutTimer!=null){
									mWaitAckTimeoutTimer.cancel();
									mWaitAckTimeoutTimer=null;
								}
								mWaitAckTimeoutTimer=new Timer();
								mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(), mAckTimeout);
								exchangeData(cancelData);
								mSendingLock.unlock();
							}
							break;
						case STATE_CLOSING:
							BluetoothLog.e("BluetoothCommManager","shutdown failed!");
							mShutDownCount++;
							// After three shutdown failures, both timers are stopped and the
							// shutdown waiter is released without a reply.
							if(mShutDownCount > 2){
								if(mWaitAckTimeoutTimer!=null){
									mWaitAckTimeoutTimer.cancel();
									mWaitAckTimeoutTimer=null;
								}
								if(mWaitDataTimeoutTimer!=null){
									mWaitDataTimeoutTimer.cancel();
									mWaitDataTimeoutTimer=null;
								}
								mSendingLock.unlock();
								mShutDownCondition.open();
								if(downloadFlag)
								{
									mDownloadState = DownLoadState.DOWNLOAD_ERROR;
									mDownLoadCondition.open();
									BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--15");
								}
								else
								{
									if(isExchanging){
										isExchanging =false;
									}
								}

							}else{

								mAckTimeout = 1000;
								CommData shutDownData = new CommData((byte) 83,null);
								if(mWaitAckTimeoutTimer!=null){
									mWaitAckTimeoutTimer.cancel();
									mWaitAckTimeoutTimer=null;
								}
								mWaitAckTimeoutTimer=new Timer();
								mWaitAckTimeoutTimer.schedule(new WaitAckTimeoutTask(), mAckTimeout);
								exchangeData(shutDownData);
								mSendingLock.unlock();
							}
							break;
						default:
							break;
							
						}

					}

				}

			};
			Looper.loop();
		}

	}

	@Override
	public void stopCalibrate() {
		BluetoothLog.w("BluetoothCommManager", "stopCalibrate()");
		isStopCalibrate = true;
	}

	private CalibrateParamCallback mCpCallback = null;

	private String mCpCallbackInfo = null;

	private double mCpCallbackProgress = 0;

	private double mCpCallbackSum = 0;

	private BluetoothCommParam mBluetoothCommParam = null;

	private boolean isStopCalibrate = false;

	@Override
	public boolean calibrateCommParameter(String identifiers,
			CalibrateParamCallback cpcb) {
		BluetoothLog.w("BluetoothCommManager",
				"calibrateCommParameter begin!!");
		this.mCpCallback = cpcb;
		if (identifiers == null) {
			if (cpcb != null) {
				BluetoothLog.w("BluetoothCommManager","calibrateCommParameter--identifiers==null");
				// callback 返回错误信息:该接口不可接受null的identifiers!!!
				mCpCallbackInfo = "identifiers==null";
				final String Info = this.mCpCallbackInfo;
				new Thread() {
					@Override
					public void run() {
						mCpCallback.onInformation(Info);
						mCpCallback.onComplete(-1, null);
					}
				}.start();
			}
			isCalibrating = false;
			return false;
		}
		if (isCalibrating) {
			if (cpcb != null) {
				BluetoothLog
						.w("BluetoothCommManager",
								"calibrateCommParameter--is Calibrating now, can't calibrate again!");
				mCpCallbackInfo = "is Calibrating now, can't calibrate again!";
				final String Info = this.mCpCallbackInfo;
				new Thread() {
					@Override
					public void run() {
						mCpCallback.onInformation(Info);
						mCpCallback.onComplete(-2, null);
					}
				}.start();
			}
			return false;
		}
		isCalibrating = true;
		isStopCalibrate = false;

		int ret = -100;
		double progress = 0;
		double sum = 0;
		// The total is 0+1+...+12 = 78. Progress adds i on each attempt, so after attempt i it is
		// i(i+1)/2. For example, i=3 gives 6/78, about 7.7%, and i=12 gives 78/78 = 100%.
		for (int i = 0; i <= 12; i++) {
			sum = sum + i;
		}
		// Parameter numbers 0 to 12 are tried in turn, and 0 is reported as the default. The first
		// one that opens wins.
		for (int i = 0; i <= 12; i++) {
			// The stop request is only seen here, at the start of an attempt. An attempt already
			// running still finishes its pause and open before the loop exits with -4.
			if (isStopCalibrate) {
				// 外部调用了stopCalibrate,退出
				BluetoothLog
						.w("BluetoothCommManager",
								"calibrateCommParameter--exit beacuse stopCalibrate()");
				if (cpcb != null) {
					mCpCallbackInfo = "stopCalibrate successful";
					final String Info = this.mCpCallbackInfo;
					new Thread() {
						@Override
						public void run() {
							mCpCallback.onInformation(Info);
							mCpCallback.onComplete(-4, null);
						}
					}.start();
				}
				isCalibrating = false;
				return false;
			}
			mBluetoothCommParam = new BluetoothCommParam((short) (0 + i));
			BluetoothLog.w("BluetoothCommManager",
					"calibrateCommParameter--try use PARAMETER_NUMBER_"
							+ mBluetoothCommParam.getBluetoothParamNumber());
			progress = progress + i;
			if (cpcb != null) {
				if (i == 0) {
					mCpCallbackInfo = "try use PARAMETER_NUMBER_DEFAULT to open";
				} else {
					mCpCallbackInfo = "try use PARAMETER_NUMBER_"
							+ mBluetoothCommParam.getBluetoothParamNumber()
							+ " to open";
				}
				mCpCallbackProgress = progress;
				mCpCallbackSum = sum;
				final String Info = this.mCpCallbackInfo;
				new Thread() {
					@Override
					public void run() {
						mCpCallback.onInformation(Info);
						mCpCallback.onProgress(100d * mCpCallbackProgress
								/ mCpCallbackSum);
					}
				}.start();
			}
			// Each attempt starts from a closed link so that one parameter set does not inherit
			// the state of the previous one.
			closeResource();

			// cancel pair
			BluetoothDevice btDev = mBluetoothAdapter
					.getRemoteDevice(identifiers);
			// An existing bond is removed before every attempt, so each parameter set is tested
			// with pairing done from scratch. A failed unbond is only logged, and the attempt goes
			// ahead.
			if (btDev.getBondState() == BluetoothDevice.BOND_BONDED) {
				try {
					if (!ClsUtils.removeBond(btDev.getClass(), btDev)) {
						BluetoothLog.w("BluetoothCommManager",
								"cancel pair failed");
					} else {
						BluetoothLog.w("BluetoothCommManager",
								"cancel pair Success");
					}
				} catch (Exception e) {
					e.printStackTrace();
					BluetoothLog.w("BluetoothCommManager",
							"cancel pair Exception");
				}
			} else {
				BluetoothLog.w("BluetoothCommManager", "not paired");
			}
			try {
				// This adds a 3 s pause per attempt, so trying all 13 sets spends at least 39 s
				// sleeping.
				Thread.sleep(3000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			ret = tryOpenDevice(identifiers, mBluetoothCommParam);
			if (ret == 0) {
				BluetoothLog.w("BluetoothCommManager",
						"calibrateCommParameter--PARAMETER_NUMBER_"
								+ mBluetoothCommParam
										.getBluetoothParamNumber() + " is ok");
				// Calibration only finds a working parameter set. The device is closed again
				// before reporting.
				closeResource();
				if (cpcb != null) {
					if (i == 0) {
						// On success with the default, the callback receives a parameter built
						// from the TestMode statics rather than parameter number 0.
						mBluetoothCommParam = new BluetoothCommParam(
								TestMode_RfCommMethodNum, TestMode_SleepTime,
								TestMode_needPair);
						mCpCallbackInfo = "PARAMETER_NUMBER_DEFAULT is ok";
					} else {
						mCpCallbackInfo = "PARAMETER_NUMBER_"
								+ mBluetoothCommParam
										.getBluetoothParamNumber() + " is ok";
					}
					final String Info = this.mCpCallbackInfo;
					new Thread() {
						@Override
						public void run() {
							mCpCallback.onInformation(Info);
							mCpCallback.onProgress(100);
							CommParameter param = new CommParameter(mBluetoothCommParam,
									CommParameter.CommParamType.TYPE_BLUETOOTH);
							mCpCallback.onComplete((int) 0, param);
						}
					}.start();
					isCalibrating = false;
					return true;
				}
				// Without a callback, the working set is kept only in mBluetoothCommParam.
				BluetoothLog.w("BluetoothCommManager",
						"calibrateCommParameter--cpcb=null,return directly");
				isCalibrating = false;
				return true;
			} else {
				BluetoothLog.w("BluetoothCommManager",
						"calibrateCommParameter--PARAMETER_NUMBER_"
								+ mBluetoothCommParam
										.getBluetoothParamNumber()
								+ " is failed");
				if (cpcb != null) {
					if (i == 0) {
						mCpCallbackInfo = "PARAMETER_NUMBER_DEFAULT is failed";
					} else {
						mCpCallbackInfo = "PARAMETER_NUMBER_"
								+ mBluetoothCommParam
										.getBluetoothParamNumber()
								+ " is failed";
					}
					final String Info = this.mCpCallbackInfo;
					new Thread() {
						@Override
						public void run() {
							mCpCallback.onInformation(Info);
						}
					}.start();
				}
			}
		}

		BluetoothLog
				.w("BluetoothCommManager",
						"calibrateCommParameter--sorry...all para is failed,");
		// Completion codes are 0 for success with a parameter, -1 for null identifiers, -2 when
		// already calibrating, -3 when all sets failed, and -4 when stopped.
		if (cpcb != null) {
			mCpCallbackInfo = "all PARAMETER_NUMBER failed";
			final String Info = this.mCpCallbackInfo;
			new Thread() {
				@Override
				public void run() {
					mCpCallback.onInformation(Info);
					mCpCallback.onComplete(-3, null);
				}
			}.start();
		}
		isCalibrating = false;
		return false;
	}

	@Override
	public boolean isConnected() {
		return mOpenState;
	}

	@Override
	public void breakOpenProcess() {
		BluetoothLog.w("BluetoothCommManager", "breakOpenProcess");
		isBreakOpenProcess = true;
		// The cancel runs on its own thread, so breakOpenProcess returns without waiting for it.
		if (mSetupConnectionThread != null) {// 正在连接的线程存在，中断其连接动作
			new Thread() {
				@Override
				public void run() {
					mSetupConnectionThread.cancel();
					mSetupConnectionThread = null;
				}
			}.start();
		}
	}

	@Override
	public int openDevice(String identifier, CommParameter param) {
		BluetoothLog.w("BluetoothCommManager",
				"openDevice(identifier, param) begin!");
		// The caller must pass a non-null param. Only its Bluetooth part is used.
		BluetoothCommParam btCp = param.getBluetoothCommParam();
		return tryOpenDevice(identifier, btCp);
	}

	@Override
	public int openDevice(String identifier, CommParameter param,
			CommunicationCallBack cb, CommunicationMode mode) {
		BluetoothLog.w("BluetoothCommManager",
				"openDevice(identifier,param, cb, mode) begin!");
		BluetoothCommParam btCp = param.getBluetoothCommParam();
		return tryOpenDevice(identifier, btCp, cb, mode);
	}

	@Override
	public void cancelDownload() {
		BluetoothLog.w("BluetoothCommManager",
				"downloadSuspend,set bDownloadSuspend = true");
		// This only sets the flag, and nothing in this class clears it.
		bDownloadSuspend = true;
	}

	@Override
	public void newDownload(String path, DownloadCallback dlCB) {
		BluetoothLog.w("BluetoothCommManager",
				"newDownload,set bDownloadClear = true");
		// The clear flag is raised only for the duration of this downLoad call and is dropped when
		// it returns.
		bDownloadClear = true;
		downLoad(path, dlCB);
		bDownloadClear = false;
	}

	@Override
	public int getCommunicationMode() {
		BluetoothLog.w("BluetoothCommManager", "getCommunicationMode--commMode="
				+ this.commMode);
		return this.commMode;
	}

	@Override
	public DeviceCommunicationChannel getDeviceCommunicationChannel() {
		return DeviceCommunicationChannel.BLUETOOTH;
	}
}
