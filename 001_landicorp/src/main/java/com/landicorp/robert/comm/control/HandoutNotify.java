/*
 * Mutable holder with public fields. CCommController puts one in its notify queue for each ACK,
 * NAK or abort.
 */
package com.landicorp.robert.comm.control;

/**
 * A notice for the thread that sends frames, shaped like a Message: what the notice is, two
 * numbers and an object.
 */
public class HandoutNotify {
	public int what;
	public int arg1;
	public int arg2;
	public Object obj;

	public HandoutNotify(int what, int arg1, int arg2, Object obj) {
		this.what = what;
		this.arg1 = arg1;
		this.arg2 = arg2;
		this.obj = obj;
	}
}
