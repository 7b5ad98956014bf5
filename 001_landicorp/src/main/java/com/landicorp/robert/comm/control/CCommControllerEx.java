/*
 * Extends the communication controller so that the link pauses when the headset is pulled out or
 * audio focus is lost. It resumes when the headset is plugged back in or focus is granted again.
 * init registers a receiver for headset and media-button broadcasts whose callbacks run on a
 * dedicated handler thread; release unregisters it, quits that thread and gives up focus. Each
 * Send first requests audio focus, and every request installs a fresh focus listener. The
 * receiver, the focus listener and Send all lock this controller, so suspend and resume never run
 * while Send holds the lock.
 */
package com.landicorp.robert.comm.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.landicorp.robert.comm.setting.AudioCommParam;
import com.landicorp.util.Logger;

public class CCommControllerEx extends CCommController {
	
	//耳机监听
	private HeadsetPlugReceiver mHeadsetReceiver = null;
	/**
	 * Both stay null until init succeeds, and release sets them back to null.
	 */
	private Handler mHeadsetHandler = null;
	private HandlerThread mHeadsetThread = null;
	
	//获取API
	protected int mPlatformSdkVer = Build.VERSION.SDK_INT;
	/**
	 * Kept as Object and cast at each use. It holds the listener last passed to requestAudioFocus,
	 * or null after abandonAudioFocus.
	 */
	private Object mAudioFocus = null;
	

	protected class HeadsetPlugReceiver extends BroadcastReceiver{
		 
