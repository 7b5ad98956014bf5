package com.landicorp.robert.comm.encode;

/**
 * Turns bytes into audio samples to be played.
 */
public abstract class Encode {

	/**
	 * Writes the waveform of size bytes of data into audioBuf from offset and returns the next
	 * free index.
	 */
	public abstract int EncodeData(short[] audioBuf, int offset, byte[] data, int size);

	/**
	 * Writes size samples of silence from offset and returns the next free index.
	 */
	public abstract int EncodeMuteStream(short[] audioBuf, int offset, int size);

	/**
	 * Number of samples EncodeData writes for data.
	 */
	public abstract int LengthOfEncodeData(byte[] data);
}
