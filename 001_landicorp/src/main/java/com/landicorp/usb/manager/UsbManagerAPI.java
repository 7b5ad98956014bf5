/*
 * Public entry point that ties a UsbDeviceDriver to a parser thread created on each open.
 * openDevice starts a new ParserThread, hands it and the callback to the driver, and then opens
 * the device; on failure it posts message 106 so that the parser thread's looper quits. Outgoing
 * data goes from writeDevice through CommPackage.createCommPacket to writeDevice_hid, which slices
 * the frame into 64-byte reports for the driver. Every public instance method is synchronized on
 * the instance, and isOpened gates opening, closing and both write methods.
 */
package com.landicorp.usb.manager;

import android.content.Context;
import android.os.Message;

import com.landicorp.usb.driver.UsbDeviceDriver;
import com.landicorp.usb.parser.CommPackage;
import com.landicorp.usb.parser.ParserThread;
import com.landicorp.usb.util.BytesUtil;
import com.landicorp.usb.util.Logger;

import java.util.Map;

public class UsbManagerAPI {
	private static final Logger logger = Logger.getLogger("[UsbManagerAPI]");
	private static final String libVersion = "1.1.4.0701";
	/**
	 * This field is static, so each new instance overwrites the context held for all instances.
	 */
	private static Context mContext = null;

	public UsbManagerAPI(Context ctx){
		mContext = ctx;
		mUsbDeviceDriver = new UsbDeviceDriver(ctx);
	}

	private UsbDeviceDriver mUsbDeviceDriver = null;	
	private ParserThread mParserThread = null;	
	private boolean isOpened = false;
	/**
	 * This is the number of payload bytes per USB report; with the leading length byte each report
	 * is 64 bytes.
	 */
	private static final int PACKET_LEN = 63;	
	private void setContext(Context context) {
		if (mUsbDeviceDriver != null) {
			mUsbDeviceDriver = new UsbDeviceDriver(context);
		}
	}

	public static String getLibVersion(){
		return libVersion;
	}
	/**
	 * 搜索绑定的USB设备
	 * @param nameType true 获取USB详细信息，如VID，PID  false 只获取DeviceName
	 * @return Map<String,String> key device name
	 */
	public synchronized Map<String,String> StartDiscovery(boolean nameType) {
		return mUsbDeviceDriver.searchDevice(nameType);
	}
	
	/**
	 * 打开USB设备
	 * 当只连接一个USB设备时，调用此方法即可打开设备
	 * @param cb - 打开设备后数据会通过接口返回
	 * @param pm - 所需要打开usb设备模式
	 *             MODE_HID 以64个字节发送数据
	 *             MODE_TLV 以命令方式传输包
	 * @return 0 连接成功 其他值 连接失败
	 */
	
	public synchronized int openDevice(UsbCallback cb, ParserThread.UsbMode pm){
		logger.debug("openDevice | mode: " + pm + ", callback: " + cb);
		int result = 0;
		// A second open while already open returns success without starting another parser thread.
		if(isOpened){
			logger.debug("UsbManager has opened");
			return 0;
		}
		mParserThread = new ParserThread(cb, pm);
		// The thread is started before anything asks for its handler, because getHandler blocks
		// until run() has created it.
		mParserThread.start();
		mUsbDeviceDriver.setParserThread(mParserThread);		
		mUsbDeviceDriver.setCallback(cb);
		result = mUsbDeviceDriver.openDeviceUSB();
		if(result != 0) {
			logger.error("openDevice | open failed, ret: " + result);
			// 106: 让 parser 线程退出
			Message.obtain(mParserThread.getHandler(), 106).sendToTarget();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return result;
		}
		isOpened = true;
		logger.debug("openDevice | UsbManager open successful");
		return result;
	}
	
	/**
	 * 打开特定USB设备
	 * 当连接多个USB设备时，此方法会根据传入的设备名称打开设备
	 * 若找不到该设备，打开失败
	 * @param identifier - 设备唯一标识符
	 * @param cb - 打开设备后数据会通过接口返回
	 * @param pm - 所需要打开usb设备模式
	 *             MODE_HID 以64个字节发送数据
	 *             MODE_TLV 以命令方式传输包
	 * @return 0 连接成功 其他值 连接失败
	 */
	public synchronized int openDevice(String identifier, UsbCallback cb, ParserThread.UsbMode pm){
		logger.debug("openDevice | mode: " + pm + ", callback: " + cb + ", identifier: " + identifier);
		if(isOpened){
			logger.debug("UsbManager has opened");
			return 0;
		}
		int ret = 0;		
		mParserThread = new ParserThread(cb, pm);
		mParserThread.start();
		mUsbDeviceDriver.setParserThread(mParserThread);		
		mUsbDeviceDriver.setCallback(cb);
		ret = mUsbDeviceDriver.openDeviceUSB(identifier);
		if(ret != 0) {
			logger.error("openDevice | open failed, ret: " + ret);
			Message.obtain(mParserThread.getHandler(), 106).sendToTarget();			
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return ret;
		}
		isOpened = true;
		logger.debug("openDevice | UsbManager open successful");
		return ret;
	}

