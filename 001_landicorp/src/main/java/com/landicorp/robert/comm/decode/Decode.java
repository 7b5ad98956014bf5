package com.landicorp.robert.comm.decode;

import com.landicorp.robert.comm.setting.CSetting;

/**
 * Turns recorded audio into received frames.
 */
public abstract class Decode {

	/**
	 * Drops any partial frame and takes the rates from the settings.
	 */
	public abstract void InitDecoder(CSetting settings);

	/**
	 * Decodes one chunk of recorded samples and returns how many frames it completed.
	 */
	public abstract int DecodeDataStream(short[] wave);

	/**
	 * Next completed frame, or null when there is none.
	 */
	public abstract byte[] GetDecodeResult();
}
