/*
 * Manages a device link over the headphone jack: opening it with a parameter handshake, exchanging
 * data, cancelling, closing, and turning the controller's asynchronous events into application
 * callbacks. openDevice opens the controller, starts a callback HandlerThread, sends a parameter
 * request and blocks in waitfor until onParameter or onError calls signalfor, or until the timeout
 * passes. exchangeData and cancelExchange send a request and arm a one-shot timer. The controller
 * events move the state machine in mCommState under mWaitLock and post results through
 * CallBackHandler, so application callbacks run on the callback thread. closeDevice sends a
 * shutdown, waits for onShutdown, then closeResource tears down the controller, timer and thread;
 * calibration events from AudioCommAdapter go to a separate callback.
 */
package com.landicorp.emv.comm.api;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.landicorp.robert.comm.adapter.AudioCommAdapter;
import com.landicorp.robert.comm.adapter.CommAdapter;
import com.landicorp.robert.comm.control.CCommController;
import com.landicorp.robert.comm.control.CCommControllerEx;
import com.landicorp.robert.comm.setting.AudioCommParam;
import com.landicorp.util.ICommDebug;
import com.landicorp.util.Logger;
import com.landicorp.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Listens to two sources: controller events (onSend, onData, onMessage, onCancel, onShutdown,
 * onParameter, onError) and calibration events from the adapter (onProgress, onInformation,
 * onComplete).
 */
public class AudioJackManager extends CommunicationManagerBase implements CCommController.ICommControllerListener,CommAdapter.ICommAdapterListener<AudioCommParam>{
	private static final String libVersion = "2.2.28.0229";
	/**
	 * Default wait in milliseconds for the open handshake, and the wait closeDevice uses for the
	 * shutdown acknowledgement.
	 */
	private static final int WAIT_TIMEOUT = 12000;
	/**
	 * Upper bound in milliseconds on joining the callback thread in closeResource.
	 */
	private static final int SLEEP_TIME_JOIN_THREADEXIT = 10000;
	/**
	 * After this many milliseconds without an onCancel, the master-slave cancel timer reports
	 * ERROR_AUDIOJACK_CANCEL_FAIL.
	 */
	private static final long CANCEL_TIMEOUT = 8000;

	public static String getLibVersion(){
		return libVersion;
	}

	@Override
	public void downLoad(String path, DownloadCallback dlCB) {
		return;
	}
	
	@Override
	public void setCallBack(CommunicationCallBack cb) {
		mCallBack = cb;
	}

	@Override
	public CommunicationCallBack getCallBack() {
		return mCallBack;
	}

	/**
	 * Each PostMessage method captures the callback in CallBackParams when it posts, so an event
	 * already queued still reaches the callback that was current at that moment, even if mCallBack
	 * changes later.
	 */
	protected class CallBackHandler extends Handler{
		public static final int CALLBACK_ON_SENDOK = 0x01;
		public static final int CALLBACK_ON_PROGRESS = 0x02;
		public static final int CALLBACK_ON_RECEIVE = 0x03;
		public static final int CALLBACK_ON_TIMEOUT = 0x04;
		public static final int CALLBACK_ON_ERROR = 0x05;

		public void PostMessageForSendOK(CommunicationCallBack cb){
			CallBackParams params = new CallBackParams(cb);
			obtainMessage(CALLBACK_ON_SENDOK, params).sendToTarget();
		}
		
		public void PostMessageForProgress(byte[] data,CommunicationCallBack cb){
			CallBackParams params = new CallBackParams(cb);
			params.data = data;
			obtainMessage(CALLBACK_ON_PROGRESS, params).sendToTarget();
		}
		
		public void PostMessageForReceive(byte[] data,CommunicationCallBack cb){
			CallBackParams params = new CallBackParams(cb);
			params.data = data;
			obtainMessage(CALLBACK_ON_RECEIVE, params).sendToTarget();
		}
		
		public void PostMessageForError(int code,String details,CommunicationCallBack cb){
			CallBackParams params = new CallBackParams(cb);
			params.code = code;
			params.details = details;
			obtainMessage(CALLBACK_ON_ERROR, params).sendToTarget();
		}
		
		public void PostMessageForTimeout(CommunicationCallBack cb){
			CallBackParams params = new CallBackParams(cb);
			obtainMessage(CALLBACK_ON_TIMEOUT, params).sendToTarget();
		}

		/**
		 * One instance per message; only the fields the message type needs are filled in (data for
		 * progress and receive, code and details for error).
		 */
		public class CallBackParams{
    		public CallBackParams(CommunicationCallBack callback){
    			cb = callback;
    		}
    		