	/**
	 * 关闭设备接口
	 */
	
	public synchronized int closeDevice(){
		logger.debug("closeDevice");
		int ret = 0;
		if(isOpened == false){
			logger.debug("UsbManager is not open");
			return 0;
		}
		// The driver is closed first and the parser looper is told to quit afterwards. The close
		// result is returned as is, and isOpened is cleared whatever it was.
		ret = mUsbDeviceDriver.closeDeviceUSB();
		Message.obtain(mParserThread.getHandler(), 106).sendToTarget();			
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		isOpened = false;
		
		return ret;
	}

	/**
	 * 发送命令接口
	 * 通过该方法，将标准协议命令发送到设备，由tlvType、tlvLength、tlvData
	 * 这三个参数组成标准协议命令格式，命令将会经过新的帧封装，然后再通过USB传送出去
	 * @param tlvType tlv类型
	 * @param tlvLength tlv长度
	 * @param tlvData tlv数据
	 * @param timeOut 超时时间:单位为毫秒
	 * @return 0 发送成功 小于0 发送失败
	 */
	
	public synchronized int writeDevice(byte tlvType, int tlvLength, byte[] tlvData, int timeOut){
		logger.debug("writeDevice | tlvType: " + tlvType + ", tlvLength: "
				+ tlvLength + ", tlvData: "
				+ BytesUtil.toHexString(tlvData) + ", timeOut: " + timeOut);
		if(isOpened == false){
			logger.debug("UsbManager is not open");
			return -1;
		}
		// Only the first tlvLength bytes are copied. A tlvLength larger than tlvData.length throws
		// ArrayIndexOutOfBoundsException, and a negative one throws NegativeArraySizeException.
		byte[] sendData = new byte[tlvLength];
		for(int i = 0; i < tlvLength; i ++){
			sendData[i] = tlvData[i];
		}
		byte[]sendbuf = CommPackage.createCommPacket(tlvType, sendData);
		// The result is writeDevice_hid's: 0 on success, -1 when not open, or -2 when a report
		// write fails.
		int ret = writeDevice_hid(sendbuf, timeOut);
		logger.debug("writeDevice | writeDevice_hid, ret: " + ret);
		return ret;
	}

	/**
	 * 发送原始数据接口
	 * @param data 原始数据
	 * @param timeOut 超时时间:单位为毫秒
	 * @return	写成功返回0, 其他情况返回小于0的值
	 */
	
	public synchronized int writeDevice_hid(byte[] data, int timeOut) {
		logger.debug("writeDevice_hid | data: " + BytesUtil.toHexString(data) + ", timeout: " + timeOut);
		if(isOpened == false){
			logger.debug("UsbManager is not open");
			return -1;
		}
		// This is a ceiling division. For example, 130 bytes gives 130/63 = 2 with remainder 4, so
		// 3 reports carry 63, 63 and 4 bytes. An empty array gives 0 reports, and the method
		// returns 0 without writing.
		int iPacketNum = data.length / PACKET_LEN;
		iPacketNum = (data.length % PACKET_LEN == 0) ? iPacketNum : iPacketNum + 1;
		int rwPos = 0;
		int dataSize = 0;
		
		for (int i = 0; i < iPacketNum; i++) {
			if (data.length - rwPos >= PACKET_LEN) {
				dataSize = PACKET_LEN;
			}else{
				dataSize = data.length - rwPos;
			}
			// Every report is 64 bytes: byte 0 holds the payload size and unused tail bytes stay
			// zero. This is the same length-prefixed layout that ParserHandler.parseData expects
			// for received reports.
			byte[] buf = new byte[PACKET_LEN + 1]; 
			buf[0] = (byte)dataSize;
			System.arraycopy(data, rwPos, buf, 1, dataSize);
			logger.debug("writeDevice_hid, write dataSize: " + dataSize + " bytes.");
			int ret = mUsbDeviceDriver.writeUsbDevice(buf, buf.length, timeOut);
			// A failed report stops the loop with -2; reports already written stay sent.
			if (ret <= 0) {
				logger.error("writeDevice_hid, write error: " + ret);
				return -2;
			}else{
				logger.debug("writeDevice_hid, write data: " + "["+BytesUtil.toHexString(buf)+"]" + " success!");
			}
			rwPos = rwPos + dataSize;			
		}
		return 0;
	}
}
