/*
 * Runs an audio-link self test that walks an ordered list of parameter groups until one of them
 * works end to end. initTestEnvironment must run first: it fills the random test frame, the sample
 * rates to try and the groups, and sizes the progress range. overallTestTask then loads each group
 * into mCommParam and calls tryOpen, tryOpenDevice and tryExchangeDataOverallTest in turn. It
 * stops at the first group whose exchange returns 0, or at any -2. onData is the controller
 * callback (tryOpen passes this adapter to mController.Open); it wakes the waiting exchange and
 * marks success only for a reply starting with bytes 0x90, 0x00.
 */
package com.landicorp.robert.comm.adapter;

import android.content.Context;

import com.landicorp.robert.comm.control.CCommController;
import com.landicorp.robert.comm.setting.AudioCommParam;
import com.landicorp.util.Logger;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class AudioMHCommAdapter extends AudioCommAdapter {
	//发送数据测试最大值
	protected final static short TEST_SEND_SIZE_MAX=100;
	//接收数据测试最大值
	protected final static short TEST_RECV_SIZE_MAX=236;
	//支持的最大帧长
	protected final static short TEST_SUPPORT_SIZE_MAX=236;
		
	//测试发送的数据
	protected byte[] mTestSendData;
	
	/**
	 * Filled in test order by initTestEnvironment and read in that same order by overallTestTask;
	 * it stays null until initTestEnvironment runs.
	 */
	protected List<MHCommTestParam> mMHCommTestParamList;//设置的总参数参数;
	
	/**
	 * One parameter group. Every field starts at its PARAM_1 value, so a group only sets the
	 * fields it changes: group 7, for example, sets Voltage and RecvBaud and keeps SendBaud 3675
	 * and SendVolume 1.
	 */
	protected class MHCommTestParam{
		public final static float PARAM_1_SEND_VOLUME=1f;
		public final static float PARAM_2_SEND_VOLUME=0.4f;
		
		public final static int PARAM_1_SEND_BAUDRATE=3675;
		public final static int PARAM_2_SEND_BAUDRATE=2500;
		
		public final static int PARAM_1_OUTPUT_VOLTAGE=0;
		public final static int PARAM_2_OUTPUT_VOLTAGE=1;
		public final static int PARAM_3_OUTPUT_VOLTAGE=2;
		public final static int PARAM_4_OUTPUT_VOLTAGE=3;
		
		public final static int PARAM_1_RECV_BAUDRATE=3675;
		public final static int PARAM_2_RECV_BAUDRATE=2500; 
		public final static int PARAM_3_RECV_BAUDRATE=1800; 
		public float SendVolume=PARAM_1_SEND_VOLUME; //发送功率
		public int SendBaud=PARAM_1_SEND_BAUDRATE;//发送波特率
		public int Voltage=PARAM_1_OUTPUT_VOLTAGE; //输出电压 
		public int	RecvBaud=PARAM_1_RECV_BAUDRATE; //接收波特率
	    /**
	     * Final, so every group asks for the same 236-byte receive frame.
	     */
	    public final int FrameLength=TEST_SUPPORT_SIZE_MAX; //接收数据帧长 
		
	}
	
	public AudioMHCommAdapter(CCommController controller,Context cx) {
		super(controller, cx);
	}
	
	@Override
	protected void initTestEnvironment()
	{
		
		// Every group's exchange sends this same 100-byte array; only its first three bytes are
		// fixed, and the rest is random per initTestEnvironment call.
		mTestSendData=new byte[AudioMHCommAdapter.TEST_SEND_SIZE_MAX];
		//	创建随机源
		SecureRandom rd = new SecureRandom();
		rd.nextBytes(mTestSendData);
		mTestSendData[0]=(byte)0xE5; //固定首字节
		mTestSendData[1]=0x03; //加密配置第二位不能为0和1
		mTestSendData[2]=0x61; //加密配置第3位不能为0和1
		
		// tryOpen tries these rates in this order. After the first successful open, the list is
		// cut down to that one rate.
		mSampleFrequencyList.add(44100);
		mSampleFrequencyList.add(48000);
		mSampleFrequencyList.add(22050);
		mSampleFrequencyList.add(96000);
		mSampleFrequencyList.add(50000);
		mSampleFrequencyList.add(32000);
		mSampleFrequencyList.add(47250);
		mSampleFrequencyList.add(50400);

		//初试化量要测试的参数,增加新的参数的测试在这里设置，测试顺序与这里设置的顺序一致
		mMHCommTestParamList=new ArrayList<MHCommTestParam>();
		// A fresh object per group, because the list keeps a reference to each one.
		MHCommTestParam cp;
		
		//1
		cp=new MHCommTestParam();
		cp.SendBaud=MHCommTestParam.PARAM_2_SEND_BAUDRATE;
		cp.SendVolume=MHCommTestParam.PARAM_2_SEND_VOLUME;
		cp.Voltage=MHCommTestParam.PARAM_1_OUTPUT_VOLTAGE;
		mMHCommTestParamList.add(cp);
		
		//2
		cp=new MHCommTestParam();
		cp.SendBaud=MHCommTestParam.PARAM_1_SEND_BAUDRATE;
		cp.SendVolume=MHCommTestParam.PARAM_1_SEND_VOLUME;
		cp.Voltage=MHCommTestParam.PARAM_2_OUTPUT_VOLTAGE;
		mMHCommTestParamList.add(cp);
		
		//3
		cp=new MHCommTestParam();
		cp.SendBaud=MHCommTestParam.PARAM_2_SEND_BAUDRATE;
		cp.SendVolume=MHCommTestParam.PARAM_2_SEND_VOLUME;
		cp.Voltage=MHCommTestParam.PARAM_3_OUTPUT_VOLTAGE;
		mMHCommTestParamList.add(cp);
		
		//4
		cp=new MHCommTestParam();
		cp.SendBaud=MHCommTestParam.PARAM_2_SEND_BAUDRATE;
		cp.SendVolume=MHCommTestParam.PARAM_2_SEND_VOLUME;
		cp.Voltage=MHCommTestParam.PARAM_2_OUTPUT_VOLTAGE;
		mMHCommTestParamList.add(cp);

		//5
		cp=new MHCommTestParam();
		cp.SendBaud=MHCommTestParam.PARAM_1_SEND_BAUDRATE;
		cp.SendVolume=MHCommTestParam.PARAM_1_SEND_VOLUME;
		cp.Voltage=MHCommTestParam.PARAM_1_OUTPUT_VOLTAGE;
		mMHCommTestParamList.add(cp);
		
		//6
		cp=new MHCommTestParam();
		cp.SendBaud=MHCommTestParam.PARAM_1_SEND_BAUDRATE;
		cp.SendVolume=MHCommTestParam.PARAM_1_SEND_VOLUME;
		cp.Voltage=MHCommTestParam.PARAM_3_OUTPUT_VOLTAGE;
		mMHCommTestParamList.add(cp);
		

   		//7
		cp=new MHCommTestParam();
		cp.Voltage=MHCommTestParam.PARAM_1_OUTPUT_VOLTAGE;
		cp.RecvBaud=MHCommTestParam.PARAM_2_RECV_BAUDRATE;
		mMHCommTestParamList.add(cp);
    
		
		//8
		cp=new MHCommTestParam();
		cp.Voltage=MHCommTestParam.PARAM_1_OUTPUT_VOLTAGE;
		cp.RecvBaud=MHCommTestParam.PARAM_3_RECV_BAUDRATE;
		mMHCommTestParamList.add(cp);
		
		
		//9
		cp=new MHCommTestParam();
		cp.Voltage=MHCommTestParam.PARAM_2_OUTPUT_VOLTAGE;
		cp.RecvBaud=MHCommTestParam.PARAM_2_RECV_BAUDRATE;
		mMHCommTestParamList.add(cp);
    
		
		//10
		cp=new MHCommTestParam();
		cp.Voltage=MHCommTestParam.PARAM_2_OUTPUT_VOLTAGE;
		cp.RecvBaud=MHCommTestParam.PARAM_3_RECV_BAUDRATE;
		mMHCommTestParamList.add(cp);
		
		
		//11
		cp=new MHCommTestParam();
		cp.Voltage=MHCommTestParam.PARAM_3_OUTPUT_VOLTAGE;
		cp.RecvBaud=MHCommTestParam.PARAM_2_RECV_BAUDRATE;
		mMHCommTestParamList.add(cp);
    
		
		//12
		cp=new MHCommTestParam();
		cp.Voltage=MHCommTestParam.PARAM_3_OUTPUT_VOLTAGE;
		cp.RecvBaud=MHCommTestParam.PARAM_3_RECV_BAUDRATE;
		mMHCommTestParamList.add(cp);
		
		//13
		cp=new MHCommTestParam();
		cp.Voltage=MHCommTestParam.PARAM_4_OUTPUT_VOLTAGE;
		mMHCommTestParamList.add(cp);
		
		//14
		cp=new MHCommTestParam();
		cp.Voltage=MHCommTestParam.PARAM_4_OUTPUT_VOLTAGE;
		cp.SendBaud=MHCommTestParam.PARAM_2_SEND_BAUDRATE;
		cp.SendVolume=MHCommTestParam.PARAM_2_SEND_VOLUME;
		mMHCommTestParamList.add(cp);
		
		// With 14 groups the total is 14*22+1 = 309. The first group reports 1 after open, 2 after
		// the device check and 20 after the exchange, then 22 at the end of its slot.
		mCurrentTestProgress=0;
		//每组参数测试占用的进度
		mOneTestProgress=22;
		
		//加1是为了UI显示能完成，仅此意义
		mTotalTestProgress=mMHCommTestParamList.size()*mOneTestProgress+1;
		
	}
	
	@Override
	protected int overallTestTask()
	{
		// Also the value returned when the group list is empty.
		int iRet = -1;
		int iProgress=0;
		mIsLaunchFlag=true;
		for(MHCommTestParam cp : mMHCommTestParamList)
		{
			// Every group sets all five fields, so no value carries over from the previous group.
			mCommParam.XCP_setSendBaud((short)cp.SendBaud);
			mCommParam.XCP_setVoltage((short)cp.Voltage);
			mCommParam.XCP_setSendVolume(cp.SendVolume);
			mCommParam.XCP_setRecvBaud((short)cp.RecvBaud);
			mCommParam.XCP_setFrameLength((short)cp.FrameLength);
			
			iProgress=0;
			
			//open
			iRet = tryOpen(mCommParam);
			iProgress++;
			mCommAdaptListenHandler.SendMessageForProgress(mCurrentTestProgress+iProgress, mTotalTestProgress);
			if( 0 == iRet )
			{
				//打开成功之后测试设备种类
				iRet = tryOpenDevice(mCommParam);
				iProgress++;
				mCommAdaptListenHandler.SendMessageForProgress(mCurrentTestProgress+iProgress, mTotalTestProgress);
				if(0 == iRet)
				{
					// Cleared only once a device has answered, just before the data exchange.
					mIsLaunchFlag=false;
					iRet = tryExchangeDataOverallTest(mCommParam);
					if(0 == iRet)
					{
						// Success returns at once, without moving the progress to the end of this
						// group's slot.
						return 0;
					}
				}
			}
			// Reached for a group that failed at any step; the progress jumps to the end of its
			// 22-unit slot, e.g. from 0 to 22 after the first group.
			mCurrentTestProgress+=mOneTestProgress;
			mCommAdaptListenHandler.SendMessageForProgress(mCurrentTestProgress, mTotalTestProgress);
			
			// -2 ends the whole test. Any other failure moves on to the next group, so when none
			// succeed the last group's code is returned.
			if(-2 == iRet)
			{
				return iRet;
			}
		}
		return iRet;
	}
	
	@Override
	protected int tryExchangeDataOverallTest(AudioCommParam commParam)
	{
		int iRet=0;
		byte[] exchangeData;
		
		exchangeData = mTestSendData;

		Logger.shareInstance().writeLog(LOG_FILENAME, "tryExchangeDataOverallTest:test frame len = "+exchangeData.length);

		// tp carries this group's parameters into tryExchangeDataTest, and its toString and
		// parameters are reported in the result messages below.
		TestParam tp = new TestParam();

		tp.mAudioCommParam = commParam.clone();
		
		//尝试发送数据
		mCommAdaptListenHandler.SendMessageForInfo("Try test exchange data.",commParam.clone());

		iRet=tryExchangeDataTest(exchangeData, tp);

		// An absolute position within this group's slot, sent whatever the result: 20 of 309 for
		// the first group.
		mCommAdaptListenHandler.SendMessageForProgress(mCurrentTestProgress+20, mTotalTestProgress);
		// -2 and -1 are reported and returned. Any other nonzero code is only logged and passed
		// back unchanged, and overallTestTask then moves on as for a failure.
		switch(iRet){
		case -2:
			mCommAdaptListenHandler.SendMessageForInfo("Test exchange data interrupted,"+tp.toString(),tp.mAudioCommParam.clone());
			break;
		case -1:
			mCommAdaptListenHandler.SendMessageForInfo("Test exchange data fail,"+tp.toString(),tp.mAudioCommParam.clone());
			break;
		case 0:
			mCommAdaptListenHandler.SendMessageForInfo("Test exchange data success,"+tp.toString(),tp.mAudioCommParam.clone());

			return iRet;
		default:
			Logger.shareInstance().writeLog(LOG_FILENAME, "tryExchangeDataOverallTest : tryExchangeDataTest return value error : "+iRet);
		}
		return iRet;
	}

	@Override
	protected int tryOpen(AudioCommParam acp){
		
		for(Integer sf : mSampleFrequencyList)
		{
			// Checked before each rate, so an interrupt takes effect after at most one open
			// attempt.
			if(mInterrupted)
			{
				return -2;
			}
			// Integer division: a rate is skipped when it is less than twice the send baud. With
			// the current lists the lowest ratio is 22050/3675 = 6, so no rate is skipped.
			if( (sf/acp.XCP_getSendBaud()) < 2 )
			{
				continue;
			}
			// Playback and recording always use the same rate.
			acp.XCP_setPlaySampleFrequency(sf);
			acp.XCP_setRecordSampleFrequency(sf);
			//尝试打开通道
			mCommAdaptListenHandler.SendMessageForInfo("Try open controller.",acp.clone());

			if(0 == mController.Open(acp,mContext,this, CCommController.CommProject.PRJ_COMM_MH) ){
				mCommAdaptListenHandler.SendMessageForInfo("Open controller success.",acp.clone());
				Logger.shareInstance().writeLog(LOG_FILENAME, "try open success."+sf);
				//恢复为试验成功的采样频率
				mSampleFrequencyList.clear();
				mSampleFrequencyList.add(sf);
				return 0;
			}
		}
		
		// Reached when every rate was either skipped or failed to open.
		mCommAdaptListenHandler.SendMessageForInfo("Open controller failure.",acp.clone());
		return -1;
	}
	@Override
	public void onData(byte[] data) {			
		Logger.shareInstance().writeLog(LOG_FILENAME, "onData");
		// mWaitLock guards mWaitFlag and mDataFlag; data that arrives while nothing waits is only
		// logged.
		synchronized(mWaitLock){
			if(mWaitFlag){
				Logger.shareInstance().writeLog(LOG_FILENAME, "onData len = "+(data==null?0:data.length));
				// Cleared first, so a reply that is null, shorter than three bytes or not starting
				// with 0x90 0x00 counts as a failure.
				mDataFlag=false;

				if(data!=null&&data.length>2&&data[0]==(byte)0x90&&data[1]==(byte)0x00) //response"9000"
				{
					Logger.shareInstance().writeLog(LOG_FILENAME, "onData : response ok");
					
					mDataFlag=true;
				}
				
				// Wakes the waiter for any reply, whether or not it matched.
				signalfor();
			}
		}
	}

	private static final String LOG_FILENAME="W-AudioMHCommAdapter.txt";

}
