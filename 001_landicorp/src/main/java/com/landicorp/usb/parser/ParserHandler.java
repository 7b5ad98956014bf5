/*
 * Runs on the ParserThread's looper and turns each USB report posted by ReadThread into
 * UsbCallback calls. Message 105 carries a report whose first byte is the payload length, and
 * message 106 quits the looper. In TLV mode the payload bytes are fed to one long-lived
 * CommPackage, so frames may span reports, and iPacketLength accumulates payload bytes to
 * cross-check each decoded TLV length. In HID mode each payload is passed straight to onReceive
 * with type 0 and length 0.
 */
package com.landicorp.usb.parser;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.landicorp.usb.driver.ReadThread;
import com.landicorp.usb.manager.UsbCallback;
import com.landicorp.usb.util.BytesUtil;

import java.util.ArrayList;
import java.util.Arrays;

public class ParserHandler extends Handler {
	private CommPackage mCommPackage;      
	private final UsbCallback callback;    
	private final ReadThread mReadThread;
	/**
	 * Counts payload bytes received since the current frame began. It carries leftover bytes over
	 * after a frame ends and is reset on errors in TLV mode.
	 */
	private int iPacketLength = 0;    
	private static final String TAG = "ParserHandler";
	private ParserThread.UsbMode mUsbMode = ParserThread.UsbMode.MODE_TLV;
	public ParserHandler(UsbCallback cb, ParserThread.UsbMode pm, ReadThread rd){
		mCommPackage = new CommPackage();				
		callback = cb;
		mUsbMode = pm;
		mReadThread = rd;
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
		case 105:
			Log.d(TAG, "MSG_ID_PARSER");
			byte[] data = (byte[]) message.obj;			
			parseData(data);
			break;
		case 106:
			Log.d(TAG, "MSG_ID_QUIT");
			// Quitting ends Looper.loop() in ParserThread.run, so the thread finishes and messages
			// sent afterwards are not handled.
			Looper.myLooper().quit();
			break;

		}
	}
	/**
	 * 解析帧，得到tlv type,tlv length,tlv data
	 * @param data USB 帧数据，第一个字节为有效数据长度
	 */
	private void parseData(byte[] data){
		if(data == null || data.length == 0){
			Log.e(TAG, "parseData data is empty!");
			return ;
		}
		Log.d(TAG, "parseData len: " + data.length + ", data: "
				+ BytesUtil.toHexString(data));		
		// data[0] is a signed byte, so prefixes 0x80 to 0xFF read as negative and fail the range
		// check below.
		int len = data[0];
		// 有效数据长度必须在 1~63 之间
		if (len <= 0 || len > 63) {
			if(mUsbMode == ParserThread.UsbMode.MODE_HID){
				Log.e(TAG, "HID parseData length error");
			}else{
				Log.e(TAG, "TLV parseData length error");
				iPacketLength = 0;
			}
			onErrorCallback(-12);
			return;
		}
		
		// Rejects a prefix larger than the bytes actually received; for example, a prefix of 10 in
		// a 5-byte report fails here.
		if(len > data.length - 1){
			Log.e(TAG, "parseData USB frame len error!");
			onErrorCallback(-3);
			return;
		}
		iPacketLength += len;	
		Log.d(TAG, "total packetlen = " + iPacketLength);
		if (mUsbMode != ParserThread.UsbMode.MODE_HID) {
			Log.d(TAG, "TLV MODE");
			ArrayList<Byte> dataList = new ArrayList<Byte>();
			for (int i = 1; i <= len; i++) {
				dataList.add(data[i]);
			}
			Log.d(TAG, "parseData frame data: " + BytesUtil.toHexString(Arrays
					.copyOfRange(data, 1, data.length)));

			// analyseCommData returns 0 without an error only after emptying dataList, so this
			// loop ends. A return of 1 with bytes left decodes the next frame from the same
			// report.
			while (dataList.size() != 0) {
				int finish = mCommPackage.analyseCommData(dataList);	
				if (finish == 1) {
					Log.d(TAG, "analyse frame finish");
					byte tlvType = mCommPackage.getTLV().getType();
					int tlvLength = mCommPackage.getTLV().getLength();
					byte[] tlvData = mCommPackage.getTLV().getData();
					// 9 is the 6 framing bytes plus the 3-byte TLV header. Example: 2 data bytes
					// arrive in an 11-byte frame, and 11 - 9 = 2. Bytes left after ETX belong to
					// the next frame and are not counted here.
					if (tlvLength != (iPacketLength - dataList.size() - 9)) {
						onErrorCallback(-6);
					} else {
						onReceiveCallback(tlvType, tlvLength, tlvData);
					}
					// Bytes left after ETX already belong to the next frame, so they seed its
					// count.
					iPacketLength = dataList.size();
				} else {
					Log.d(TAG, "analyse frame not finish");
					if (mCommPackage.GetLastError() != 0) {
						Log.e(TAG, "analyseCommData error,errno="
								+ mCommPackage.GetLastError());
						// An error discards the rest of this report and the running count;
						// CommPackage has already reset itself to look for STX.
						iPacketLength = 0;
						dataList.clear();
						onErrorCallback(mCommPackage.GetLastError());
						return;
					}
				}
			}
		} else {
			Log.d(TAG, "HID MODE");
			byte[] tmpData = new byte[len];
			System.arraycopy(data, 1, tmpData, 0, len);				
			onReceiveCallback((byte) 0, 0, tmpData);
			iPacketLength = 0;
		}
	}

	private void onReceiveCallback(byte type, int len, byte[] value) {
		if (callback != null) {
			callback.onReceive(type, len, value);
		}
	}

	private void onErrorCallback(int error) {
		if (callback != null) {
			callback.onError(error);
		}
	}
}
