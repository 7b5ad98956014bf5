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
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.landicorp.liu.comm.api.BluetoothCommParam;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.CommData;
import com.landicorp.liu.comm.api.CommFrame;
import com.landicorp.liu.comm.api.CommParamLoader;
import com.landicorp.liu.comm.api.FrameUtil;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.UUID;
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
 
    
}