    		public CommunicationCallBack cb = null;
			public byte[] data = null;
			public int code = 0;
			public String details = null;
    	}

		public CallBackHandler(Looper looper) {
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// A message with no params or no callback is dropped without any call.
			CallBackParams cbp = (CallBackParams)msg.obj;
			if(null == cbp){
				return;
			}
			
			if(null == cbp.cb){
				return;
			}
			
			switch(msg.what){
			case CALLBACK_ON_SENDOK:
				cbp.cb.onSendOK();
				break;
			case CALLBACK_ON_PROGRESS:
				cbp.cb.onProgress(cbp.data);
				break;
			case CALLBACK_ON_RECEIVE:
				cbp.cb.onReceive(cbp.data);
				break;
			case CALLBACK_ON_TIMEOUT:
				cbp.cb.onTimeout();
				break;
			case CALLBACK_ON_ERROR:
				cbp.cb.onError(cbp.code, cbp.details);
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Set only by getInstance(Context); the public constructor can still create further instances
	 * that this field does not track.
	 */
	private static AudioJackManager mManagerInstance = null;
	
	protected Context mContext = null;
	protected CCommController mCommController = null;
	private CommunicationCallBack mCallBack = null;
	/**
	 * True while a thread is blocked in waitfor; onParameter and onShutdown act only while it is
	 * set, so replies that arrive after the wait has ended are ignored.
	 */
	private boolean mWaitFlag = false;
	/**
	 * Guards the state, flags, buffered lists and timer, and serves as the monitor for waitfor and
	 * signalfor.
	 */
	private Object mWaitLock = new Object();
	/**
	 * Set only by onParameter once the handshake is acknowledged; while it is false, onSend,
	 * onData, onCancel and onMessage ignore their events.
	 */
	private boolean mOpenFlag = false;
	private Timer mExchangeTimer = null; 
	protected AudioCommAdapter mAudioCommAdapter = null;
	private CalibrateParamCallback mCalibrateCallback = null;
	/**
	 * Progress messages that arrive while still in STATE_SENDING; onSend flushes them in arrival
	 * order.
	 */
	private List<byte[]> mMessageList = new ArrayList<byte[]>();
	/**
	 * A response that arrives while still in STATE_SENDING; onData clears the list before adding,
	 * so it holds at most one entry.
	 */
	private List<byte[]> mDataList = new ArrayList<byte[]>();
	/**
	 * In duplex mode, events are accepted in any state except closing and closed; in master-slave
	 * mode they must match the expected state.
	 */
	private CommunicationMode mCommMode = CommunicationMode.MODE_DUPLEX;  

	
	private enum CommunicationState{
		STATE_CLOSED,
		STATE_OPENING,
		STATE_IDLE,
		STATE_SENDING,
		STATE_RECVING,
		STATE_CANCELING,
		STATE_CLOSING
	}

	private CommunicationState mCommState = CommunicationState.STATE_CLOSED; 
	private CallBackHandler mCallBackHandler = null;
	private HandlerThread mCallBackThread = null;

	/**
	 * The same numbers are reused across groups (for example -1 means an audio track init failure,
	 * an incomplete exchange, or that no cancel is needed), so a code's meaning depends on which
	 * method returned it.
	 */
	public static final int ERROR_AUDIOJACK_SUCCESS						=	0;
	public static final int ERROR_AUDIOJACK_INIT_AUDIOTRACK_FAIL		=	-1;
	public static final int ERROR_AUDIOJACK_INIT_AUDIORECORD_FAIL		=	-2;
	public static final int ERROR_AUDIOJACK_SHAKE_FAIL					=	-3;


	public static final int ERROR_AUDIOJACK_EXCHANGE_NOT_COMPLETE		=	-1;
	public static final int ERROR_AUDIOJACK_DEVICE_NOT_OPEN             =   -2;
	public static final int ERROR_AUDIOJACK_NO_DEVICE_DETECTED			=	-4;

	
	public static final int ERROR_AUDIOJACK_CANCEL_NOT_NEED				=	-1;
	public static final int ERROR_AUDIOJACK_BE_CANCELING				=	-3;

	
	/**
	 * Codes delivered through onError callbacks, kept positive to stay apart from the negative
	 * return codes.
	 */
	public static final int ERROR_AUDIOJACK_DECODE_WAVE_FAIL			=	3;
	public static final int ERROR_AUDIOJACK_MEMORY_NOT_ENOUGH			=	4;
	public static final int ERROR_AUDIOJACK_TIMEOUT						=	5;
	public static final int ERROR_AUDIOJACK_BYTE_FORMAT_ERROR			=	6;
	public static final int ERROR_AUDIOJACK_FRAME_FORMAT_ERROR			=	7;
	public static final int ERROR_AUDIOJACK_UNKNOW_ERROR				=	8;
	public static final int ERROR_AUDIOJACK_WRITE_DATA_ERROR			=	9;
	public static final int ERROR_AUDIOJACK_READ_DATA_ERROR				=	10;
	public static final int ERROR_AUDIOJACK_EXCHANGE_STATE_ERROR		=	11;
	public static final int ERROR_AUDIOJACK_CANCEL_SUCCESS				=	12;
	public static final int ERROR_AUDIOJACK_CANCEL_FAIL					=	13;
	public static final int ERROR_AUDIOJACK_NODEVICEDETECT				=	14;
	public static final int ERROR_AUDIOJACK_AUDIOFOCUSLOSS				=	15;
	
	/**
	 * Detail strings sent with the CANCEL_SUCCESS and CANCEL_FAIL callbacks.
	 */
	public static final String STR_CANCEL_SUCCESS = "Cancel exchange success.";
	public static final String STR_CANCEL_FAILURE = "Cancel exchange failure.";

	
	/**
	 * Once an instance exists, it is returned and the context is ignored; a new instance is
	 * created only when none exists and the context is non-null, otherwise the result is null.
	 */
	public static AudioJackManager getInstance(Context context){
		synchronized (AudioJackManager.class) {
			if(null != mManagerInstance){
				return mManagerInstance;
			}

			if(null != context){
				mManagerInstance = new AudioJackManager(context);
				return mManagerInstance;
			}
		}
		
		return null;
	}
	
	/**
	 * Returns null until getInstance(Context) has created the instance.
	 */
	public static AudioJackManager getInstance(){
		synchronized (AudioJackManager.class) {
			if(null != mManagerInstance){
				return mManagerInstance;
			}
			else{
				return null;
			}
		}
	}
	
	private static final String LOG_FILENAME = "I-AudioJackManger.txt";

	/**
	 * The controller is built first because the adapter wraps it; the manager then registers
	 * itself to receive calibration events.
	 */
	public AudioJackManager(Context context){
		super();

		mContext = context;

		mCommController = new CCommControllerEx();
		mAudioCommAdapter = new AudioCommAdapter(mCommController, mContext);

		mAudioCommAdapter.registerAdapterListener(this);

	}

	@Override
	public void onSend(byte send) {
		synchronized (mWaitLock) {
			if(false == mOpenFlag){
				return;
			}
			
			// Only the 'D' notification is acted on, and only while sending, or in duplex mode
			// while the link is neither closing nor closed.
			if(send == 'D' && 	(
								(CommunicationState.STATE_SENDING == mCommState) 
								|| (CommunicationMode.MODE_DUPLEX == mCommMode 
										&& CommunicationState.STATE_CLOSING != mCommState 
										&& CommunicationState.STATE_CLOSED != mCommState)
								)
					)
			{
				// Moving to STATE_RECVING lets a later onData or onMessage be accepted in
				// master-slave mode.
				mCommState = CommunicationState.STATE_RECVING;
				
				if(null != mCallBack){
					
					Logger.shareInstance().writeLog(LOG_FILENAME, "onSend : onSendOK");
					if(null != mCallBackHandler){
						mCallBackHandler.PostMessageForSendOK(mCallBack);
					}
					
					// deliver messages that arrived while the data was still being sent
					if(mMessageList.size() > 0){
						Logger.shareInstance().writeLog(LOG_FILENAME, "onSend : onProgress = " + mMessageList.size());
						if(null != mCallBackHandler){
							for(int i = 0;i<mMessageList.size();i++){
								mCallBackHandler.PostMessageForProgress(mMessageList.get(i), mCallBack);
							}
						}
						mMessageList.clear();
					}
					
					// a response that arrived during sending completes the exchange
					if(mDataList.size() > 0){
						cancelExchangeTimer();
						mCommState = CommunicationState.STATE_IDLE;
						Logger.shareInstance().writeLog(LOG_FILENAME, "onSend : onReceive = " + mDataList.size());
						if(null != mCallBackHandler){
							// Only the last buffered response is delivered; because onData keeps a
							// single entry, this is the one response received during sending.
							mCallBackHandler.PostMessageForReceive(mDataList.get(mDataList.size() - 1), mCallBack);
						}
						mDataList.clear();
					}
				}
			}
		}
	}

	@Override
	public void onParameter(byte[] parameter) {
		synchronized (mWaitLock) {
			// The handshake succeeds only while launchDevice is still waiting in STATE_OPENING;
			// once waitfor times out it clears mWaitFlag, so a late reply is ignored.
			if(mWaitFlag && (CommunicationState.STATE_OPENING == mCommState)){
				cancelExchangeTimer();
				mOpenFlag = true;
				Logger.shareInstance().writeLog(LOG_FILENAME, "onParameter : open success");
				// Wakes launchDevice, which then reads mOpenFlag to decide the result.
				signalfor();
			}
		}
	}

	@Override
	public void onData(byte[] data) {
		synchronized (mWaitLock) {
			if(false == mOpenFlag){
				return;
			}

			// A response ends the exchange, clears the timeout timer and returns the state to
			// idle, so the next master-slave exchangeData is allowed.
			if((CommunicationState.STATE_RECVING == mCommState)
					||
				((CommunicationMode.MODE_DUPLEX == mCommMode)
				 && (CommunicationState.STATE_CLOSING != mCommState)
				 && (CommunicationState.STATE_CLOSED != mCommState)
				)
				){
			
				cancelExchangeTimer();
				mCommState = CommunicationState.STATE_IDLE;
				if(null != mCallBack){
					Logger.shareInstance().writeLog(LOG_FILENAME, "onData : onReceive = " + data.length);
					if(null != mCallBackHandler){
						mCallBackHandler.PostMessageForReceive(data, mCallBack);
					}
				}
			}
			else if(CommunicationState.STATE_SENDING == mCommState){
				mDataList.clear();
				mDataList.add(data);
				Logger.shareInstance().writeLog(LOG_FILENAME, "onData : sending but recv data,then add to dataList");
			}
		}
	}

	@Override
	public void onCancel(byte[] cancel) {
		synchronized (mWaitLock) {
			if(false == mOpenFlag){
				return;
			}

			// A cancel acknowledgement is reported as an error callback with
			// ERROR_AUDIOJACK_CANCEL_SUCCESS, and it also stops the cancel timer's failure report.
			if((CommunicationState.STATE_CANCELING == mCommState)
					||
				((CommunicationMode.MODE_DUPLEX == mCommMode)
				 && (CommunicationState.STATE_CLOSING != mCommState)
				 && (CommunicationState.STATE_CLOSED != mCommState)
				)
				){
				cancelExchangeTimer();
				mCommState = CommunicationState.STATE_IDLE;
				if(null != mCallBack){
					Logger.shareInstance().writeLog(LOG_FILENAME, "onCancel : onError cancel success.");
					if(null != mCallBackHandler){
						mCallBackHandler.PostMessageForError(
																AudioJackManager.ERROR_AUDIOJACK_CANCEL_SUCCESS, 
																STR_CANCEL_SUCCESS, 
																mCallBack
															);
					}
				}
			}
		}
	}

	@Override
	public void onShutdown(byte[] shutdown) {
		synchronized (mWaitLock) {
			// Handled only while closeDevice is waiting in STATE_CLOSING; it wakes that wait.
			if(mWaitFlag && (CommunicationState.STATE_CLOSING == mCommState)){
				cancelExchangeTimer();
				mCommState = CommunicationState.STATE_CLOSED;
				Logger.shareInstance().writeLog(LOG_FILENAME, "onShutdown : close success");
				signalfor();
			}
		}
	}

	@Override
	public void onMessage(byte[] data) {
		synchronized (mWaitLock) {
			if(false == mOpenFlag){
				return;
			}

			// Progress does not change the state or the timer, so any number of progress messages
			// can come before the final onData.
			if((CommunicationState.STATE_RECVING == mCommState)
				||
				((CommunicationMode.MODE_DUPLEX == mCommMode)
				 && (CommunicationState.STATE_CLOSING != mCommState)
				 && (CommunicationState.STATE_CLOSED != mCommState)
				)
				){
				if(null != mCallBack){
					if(null != mCallBackHandler){
						mCallBackHandler.PostMessageForProgress(data, mCallBack);
					}
				}
			}
			else if(CommunicationState.STATE_SENDING == mCommState){
				mMessageList.add(data);
				Logger.shareInstance().writeLog(LOG_FILENAME, "onData : sending but recv message,then add to messageList = " + mMessageList.size());
			}
		}
	}

	@Override
	public void onError(int code, String details) {
		// Controller codes are translated to this class's codes, for example -2 becomes
		// ERROR_AUDIOJACK_TIMEOUT (5) and -10 becomes ERROR_AUDIOJACK_NODEVICEDETECT (14); code
		// -11 returns without a callback and without signalling.
		synchronized (mWaitLock) {
			// map controller error codes to the AudioJack error codes
			int errCode = ERROR_AUDIOJACK_UNKNOW_ERROR;
			switch(code){
			case -1:	
				errCode = ERROR_AUDIOJACK_WRITE_DATA_ERROR;
				break;
			case -2:	
				errCode = ERROR_AUDIOJACK_TIMEOUT;
				break;
			case -3:	
				errCode = ERROR_AUDIOJACK_WRITE_DATA_ERROR;
				break;
			case -4:
				errCode = ERROR_AUDIOJACK_READ_DATA_ERROR;
				break;
			case -5:
				errCode = ERROR_AUDIOJACK_DEVICE_NOT_OPEN;
				break;
			case -6:
				errCode = ERROR_AUDIOJACK_EXCHANGE_NOT_COMPLETE;
				break;
			case -9:
				errCode = ERROR_AUDIOJACK_AUDIOFOCUSLOSS;
				break;
			case -10:
				errCode = ERROR_AUDIOJACK_NODEVICEDETECT;
				break;
			case -11:
				return;
			default:	
				errCode = ERROR_AUDIOJACK_UNKNOW_ERROR;
				break;
			}

			// Before the link is open (during the handshake), an error only wakes the waiting
			// launchDevice, which then fails because mOpenFlag is still false.
			if(false == mOpenFlag){
				signalfor();
				return;
			}

			// Clearing mOpenFlag makes later exchangeData and cancelExchange calls return
			// ERROR_AUDIOJACK_DEVICE_NOT_OPEN.
			if(AudioJackManager.ERROR_AUDIOJACK_NODEVICEDETECT == errCode ){
				mOpenFlag = false;
			}

			// In master-slave mode an error also ends a pending send, receive or cancel.
			if((CommunicationState.STATE_RECVING == mCommState)
					|| (CommunicationState.STATE_SENDING == mCommState)
					|| ((CommunicationState.STATE_CANCELING == mCommState) && (CommunicationMode.MODE_MASTERSLAVE == mCommMode))
					|| ((CommunicationMode.MODE_DUPLEX == mCommMode) && (CommunicationState.STATE_CLOSING != mCommState) && (CommunicationState.STATE_CLOSED != mCommState))
					)
			{
				cancelExchangeTimer();
				mCommState = CommunicationState.STATE_IDLE;

				if(null != mCallBack){
					Logger.shareInstance().writeLog(LOG_FILENAME, "onError : onError [" 
														+ errCode + "] " + details);
					if(null != mCallBackHandler){
						mCallBackHandler.PostMessageForError(errCode, details, mCallBack);
					}
				}
			}
			// Signals on every mapped error, so a closeDevice waiting for the shutdown
			// acknowledgement is released too.
			signalfor();
		}
	}

	@Override
	public void onDevicePlugged() {
		
	}

	@Override
	public void onDeviceUnplugged() {
		
	}

	/**
	 * Callers hold mWaitLock; wait releases it so that event handlers can run and call signalfor.
	 * The deadline counts from begin, and the loop waits again after a spurious wakeup. Example
	 * with timeout 12000: a signal at 5000 ms leaves the loop with true, but a spurious wakeup at
	 * 3000 followed by a full second wait reaches 15000 and returns false. An interrupt is logged
	 * and the wait continues.
	 */
	protected boolean waitfor(long timeout) {
		synchronized (mWaitLock) {
			mWaitFlag = true;
			long begin = System.currentTimeMillis();
			long end = begin;

			do{
				try {
					mWaitLock.wait(timeout);
					end = System.currentTimeMillis();
					if((end - begin) >= timeout){
						mWaitFlag = false;
						return false;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}while(mWaitFlag);
		}
			return true;
	}

	/**
	 * Wakes a single waiter; the public entry points are synchronized on this, so only one thread
	 * waits at a time.
	 */
	protected void signalfor(){
		synchronized (mWaitLock) {
			mWaitFlag = false;
			mWaitLock.notify();
		}
	}

	/**
	 * Each call replaces the previous timer with a new daemon Timer, so only one timeout is
	 * pending. A null task or a timeout of zero or less schedules nothing and leaves any existing
	 * timer in place.
	 */
	protected void launchExchangeTimer(TimerTask task,long timeout){
		synchronized (mWaitLock) {
			if((null != task) && timeout > 0){
				if(null != mExchangeTimer){
					mExchangeTimer.cancel();
				}
				mExchangeTimer = new Timer("Robert.AudioJackManager.Exchange.Timer",true);
				mExchangeTimer.schedule(task, timeout);
			}
		}
	}

	protected void cancelExchangeTimer(){
		synchronized (mWaitLock) {
			if(null != mExchangeTimer){
				mExchangeTimer.cancel();
				mExchangeTimer = null;
			}
		}
	}

	/**
	 * Protected so that a subclass can open the controller differently; a return of 0 means
	 * success.
	 */
	protected int openAJDevice(AudioCommParam param,Context context,CCommController.ICommControllerListener listener){
		return mCommController.Open(param, context, listener, CCommController.CommProject.PRJ_COMM_F2F);
	}


	@Override
	public synchronized int openDevice(String identifiers, CommunicationCallBack cb, CommunicationMode mode) {
		return openDevice(identifiers,null,cb,mode);
	}

	@Override
	public synchronized int openDevice(String identifiers,CommParameter parameter, CommunicationCallBack cb, CommunicationMode mode) {
		return openDevice(identifiers, parameter, cb, mode, WAIT_TIMEOUT);
	}
	
	/**
	 * closeResource runs first so that a reopen starts from a closed controller and no callback
	 * thread is left running.
	 */
	public synchronized int openDevice(String identifiers,CommParameter parameter, CommunicationCallBack cb, CommunicationMode mode, long timeout) {
		Logger.shareInstance().writeLog(LOG_FILENAME, "openDevice : enter...");
		
		closeResource();
		
		Logger.shareInstance().writeLog(LOG_FILENAME, "openDevice : closeResource ok...");
		
        // Without a wired headset, the open fails before the controller is touched.
        if(!isWiredHeadsetOn())
        {
			return ERROR_AUDIOJACK_NO_DEVICE_DETECTED;
        }
        AudioCommParam acp = null;

        // With no parameter, null is passed to the controller as the audio parameters.
        if (parameter != null) {
			acp = parameter.getAudioCommParam();
		}

		int iRet = 0;
		final int MAX_TRY_INIT_TIMES = 3;
		int tryInitCount = 0;
		int result = ERROR_AUDIOJACK_DEVICE_NOT_OPEN;
		
		// retry opening the controller while the audio track/record init fails
		while(tryInitCount++ < MAX_TRY_INIT_TIMES)
		{			
			if(0 != (iRet = openAJDevice(acp, mContext, this)))
			{
				switch(iRet)
				{
				case -6 :
				{
					closeResource();
					result = ERROR_AUDIOJACK_EXCHANGE_NOT_COMPLETE;
						continue;
				}
				case -5 :
				{
					closeResource();
					result = ERROR_AUDIOJACK_DEVICE_NOT_OPEN;
					continue;
				}
				default:
					closeResource();
					return ERROR_AUDIOJACK_DEVICE_NOT_OPEN;
				}
			}
			result = 0;
			break;
		}
		
		if(0 != result)
		{
			return result;
		}

		Logger.shareInstance().writeLog(LOG_FILENAME, "openDevice : open Controller ok...");

		// The callback thread and handler are created before the handshake so that events arriving
		// during launchDevice can be posted.
		synchronized (mWaitLock) {
			mCallBack = cb;
			mCommMode = mode;
			cancelExchangeTimer();

			mCallBackThread = new HandlerThread("Robert.AudioJackManager.CallBackThread");
			mCallBackThread.start();	
			mCallBackHandler = new CallBackHandler(mCallBackThread.getLooper());
			Logger.shareInstance().writeLog(LOG_FILENAME, "openDevice : ready launchDevice...");
			return launchDevice(timeout);
		}
	}

	/**
	 * On any failure closeResource runs, which also stops the callback thread that openDevice has
	 * just started.
	 */
	private int launchDevice(long timeout){
		synchronized (mWaitLock) {
			Logger.shareInstance().writeLog(LOG_FILENAME, "launchDevice : start...");
			mOpenFlag = false;

			if(0 != mCommController.SendParameter()){
				closeResource();
				return ERROR_AUDIOJACK_SHAKE_FAIL;
			}


			mCommState = CommunicationState.STATE_OPENING;

			if(false == waitfor(timeout)){
				Logger.shareInstance().writeLog(LOG_FILENAME, "openDevice waitfor timeout...");
			}
			Logger.shareInstance().writeLog(LOG_FILENAME, "launchDevice : end...");
			if(mOpenFlag){
				mCommState = CommunicationState.STATE_IDLE;
				return ERROR_AUDIOJACK_SUCCESS;
			}
			else{
				closeResource();
				return ERROR_AUDIOJACK_SHAKE_FAIL;
			}
		}
	}

	@Override
	public synchronized int exchangeData(List<Byte> data, long timeout) {
		return exchangeData(data, timeout, mCallBack);
	}

	@Override
	public synchronized int exchangeData(List<Byte> data, long timeout, CommunicationCallBack cb) {
		synchronized (mWaitLock) {
			if((false == mCommController.isOpened()) || (false == mOpenFlag)){
				return ERROR_AUDIOJACK_DEVICE_NOT_OPEN;
			}

			if(!isWiredHeadsetOn()){
				return ERROR_AUDIOJACK_NO_DEVICE_DETECTED;
			}

			if((CommunicationState.STATE_IDLE != mCommState) && 
					(CommunicationMode.MODE_DUPLEX != mCommMode)){
				return ERROR_AUDIOJACK_EXCHANGE_NOT_COMPLETE;
			}

			mCallBack = cb;
			cancelExchangeTimer();
			mDataList.clear();
			mMessageList.clear();
			if(0 != mCommController.SendData(StringUtil.ByteList2byteArray(data))){
				Logger.shareInstance().writeLog(LOG_FILENAME, "SendData Fail...");
				return ERROR_AUDIOJACK_DEVICE_NOT_OPEN;			
			}
			
			// The event handlers also take mWaitLock, so onSend cannot run before STATE_SENDING is
			// set.
			mCommState = CommunicationState.STATE_SENDING;
				// The timeout acts only in master-slave mode: if still sending or receiving, it
				// flushes the pending send and reports onTimeout. In duplex mode it fires without
				// effect.
				launchExchangeTimer(new TimerTask() {
					@Override
					public void run() {
						synchronized (mWaitLock) {
							if(((CommunicationState.STATE_RECVING == mCommState) || (CommunicationState.STATE_SENDING == mCommState)) 
									&& (CommunicationMode.MODE_MASTERSLAVE == mCommMode)){
								mCommController.flushSending();
								mCommState = CommunicationState.STATE_IDLE;
								if((null != mCallBack) && (null != mCallBackHandler)){
									mCallBackHandler.PostMessageForTimeout(mCallBack);
								}
							}
						}
					}
				}, timeout);
			return ERROR_AUDIOJACK_SUCCESS;
		}
	}
	
	@Override
	public synchronized int cancelExchange() {
		synchronized (mWaitLock) {
			if((false == mCommController.isOpened()) || (false == mOpenFlag)){
				return ERROR_AUDIOJACK_DEVICE_NOT_OPEN;
			}

			if(!isWiredHeadsetOn()){
				return ERROR_AUDIOJACK_NO_DEVICE_DETECTED;
			}

			if(CommunicationMode.MODE_DUPLEX != mCommMode)
			{
				if(CommunicationState.STATE_CANCELING == mCommState)
				{
					return ERROR_AUDIOJACK_BE_CANCELING;
				}
			}
			
			cancelExchangeTimer();
			if(0 == mCommController.SendCancel()){
				mCommState = CommunicationState.STATE_CANCELING;
				launchExchangeTimer(new TimerTask() {
					
					@Override
					public void run() {
						synchronized (mWaitLock) {
							if(!CommunicationMode.MODE_DUPLEX.equals(mCommMode)
						&& CommunicationState.STATE_CANCELING == mCommState){
								mCommController.flushSending();									
								mCommState = CommunicationState.STATE_IDLE;
								if((null != mCallBack) && (null != mCallBackHandler)){
									mCallBackHandler.PostMessageForError(
																				AudioJackManager.ERROR_AUDIOJACK_CANCEL_FAIL, 
																				STR_CANCEL_FAILURE, 
																				mCallBack
																			);
								}
							}
						}
					}
				}, CANCEL_TIMEOUT);

				return ERROR_AUDIOJACK_SUCCESS;
			}
			Logger.shareInstance().writeLog(LOG_FILENAME, "SendCancel Fail...");
			return ERROR_AUDIOJACK_DEVICE_NOT_OPEN;
		}
					
	}

	@Override
	public synchronized void closeDevice() {
		synchronized (mWaitLock) {
			if(mCommController.isOpened() 
					&& 
				mOpenFlag
				){
				cancelExchangeTimer();

				if(isWiredHeadsetOn()){
					mCommState = CommunicationState.STATE_CLOSING;
					if(0 == mCommController.SendShutDown()){
						if(false == waitfor(WAIT_TIMEOUT)){
							Logger.shareInstance().writeLog(LOG_FILENAME, "closeDevice waitfor timeout...");
						}
					}
				}
			}
			
			closeResource();
		}
	}

	@Override
	public synchronized void closeResource() {
		mCommController.Close();
		cancelExchangeTimer();
		synchronized (mWaitLock) {
			mOpenFlag = false;
			mCommState = CommunicationState.STATE_CLOSED;
			if(null != mCallBackThread){
				mCallBackThread.quit();
				if(mCallBackThread.getId() != Thread.currentThread().getId()){
					try {
						mCallBackThread.join(SLEEP_TIME_JOIN_THREADEXIT);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				mCallBackThread = null;
				mCallBackHandler = null;
			}
		}
	}
	
	public synchronized void closeAudioResource() {
		closeResource();
	}

	@Override
	public synchronized int openDevice(String identifiers) {
		return openDevice(identifiers, (CommParameter) null);
	}
	
	/**
	 * Exposes the shared Logger as the debug control.
	 */
	public synchronized ICommDebug getDebugCtrl(){
		Logger log = Logger.shareInstance();
		if(null != log){
			return log;
		}
		else{
			return null;
		}
	}
	
	@Override
	public synchronized boolean calibrateCommParameter(String identifiers, CalibrateParamCallback cpcb){
		if(null == cpcb){
			return false;
		}
		
		mCalibrateCallback = cpcb;
		
		return mAudioCommAdapter.startAdapt();
	}
	
	@Override
	public synchronized void stopCalibrate(){
		mAudioCommAdapter.stopAdapt();
	}

	/**
	 * Synchronized on this, like the public methods, so these forwards wait while, for example,
	 * openDevice holds the monitor.
	 */
	@Override
	public void onProgress(double percent) {
		synchronized (this) {
			if(null != mCalibrateCallback){
				mCalibrateCallback.onProgress(percent);
			}
		}
	}

	@Override
	public void onInformation(String info, AudioCommParam param) {
		synchronized (this) {
			if(null != mCalibrateCallback){
				mCalibrateCallback.onInformation(info);
			}
		}
	}

	@Override
	public void onComplete(int result, AudioCommParam param) {
		// Wraps the adapter's result in a CommParameter tagged as audio jack, in the form the
		// openDevice overloads accept.
		synchronized (this) {
			if(null != mCalibrateCallback){
				mCalibrateCallback.onComplete(result, 
											  new CommParameter(param,CommParameter.CommParamType.TYPE_AUDIOJACK));
			}
		}
	}

	@Override
	public synchronized int openDeviceWithSetpin(String identifier,
			String pinCode, CommunicationCallBack cb) {
		return ERROR_AUDIOJACK_SUCCESS;
	}
	
	@Override
	public void breakOpenProcess() {
		return;
	}

	@Override
	public synchronized boolean isConnected() {
		synchronized (mWaitLock) {
			if((false == mCommController.isOpened()) 
					|| 
				(false == mOpenFlag)
				)
			{
				return false;
			}
	
			return isWiredHeadsetOn();
		}
	}

	/**
	 * Returns false when no context is set.
	 */
	protected boolean isWiredHeadsetOn() {
		if(null != mContext){
			return ((AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE)).isWiredHeadsetOn();
		}
		return false;
    }
	
	@Override
	public synchronized int openDevice(String identifier,CommParameter parameter) {
		// Defaults to master-slave mode with no callback.
		return openDevice(identifier, parameter, null, CommunicationMode.MODE_MASTERSLAVE);
	}
	
	@Override
	public synchronized int openDevice(String identifier,CommunicationCallBack cb) {
		// Defaults to duplex mode with no audio parameters.
		return openDevice(identifier, null, cb, CommunicationMode.MODE_DUPLEX);
	}		
	
	@Override
	public void cancelDownload() {
		return;
	}

	@Override
	public ArrayList<DeviceInfo> getBondedDevices() {
		return null;
	}

	@Override
	public void newDownload(String path, DownloadCallback dlCB) {
		return;
	}

	@Override
	public int getCommunicationMode() {
		int result = 0;
		if(mCommMode == CommunicationMode.MODE_DUPLEX){
			result = 1;
		}
		return result;
	}

	@Override
	public synchronized int openDeviceWithSetpin(String identifier, String pinCode,
			CommunicationCallBack cb, CommunicationMode mode) {
		return 0;
	}

	@Override
	public DeviceCommunicationChannel getDeviceCommunicationChannel() {
		return DeviceCommunicationChannel.AUDIOJACK;
	}
}
