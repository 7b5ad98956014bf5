/*
 * Replaces the bit segments with single-channel sine shapes of moduleWidth samples: a full cycle
 * for 1 and a half cycle for 0, with each _2 the negation of its _1.
 */
package com.landicorp.robert.comm.encode;

import com.landicorp.robert.comm.setting.CSetting;

public class SineEncode extends SquareEncode {

	public SineEncode(CSetting settings) {
		super(settings);
	}
	

	@Override
	protected void initWaveBuffer(int moduleWidth) {
		// With moduleWidth 4, bit1_1 is 0, 32767, 0, -32767.
		if(moduleWidth < 4){//请保持每个模块至少4个点以上
			throw new IllegalArgumentException("SineEncode Exception:NOT SUPPORT ARGUMENTS [moduleWidth = "+moduleWidth+"]");
		}
		bit1_1 = new short[moduleWidth];
		bit1_2 = new short[moduleWidth];
		bit0_1 = new short[moduleWidth];
		bit0_2 = new short[moduleWidth];
		for(int i=0;i<moduleWidth;i++){
			bit1_1[i] = (short) (Short.MAX_VALUE*Math.sin(Math.PI*2*((double)i/moduleWidth)));
			bit1_2[i] = (short)-bit1_1[i];
		}
		for(int i=0;i<moduleWidth;i++){
			bit0_1[i] = (short) (Short.MAX_VALUE*Math.sin(Math.PI*((double)i/moduleWidth)));
			bit0_2[i] = (short)-bit0_1[i];
		}
		
	}
	
}
