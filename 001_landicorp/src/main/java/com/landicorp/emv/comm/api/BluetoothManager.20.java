package com.landicorp.emv.comm.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.CommData;
import com.landicorp.liu.comm.api.CommFrame;
import com.landicorp.liu.comm.api.FrameUtil;
import com.landicorp.liu.comm.api.ResultCode;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;

/**
 * Bluetooth transport for a framed protocol. Each sent frame waits for an ACK and is resent on
 * NAK, wrong ACK or timeout. Received data frames are ACKed and deduplicated by frame number. The
 * device states handled here are 0 (disconnected), 2 (connected), 3 (sending), 4 (receiving), 5
 * (cancel) and 6 (shutdown). commMode 0 is master-slave and 1 is duplex.
 */
@SuppressLint("DefaultLocale")
public class BluetoothManager extends CommunicationManagerBase
{

	private static Context mContext=null;
	private Lock mSendingLock=null;
	private boolean mOpenState=false;
	private boolean mSendingState=false;
	private boolean mSetupConnectionSuccess = false;
	private ConditionVariable mSetupConnectionCondition=null;
	private ConditionVariable mShutDownCondition=null;
	private int mCancelCount=0;
	private int mShutDownCount=0;
	/**
	 * Ack wait in ms used by WaitAckTimeoutTask; the cancel and shutdown retries set it back to
	 * 1000.
	 */
	private long mAckTimeout=1000;
	private CommunicationCallBack mCallback=null;
	private HandlerThread broadcastThreadConnect=null;
	private boolean ConnectStateReceiverRegistered=false;
	private boolean lrcError = false;
	private boolean lastStateIsConnected=false;
	private SetupConnectionThread mSetupConnectionThread = null;
	private ExchangeThread mExchangeThread = null;
	private CtrlThread mCtrlThread = null;
	private Handler mCtrlHandler = null;
	private UnpackDataThread mUnpackDataThread=null;
	private Handler mUnpackDataHandler=null;
	private int repeatCount = 0;
	private int repeatCount_wrongACK = 0;
	private ConditionVariable mDownloadSendCondVar = null;
	private CommData commdata=null;
	/**
	 * 75536 is above 0xFFFF, so no 16-bit frame number can equal the starting value, and the first
	 * data frame is never taken as a repeat.
	 */
	private int mRcvDataFrameNumNow=75536;
	private int mRcvDataFrameNumLast=75536;
	private String identifiers=null;
	private boolean reconnected=false;
	private int reconnectSendRepeatCount=0;
	private Timer mWaitAckTimeoutTimer=null;
	private Timer mWaitDataTimeoutTimer=null;
	private long mTransferTimeStart=0;
	private int commMode=-1;
	private boolean isExchanging=false;
	private static final byte  STX = (byte) 0x02;
	private boolean mCanSendFlag=false;
	private int mDeviceState_temp=-1;
	private FrameState curUnpackState=FrameState.STX;
	private ArrayList<Byte> rawDataList = new ArrayList<Byte>();
	private ArrayList<Byte> dataList = new ArrayList<Byte>();
	private CommFrame commFrame=null;
	private byte calcLRC  = 0;
	private Object unpackObjectLock_data = new Object();
	private Object reconnectObjectLock = new Object();
	private FrameUtil frameUtil=new FrameUtil();
	private ConditionVariable mDownLoadCondition = null;
	private byte[] downloadRcvData=new byte[512];
	private int downloadRcvLen = 0;
	private boolean downloadFlag = false;
	private boolean downloadSendFramFlag = false;
	private DownloadCallback dlCallback = null;
	private DownLoadState mDownloadState = DownLoadState.DOWNLOAD_START;

	/**
	 * Outcome for the download waiter. It is always set before mDownLoadCondition is opened.
	 */
	private enum DownLoadState {
		DOWNLOAD_START, DOWNLOAD_END, DOWNLOAD_SEND_OK, DOWNLOAD_RECEIVE, DOWNLOAD_TIMEOUT, DOWNLOAD_ERROR,
	};

