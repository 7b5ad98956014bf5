/*
 * Adds nothing to SquareEncode: the constructor passes the settings on, and all encoding is
 * inherited unchanged.
 */
package com.landicorp.robert.comm.encode;

import com.landicorp.robert.comm.setting.CSetting;

/**
 * 依据协议实现的编码: the square wave of SquareEncode, which already frames each byte with start,
 * parity and stop bits and pads the frame as the link protocol wants.
 */
public class SquareEncodeForProtocol extends SquareEncode {

	public SquareEncodeForProtocol(CSetting settings) {
		super(settings);
	}
}
