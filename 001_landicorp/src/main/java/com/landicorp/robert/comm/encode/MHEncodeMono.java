/*
 * Single-channel variant of MHEncode with the same framing and bit choice. Each bit segment holds
 * moduleWidth samples with every index filled, ACEncodeBit checks the sample just before iPos to
 * pick the variant, and LengthOfEncodeData drops the factor of two.
 */
package com.landicorp.robert.comm.encode;

import com.landicorp.robert.comm.setting.CSetting;

/**
 * 依据协议实现的单声道编码
 */
public class MHEncodeMono extends MHEncode {
	public MHEncodeMono(CSetting settings) {
		super(settings);
		
	}

	@Override
	protected void initWaveBuffer(int moduleWidth){
		if(moduleWidth < 2){
			throw new IllegalArgumentException("SineEncodeForProtocol Exception:NOT SUPPORT ARGUMENTS [moduleWidth = "+moduleWidth+"]");
		}
		int monoModileWidth = moduleWidth ;
		bit1_1 = new short[monoModileWidth];
		bit1_2 = new short[monoModileWidth];
		bit0_1 = new short[monoModileWidth];
		bit0_2 = new short[monoModileWidth];
		for(int i=0;i<monoModileWidth;i++){
			bit1_1[i] = (short) (Short.MAX_VALUE*Math.sin(Math.PI*1.5 + Math.PI*2*((double)i/monoModileWidth)));
			bit1_2[i] = (short) (Short.MAX_VALUE*Math.sin(Math.PI*0.5 + Math.PI*2*((double)i/monoModileWidth)));
		}
		for(int i=0;i<monoModileWidth;i++){
			bit0_1[i] = (short) (Short.MAX_VALUE*Math.sin(Math.PI*1.5 + Math.PI*((double)i/monoModileWidth)));
			bit0_2[i] = (short) (Short.MAX_VALUE*Math.sin(Math.PI*0.5 + Math.PI*((double)i/monoModileWidth)));
		}
		
	}

	@Override
	protected int ACEncodeBit(short[] lpAudioBuf, int iPos, int bitVal)
	{
		if(BIT0 != bitVal)//1
		{
			short[] bit1 = bit1_1 ;
			// Without interleaving, iPos-1 is the previous sample. At iPos 0, the segment starting
			// at -MAX is used.
			if(iPos > 0){
				if(lpAudioBuf[iPos-1]>0){
					bit1 = bit1_2 ;
				}
			}
			System.arraycopy(bit1, 0, lpAudioBuf, iPos, bit1.length);
			iPos = iPos + bit1.length ;
		}else{
			short[] bit0 = bit0_1 ;
			if(iPos > 0){
				if(lpAudioBuf[iPos-1]>0){
					bit0 = bit0_2 ;
				}
			}
			System.arraycopy(bit0, 0, lpAudioBuf, iPos, bit0.length);
			iPos = iPos + bit0.length ;
		}
		
		return iPos;
	}
	
	@Override
	protected int FillLeadGuideData(short[] lpAudioBuf, int iPos)
	{
		byte[] preData = new byte[8];
		
		iPos = ACEncodeByteStream(lpAudioBuf, iPos, preData, preData.length);
		
		//Fill Static Header Data
		//11001001
		byte[] startData = new byte[1];
		// The lead-in matches MHEncode: 64 zero bits, then HEAD.
		startData[0] = HEAD;
		iPos = ACEncodeByteStream(lpAudioBuf, iPos, startData, startData.length);
		return iPos;
	}

	@Override
	public int LengthOfEncodeData(byte[] data) {
		// A 3-byte payload with moduleWidth 10 needs 20*8*10 = 1600 samples.
		return (8+1+data.length+8)*8*moduleWidth ;
	}
}
