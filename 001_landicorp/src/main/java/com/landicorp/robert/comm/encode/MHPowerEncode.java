/*
 * Encodes data on the first channel as MHEncode does, then writes a repeating sine of
 * playSampleRate/2400 samples per cycle into the second channel of the same span.
 */
package com.landicorp.robert.comm.encode;

import com.landicorp.robert.comm.setting.CSetting;
import com.landicorp.util.Logger;

/**
 * 音频输出编码，编码之后在第二声道填充供电波形。
 */
public class MHPowerEncode extends MHEncode {
	public final static String LOG_FILENAME = "I-MHPowerEncode.txt" ;
	
	protected short[] powerAudioBuffer = null;
	private final static int BAUNRATE_POWER = 2400;
	protected short[] power_wave = null;
	
	public MHPowerEncode(CSetting settings){
		super(settings);
		this.playSampleRate = settings.getPlaySampleRate();
		// At 48000 Hz this gives 20 samples per cycle, 40 shorts interleaved, with only odd
		// indices set.
		int powerWidthCount = playSampleRate/BAUNRATE_POWER ;
		int stereoPowerWidthCount = powerWidthCount*2 ;
		power_wave = new short[stereoPowerWidthCount];
		for(int i=0;i<stereoPowerWidthCount;i+=2){
			power_wave[i+1] = (short) (Short.MAX_VALUE*Math.sin(Math.PI*2*((double)i/stereoPowerWidthCount)));
		}
	}
	@Override
	protected void initWaveBuffer(int moduleWidth) {
		super.initWaveBuffer(moduleWidth);
	}
	
	@Override
	public int EncodeData(short[] lpAudioBuf, int iPos, byte[] data, int iLen) {
		int iScan = iPos;
		iScan = super.EncodeData(lpAudioBuf, iPos, data, iLen);
		iPos = ACEncodeMuteStream(lpAudioBuf, iPos, iScan - iPos);
		return iPos;
	}

	/**
	 * EncodeMuteStream dispatches here as well, so it writes the power wave on odd indices and
	 * leaves even ones as they were. The cycle restarts at phase zero on every call.
	 */
	@Override
	protected int ACEncodeMuteStream(short[] lpAudioBuf, int iPos, int iLen)
	{
		if((iLen & 0x01)!=0){
			Logger.shareInstance().writeLog(LOG_FILENAME, "ACEncodeMuteStream iLen is ODD."+iLen);
		}
		int iScan = iPos;
		int i = iScan;
		int iEnd = iScan + iLen;
		int j = 1;
		
		for(i=iScan + 1; i < iEnd; i+=2){//只填充第二声道
			if(j >= power_wave.length){
				j = 1;
			}
			lpAudioBuf[i] = power_wave[j];
			j+=2;
		}
		
		iScan += iLen;
		
		return iScan;
	}

}
