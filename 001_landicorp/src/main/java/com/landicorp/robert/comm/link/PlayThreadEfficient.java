/*
 * Overrides only writeWave: the wave goes to writeAudioTrack in one call and the result is
 * ignored, so neither resetCount nor bExit stops a waveform once it has started.
 */
package com.landicorp.robert.comm.link;

import com.landicorp.robert.comm.setting.CSetting;
import com.landicorp.util.StringUtil;

/**
 * Plays each waveform with a single write instead of a track buffer at a time: fewer calls, but a
 * Reset only takes effect from the next waveform.
 */
public class PlayThreadEfficient extends PlayThread {

	public PlayThreadEfficient(final CSetting setting) {
		super(setting);
	}

	public PlayThreadEfficient(final CSetting setting, final int channelConfig) {
		super(setting, channelConfig);
	}

	@Override
	protected void writeWave(short[] wave) {
		byte[] pcm = StringUtil.shortArrayToByteArray(wave);
		writeAudioTrack(pcm, 0, pcm.length);
	}
}