	/**
	 * Parser position within an incoming frame; a format error puts it back to STX.
	 */
	private enum FrameState
	{
		STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX
	};

	/**
	 * One-shot ack timer. Every send schedules a new instance mAckTimeout ms ahead after
	 * cancelling the previous timer, and a matching ACK cancels it.
	 */
	private class WaitAckTimeoutTask extends TimerTask
	{
		@Override
		public void run()
		{
			// Runs on the Timer thread. It holds mSendingLock so that the state check and the post
			// cannot interleave with the control handler. It acts only in state 3; in other states
			// the timeout is dropped.
			mSendingLock.lock();
			if(getDeviceState()==3&&mCtrlHandler!=null){
				// no ACK in time while sending: let the control thread handle it
				BluetoothLog.w("BluetoothCommManager","WaitAckTimeoutTask-send ack timeout error handle event");
				Message updateMessage = mCtrlHandler.obtainMessage();
				updateMessage.arg1=5;
				updateMessage.obj = null;
				updateMessage.sendToTarget();

			}
			mSendingLock.unlock();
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
							case 0:
								mSendingLock.unlock();
								break;
							case 1:
								mSendingLock.unlock();
								break;
							case 2:
								mSendingLock.unlock();
								break;
							case 3: // sending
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
										setDeviceState(4);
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
									else if(repeatCount_wrongACK >= 3)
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
														dlCallback.onDownloadError(-8);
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
									if(repeatCount >= 3)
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
														dlCallback.onDownloadError(-8);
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
							case 4: // receiving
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
										setDeviceState(2);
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
													dlCallback.onDownloadError(-9);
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
													dlCallback.onDownloadError(-9);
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
							case 5: // cancel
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
													dlCallback.onDownloadError(-10);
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
														dlCallback.onDownloadError(-10);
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
							case 6: // shutdown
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
								case 0:
									// mDeviceState_temp records the state at the moment of
									// disconnect. Only this value decides below whether to
									// reconnect.
									mDeviceState_temp=0;
									mSendingLock.unlock();
									break;
								case 1:
									mSetupConnectionSuccess=false;
									mSendingLock.unlock();
									mSetupConnectionCondition.open();
									mDeviceState_temp=1;
									break;
								case 2:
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
									mDeviceState_temp=2;
									mSendingLock.unlock();
									break;
								case 3:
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
									mDeviceState_temp=3;
									break;
								case 4:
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
									mDeviceState_temp=4;
									break;
								case 5:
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
									mDeviceState_temp=5;
									break;
								case 6:
									if(mWaitAckTimeoutTimer!=null){
										mWaitAckTimeoutTimer.cancel();
										mWaitAckTimeoutTimer=null;
									}
									mSendingLock.unlock();
									mShutDownCondition.open();
									mDeviceState_temp=6;
									break;
								default:
									break;
								}

								//reconnect
								if(commMode==0)
								{
									BluetoothLog.w("BluetoothCommManager", "MODE_MASTERSLAVE--mDeviceState_temp ="+mDeviceState_temp);
									if(mDeviceState_temp==3
											||mDeviceState_temp==4)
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
																dlCallback.onDownloadError(-11);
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
														setDeviceState(3);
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
									if(mDeviceState_temp==3)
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
																dlCallback.onDownloadError(-11);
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
														setDeviceState(3);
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
						case 0:
							mSendingLock.unlock();
							break;
						case 1:
							mSendingLock.unlock();
							break;
						case 2:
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
						case 3:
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
							if(repeatCount < 3 && !reconnected)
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
														dlCallback.onDownloadError(-11);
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
											setDeviceState(3);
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
									setDeviceState(0);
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
													dlCallback.onDownloadError(-11);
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
						case 4:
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
											dlCallback.onDownloadError(-100);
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
						case 5:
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
												dlCallback.onDownloadError(-10);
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
						case 6:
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
 }
