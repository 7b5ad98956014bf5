/*
 * Carries an int error type beside the message. setErrorType sets it after construction, toString
 * shows it, and it stays 0 until set.
 */
package com.landicorp.liu.comm.api;

/**
 * A Bluetooth frame that does not parse; the type is one of FrameUtil.FRAME_*_ERROR.
 */
public class FrameParseException extends Exception {

    private int mErrorType = 0;

    public FrameParseException(String message) {
        super(message);
    }

    public void setErrorType(int type) {
        mErrorType = type;
    }

    @Override
    public String toString() {
        return super.toString() + " (error type " + mErrorType + ")";
    }
}
