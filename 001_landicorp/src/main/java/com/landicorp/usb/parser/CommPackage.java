/*
 * Builds outgoing protocol frames and decodes incoming ones byte by byte. A frame is STX, version
 * 0x01, a two-byte big-endian length, that many TLV bytes, an XOR LRC over the TLV bytes, and ETX.
 * createCommPacket is static and keeps no state. analyseCommData is a state machine whose progress
 * (curFrameState, frameLength, frameLRC, frameDataList) lives in the instance, so a frame may
 * arrive split across calls and one instance must be fed one byte stream in order. After a return
 * of 1, getTLV gives the decoded TLV; after a return of 0, GetLastError tells whether decoding hit
 * an error or simply ran out of bytes.
 */
package com.landicorp.usb.parser;

import android.util.Log;

import com.landicorp.usb.util.BytesUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 通讯帧类，将 TLV 包封装成通讯帧，并解析收到的通讯帧
 **/
public class CommPackage {
	private static final String TAG = "UsbManager_CommPackage";
	private static final byte STX = 0x02;
	private static final byte ETB = 0x17;
	private static final byte ETX = 0x03;
	private enum FrameState{
		STATE_STX,
		STATE_VER,
		STATE_FRAMELENGTH_HI,
		STATE_FRAMELENGTH_LO,
		STATE_FRAMEDATA,
		STATE_FRAMELRC,
		STATE_FRAMEETX
	}

	private byte[] packData = null;
	private byte frameSTX = STX;
	private byte frameETX = 0;
	private byte frameVersion = 0;
	private int frameLength = 0;
	private byte frameLRC = 0;
	private TLV tlvPackage = null;
	private int mError = 0;
	private ArrayList<Byte> frameDataList = new ArrayList<Byte>();
	private FrameState curFrameState = FrameState.STATE_STX;

	private static final byte DEFAULT_VERSION = 0x01;

	public CommPackage() {
	}

	protected int GetLastError(){
		return mError;
	}
	
	/**
	 * Consumes bytes from the front of dataList until a frame ends, an error occurs or the list is
	 * empty. It returns 1 once ETX is matched, leaving any following bytes in dataList for the
	 * next call. On error it sets mError to a value from -1 to -5 and resets to STATE_STX. The
	 * offending byte stays in the list, except for a bad LRC byte, which has already been removed.
	 */
	protected int analyseCommData(ArrayList<Byte> dataList){
		Log.d(TAG, "analyseCommData curFrameState: " + curFrameState + ", dataSize: " + dataList.size());
		int finish = 0;
		while (dataList.size() != 0) {
			switch (curFrameState) {
				case STATE_STX:{
					Log.d(TAG,"STATE_STX");
					if (dataList.get(0).byteValue() != STX) {
						Log.d(TAG,"STX is wrong!");
						mError = -1;
					}else{
						frameSTX = dataList.get(0).byteValue();
						dataList.remove(0);
						
						//帧重新分析需要初始化全部信息
						frameETX = 0x00;
						frameVersion = 0x00;
						frameLength = 0;
						frameLRC = 0;
						tlvPackage = null;
						// mError is cleared only when a new STX is accepted, so an error code
						// stays readable until the next frame starts.
						mError =  0;							
						curFrameState = FrameState.STATE_VER;				
					}
				}
				break;
				case STATE_VER:{
					Log.d(TAG,"STATE_VER");
					if (dataList.get(0).byteValue() != DEFAULT_VERSION) {
						Log.d(TAG,"VER is wrong!");
						mError = -2;
					}else{
						frameVersion = dataList.get(0).byteValue();		
						dataList.remove(0);
						curFrameState = FrameState.STATE_FRAMELENGTH_HI;
					}
				}
				break;
				case STATE_FRAMELENGTH_HI: {
					Log.d(TAG,"STATE_FRAMELENGTH_HI");
					frameLength = 0;
					// For example, length bytes 0x01 and 0x02 give 0x0100 here and 0x0102 = 258
					// after the low byte. The masks keep a sign-extended byte from spilling into
					// higher bits.
					frameLength |= (((dataList.get(0).byteValue()) << 8)&0xff00);
					dataList.remove(0);
					curFrameState = FrameState.STATE_FRAMELENGTH_LO;
				}
				break;
				case STATE_FRAMELENGTH_LO: {
					Log.d(TAG,"FRAMELENGTH_LO");
					frameLength |= ((dataList.get(0).byteValue()) & 0x00ff);
					frameLength &= 0xffff;
					Log.d(TAG,"frameLength="+frameLength);
					// 0xFFFF is rejected, so the largest accepted length is 0xFFFE.
					if(frameLength < 0 || frameLength > 0xfffe ){
						Log.d(TAG,"FrameLength is wrong!");
						mError = -3;
					}else{
						dataList.remove(0);
						frameDataList.clear();
						curFrameState = FrameState.STATE_FRAMEDATA;				
					}
				}					
				break;
				case STATE_FRAMEDATA:
					Log.d(TAG,"STATE_FRAMEDATA");
					// One byte is taken per pass and folded into frameLRC as it is stored. A
					// length of 0 moves straight to STATE_FRAMELRC without consuming a byte.
					if(frameDataList.size() < frameLength){
						frameLRC ^= dataList.get(0).byteValue();
						frameDataList.add(dataList.get(0));
						dataList.remove(0);
					}
					if (frameDataList.size() == frameLength) {
						Log.d(TAG,"STATE_FRAMEDATA--read all data="+frameDataList.size());
						curFrameState = FrameState.STATE_FRAMELRC;
					}
					break;
				case STATE_FRAMELRC:{
					Log.d(TAG,"STATE_FRAMELRC");
					byte CompareLRC = dataList.get(0).byteValue() ;
					dataList.remove(0);
					Log.d(TAG," frameLRC:" + (frameLRC & 0xff)
							         + " compareLRC:" + (CompareLRC & 0xff));
					// The running XOR must equal the received LRC byte; createCommPacket computes
					// the same XOR over the same TLV bytes.
					if (frameLRC != CompareLRC) {
						Log.e(TAG,"FrameLRC is wrong!");
						mError = -4;
					}else{
						Log.d(TAG, "parse frame TLV data: " + BytesUtil.toHexString(toBytes(frameDataList))
								+ ", frameLength: " + frameLength);						
						tlvPackage = new TLV(frameDataList);
						// frameLRC is cleared here and again on each new STX, so every frame's XOR
						// starts from 0.
						frameLRC = 0;
						curFrameState = FrameState.STATE_FRAMEETX;
					}
				}
				break;
				case STATE_FRAMEETX:{
					Log.d(TAG,"STATE_FRAMEETX");
					if (dataList.get(0).byteValue() != ETX) {
						Log.d(TAG,"ETX is wrong!");
						mError = -5;
					}else{
						frameETX = dataList.get(0).byteValue();
						dataList.remove(0);
						Log.d(TAG,"DataList size="+dataList.size());
						curFrameState= FrameState.STATE_STX;						
						// finish is set only after ETX is consumed, which makes the check below
						// break out with the remaining bytes still in dataList.
						finish = 1;
					}
				}
				break;
				default:{
	
				}
				break;
			}
			if(mError != 0){
				Log.d(TAG, "analyseCommData error, mError=" + mError);
				curFrameState =FrameState.STATE_STX;
				break;
			}
			if(finish == 1){
				Log.d(TAG, "analyseCommData parse frame success!");
				break;
			}
		}
		return finish ;
	}

