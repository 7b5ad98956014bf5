/*
 * Swaps two factory methods of CSetting: the encoder becomes MHPowerEncode, and the player becomes
 * a stereo PlayThreadEfficient that writes each waveform in one call. Everything else comes from
 * the AudioCommParam through CSetting.
 */
package com.landicorp.robert.comm.setting;

import android.media.AudioFormat;

import com.landicorp.robert.comm.encode.Encode;
import com.landicorp.robert.comm.encode.MHPowerEncode;
import com.landicorp.robert.comm.link.PlayThread;
import com.landicorp.robert.comm.link.PlayThreadEfficient;

/**
 * class: CMHSetting MH设备的音频设置. The data goes out on the first channel, and the second
 * channel carries the wave that powers the device, so playing is stereo.
 */
public class CMHSetting extends CSetting {

	public CMHSetting(final AudioCommParam param) {
		super(param);
	}

	@Override
	public Encode getEncode() {
		return new MHPowerEncode(this);
	}

	@Override
	public PlayThread getPlayThread() {
		return new PlayThreadEfficient(this, AudioFormat.CHANNEL_OUT_STEREO);
	}
}
