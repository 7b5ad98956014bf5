/*
 * Encodes bytes as interleaved two-channel 16-bit audio, with one waveform segment per bit.
 * EncodeData writes eight zero lead bytes, the HEAD byte, the payload and eight zero trailing
 * bytes, and returns the next free position. Each byte goes most significant bit first through
 * ACEncodeByteStream, ACEncodeByte and ACEncodeBit. The constructor derives moduleWidth from the
 * play rates and precomputes the four bit segments, filling only even indices, so odd indices of
 * written segments stay 0. LengthOfEncodeData gives the buffer size EncodeData needs.
 */
package com.landicorp.robert.comm.encode;

import com.landicorp.robert.comm.setting.CSetting;

public class MHEncode extends Encode {
	public static final int BIT0 = 0 ;
	public static final int BIT1 = 1 ;
	protected static final byte HEAD = (byte)0xc9 ;
	protected short[] bit1_1 = null ;
	protected short[] bit1_2 = null ;
	protected short[] bit0_1 = null ;
	protected short[] bit0_2 = null ;
	protected int playBaudRate = 0 ;
	protected int playSampleRate = 0 ;
	protected int moduleWidth = 0 ;
	public MHEncode(CSetting settings){
		this.playBaudRate = settings.getPlayBaudRate();
		this.playSampleRate = settings.getPlaySampleRate() ;
		this.moduleWidth = this.playSampleRate/this.playBaudRate ;
		initWaveBuffer(this.moduleWidth);
	}
	/**
	 * A 1 is a full sine cycle and a 0 a half cycle. The _2 variant, which starts at +MAX, is
	 * picked when the last first-channel sample (at iPos-2) is positive. With moduleWidth 4,
	 * bit0_1 writes -32767, -23169, 0 and 23169 on even indices, so the following bit uses its _2
	 * segment. The segment must fit in the buffer, or arraycopy throws.
	 */
	protected int ACEncodeBit(short[] lpAudioBuf, int iPos, int bitVal) {
		if(BIT0 != bitVal)//1
		{
			short[] bit1 = bit1_1 ;
			if(iPos > 1){
				if(lpAudioBuf[iPos-2]>0){
					bit1 = bit1_2 ;
				}
			}
			System.arraycopy(bit1, 0, lpAudioBuf, iPos, bit1.length);
			iPos = iPos + bit1.length ;
		}else{
			short[] bit0 = bit0_1 ;
			if(iPos > 1){
				if(lpAudioBuf[iPos-2]>0){
					bit0 = bit0_2 ;
				}
			}
			System.arraycopy(bit0, 0, lpAudioBuf, iPos, bit0.length);
			iPos = iPos + bit0.length ;
		}
		
		return iPos;
	}
	
	protected int ACEncodeByte(short[] lpAudioBuf, int iPos, byte byteData)
	{
		int iScan = iPos;
		byte bBit = 0;
		int iLoop = 7;
		
		if(null != lpAudioBuf)
		{
			for(iLoop=7; iLoop >= 0; iLoop--)
			{
				bBit = (byte)((byteData >> iLoop) & 0x01);
				iScan = ACEncodeBit(lpAudioBuf, iScan, bBit);
			}
		}
		
		return iScan;
	}
    
	protected int ACEncodeByteStream(short[] lpAudioBuf, int iPos, byte[] bytedata, int iLen)
	{
		int iLoop = 0;
		int iScan = iPos;
		if(null != lpAudioBuf)
		{
			for
			(
				iLoop = 0; 
				iLoop < iLen;
				iLoop++
			)
			{
				iScan = ACEncodeByte(lpAudioBuf, iScan, bytedata[iLoop]);
			}
		}
		
		return iScan;
	}
	protected int FillLeadGuideData(short[] lpAudioBuf, int iPos)
	{
		byte[] preData = new byte[8];
		
		iPos = ACEncodeByteStream(lpAudioBuf, iPos, preData, preData.length);
		
		//Fill Static Header Data
		byte[] startData = new byte[1];
		startData[0] = HEAD;
		
		iPos = ACEncodeByteStream(lpAudioBuf, iPos, startData, startData.length);
		
		return iPos;
	}
	//补充尾部引导字节
	protected int FillBackGuideData(short[] lpAudioBuf, int iPos){
		byte[] backData = new byte[8];
		
		iPos = ACEncodeByteStream(lpAudioBuf, iPos, backData, backData.length);		
		return iPos;
	}
	
	protected void initWaveBuffer(int moduleWidth){
		// Rejects widths below 2, such as 44100 Hz over 48000 baud, which gives 0.
		if(moduleWidth < 2){//请保持每个模块至少2个点以上
			throw new IllegalArgumentException("SineEncodeForProtocol Exception:NOT SUPPORT ARGUMENTS [moduleWidth = "+moduleWidth+"]");
		}
		int stereoModileWidth = moduleWidth*2 ;
		bit1_1 = new short[stereoModileWidth];
		bit1_2 = new short[stereoModileWidth];
		bit0_1 = new short[stereoModileWidth];
		bit0_2 = new short[stereoModileWidth];
		for(int i=0;i<stereoModileWidth;i+=2){
			bit1_1[i] = (short) (Short.MAX_VALUE*Math.sin(Math.PI*1.5 + Math.PI*2*((double)i/stereoModileWidth)));
			bit1_2[i] = (short) (Short.MAX_VALUE*Math.sin(Math.PI*0.5 + Math.PI*2*((double)i/stereoModileWidth)));
		}
		//bit 0   半个周期
		for(int i=0;i<stereoModileWidth;i+=2){
			bit0_1[i] = (short) (Short.MAX_VALUE*Math.sin(Math.PI*1.5 + Math.PI*((double)i/stereoModileWidth)));
			bit0_2[i] = (short) (Short.MAX_VALUE*Math.sin(Math.PI*0.5 + Math.PI*((double)i/stereoModileWidth)));
		}
	}
	/**
	 * iLen counts shorts across both channels, not sample frames.
	 */
	protected int ACEncodeMuteStream(short[] lpAudioBuf, int iPos, int iLen)
	{
		int iScan = iPos;
		int i = iLen ;
		while(i>0){
			lpAudioBuf[iScan++] = 0 ;	//两个声道一起做填充
			i--;
		}
		return iScan;
	}

	@Override
	public int LengthOfEncodeData(byte[] data) {
		// A 3-byte payload with moduleWidth 10 needs (8+1+3+8)*8*10*2 = 3200 shorts. It uses
		// data.length, so it matches EncodeData only when iLen equals that length.
		return (8+1+data.length+8)*8*moduleWidth*2 ;
	}

	@Override
	public int EncodeData(short[] lpAudioBuf, int iPos, byte[] data, int iLen) {
		int iScan = iPos;
		if(null != lpAudioBuf)
		{
			iScan = FillLeadGuideData(lpAudioBuf, iScan);
			iScan = ACEncodeByteStream(lpAudioBuf, iScan, data, iLen);
			iScan = FillBackGuideData(lpAudioBuf, iScan);
		}
		return iScan;
	}

	@Override
	public int EncodeMuteStream(short[] lpAudioBuf, int iPos, int iLen) {
		return ACEncodeMuteStream(lpAudioBuf, iPos, iLen);
	}


}