		@Override
		public void onReceive(Context context, Intent intent) {
			if( intent.getAction().equals(Intent.ACTION_HEADSET_PLUG) ){
				// Plug events missing either extra are ignored.
				if(intent.hasExtra("state") && intent.hasExtra("microphone")){
					synchronized(CCommControllerEx.this)
					{
						// Only state 1 counts as plugged; any other value is handled as an unplug.
						if (intent.getIntExtra("state", 0) == 1) {
							//插入
							if(mHaveOpened)
							{
								if(null != mListenHandler)
								{
									Message lsn=mListenHandler.obtainMessage(LISTEN_PLUGGED);
									lsn.sendToTarget();
				
								}
								//清空播放缓存后恢复通信
								CCommControllerEx.this.ResumeCommunication(true);
							}
							Logger.shareInstance().writeLog(LOG_FILENAME, "device plugged.");
						}
						else	
						{
							//拔出
							//停止通信
							if(mHaveOpened)
							{
								if(null != mListenHandler)
								{
									//发送产生意外终止的发送
									mHandoutNotifyQueue.increase(new HandoutNotify(NOTIFY_ABORT,-1,-1,null));
									
									Message lsn = null;
									
				    				// -10 is sent as arg1 of LISTEN_ERROR, ahead of
				    				// LISTEN_UNPLUGGED.
				    				lsn = mListenHandler.obtainMessage(LISTEN_ERROR,-10,0,"No device detected.");
				    				lsn.sendToTarget();
				    				lsn=mListenHandler.obtainMessage(LISTEN_UNPLUGGED);
				    				lsn.sendToTarget();
				    				
								}
								//发送及接收到的数据及消息都中断
								flushForSend();
								SuspendCommunication();
							}
							Logger.shareInstance().writeLog(LOG_FILENAME, "device unplugged.");
						}
					}
				}
			}else if(intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)){
				// abortBroadcast takes effect only for ordered broadcasts. Registering at maximum
				// priority lets this receiver run before lower-priority ones.
				this.abortBroadcast();
				Logger.shareInstance().writeLog(LOG_FILENAME, "media button.abortBroadcase.");
			}
		}
	}
	
	private boolean requestAudioFocus(){
		// The audio focus API exists from API level 8; on older platforms Send goes ahead without
		// focus.
		if( mPlatformSdkVer < 8){
			return true;
		}
		// Each call drops the previous listener before creating a new one, so at most one is
		// registered with AudioManager at a time.
		if(null != mAudioFocus){
			
			mAudioManager.abandonAudioFocus( (AudioManager.OnAudioFocusChangeListener) mAudioFocus );	
		}
		mAudioFocus=new AudioManager.OnAudioFocusChangeListener(){

			@Override
			public void onAudioFocusChange(int focusChange) {
				
				switch(focusChange)
				{
				// Transient and duckable losses are treated like a permanent loss.
				case AudioManager.AUDIOFOCUS_LOSS:
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
					synchronized(CCommControllerEx.this){
						Logger.shareInstance().writeLog(LOG_FILENAME, "AudioFocus Loss.");
						if(CCommControllerEx.this.mHaveOpened )
						{
							if(null != mListenHandler)
							{
				    				Message lsn=mListenHandler.obtainMessage(LISTEN_ERROR,-9,0,"Can't keep holding the AudioFocus.");
				    				lsn.sendToTarget();
							}
							//发送及接收到的数据及消息都中断
							flushForSend();
							SuspendCommunication();
							//释放音频焦点
							if(null != mAudioManager)
							{
								// this is the anonymous listener. mAudioFocus still points to it,
								// so the next request abandons it again before asking anew.
								mAudioManager.abandonAudioFocus( this );
							}
						}
					}
					break;
				// Regaining focus is not acted on here; communication resumes only when a later
				// request is granted.
				default://AudioManager.AUDIOFOCUS_GAIN:
				}
				
			}
		};
		
		int iResult = mAudioManager.requestAudioFocus( (AudioManager.OnAudioFocusChangeListener) mAudioFocus, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		if(AudioManager.AUDIOFOCUS_REQUEST_GRANTED == iResult)
		{
			//获得焦点后恢复播放与解码线程
			ResumeCommunication(false);
			
			return true;
		}
		
		// Send turns this into -9.
		return false;
	}
	
	private void abandonAudioFocus()
	{
		if( mPlatformSdkVer < 8){
			return;
		}
		if(null != mAudioFocus){
			
			mAudioManager.abandonAudioFocus( (AudioManager.OnAudioFocusChangeListener) mAudioFocus );	
			mAudioFocus = null;
		}
	}
	
	private HeadsetPlugReceiver registerHeadsetPlugReceiver( Context ctx,Handler scheduler) {
		  try {
		   HeadsetPlugReceiver headsetPlugReceiver = new HeadsetPlugReceiver();
		   IntentFilter intentFilter = new IntentFilter();
		   intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
		   intentFilter.addAction(Intent.ACTION_MEDIA_BUTTON);
		   // Maximum priority so the media-button handling runs as early as possible.
		   intentFilter.setPriority(Integer.MAX_VALUE);
		   // Callbacks are delivered on the scheduler's thread, not the main thread.
		   ctx.registerReceiver(headsetPlugReceiver, intentFilter, null, scheduler);
		   return headsetPlugReceiver;
		  } catch (Exception e) {
		   e.printStackTrace();
		   // A null result makes release skip the unregister and thread shutdown.
		   return null;
		  }
		 }
	
	private void unresisterHeadsetPlugReceiver( Context ctx,HeadsetPlugReceiver headsetPlugReceiver) {
		  try {
		   ctx.unregisterReceiver(headsetPlugReceiver);
		  } catch (Exception e) {
		   e.printStackTrace();
		  }
	}
	
	/**
	 * Shared by the unplug and focus-loss paths. It mutes and pauses the play and decode threads
	 * and clears their buffers, but does not stop the threads.
	 */
	private void SuspendCommunication(){
		if(null != mPlayThread)
		{
			mPlayThread.SetSoftMute();
			//停止播放，这样至于缓存区的播放完成后会进入等待播放的状态。
			mPlayThread.SuspendPlay();
			//清空缓存的播放数据。
			mPlayThread.Reset();
			
		}
		
		if(null !=  mDecodeThread)
		{
			//停止处理解码数据，这样至于缓存区的播放完成后会进入等待播放的状态。
			mDecodeThread.SuspendDecode();
			//清空缓存的解码数据。
			mDecodeThread.Reset();
		}
	}

	/**
	 * needReset is true after a replug and false after a focus grant. Decode buffers are never
	 * reset here, because SuspendCommunication already cleared them.
	 */
	private void ResumeCommunication(boolean needReset){
		
		if(null != mPlayThread)
		{
			if(needReset)
			{
				//清空缓存的播放数据。
				mPlayThread.Reset();
			}
			//恢复播放线程，
			mPlayThread.SetSoftPower();
			mPlayThread.ResumePlay();
			
		}
		if(null != mDecodeThread)
		{
			//恢复解码播放
			mDecodeThread.ResumeDecode();
		}
	}
	
	@Override
	protected int init(AudioCommParam param,Context cx,ICommControllerListener listener,CommProject cp)
	{
    	// Headset monitoring is set up only when the base init returned 0.
    	int iRet = super.init(param,cx,listener,cp);
		if(0 == iRet )
		{
			//耳机插拔监听
			mHeadsetThread = new HandlerThread("Robert.CCommControllerEx.HeadsetThread");
			mHeadsetThread.start();
			mHeadsetHandler=new Handler(mHeadsetThread.getLooper());

			mHeadsetReceiver = registerHeadsetPlugReceiver(cx,mHeadsetHandler);

		}
		return iRet;
	}
	
	@Override
	protected void release()
	{
		if(null != mHeadsetReceiver)
		{
				// The receiver is unregistered before the looper quits, so no new broadcast
				// targets the stopping thread. The thread is not waited for: a plug it is handling
				// waits for this controller's lock, which the caller holds, and then finds the
				// controller closed.
				unresisterHeadsetPlugReceiver(mContext, mHeadsetReceiver);
				if(null != mHeadsetThread){
					
					mHeadsetThread.getLooper().quit();
				}
				
				mHeadsetHandler=null;
				mHeadsetThread=null;
				mHeadsetReceiver=null;
		}
		
		// Focus is given up even when no receiver was registered.
		abandonAudioFocus();
		super.release();
	}
	
	@Override
	public synchronized int Send(byte packType,byte[] data){
		// The open check comes first, so a closed controller never requests focus.
		if(!mHaveOpened){return -7;}
		
		if( !requestAudioFocus()){
			return -9;
		}
		
		return super.Send(packType,data);
	}

	private static final String LOG_FILENAME = "I-CCommControllerEx.txt";
}
