/*
 * Owns a Looper thread whose ParserHandler parses received USB data. run() prepares the looper,
 * creates the handler and then releases the latch. Because of that order, getHandler blocks its
 * callers until the thread has started and the handler exists.
 */
package com.landicorp.usb.parser;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.landicorp.usb.driver.ReadThread;
import com.landicorp.usb.manager.UsbCallback;

import java.util.concurrent.CountDownLatch;

public final class ParserThread extends  Thread{

	public enum UsbMode {
		MODE_HID,
		MODE_TLV
	}

	private static final String TAG = "UsbManager_ParserThread";
	private UsbCallback callback = null;		
	private ReadThread mReadThread = null;
	public void setReadThread(ReadThread rd){
		Log.d(TAG, "setReadThread");	
		mReadThread = rd ;
	}
	private UsbMode mUsbMode = UsbMode.MODE_TLV;
	private final CountDownLatch handlerInitLatch;
	private Handler handler;
	public ParserThread(UsbCallback cb, UsbMode pm) {
		handlerInitLatch = new CountDownLatch(1);
		callback = cb;
		mUsbMode = pm;
	}

	/**
	 * Calling this before start() blocks indefinitely. If the wait is interrupted before run() has
	 * created the handler, it returns null.
	 */
	public Handler getHandler() {
		try {
			handlerInitLatch.await();
		} catch (InterruptedException ie) {
			// Should continue here
		}
		return handler;
	}

	@Override
	public void run() { 		
		Log.d(TAG, "ParserThread run");				 		 
		Looper.prepare();
		// mReadThread is read only here, so setReadThread reaches the handler only if it is called
		// before start().
		handler = new ParserHandler(callback, mUsbMode, mReadThread);
		handlerInitLatch.countDown();
		Looper.loop();
		Log.d(TAG, "ParserThread exit");
	}
}
