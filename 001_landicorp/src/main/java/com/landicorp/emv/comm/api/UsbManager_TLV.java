/*
 * Specializes the HID manager for a TLV-framed USB link. It opens UsbManagerAPI in TLV mode and
 * sends outgoing data as TLV data frames. Incoming frames are routed by type: data frames go to
 * onReceive and message frames to onProgress, each trimmed to iLen bytes. getInstance(Context)
 * creates the single shared instance, and getInstance() only returns it once it exists. Exchange,
 * cancel, close and error handling come from the parent unchanged.
 */
package com.landicorp.emv.comm.api;

import android.content.Context;
import android.util.Log;

import com.landicorp.usb.manager.UsbCallback;
import com.landicorp.usb.manager.UsbManagerAPI;
import com.landicorp.usb.parser.ParserThread;
import com.landicorp.usb.parser.TLV;

public class UsbManager_TLV extends UsbManager_HID implements UsbCallback{
	private static final String TAG = "UsbManager_TLV";
	
	/**
	 * Static field and getter that hide the parent's own, so the value seen depends on which class
	 * name the call uses.
	 */
	private static String libVersion = "1.1.8.1009";
	
	public static String getLibVersion(){
		return libVersion;
	}
	
	private static UsbManager_TLV mManagerInstance = null;

	/**
	 * Protected, so code outside the package obtains the object through getInstance; the parent
	 * constructor already stores the Context.
	 */
	protected UsbManager_TLV(Context context) {
		super(context);
		mContext = context;
	}
	
	
	/**
	 * An existing instance is returned whatever ctx is; with no instance yet, a null ctx returns
	 * null and creates nothing.
	 */
	public static synchronized UsbManager_TLV getInstance(Context ctx)
	{
 		Log.d(TAG, "UsbManager_TLV version=" + libVersion);
		if (mManagerInstance != null)
		{
			return mManagerInstance;
		}
		if (ctx == null)
		{
			return null;
		}
		else
		{
			mManagerInstance = new UsbManager_TLV(ctx);
			return mManagerInstance;
		}
	}
	
	
	/**
	 * Never creates an instance, so it returns null until getInstance(Context) has succeeded once.
	 */
	public static synchronized UsbManager_TLV getInstance()
	{
		if (mManagerInstance != null)
		{
			return mManagerInstance;
		}
		return null;
	}
	
	@Override
	public void onReceive(byte type,int iLen, byte[] recvData)
	{
		Log.d(TAG, "TLV onReceive: suceess! type:[" + type + "]len:[" + iLen + "]data:[" + recvData + "]");
		if(mCallBack == null){
			Log.e(TAG,"TLV onReceive: fail, CallBack is null");
			return;
		}
		
		// Frame types other than data and message are dropped without any callback.
		if (type == TLV.TLV_TYPE_DATA)
		{
			// Copies only the first iLen bytes; for example, iLen 3 in a 64-byte buffer yields a
			// 3-byte array.
			byte[] recvData1 = new byte[iLen];
			for(int i =0;i<iLen;i++){
				recvData1[i] = recvData[i];
			}
			mCallBack.onReceive(recvData1);
			Log.d(TAG, "TLV onReceive recvData=" + recvData1);
			
		}
		else if (type == TLV.TLV_TYPE_MESSAGE)
		{
			byte[] recvData1 = new byte[iLen];
			for(int i =0;i<iLen;i++){
				recvData1[i] = recvData[i];
			}
			mCallBack.onProgress(recvData1);
			Log.d(TAG, "TLV onProgress recvData=" + recvData1);
		}
	}
	
	
	@Override
	public int openDevice(String identifiers, CommunicationCallBack cb,CommunicationMode mode)
	{
		if(mUsbManager == null){
			mUsbManager = new UsbManagerAPI(mContext);
		}
		// Same open sequence as the parent's three-argument form but in TLV mode; the duplex check
		// and the lock come from the parent's four-argument overload that calls this.
		int ret = mUsbManager.openDevice(identifiers, this, ParserThread.UsbMode.MODE_TLV);
		
		if (0 == ret) {
			mOpenFlag = true;
			mCallBack = cb;
			mCommMode = mode;
			Log.d(TAG, "TLV OpenDevice: success");
			mbIsconnected = true;
			return 0;
		} else {
			Log.e(TAG, "TLV OpenDevice: fail, ret=" + ret);
			return ret;
		}
	}
	
	@Override
	protected int WriteDevice(byte[] arrSend){
		// Guards the case where neither discovery nor an open has created UsbManagerAPI yet.
		if(mUsbManager == null){
			Log.e(TAG,"please open first!");
			return -1;
		}
		
		// The payload is sent as a data-type frame whose length field is the array length.
		int ret = mUsbManager.writeDevice(TLV.TLV_TYPE_DATA, arrSend.length, arrSend, TIME_OUT);
		if (ret < 0) {
			Log.e(TAG, "TLV exchangeData: fail, ret=" + ret);
			return ret;
		}
		Log.d(TAG, "TLV exchangeData: success");
		mCallBack.onSendOK();
		return 0;		
	}

	@Override
	public CommunicationManagerBase.DeviceCommunicationChannel getDeviceCommunicationChannel() {
		return DeviceCommunicationChannel.USB_TLV;
	}
	
}
