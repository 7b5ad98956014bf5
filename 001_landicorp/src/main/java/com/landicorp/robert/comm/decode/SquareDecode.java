/*
 * Turns a buffer of recorded 16-bit audio samples into decoded byte frames. DecodeDataStream wraps
 * the samples in a native_WaveData and calls the native Wave2Cmd repeatedly. After each successful
 * call, Bit2Frame reads the shared mCommand buffer as one bit per byte, groups the bits into
 * 11-bit units and turns them into bytes. Frames that decode without error are queued, and
 * GetDecodeResult hands them out one per call. InitDecoder resets mFirst to 1 and clears the
 * pending frame and the queue.
 */
package com.landicorp.robert.comm.decode;

import com.landicorp.robert.comm.setting.CSetting;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class SquareDecode extends Decode{
	/**
	 * Passed to Wave2Cmd. It is 1 only for the first call after InitDecoder and 0 for every later
	 * call, including calls made during later DecodeDataStream runs.
	 */
	protected int mFirst = 1;
	protected int mSamplePerBit = 0;
	protected native_WaveData mNativeWaveData = null;
	protected byte [] mCmdBuffer = new byte[10* 1024];
	protected native_Command mNativeCommand = new native_Command(mCmdBuffer,mCmdBuffer.length);
	protected List<Byte> frame = new ArrayList<Byte>();
	/**
	 * Cleared at the start of every DecodeDataStream, so frames not polled before the next decode
	 * are lost.
	 */
	protected Queue<byte[]> mDecodeResult = new LinkedList<byte[]>();
	public static final int SUCCESS = 0;
	public static final int BIT_LENGTH_ERROR = -6;	//比特流长度不是11的倍数
	public static final int BIT_INVAILEDCHAR_ERROR = -7;	//遇到非01最小传输单元
	public static final int BIT_STX_ERROR = -8;				//比特流起始验证错误
	public static final int BIT_LRC_ERROR = -9;				//比特流LCR验证错误
	public static final int BIT_ETX_ERROR = -10;			//比特流结束比特验证错误
	public static final int BIT_INVALID_DATA = -11;			//解码未成功并且已解析的比特数小于50，判定接收到的是无效的字符
	
	protected final static int TRANS_SUCCESS = 0;
	protected static final int TRANS_ERROR_NOT_OVER = -1;
	protected static final int TRANS_ERROR_ALREADY_OVER = -2;
	protected static final int TRANS_ERROR_HAS_NOISE = -3;
	protected static final int TRANS_ERROR_MALLOC_MEMORY = -4;
	protected static final int TRANS_ERROR_WAVDATA_EXCEED = -5;
	protected static final int TRANS_ERROR_PARAMS_INVALID = -6;
	@Override
	public synchronized void InitDecoder(CSetting settings)
	{
		mFirst = 1;
		mSamplePerBit = settings.getRecordSampleRate()/settings.getRecordBaudRate();
		frame.clear();
		mDecodeResult.clear();
	}
	@Override
	public synchronized int DecodeDataStream(short [] wave)
	{
		byte[] byteStream = null;
		native_WaveData msgdata = new native_WaveData(wave,wave.length,0);
		mDecodeResult.clear();
		// The loop ends only when mDataPos reaches mDataLength, and no Java code here moves it, so
		// progress depends on Wave2Cmd advancing it.
		while(msgdata.mDataPos < msgdata.mDataLength)
		{
			int parseResult = Wave2Cmd(msgdata,mFirst,mNativeCommand);
			mFirst =0;
			switch(parseResult){
			case TRANS_SUCCESS:
				int result = Bit2Frame(mNativeCommand.mCommand, mNativeCommand.mCmdLength, frame);
				if(SUCCESS == result)
				{
					byteStream = new byte[frame.size()];
					int i = 0;
					for (Byte b : frame){
						byteStream[i++] = b;
					}
					mDecodeResult.offer(byteStream);
				}
				// Cleared even when Bit2Frame fails, which drops the bytes it had added before the
				// error.
				frame.clear();
				break;
			// These three codes abort the whole call with an exception, but frames queued earlier
			// in this call stay in mDecodeResult.
			case TRANS_ERROR_PARAMS_INVALID :
				throw new IllegalArgumentException("SquareDecode : TRANS_ERROR_PARAMS_INVALID.");
			case TRANS_ERROR_WAVDATA_EXCEED:
				throw new IllegalArgumentException("SquareDecode : TRANS_ERROR_WAVDATA_EXCEED.");
			case TRANS_ERROR_MALLOC_MEMORY :
				throw new OutOfMemoryError("SquareDecode : TRANS_ERROR_MALLOC_MEMORY.");
			case TRANS_ERROR_ALREADY_OVER:
			case TRANS_ERROR_NOT_OVER :
			case TRANS_ERROR_HAS_NOISE:
				byteStream = null;
				break;
			}
			byteStream = null;
		}
		return mDecodeResult.size();
	}
	@Override
	public synchronized byte[] GetDecodeResult() {
		return mDecodeResult.poll();
	}
	static {
		try {
			System.loadLibrary("landimposaudio");
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
		}
	}
	public class native_WaveData
	{
		public short [] mWaveData;
		public int mDataLength;
		public int mDataPos;
		public native_WaveData(short [] waveData,int dataLength,int dataPos)
		{
			mWaveData = waveData;
			mDataLength = dataLength;
			mDataPos = dataPos;
		}
	}
	public class native_Command
	{
		public byte[] mCommand;
		public int mCmdLength;
		public native_Command(byte[] cmdData,int cmdLength)
		{
			mCommand = cmdData ;
			mCmdLength = 0 ;
		}
	}
	private native int Wave2Cmd( native_WaveData wavdata,int first, native_Command outCommand );
	/**
	 * Decodes 11-bit units: a 0 start bit, eight data bits least significant first, a parity bit
	 * equal to the count of one data bits modulo 2, and a 1 stop bit. It returns SUCCESS or the
	 * first error found, and bytes decoded before an error stay in frameData.
	 */
	public static int Bit2Frame(byte[] data, int length, List<Byte> frameData){
		byte tmpbyte = 0;
		int p = 0;
		int i = 0;
		int fromIndex = 0;
		int actualLength = length;
		byte[] oneByte = new byte[11];
		// Trailing bits are dropped, so 25 bits become 22, which is two units. Fewer than 11 bits
		// leave 0, which gives BIT_LENGTH_ERROR.
		if(length % 11 != 0){ 			//不是11的整倍数
			actualLength = length - (length % 11);	//剔除剩余的比特位
		}
		if(actualLength == 0 || actualLength % 11 != 0){
			return BIT_LENGTH_ERROR;
		}
		int retval = SUCCESS ;
		while(fromIndex < actualLength){
			System.arraycopy(data, fromIndex, oneByte, 0, 11);
			i = 0;
			while(i < oneByte.length){		
				if(i == 0 && oneByte[i] != 0){	//开始比特不是0
					retval = BIT_STX_ERROR;
				}else if(i == 9){	//判断LRC的正确性
					if((p % 2 == 0 && oneByte[i] != 0)
							|| (p % 2 == 1 && oneByte[i] != 1)){
						retval = BIT_LRC_ERROR;
					}
				}else if(i == 10 && oneByte[i] != 1){	//结束比特不是1
					retval = BIT_ETX_ERROR;
				}
				if(retval != SUCCESS ){
					break;
				}
				//校验位不参与计数和取值
				if(i != 9 && oneByte[i] == 1){
					p ++;
					// Position i goes to bit i-1, so data bits 1,0,0,0,0,0,0,0 give 0x01 with p
					// equal to 1 and need parity bit 1. The stop bit at position 10 sets bit 9,
					// which the narrowing to byte discards.
					tmpbyte |= (1 << (i - 1)) ;
				}
				i++;
			}
			if(retval == SUCCESS ){
				frameData.add(tmpbyte);
				tmpbyte = 0;
				p = 0;
			}else{
				//已经发现错误，如果已解析的比特数少于50就放弃这些字节
				if(fromIndex < 50){
					retval = BIT_INVALID_DATA;
				}
				break;
			}
			fromIndex += 11;
		}
		return retval;
	}
}