	private static byte[] toBytes(List<Byte> list) {
		if(list == null)
			return new byte[0];
		int i = 0;
		byte[] data = new byte[list.size()];
		for (Byte b : list) {
			data[i++] = b;
		}
		return data;
	}
	
	public void resetFrameState() {
		curFrameState = FrameState.STATE_STX;
	}
	
	protected TLV getTLV() {
		return tlvPackage;
	}

	/**
	 * 计算 LRC 值
	 * @param data byte 数组
	 * @param iPos 起始位置
	 * @param iLen 长度
	 * @return LRC
	 */
	private static byte CalcLRC(byte[] data, int iPos, int iLen) {
		// XORs data[iPos] through data[iPos + iLen - 1]; indices past the end of the array are
		// never visited.
		byte bResult = 0x00;
		for (int iSrc = iPos; iSrc < data.length; iSrc++) {
			if (iSrc < (iPos + iLen)) {
				bResult ^= data[iSrc];
			}
		}
		return bResult;
	}

	/**
	 * 根据 tlvtype 和 tlvdata 生成完整标准协议帧的 byte[]
	 * @param tlvType tlv 类型
	 * @param tlvData tlv 数据
	 * @return 打包好的 byte 数组，可直接发送到设备
	 */
	public static byte[] createCommPacket(byte tlvType, byte[] tlvData) {
		Log.d(TAG, "createCommPacket tlvType: " + tlvType + ", tlvData: "
				+ BytesUtil.toHexString(tlvData));

		// 帧长度即 TLV 长度：type(1) + length(2) + data，如果tlvData==null长度为3
		int frameLen = tlvData == null ? 3 : tlvData.length + 3; 
		int iPos = 0;
		int iCount = 0;
		// Six framing bytes surround the TLV: STX, version, two length bytes, LRC and ETX. For
		// example, a 2-byte tlvData gives frameLen 5 and an 11-byte packet: 02 01 00 05 type 00 02
		// d0 d1 LRC 03.
		byte[] result = new byte[frameLen + 6];
		result[iCount++] = STX;
		result[iCount++] = DEFAULT_VERSION;
		result[iCount++] = (byte) ((frameLen >> 8) & 0xff);
		result[iCount++] = (byte) (frameLen & 0xff);
		result[iCount++] = tlvType;
		
		//如果tlvData为null，长度域填0，不带data域
		if (tlvData == null) {
			result[iCount++] = 0x00;
			result[iCount++] = 0x00;
		} else {
			// The frame length above counts the 3-byte TLV header as well, while this TLV length
			// counts only tlvData.
			result[iCount++] = (byte) ((tlvData.length >> 8) & 0xff);
			result[iCount++] = (byte) (tlvData.length & 0xff);
			System.arraycopy(tlvData, 0, result, iCount, tlvData.length);
			iCount += tlvData.length;
		}

		// LRC 从 TLV 起始位置(下标4)开始计算
		result[iCount++] = CalcLRC(result, 4, frameLen);
		result[iCount] = ETX;
		Log.d(TAG, "createCommPacket packet data = " + BytesUtil.toHexString(result));
		return result;
	}
}
