/*
 * Builds and parses framed messages made of STX, a type byte, a 16-bit frame number, a 16-bit
 * length, data, an XOR LRC and an ETX or ETB end byte. PackFrame and UnPackFrame follow one of two
 * modes chosen by commProtocol. Mode 0 sends one frame with a fixed number. Mode 1 splits data
 * into maxFrameSize parts and checks numbers against the send and receive counters, queuing ETB
 * parts until the ETX part completes the message. PackBluetoothFrame, bluetoothReadMsg and
 * UnPackBluetoothFrame move single frames over an InputStream, and Frame2Bit and the Bit2Frame
 * methods convert bytes to 11-bit start/data/parity/stop groups and back. init sets the mode, part
 * size, counters and shared extension bytes that these calls then read and update.
 */
package com.landicorp.liu.comm.api;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeoutException;

public class FrameUtil {
	public static final String DEBUG_TAG = "FRAMEUTIL";

	/**
	 * 
	 *         打包解包错误码
	 */
	public final static int SUCCESS = 0;
	/**
	 * Step added to the send counter for each new outgoing message, in PackFrame mode 1 and in
	 * PackBluetoothFrame; the parts of one split message take consecutive numbers from that start,
	 * e.g. 24, 25, 26.
	 */
	public final static short FRAME_NUMBER_INCRESE_FACTOR = 8;
	/**
	 * Negative results report a rejected frame; SUCCESS and the positive codes below are statuses
	 * the caller acts on.
	 */
	public final static int FRAME_STX_ERROR = -1;
	public final static int FRAME_LENGTH_ERROR = -2;
	public final static int FRAME_TYPE_ERROR = -3;
	public final static int FRAME_LRC_ERROR = -4;
	public final static int FRAME_ETX_ERROR = -5;
	/**
	 * Returned in place of the size, length, LRC or end-byte errors when the frame type is Message
	 * (0x4D), so a damaged Message can be dropped without being treated as a link error.
	 */
	public final static int FRAME_IGNORE_ERROR = -11;
	public final static int FRAME_NUMBER_ERROR = -12;
	public final static int FRAME_PROTOCOL_ERROR = -13;
	public final static int FRAME_DATA_ERROR = -14;

	/**
	 * Mode-1 UnPackFrame returns FRAME_NOT_OVER after accepting an ETB part and FRAME_REPEAT when
	 * a frame carries the number of one already accepted.
	 */
	public final static int FRAME_NOT_OVER = 1;
	public final static int FRAME_REPEAT = 11;
	public final static int FRAME_SUB = 12;
	/**
	 * 
	 *         解包错误码
	 */
	public final static int BIT_LENGTH_ERROR = -6;
	/**
	 * Results of the Bit2Frame decoders, each naming the part of an 11-bit group that failed: the
	 * start bit, parity bit or stop bit, a character that is not binary, or too few bits.
	 */
	public final static int BIT_INVAILEDCHAR_ERROR = -7;
	public final static int BIT_STX_ERROR = -8;
	public final static int BIT_LRC_ERROR = -9;
	public final static int BIT_ETX_ERROR = -10;
	public final static int BIT_INVALID_DATA = -11;

	/**
	 * 
	 *         帧解包状态
	 */
	private enum FrameState {
		/**
		 * States of UnPackBluetoothFrame in the order the bytes appear on the wire; each consumed
		 * byte moves the machine at most one state forward.
		 */
		STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX
	}
	
	/**
	 * Largest data part PackFrame puts in one mode-1 frame; it must be positive whenever there is
	 * data, since a size of 0 yields empty parts and the remaining length never drops.
	 */
	private int maxFrameSize = 0;
	/**
	 * Number of the last outgoing message, held as unsigned 16 bits (0..65535); the pack methods
	 * advance it and UnPackFrame moves it when an ACK or Parameter frame is accepted.
	 */
	private int sendFrameNumber = 0;
	/**
	 * Number the next Data frame must carry in mode 1; set to one past each accepted Data frame,
	 * and ACK and NAK frames are sent with its current value.
	 */
	private int recvFrameNumber = 0;
	/**
	 * Selects the rules in PackFrame and UnPackFrame: 0 for single fixed-number frames, 1 for
	 * split, sequence-checked frames; any other value makes PackFrame return null and UnPackFrame
	 * return FRAME_PROTOCOL_ERROR.
	 */
	private byte commProtocol = 0;
	private static final byte STX = 0x02;
	private static final byte ETX = 0x03;
	/**
	 * Ends every part of a split mode-1 message except the last, which gets ETX; the receiver uses
	 * it to tell that more parts follow.
	 */
	private static final byte ETB = 0x0017;
	

	/** 交易帧扩展长度(10个0x05) */
	private static final List<Byte> FrameExtensionList = new ArrayList<Byte>();

	/** 分包存取对列 */
	private Queue<CommFrame> separateFrameQueue = new LinkedList<CommFrame>();
	
	/**
	 * True until a Data frame is accepted after construction or resetRecvDataFlag; while true,
	 * UnPackFrame takes any Data frame number and starts the receive count from it.
	 */
	private boolean bHavnotRecvDataFlag = true;
	
	/** 分包首帧序号 **/
	private int subFrameBeginNum = 0;

	/**
	 * Overwrites mode, size and both counters, and refills the ten-byte extension list; that list
	 * is static, so every instance shares it and each init call rebuilds it for all of them.
	 */
	public void init(int maxFrameSize, short sendFrameNumber, short recvFrameNumber, byte commProtocol) {
		this.setMaxFrameSize(maxFrameSize);
		this.setSendFrameNumber((sendFrameNumber));
		this.setRecvFrameNumber(recvFrameNumber);
		this.setCommProtocol(commProtocol);
		FrameExtensionList.clear();
		for (int i = 0; i < 10; i++) {
			FrameExtensionList.add((byte) 0x05);
		}
	}

	/**
	 * set communication protocol version
	 * 
	 * @param commProtocol
	 *            ,0 - old protocol, 1 - new protocol
	 */
	public void setCommProtocol(byte commProtocol) {
		this.commProtocol = commProtocol;
	}

	/**
	 * get communication protocol version
	 * 
	 * @return ,0 - old protocol, 1 - new protocol
	 */
	public byte getCommProtocol() {
		return this.commProtocol;
	}

	/**
	 * 设置最大接收帧大小
	 * 
	 * @param maxFrameSize
	 *            单位byte
	 */
	public void setMaxFrameSize(int maxFrameSize) {
		this.maxFrameSize = maxFrameSize;
	}

	/**
	 * 获取最大接收帧大小
	 * 
	 * @return 单位byte
	 */
	public int getMaxFrameSize() {
		return maxFrameSize;
	}

	/**
	 * 获取发送帧序号(unsigned int型)
	 */
	public int getSendFrameNumber() {
		return this.sendFrameNumber;
	}

	/**
	 * 设置发送帧序号(unsigned int型)
	 */
	public void setSendFrameNumber(short sendFrameNumber) {
		// Masking keeps the short's bit pattern as an unsigned value, so a short of -1 is stored
		// as 65535.
		this.sendFrameNumber = sendFrameNumber & 0x00FFFF; // unsigned int
	}

	/**
	 * 获取接收帧序号(unsigned int型)
	 */
	public int getRecvFrameNumber() {
		return this.recvFrameNumber;
	}

	/**
	 * 设置接收帧序号(unsigned int型)
	 */
	private void setRecvFrameNumber(short recvFrameNumber) {
		this.recvFrameNumber = recvFrameNumber & 0x00FFFF; // unsigned int
	}
	
	/**
	 * Makes the next Data frame start a new receive sequence without a number check, and clears
	 * the recorded first-part number.
	 */
	public void resetRecvDataFlag()
	{
		bHavnotRecvDataFlag = true;
		subFrameBeginNum = 0;
	}
	
	/**
	 * True while the next Data frame will be accepted without a number check.
	 */
	public boolean getRecvDataFlag()
	{
		return bHavnotRecvDataFlag;
	}

	/**
	 * 
	 * 打包通信帧
	 * 
	 */
	public List<CommFrame> PackFrame(CommData audiodata) {

		// Returns the frames of one message, or null when mode 0 finds data on a type that takes
		// none, mode 1 meets an unknown type, or the mode is neither 0 nor 1.
		List<CommFrame> multiCommFrame = new ArrayList<CommFrame>();

		if (getCommProtocol() == 0) {
			BluetoothLog.w("FrameUtil", "old protocol");
			short commFrameLength = 0;

			// 获取帧类型
			byte commFrameType = audiodata.getType();

			byte commFrameLRC = 0x00;
			// Mode 0 frames always carry the fixed number 0x5A5A and leave both counters
			// untouched.
			short commFrameNumber = 0x5A5A;

			// Types 0x41, 0x4E, 0x43 and 0x53 must come without data; 0x44 and 0x50 take their
			// length from the list size, 0 when the list is null.
			switch (commFrameType) {
			case 0x44:
				// 获取交易帧长度,如果没有数据长度为0
				commFrameLength = audiodata.getData() != null ? (short) audiodata.getData().size() : 0;
				BluetoothLog.w(DEBUG_TAG, "PackFrame Data Lenght=" + commFrameLength);
				break;

			case 0x53:
				commFrameLength = 0;
				BluetoothLog.w(DEBUG_TAG, "PackFrame ShutDown");
				if (audiodata.getData() != null) {
					BluetoothLog.e(DEBUG_TAG, "Data and type not match");
					return null;
				}
				break;
			case 0x43:
				commFrameLength = 0;
				BluetoothLog.w(DEBUG_TAG, "PackFrame Cancel");
				if (audiodata.getData() != null) {
					BluetoothLog.e(DEBUG_TAG, "Data and type not match");
					return null;
				}
				break;

			case 0x41:
			case 0x4E:
				commFrameLength = 0;
				BluetoothLog.w(DEBUG_TAG, "PackFrame Command");
				if (audiodata.getData() != null) {
					BluetoothLog.e(DEBUG_TAG, "Data and type not match");
					return null;
				}
				break;

			case 0x50:
				commFrameLength = (short) (audiodata.getData() != null ? audiodata.getData().size() : 0);
				BluetoothLog.w(DEBUG_TAG, "PackFrame Paramater Length=" + commFrameLength);
				break;
			}

			// Sending anything but 0x41 or 0x4E discards the ETB parts UnPackFrame has queued, so
			// a later ETX frame is checked without them.
			if (commFrameType != 0x41 && commFrameType != 0x4E) {
				BluetoothLog.e("LRC", "Clear Frame Queue");
				separateFrameQueue.clear();
			}

			// 设置帧结构
			CommFrame commFrame = new CommFrame();
			commFrame.setSTX(STX);
			commFrame.setFrameType(commFrameType);
			// The LRC is the XOR of type, number high and low bytes, length high and low bytes and
			// every data byte; STX, the end byte and the extension are not included.
			commFrameLRC ^= commFrameType;
			commFrame.setFrameNumber(commFrameNumber);
			commFrameLRC ^= (byte) ((commFrameNumber >> 8) & 0xFF);
			commFrameLRC ^= (byte) (commFrameNumber & 0xFF);
			commFrame.setFrameLength(commFrameLength);
			commFrameLRC ^= (byte) ((commFrameLength >> 8) & 0xFF);
			commFrameLRC ^= (byte) (commFrameLength & 0xFF);
			commFrame.setFrameData(audiodata.getData());
			if (audiodata.getData() != null) {
				for (int i = 0; i < audiodata.getData().size(); i++) {
					commFrameLRC ^= (byte) audiodata.getData().get(i);
				}
			}
			commFrame.setFrameLRC(commFrameLRC);
			commFrame.setETX(ETX);
			// Mode 0 and mode 1 frames all get the shared list of ten 0x05 bytes;
			// PackBluetoothFrame sets none.
			commFrame.setFrameExtension(FrameExtensionList);
			multiCommFrame.add(commFrame);
		} else if (getCommProtocol() == 1) {
			BluetoothLog.w("FrameUtil", "new protocol");
			List<Byte> dataList = null;
			int start = 0;

			// 定义帧类型,发送帧序,发送帧序,总帧长, 数据,LRC, 结束标志
			short commFrameLength = 0;
			int remainderLen = 0;
			byte commFrameType = audiodata.getType();
			int framenumber = 0;

			byte commFrameLRC = 0x00;
			byte subFrameLRC = 0x00;
			int firstFrameNum = 0;

			// Each new message takes the send counter plus 8 as its first number and stores it
			// back, wrapping in 16 bits: with the counter at 16 the first frame is 24 and the
			// counter becomes 24.
			framenumber = (short) (getSendFrameNumber() + FRAME_NUMBER_INCRESE_FACTOR);
			firstFrameNum = framenumber;
			setSendFrameNumber((short) framenumber);
			
			BluetoothLog.e("LRC", "firstFrameNum = " + firstFrameNum);

			switch (commFrameType) {
			case 0x44:
				// 获取交易帧长度,如果没有数据长度为0
				commFrameLength = audiodata.getData() != null ? (short) audiodata.getData().size() : 0;
				BluetoothLog.w(DEBUG_TAG, "PackFrame DATA Length=" + commFrameLength);
				break;
			case 0x53:
				commFrameLength = 0;
				BluetoothLog.w("LRC", "++ sendFrameNum(S) = " + getSendFrameNumber());
				BluetoothLog.w(DEBUG_TAG, "PackFrame ShutDown");
				break;
			case 0x43:
				commFrameLength = 0;
				BluetoothLog.w("LRC", "++ sendFrameNum(C) = " + getSendFrameNumber());
				BluetoothLog.w(DEBUG_TAG, "PackFrame Cancel");
				break;
			case 0x41:
			case 0x4E:
				BluetoothLog.e("LRC", "=============ACK/NAK=============");
				commFrameLength = 0;
				// ACK and NAK echo the receive counter instead of the new send number; the send
				// counter has still been advanced by 8 above.
				framenumber = (short) getRecvFrameNumber();
				firstFrameNum = framenumber;
				BluetoothLog.w(DEBUG_TAG, "PackFrame Command");
				break;
			case 0x50:
				commFrameLength = (short) (audiodata.getData() != null ? audiodata.getData().size() : 0);
				BluetoothLog.w(DEBUG_TAG, "PackFrame Paramater Lenght=" + commFrameLength);
				break;
			default:
				return null;
			}

			// Splits the data into maxFrameSize parts with a shorter last part: 10 bytes at size 4
			// give parts of 4, 4 and 2 bytes numbered 24, 25 and 26. With no data the loop runs
			// once and sends one empty frame.
			remainderLen = commFrameLength;
			BluetoothLog.w(DEBUG_TAG, "before pack data remainderLen:" + remainderLen);
			do {
				if (remainderLen > 0) {
					// When exactly maxFrameSize bytes remain this branch takes them all and the
					// loop ends, so 8 bytes at size 4 make two frames, not three.
					if ((remainderLen - getMaxFrameSize()) >= 0) {
						// 因为reaminderLen > maxFrameSize,所以分出来的肯定是
						// getMaxFrameSize byte
						dataList = audiodata.getData().subList(start, start + getMaxFrameSize());
						start += dataList.size();
					} else {
						// 最后一个包
						dataList = audiodata.getData().subList(start, start + remainderLen);
						start += dataList.size();
					}
					remainderLen -= dataList.size();
				} else {
					dataList = null;
				}

				BluetoothLog.w(DEBUG_TAG, "remainder data length:" + remainderLen);
				// ==================================================================================
				// 设置帧结构
				CommFrame commFrame = new CommFrame();
				commFrame.setSTX(STX);
				commFrame.setFrameType(commFrameType);

				commFrame.setFrameNumber((framenumber));
				framenumber++;

				if (dataList != null) {
					commFrame.setFrameLength((short) dataList.size());
				} else {
					commFrame.setFrameLength((short) 0);
				}
				commFrame.setFrameData(dataList);
				// Every part is first closed with ETB and an LRC over its own fields; the last
				// part is redone after the loop.
				commFrame.setETX(ETB);
				commFrame.setFrameExtension(FrameExtensionList);
				subFrameLRC = 0x00;
				BluetoothLog.w("LRC", "======SUB LRC=====");
				subFrameLRC ^= commFrame.getFrameType();
				BluetoothLog.w("LRC", "LRC ^ Type:" + commFrameType + " LRC =" + subFrameLRC);
				subFrameLRC ^= (byte) ((commFrame.getFrameNumber() >> 8) & 0xFF);
				BluetoothLog.w("LRC",
						"LRC ^ Num:" + (byte) ((commFrame.getFrameNumber() >> 8) & 0xFF) + " LRC =" + subFrameLRC);
				subFrameLRC ^= (byte) ((commFrame.getFrameNumber()) & 0xFF);
				BluetoothLog.w("LRC",
						"LRC ^ Num:" + (byte) ((commFrame.getFrameNumber()) & 0xFF) + " LRC =" + subFrameLRC);
				subFrameLRC ^= (byte) ((commFrame.getFrameLength() >> 8) & 0xFF);
				BluetoothLog.w("LRC", "LRC ^ Type:" + (byte) ((commFrame.getFrameLength() >> 8) & 0xFF) + " LRC ="
						+ subFrameLRC);
				subFrameLRC ^= (byte) ((commFrame.getFrameLength()) & 0xFF);
				BluetoothLog.w("LRC",
						"LRC ^ Type:" + (byte) ((commFrame.getFrameLength()) & 0xFF) + " LRC =" + subFrameLRC);

				if (commFrame.getFrameData() != null) {
					BluetoothLog.w(DEBUG_TAG, "commFrame:byteSize = [" + commFrame.getFrameData().size() + "]");
					for (int i = 0; i < commFrame.getFrameData().size(); i++) {
						subFrameLRC ^= (byte) commFrame.getFrameData().get(i);
					}
				}
				BluetoothLog.w("LRC", "LRC = " + subFrameLRC);
				commFrame.setFrameLRC(subFrameLRC);
				BluetoothLog.e(DEBUG_TAG, "send framNumber:" + getSendFrameNumber()
						+ " except receive framNumber:" + (byte) (getSendFrameNumber() + 1));
				multiCommFrame.add(commFrame);
			} while (remainderLen > 0);

			// The final part is switched to ETX and its LRC replaced by one over the whole message
			// (type, the first part's number, the total length and all data), which is what
			// UnPackFrame rebuilds from its queue when the ETX part arrives. For a single-part
			// message both LRCs are equal.
			multiCommFrame.get(multiCommFrame.size() - 1).setETX(ETX);
			BluetoothLog.w("LRC", "======LRC=====");
			commFrameLRC = 0x00;
			commFrameLRC ^= commFrameType;
			BluetoothLog.w("LRC", "LRC ^ " + commFrameType + " LRC =" + commFrameLRC);
			commFrameLRC ^= (byte) ((firstFrameNum >> 8) & 0xFF);
			BluetoothLog.w("LRC", "LRC ^ framNumber:" + (byte) ((firstFrameNum >> 8) & 0xFF) + " LRC ="
					+ commFrameLRC);
			commFrameLRC ^= (byte) ((firstFrameNum) & 0xFF);
			BluetoothLog.w("LRC", "LRC ^ framNumber:" + (byte) ((firstFrameNum) & 0xFF) + " LRC =" + commFrameLRC);
			commFrameLRC ^= (byte) ((commFrameLength >> 8) & 0xFF);
			BluetoothLog.w("LRC", "LRC ^ len:" + (byte) ((commFrameLength >> 8) & 0xFF) + " LRC =" + commFrameLRC);
			commFrameLRC ^= (byte) ((commFrameLength) & 0xFF);
			BluetoothLog.w("LRC", "LRC ^len:" + (byte) ((commFrameLength) & 0xFF) + " LRC =" + commFrameLRC);
			// Reads commFrameLength bytes from the source data, so the whole-message LRC covers
			// the same bytes as all parts together.
			for (int i = 0; i < commFrameLength; i++) {
				commFrameLRC ^= (byte) audiodata.getData().get(i);
			}
			BluetoothLog.w("LRC", "LRC = " + commFrameLRC);
			multiCommFrame.get(multiCommFrame.size() - 1).setFrameLRC(commFrameLRC);
		} else {
			multiCommFrame = null;
		}

		return multiCommFrame;
	}

	/**
	 * 
	 * 解包接收到的数据
	 * 
	 */
	public int UnPackFrame(List<Byte> packlist, CommData frameAudioData) {
		// Mode 0 checks one complete frame laid out as STX, type, number (2), length (2), data,
		// LRC, ETX, so n data bytes make an n + 8 byte frame; the number is folded into the LRC
		// but never compared with a counter.
		if (getCommProtocol() == 0) {
			int index = 0;
			short length = 0;
			byte lrc = 0x00;
			short framenumber = 0;
			byte type = 0x00;
			ArrayList<Byte> dataList = null;
			int commandLen = packlist.size();

			// 若无法解析出STX,ETX
			if (packlist.size() < 2) {
				return FRAME_LENGTH_ERROR;
			}

			// 判断stx
			if (STX != packlist.get(index++)) {
				return FRAME_STX_ERROR;
			}

			// 判断FrameType
			type = packlist.get(index++);
			// Accepted types are 0x41, 0x43, 0x44, 0x4D, 0x4E, 0x50 and 0x53; from here on a
			// Message (0x4D) with a bad size, length, LRC or end byte returns FRAME_IGNORE_ERROR.
			if (0x41 != type && 0x44 != type && 0x50 != type && 0x43 != type && 0x53 != type && 0x4D != type
					&& 0x4E != type) {
				return FRAME_TYPE_ERROR;
			}
			lrc ^= type;

			// 长度不足一帧时,Message类型忽略错误
			if (commandLen < 8) {
				if (type == 0x4D) {
					return FRAME_IGNORE_ERROR;
				} else {
					return FRAME_LENGTH_ERROR;
				}
			}

			// 计算帧序
			lrc ^= packlist.get(index);
			framenumber = (short) (packlist.get(index++) << 8);
			lrc ^= packlist.get(index);
			framenumber |= (packlist.get(index++) & 0x00FF);

			// 计算数据长度
			lrc ^= packlist.get(index);
			length = (short) (packlist.get(index++) << 8);
			lrc ^= packlist.get(index);
			length |= (packlist.get(index++) & 0x00FF);
			BluetoothLog.w(DEBUG_TAG, "length" + length);

			// ACK,NAK,Cancel,ShutDown数据长度为0
			if (0x41 == type || 0x43 == type || 0x53 == type || 0x4E == type) {
				if (length != 0) {
					if (type == 0x4D) {
						BluetoothLog.e(DEBUG_TAG, "type is MESSAGE,ignore the error");
						return FRAME_IGNORE_ERROR;
					} else {
						return FRAME_LENGTH_ERROR;
					}
				}
			} else if (length != (packlist.size() - 8)) {
				if (type != 0x4D) {
					BluetoothLog.w(DEBUG_TAG, "PACKLIST SIZE=" + packlist.size() + "Length=" + length);
					return FRAME_LENGTH_ERROR;
				} else {
					BluetoothLog.e(DEBUG_TAG, "type is MESSAGE,ignore the error");
					return FRAME_IGNORE_ERROR;
				}
			}

			// 计算数据
			dataList = new ArrayList<Byte>();
			// Data sits at indices 6 to length + 5, so after the loop index points at the LRC
			// byte.
			while (index < (length + 6)) {
				lrc ^= packlist.get(index);
				dataList.add(packlist.get(index));
				index++;
			}

			// 计算LRC
			if (lrc != packlist.get(index++)) {
				if (type != 0x4D) {
					return FRAME_LRC_ERROR;
				} else {
					BluetoothLog.e(DEBUG_TAG, "type is MESSAGE,ignore the error");
					return FRAME_IGNORE_ERROR;
				}

			}

			// 判断终结符
			if (ETX != packlist.get(index++)) {
				if (type != 0x4D) {
					return FRAME_ETX_ERROR;
				} else {
					BluetoothLog.e(DEBUG_TAG, "type is MESSAGE,ignore the error");
					return FRAME_IGNORE_ERROR;
				}

			}

			// 获取数据
			if (0x44 == type) {// Data数据
				BluetoothLog.w(DEBUG_TAG, "Receive Data");
				frameAudioData.setType(type);
				frameAudioData.setData(dataList);

			} else if (0x43 == type) {// Cancel信息
				BluetoothLog.w(DEBUG_TAG, "Receive Cancel");
				frameAudioData.setType(type);
				frameAudioData.setData(null);

			} else if (0x53 == type) {// ShutDown信息
				BluetoothLog.w(DEBUG_TAG, "Receive ShutDown");
				frameAudioData.setType(type);
				frameAudioData.setData(null);

			} else if (0x41 == type || 0x4E == type) {// Command/NAK
				BluetoothLog.w(DEBUG_TAG, "Receive Command or NAK");
				frameAudioData.setType(type);
				frameAudioData.setData(null);

			} else if (0x50 == type) {// Paramater信息
				BluetoothLog.w(DEBUG_TAG, "Receive Paramater");
				frameAudioData.setType(type);
				frameAudioData.setData(dataList);

			} else if (0x4D == type) {// Message信息
				BluetoothLog.w(DEBUG_TAG, "Receive Message");
				frameAudioData.setType(type);
				frameAudioData.setData(dataList);
			} else {
				frameAudioData.setType(type);
				frameAudioData.setData(dataList);
			}

			return SUCCESS;
		} else if (commProtocol == 1) {
			
			// frameNumFlag records which counter to move once the frame is accepted: value 1 sets
			// the send counter to frameNumSend, value 2 the receive counter to frameNumRecv.
			// Nothing changes until the LRC has passed.
			int frameNumFlag = 0;
			int frameNumSend = 0;
			int frameNumRecv = 0;
			
			int index = 0;
			short length = 0;
			int framenumber = 0;
			byte type = 0;
			byte compareLRC = 0x00;
			boolean isFrameNumberRight = false;
			boolean isRepeatNumber = false;
			ArrayList<Byte> dataList = null;
			// curCommFrame holds the parsed fields so an ETB part can be queued whole.
			CommFrame curCommFrame = new CommFrame();
			int commandLen = packlist.size();

			// 若无法解析出STX,ETX
			if (commandLen < 2) {
				BluetoothLog.e("WAV2CMD", "Unpack FRAME_LENGTH_ERROR");
				return FRAME_LENGTH_ERROR;
			}

			// 判断stx
			if (STX != packlist.get(index++)) {
				BluetoothLog.e("WAV2CMD", "Unpack FRAME_STX_ERROR");
				return FRAME_STX_ERROR;
			}
			curCommFrame.setSTX(STX);

			// 判断FrameType
			type = packlist.get(index++);
			if (0x41 != type && 0x44 != type && 0x50 != type && 0x43 != type && 0x53 != type && 0x4D != type
					&& 0x4E != type) {
				BluetoothLog.e("WAV2CMD", "Unpack FRAME_TYPE_ERROR");
				return FRAME_TYPE_ERROR;
			}
			curCommFrame.setFrameType(type);

			// 长度不足一帧时,Message类型忽略错误
			if (commandLen < 8) {
				if (type == 0x4D) {
					BluetoothLog.e("WAV2CMD", "Unpack FRAME_IGNORE_ERROR");
					return FRAME_IGNORE_ERROR;
				} else {
					BluetoothLog.e("WAV2CMD", "Unpack FRAME_TYPE_ERROR [2]");
					return FRAME_LENGTH_ERROR;
				}
			}

			// 计算帧序
			framenumber = packlist.get(index++) << 8 & 0xff00;
			framenumber |= (packlist.get(index++) & 0x00FF);
			BluetoothLog.e(DEBUG_TAG, "current FrameNumber:" + framenumber + " expect FrameNumber:"
					+ getRecvFrameNumber());
			
			// 检查接收的帧序是否正确
			if (0x41 == type) {// ACK信息
				if ((short) (framenumber - getSendFrameNumber()) == 1) {
					isFrameNumberRight = true;
					frameNumFlag = 1;
					frameNumSend = (short) framenumber;
				} else {
					isFrameNumberRight = false;
					if ((short) (getSendFrameNumber() - framenumber) == 0) {
						isRepeatNumber = true;
						BluetoothLog.e(DEBUG_TAG, "接收重发应答帧...接收到的 frame = " + framenumber
								+ " 保存的sendframe = " + getSendFrameNumber());
					} else {
						isRepeatNumber = false;
						BluetoothLog.e(DEBUG_TAG, "接收错误应答帧...接收到的 frame = " + framenumber
								+ " 保存的sendframe = " + getSendFrameNumber());
					}
				}
			} else if (0x44 == type) {// Data数据
				// Data is right when it carries the receive counter, which then becomes number +
				// 1; one below the counter is a resent frame. Counter 31: frame 31 is accepted and
				// the counter becomes 32, frame 30 is a repeat, frame 40 is a number error. The
				// first Data frame after a reset is taken with any number.
				if (bHavnotRecvDataFlag) {
					// 尚未接收过数据时,首帧不判断帧序是否正确
					frameNumFlag = 2;
					frameNumRecv = (short) (framenumber + 1);
					isFrameNumberRight = true;
				} else {
					if (((short)(framenumber - getRecvFrameNumber()) == 0)) {
						isFrameNumberRight = true;
						frameNumFlag = 2;
						frameNumRecv = (short) (framenumber + 1);
					} else {
						isFrameNumberRight = false;
						if ((short)(getRecvFrameNumber() - framenumber) == 1) {
							BluetoothLog.e(DEBUG_TAG, "接收DATA重发帧...接收到的 frame = " + framenumber
									+ " 保存的recvframe = " + getRecvFrameNumber());
							isRepeatNumber = true;
						} else {
							BluetoothLog.e(DEBUG_TAG, "接收DATA帧错误...接收到的 frame = " + framenumber
									+ " 保存的recvframe = " + getRecvFrameNumber());
							isRepeatNumber = false;
						}
					}
				}
			} else if (0x50 == type) {// Paramater信息
				isFrameNumberRight = true;
				frameNumFlag = 1;
				frameNumSend = (short) (getSendFrameNumber() + 1);
			} else {
				isFrameNumberRight = true;
				BluetoothLog.e(DEBUG_TAG, "接收其他类型不判断...接收frame = " + framenumber + " 保存recvframe = "
						+ getRecvFrameNumber() + " 保存sendframe = " + getSendFrameNumber());
			}
			curCommFrame.setFrameNumber(framenumber);

			// 计算数据长度
			length = (short) (packlist.get(index++) << 8);
			length |= (packlist.get(index++) & 0x00FF);
			BluetoothLog.w(DEBUG_TAG, "length" + length);

			// ACK,NAK,Cancel,ShutDown数据长度为0
			if (0x41 == type || 0x43 == type || 0x53 == type || 0x4E == type) {
				if (length != 0) {
					if (type == 0x4D) {
						return FRAME_IGNORE_ERROR;
					} else {
						return FRAME_LENGTH_ERROR;
					}
				}
			} else if (length != (packlist.size() - 8)) {
				BluetoothLog.w(DEBUG_TAG, "PACKLIST SIZE=" + packlist.size() + "Length=" + length);
				if (type != 0x4D) {
					return FRAME_LENGTH_ERROR;
				} else {
					return FRAME_IGNORE_ERROR;
				}
			}
			curCommFrame.setFrameLength(length);

			// 计算数据
			dataList = new ArrayList<Byte>();
			while (index < (length + 6)) {
				dataList.add(packlist.get(index));
				index++;
			}
			curCommFrame.setFrameData(dataList);

			// 计算LRC
			compareLRC = packlist.get(index++);
			curCommFrame.setFrameLRC(compareLRC);

			// 判断终结符
			if (ETB != packlist.get(index) && ETX != packlist.get(index)) {
				if (type != 0x4D) {
					return FRAME_ETX_ERROR;
				} else {
					return FRAME_IGNORE_ERROR;
				}
			}
			curCommFrame.setETX(packlist.get(index));

			byte clacLRC = 0;
					
			BluetoothLog.w("LRC", "^^^^^^^recv data^^^^^^");

			// An ETB part's LRC covers only its own type, number, length and data, matching the
			// per-part LRC PackFrame writes; a mismatch is FRAME_LRC_ERROR even for a Message.
			if (ETB == packlist.get(index)) {// 包含ETB帧
				BluetoothLog.w(DEBUG_TAG, "Recv Frame ETB");
				
				List<Byte> eTBData = curCommFrame.getFrameData();
				
				clacLRC ^= curCommFrame.getFrameType();
				
				clacLRC ^= (byte) ((curCommFrame.getFrameNumber() >> 8) & 0xFF);

				clacLRC ^= (byte) ((curCommFrame.getFrameNumber()) & 0xFF);

				clacLRC ^= (byte) ((curCommFrame.getFrameLength() >> 8) & 0xFF);

				clacLRC ^= (byte) ((curCommFrame.getFrameLength()) & 0xFF);

				for (int i = 0; i < eTBData.size(); i++) {
					clacLRC ^= (byte) eTBData.get(i);
				}
				
				
				if (clacLRC != curCommFrame.getFrameLRC()) {
					BluetoothLog.e("LRC", "ETB LRC WRONG " + curCommFrame.getFrameType() + " LRC="
							+ clacLRC + ":" + curCommFrame.getFrameLRC());
					return FRAME_LRC_ERROR;
				}
				BluetoothLog.w("LRC", "ETB LRC OK" + curCommFrame.getFrameType() + " LRC=" + clacLRC);
				frameAudioData.setFrameOver(false);

				// Only an in-sequence part is queued, and the caller also receives this part's
				// type, data and number; out-of-sequence parts return before any counter changes.
				if (isFrameNumberRight) {
					BluetoothLog.e("LRC", "ETB Add queue");
					separateFrameQueue.offer(curCommFrame);
					frameAudioData.setType(curCommFrame.getFrameType());
					frameAudioData.setData(curCommFrame.getFrameData());
					frameAudioData.setFrameNum(curCommFrame.getFrameNumber());

					BluetoothLog.e(DEBUG_TAG, "ETB 正确");
				} else {
					if (isRepeatNumber) {
						return FRAME_REPEAT;
					}
					BluetoothLog.e(DEBUG_TAG, "FrameNumber is Wrong");
					return FRAME_NUMBER_ERROR;
				}

				if ((frameNumFlag & 1) == 1) {
					setSendFrameNumber((short)frameNumSend);
					BluetoothLog.e(DEBUG_TAG, "发送帧号更新 = " + getSendFrameNumber());
				}
				
				if ((frameNumFlag & 2) == 2) {
					setRecvFrameNumber((short)frameNumRecv);
					BluetoothLog.e(DEBUG_TAG, "接收帧号更新 = " + getRecvFrameNumber());
				}
				
				// The first Data frame accepted ends the no-check state and records its number as
				// the start of the split message.
				if (0x44 == type && bHavnotRecvDataFlag) {
					bHavnotRecvDataFlag = false;
					subFrameBeginNum = (short) framenumber;
					BluetoothLog.e(DEBUG_TAG, "重置首帧  = " + subFrameBeginNum);
				}
				
				return FRAME_NOT_OVER;
			} else {// 包含ETX帧
				BluetoothLog.w(DEBUG_TAG, "Recv Frame ETX");
				frameAudioData.setFrameOver(true);
				// For an in-sequence ETX part the LRC is rebuilt like PackFrame's final LRC: type
				// and number of the first queued part, the joined data length, then all data in
				// arrival order.
				if (isFrameNumberRight) {
					List<Byte> allFrameData = new ArrayList<Byte>();
					CommFrame tmpCommFrame = null;
					boolean isFirstFrame = true;
					BluetoothLog.e("LRC", "ETB num = " + separateFrameQueue.size());
					Iterator<CommFrame> iterator = separateFrameQueue.iterator();
					while (iterator.hasNext()) {
						tmpCommFrame = iterator.next();
						if (tmpCommFrame.getFrameData() != null) {
							// A queued part with data of another type is skipped and adds neither
							// data nor the header to the LRC; a queued part without data is not
							// type-checked and can still supply the first-part header.
							if (tmpCommFrame.getFrameType() != curCommFrame.getFrameType()) {
								BluetoothLog.e("LRC", "发现不同TYPE ： " + curCommFrame.getFrameType() + " frameType = " + tmpCommFrame.getFrameType());
								continue;
							}
							allFrameData.addAll(tmpCommFrame.getFrameData());
						}

						if (isFirstFrame) {
							isFirstFrame = false;
							clacLRC ^= tmpCommFrame.getFrameType();
							clacLRC ^= (byte) ((tmpCommFrame.getFrameNumber() >> 8) & 0xFF);
							clacLRC ^= (byte) ((tmpCommFrame.getFrameNumber()) & 0xFF);
						}

					}

					if (curCommFrame.getFrameData() != null) {
						allFrameData.addAll(curCommFrame.getFrameData());
					}

					// With nothing queued the current frame is the first part, so a single-frame
					// message is checked over its own type, number, length and data.
					if (isFirstFrame) {
						clacLRC ^= curCommFrame.getFrameType();
						clacLRC ^= (byte) ((curCommFrame.getFrameNumber() >> 8) & 0xFF);
						clacLRC ^= (byte) ((curCommFrame.getFrameNumber()) & 0xFF);
					}

					// The length bytes come from the joined size: parts of 4, 4 and 2 bytes give
					// 10, i.e. 0x00 then 0x0A.
					clacLRC ^= (byte) ((allFrameData.size() >> 8) & 0xFF);
					clacLRC ^= (byte) ((allFrameData.size()) & 0xFF);
					BluetoothLog.e(DEBUG_TAG, "All Frame Size" + allFrameData.size());
					for (int i = 0; i < allFrameData.size(); i++) {
						clacLRC ^= (byte) allFrameData.get(i);
					}
					
					BluetoothLog.w(DEBUG_TAG, "clacLRC:" + clacLRC + " compareLRC:" + compareLRC);
					// On a mismatch the queue is left as it is and no counter moves.
					if (clacLRC != compareLRC) {
						BluetoothLog.e("LRC", "ETX LRC WRONG " + curCommFrame.getFrameType());
						if (type != 0x4D) {
							return FRAME_LRC_ERROR;
						} else {
							return FRAME_IGNORE_ERROR;
						}
					}
					
					BluetoothLog.e("LRC", "Clear Frame Queue");
					BluetoothLog.e(DEBUG_TAG, "ETX 正确");
					// Success empties the queue and hands the caller the joined data; the counters
					// move only now, and the method then reaches the final return SUCCESS.
					separateFrameQueue.clear();
					frameAudioData.setType(curCommFrame.getFrameType());
					frameAudioData.setData(allFrameData);
					
					if ((frameNumFlag & 1) == 1) {
						setSendFrameNumber((short)frameNumSend);
						BluetoothLog.e(DEBUG_TAG, "发送帧号更新 = " + getSendFrameNumber());
					}
					
					if ((frameNumFlag & 2) == 2) {
						setRecvFrameNumber((short)frameNumRecv);
						BluetoothLog.e(DEBUG_TAG, "接收帧号更新 = " + getRecvFrameNumber());
					}
					
					if (0x44 == type && bHavnotRecvDataFlag) {
						bHavnotRecvDataFlag = false;
						subFrameBeginNum = (short) framenumber;
						BluetoothLog.e(DEBUG_TAG, "重置首帧  = " + subFrameBeginNum);
					}
					BluetoothLog.w("LRC", "ETX LRC OK " + curCommFrame.getFrameType() + " LRC = " + clacLRC);
				} else {
					BluetoothLog.e(DEBUG_TAG, "FrameNumber is Wrong");
					// An out-of-sequence ETX frame is checked against an LRC over its own fields
					// only, which equals the sent value only for a message that fitted in one
					// frame, since PackFrame overwrites the last part's LRC with the whole-message
					// value.
					clacLRC = 0;
					clacLRC ^= curCommFrame.getFrameType();
					clacLRC ^= (byte) ((curCommFrame.getFrameNumber() >> 8) & 0xFF);
					clacLRC ^= (byte) ((curCommFrame.getFrameNumber()) & 0xFF);
					clacLRC ^= (byte) ((curCommFrame.getFrameLength() >> 8) & 0xFF);
					clacLRC ^= (byte) ((curCommFrame.getFrameLength()) & 0xFF);
					if (curCommFrame.getFrameData() != null) {
						for (int i = 0; i < curCommFrame.getFrameData().size(); i++) {
							clacLRC ^= (byte) curCommFrame.getFrameData().get(i);
						}
					}
					// If that LRC matches, the queue is cleared and the frame's own data is handed
					// over: a resent frame returns FRAME_REPEAT, any other wrong number returns
					// SUCCESS.
					if (clacLRC == compareLRC) {
						int iRet = FRAME_REPEAT;
						if (isRepeatNumber) {
							iRet = FRAME_REPEAT;
						} else {
							BluetoothLog.e(DEBUG_TAG, "ETX 帧号错误，仍然SUCCESS");
							iRet = SUCCESS;

							if ((frameNumFlag & 1) == 1) {
								setSendFrameNumber((short)frameNumSend);
								BluetoothLog.e(DEBUG_TAG, "发送帧号更新 = " + getSendFrameNumber());
							}
							
							if ((frameNumFlag & 2) == 2) {
								setRecvFrameNumber((short)frameNumRecv);
								BluetoothLog.e(DEBUG_TAG, "接收帧号更新 = " + getRecvFrameNumber());
							}
							
							if (0x44 == type && bHavnotRecvDataFlag) {
								bHavnotRecvDataFlag = false;
								subFrameBeginNum = (short) framenumber;
								BluetoothLog.e(DEBUG_TAG, "重置首帧  = " + subFrameBeginNum);
							}
						}
						BluetoothLog.w("LRC", " - ETX LRC OK " + curCommFrame.getFrameType() + " LRC = " + clacLRC);
						BluetoothLog.e("LRC", "Clear Frame Queue");
						separateFrameQueue.clear();
						frameAudioData.setType(curCommFrame.getFrameType());
						frameAudioData.setData(curCommFrame.getFrameData());
						frameAudioData.setFrameNum(curCommFrame.getFrameNumber());
						return iRet;
					} else {
						BluetoothLog.e("LRC", " - ETX LRC FAIL " + curCommFrame.getFrameType());
						if (type != 0x4D) {
							return FRAME_LRC_ERROR;
						} else {
							return FRAME_IGNORE_ERROR;
						}
					}
				}
			}

			return SUCCESS;
		} else {
			// 协议不支持
			return FRAME_PROTOCOL_ERROR;
		}
	}

	/**
	 * 打包蓝牙帧 {@hide}
	 * 
	 */
	public CommFrame PackBluetoothFrame(CommData commdata) {

		// Builds one ETX frame numbered with the current send counter and with no extension, then
		// advances the counter by 8 for the next frame; an unknown type returns null.
		short commFrameLength = 0;

		// 获取帧类型
		byte commFrameType = commdata.getType();

		byte commFrameLRC = 0x00;

		BluetoothLog.w(DEBUG_TAG, "PackBluetoothFrame--commFrameType=" + commFrameType);
		switch (commFrameType) {
		case 0x44:
			// 获取交易帧长度,如果没有数据长度为0
			commFrameLength = commdata.getData() != null ? (short) commdata.getData().size() : 0;
			BluetoothLog.w(DEBUG_TAG, "PackFrame DATA Length=" + commFrameLength);
			break;
		case 0x53:
			commFrameLength = 0;
			BluetoothLog.w(DEBUG_TAG, "PackFrame ShutDown");
			break;
		case 0x43:
			commFrameLength = 0;
			BluetoothLog.w(DEBUG_TAG, "PackFrame Cancel");
			break;
		case 0x41:
			commFrameLength = 0;
			BluetoothLog.w(DEBUG_TAG, "PackFrame Command");
			break;
		case 0x4E:
			commFrameLength = 0;
			BluetoothLog.w(DEBUG_TAG, "PackFrame NAK");
			break;
		case 0x50:
			commFrameLength = (short) (commdata.getData() != null ? commdata.getData().size() : 0);
			BluetoothLog.w(DEBUG_TAG, "PackFrame Paramater Lenght=" + commFrameLength);
			break;
		default:
			return null;
		}

		commFrameLRC ^= commFrameType;
		commFrameLRC ^= (byte) ((getSendFrameNumber() >> 8) & 0xFF);
		commFrameLRC ^= (byte) ((getSendFrameNumber()) & 0xFF);
		commFrameLRC ^= (byte) ((commFrameLength >> 8) & 0xFF);
		commFrameLRC ^= (byte) ((commFrameLength) & 0xFF);
		// The loop walks commFrameLength bytes, which is 0 for the types without data, so their
		// LRC covers only the header fields.
		for (int i = 0; i < commFrameLength; i++) {
			commFrameLRC ^= (byte) commdata.getData().get(i);
		}

		// 设置帧结构
		CommFrame commFrame = new CommFrame();
		commFrame.setSTX(STX);
		commFrame.setFrameType(commFrameType);
		commFrame.setFrameNumber(getSendFrameNumber());
		commFrame.setFrameLength(commdata.getData() != null ? (short) commdata.getData().size() : (short) 0);
		commFrame.setFrameData(commdata.getData());
		commFrame.setFrameLRC(commFrameLRC);
		commFrame.setETX(ETX);
		commFrame.setFrameExtension(null);

		// The increment runs in short arithmetic and is stored through the 16-bit mask, so a
		// counter of 65530 becomes 2 rather than 65538.
		short frameNumber = (short) getSendFrameNumber();
		BluetoothLog.w(DEBUG_TAG, "sendFrameNumber_this=" + (frameNumber & 0xFFFF));
		frameNumber += FRAME_NUMBER_INCRESE_FACTOR;
		BluetoothLog.w(DEBUG_TAG, "sendFrameNumber_next=" + (frameNumber & 0xFFFF));

		if (frameNumber == 0) {
			setSendFrameNumber((short) 0);
		} else {
			setSendFrameNumber(frameNumber);
		}
		return commFrame;
	}

	// receiveMsg:读取的内容  
	// length: 需要读取的数据长度  
	// timeout: 超时时间 毫秒数  
	//返回：读取的数据长度

	public static int bluetoothReadMsg(InputStream input, byte[] receiveMsg, int length, int timeout) {
		// Reads one frame into receiveMsg: first the six header bytes, then the data, LRC and ETX
		// the length field announces. It polls available() every 10 ms until the frame is complete
		// or timeout milliseconds pass, returning the bytes stored, a partial count on timeout, or
		// 0 when the length is out of range.
		int iLen = 0;

		// 获取当前时间的毫秒数  
		long beginTime = System.currentTimeMillis();

		byte[] framHeadBuf = new byte[length];
		int framHeadLen = 0; //已经读取到的帧头

		// Becomes true once all six header bytes are in; the body is read only after that.
		boolean framHeadReaded = false;
		boolean continued = false;
		int frameLength = 0;

		BluetoothLog.w(DEBUG_TAG, "bluetoothReadMsg read...");
		try {
			//未超时且未读取到BUFFER，则继续
			while ((System.currentTimeMillis() - beginTime) < timeout && iLen < length) {
				//可读取的字节数
				int iTempLength = input.available();
				if (iTempLength != 0) {
					//未读取到帧头
					if(!framHeadReaded) {
						// Asking for at most 6 - framHeadLen bytes keeps body bytes out of the
						// header buffer; Math.max turns an end-of-stream -1 into no progress.
						framHeadLen += Math.max(input.read(framHeadBuf, framHeadLen, 6 - framHeadLen), 0);
						// Six bytes are needed to reach the length field at offsets 4 and 5.
						// Until all six have arrived the loop keeps reading them.
						if(framHeadLen < 6) {
							BluetoothLog.w(DEBUG_TAG, "head length is less than 6");
							System.arraycopy(framHeadBuf, 0, receiveMsg, 0, framHeadLen);
							continue;
						}
						//str型的高低位转换成 int
						frameLength = (short) (framHeadBuf[4] << 8);  
						frameLength |= (framHeadBuf[5] & 0x00FF);
						
						BluetoothLog.w(DEBUG_TAG, "framHeadBuf--recv len=" + framHeadLen + ",frameLength=" + frameLength);

						// A negative length, or one whose whole frame (length + 8) would not fit
						// in receiveMsg, ends the read with 0.
						if (frameLength < 0 || frameLength + 8 > receiveMsg.length) {
							BluetoothLog.w(DEBUG_TAG, "frame length out of range:" + frameLength);
							return 0;
						}

						// From here length means the body still to read, data plus LRC plus ETX: 7
						// for a declared length of 5.
						System.arraycopy(framHeadBuf, 0, receiveMsg, 0, 6);
						//读取内容总长不会操过（ETX+LRC）
						length = frameLength + 2;

						if (framHeadLen >= 8) {
							if (framHeadLen >= frameLength + 8) {
								BluetoothLog.w(DEBUG_TAG, "all frame in one read");
								System.arraycopy(framHeadBuf, 0, receiveMsg, 0, frameLength + 8);
								return framHeadLen;
							} else {
								//读取到的数据不够1帧，继续读取帧数据
								BluetoothLog.w(DEBUG_TAG, "the readed data len less than frameLength+8,continue read...");
								continued = true;
								System.arraycopy(framHeadBuf, 0, receiveMsg, 0, framHeadLen);
							}
						}
					}
				}else {
					Thread.sleep(10);
				}

				// available() is asked again because the header read consumed part of what it
				// first reported.
				if (!framHeadReaded && iTempLength !=0) {
					iTempLength = input.available();
					framHeadReaded = true;
				}
				//当前存在可读取流时读取
				if(iTempLength != 0) {
					byte[] tempBuf;
					// Body bytes land after the six header bytes; room caps each copy so it never
					// runs past receiveMsg.
					int destPos = continued ? iLen + framHeadLen : iLen + 6;
					int room = receiveMsg.length - destPos;
					if (room <= 0) {
						break;
					}
					// Each read asks for no more than the body still missing, so bytes of a
					// following frame stay in the stream.
					if(iTempLength < 0 || iLen + iTempLength > length) {
						tempBuf = new byte[Math.min(length - iLen, room)];
					}else {
						tempBuf = new byte[Math.min(iTempLength, room)];
					}
					//实际读取长度
					iTempLength = input.read(tempBuf); 
					
					BluetoothLog.w(DEBUG_TAG, "input.read() success,len="+iTempLength);

					if (iTempLength > 0) {
						if (continued == true) {
							System.arraycopy(tempBuf, 0, receiveMsg, iLen + framHeadLen, iTempLength);
						}else {
							System.arraycopy(tempBuf, 0, receiveMsg, iLen + 6, iTempLength);//stx+type
						}
						iLen += iTempLength;
					}
				}else {
					Thread.sleep(10);
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
			// A stream failure before any body byte makes iLen -1, so the result is -1 only when
			// no header byte arrived either.
			if(iLen == 0)
				iLen = -1;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		BluetoothLog.w(DEBUG_TAG, "receive length:" + iLen + framHeadLen);
		// Header plus body bytes: a complete frame with 3 data bytes returns 6 + 5 = 11.
		return iLen + framHeadLen;
	}

	/**
	 * 接收蓝牙消息并解析 {@hide}
	 * 
	 */
	public static CommData UnPackBluetoothFrame(InputStream inStream, long timeout)
	throws FrameParseException, TimeoutException, IOException {
		// Parses one frame from the stream with the FrameState machine and returns its type, data
		// and number; a bad byte throws FrameParseException carrying the matching error code, a
		// failed read throws IOException and running past timeout throws TimeoutException.
		int avaliableCount = 0;
		ArrayList<Byte> dataList = new ArrayList<Byte>();
		FrameState curUnpackState = FrameState.STX;
		CommFrame commFrame = new CommFrame();
		int readLength = 0;
		byte calcLRC = 0x00;
		short frameLength = 0;
		short frameNumber = 0;
		int offset = 0;
		byte[] buffer = null;
		long startTime = System.currentTimeMillis();

		for (;;) {
			// The deadline is checked only between reads and each read may itself wait up to
			// timeout, so a call can run longer than timeout before it throws.
			if (System.currentTimeMillis() - startTime > timeout) {
				BluetoothLog.w(DEBUG_TAG, "Timeout");
				throw new TimeoutException("Unpack frame timeout");
			}

			// A fresh buffer per pass, while the state, LRC and collected data carry over, so a
			// frame split across reads is joined.
			buffer = new byte[65543];
			readLength = bluetoothReadMsg(inStream, buffer, 65543, (int)timeout);
			// -1 tells that the stream failed before any byte arrived.
			if (readLength < 0) {
				throw new IOException("Bluetooth stream read failed");
			}
			offset = 0;
			BluetoothLog.w(DEBUG_TAG, "receive data");
			// Each byte is fed to the current state; a read of 0 bytes just starts another pass.
			while (readLength > 0) {
				switch (curUnpackState) {
				case STX:
					BluetoothLog.w(DEBUG_TAG, "STX");
					if (buffer[offset] != STX) {
						FrameParseException e = new FrameParseException("STX is wrong!");
						e.setErrorType(FRAME_STX_ERROR);
						throw e;
					}

					commFrame.setSTX(buffer[offset]);
					curUnpackState = FrameState.FRAMETYPE;
					break;
				case FRAMETYPE:
					BluetoothLog.w(DEBUG_TAG, "FRAMETYPE");
					if (buffer[offset] != 0x50 && buffer[offset] != 0x53 && buffer[offset] != 0x41
							&& buffer[offset] != 0x4E && buffer[offset] != 0x4D && buffer[offset] != 0x44
							&& buffer[offset] != 0x43) {

						FrameParseException e = new FrameParseException("FrameType is wrong!");
						e.setErrorType(FRAME_TYPE_ERROR);
						throw e;
					}
					BluetoothLog.w(DEBUG_TAG, "FRAMETYPE=" + buffer[offset]);

					calcLRC ^= buffer[offset];
					commFrame.setFrameType(buffer[offset]);
					curUnpackState = FrameState.FRAMENUMBER_HI;
					break;
				case FRAMENUMBER_HI:
					BluetoothLog.w(DEBUG_TAG, "FRAMENUMBER_HI");
					calcLRC ^= buffer[offset];
					frameNumber = (short) (buffer[offset] << 8);
					curUnpackState = FrameState.FRAMENUMBER_LO;
					break;
				case FRAMENUMBER_LO:
					BluetoothLog.w(DEBUG_TAG, "FRAMENUMBER_LO");

					frameNumber |= (buffer[offset] & 0x00FF);
					// The number's high bit must be clear, so numbers above 32767 are rejected.
					if (frameNumber < 0) {
						FrameParseException e = new FrameParseException("FrameNumber is wrong!");
						e.setErrorType(FRAME_NUMBER_ERROR);
						throw e;
					}

					BluetoothLog.w(DEBUG_TAG, "RcvFrameNumber=" + frameNumber);
					calcLRC ^= buffer[offset];
					commFrame.setFrameNumber(frameNumber);
					curUnpackState = FrameState.FRAMELENGTH_HI;
					break;
				case FRAMELENGTH_HI:
					BluetoothLog.w(DEBUG_TAG, "FRAMELENGTH_HI");
					calcLRC ^= buffer[offset];
					// str型的高低位转换成 int
					frameLength = (short) (buffer[offset] << 8);
					curUnpackState = FrameState.FRAMELENGTH_LO;
					break;
				case FRAMELENGTH_LO:
					BluetoothLog.w(DEBUG_TAG, "FRAMELENGTH_LO");
					frameLength |= (buffer[offset] & 0x00FF);
					// Lengths that are negative or above 2048 data bytes are rejected.
					if (frameLength < 0 || frameLength > 2048) {// MAX LENGTH
						FrameParseException e = new FrameParseException("FrameLength is wrong!");
						e.setErrorType(FRAME_LENGTH_ERROR);
						throw e;
					}
					BluetoothLog.w(DEBUG_TAG, "frameLength=" + frameLength);

					calcLRC ^= buffer[offset];

					commFrame.setFrameLength(frameLength);

					curUnpackState = FrameState.FRAMEDATA;
					break;
				case FRAMEDATA:
					// Bytes are collected until the declared length is reached, then the state
					// moves to FRAMELRC.
					if (dataList.size() < frameLength) {
						calcLRC ^= buffer[offset];
						dataList.add(buffer[offset]);
					}

					if (dataList.size() == frameLength) {
						BluetoothLog.w(DEBUG_TAG, "FRAMEDATA");
						commFrame.setFrameData(dataList);
						curUnpackState = FrameState.FRAMELRC;
					}
					break;
				case FRAMELRC:
					BluetoothLog.w(DEBUG_TAG, "FRAMELRC");

					byte compareLRC = buffer[offset];

					BluetoothLog.e(DEBUG_TAG, "offset:" + offset);
					if (calcLRC != compareLRC) {

						FrameParseException e = new FrameParseException("FrameLRC is wrong! calcLRC:" + calcLRC
								+ " compareLRC:" + compareLRC);
						e.setErrorType(FRAME_LRC_ERROR);
						throw e;
					}
					commFrame.setFrameLRC(compareLRC);
					curUnpackState = FrameState.FRAMEETX;
					break;
				case FRAMEETX:
					BluetoothLog.w(DEBUG_TAG, "FRAMEETX");
					if (buffer[offset] != ETX) {

						FrameParseException e = new FrameParseException("ETX is wrong!");
						e.setErrorType(FRAME_ETX_ERROR);
						throw e;
					}
					commFrame.setETX(buffer[offset]);

					// The frame ends at ETX; any bytes after it in this read, such as extension
					// bytes, are not looked at.
					CommData commdata = new CommData(commFrame.getFrameType(), commFrame.getFrameData());
					commdata.setFrameNum(commFrame.getFrameNumber());
					return commdata;
				default:
					break;
				}

				// 无数据时LRC与数据在同一位置,不移动偏移
				if (curUnpackState == FrameState.FRAMELRC && frameLength == 0) {
					continue;
				}
				offset++;
				readLength--;
			}
		}
	}

	/**
	 * 
	 * 1--set 0--reset
	 * 
	 */
	public static BitSet Frame2Bit(List<Byte> frameData) {
		// Each byte becomes 11 bits: a 0 start bit, its 8 bits least significant first, a parity
		// bit and a 1 stop bit, packed back to back, so byte i starts at bit 11 * i.
		BitSet commandBitSet = new BitSet(); // 指令包的比特表示
		Byte commandByte = new Byte((byte) 0);

		int p = 0; // 奇偶校验的时候使用到1的个数
		int index = 0;

		for (int i = 0; i < frameData.size(); i++) {
			commandByte = frameData.get(i);
			// start
			commandBitSet.set(index, false);
			// bytes
			int j = 0;
			// Byte 0x03 gives data bits 1 1 0 0 0 0 0 0 after the start bit, then parity 0 and
			// stop 1.
			for (j = 0; j < 8; j++) {
				index++;
				if ((1 << j & commandByte) != 0) {
					commandBitSet.set(index, true);
					p++;
				} else {
					commandBitSet.set(index, false);
				}
			}
			// parity
			index++;
			// The parity bit is 1 when the data bits hold an odd number of ones, so data plus
			// parity always holds an even count.
			if (p % 2 == 0) {// 1-odd parity number
				commandBitSet.set(index, false);
			} else {
				commandBitSet.set(index, true);
			}
			p = 0;
			// stop
			index++;
			// The stop bit is the highest set bit of each group, so length() of the result is 11
			// times the byte count; an empty list gives an empty BitSet.
			commandBitSet.set(index, true);
			index++;
		}

		return commandBitSet;
	}

	public static int Bit2Frame(int[] data, int length, List<Byte> frameData) {
		int retval = SUCCESS;
		byte tmpbyte = 0; // 第i个字节
		int p = 0; // 1的个数
		int fromIndex = 0; // 开始位置
		int i = 0;
		int actualLength; // 实际长度

		// Trailing bits that do not fill an 11-bit group are dropped: 25 bits become 22, i.e. two
		// bytes; fewer than 11 bits give BIT_LENGTH_ERROR.
		if (length % 11 != 0) {
			actualLength = length - length % 11;
		} else {
			actualLength = length;
		}

		if (actualLength == 0 || actualLength % 11 != 0) {
			return BIT_LENGTH_ERROR;
		}

		int[] oneByte = new int[11];
		// Each group is decoded as the reverse of Frame2Bit; in data positions any value other
		// than 1 counts as 0.
		OUTTER_FOR: for (; fromIndex < actualLength; fromIndex += 11) {
			System.arraycopy(data, fromIndex, oneByte, 0, 11);
			for (i = 0; i < oneByte.length; i++) {
				// i 0 is the start bit, 1 to 8 are data bits placed at bit i - 1, 9 is parity
				// checked against the ones counted so far, and 10 is the stop bit.
				if (i == 0 && oneByte[i] != 0) {
					retval = BIT_STX_ERROR;
				} else if (i == 9) {
					if ((p % 2 == 0 && oneByte[i] != 0) || (p % 2 == 1 && oneByte[i] != 1)) {
						retval = BIT_LRC_ERROR;
					} else {
						continue;
					}
				} else if (i == 10 && oneByte[i] != 1) {
					retval = BIT_ETX_ERROR;
				} else {
					if (oneByte[i] == 1) // set
					{
						p++;
						tmpbyte |= 1 << (i - 1);
					} else // reset
					{
						continue;
					}

				}
				// 返回校验结果
				if (retval != SUCCESS) {
					// The first bad bit stops the whole decode; bytes of earlier groups stay in
					// frameData and the failing group's byte is not added.
					break OUTTER_FOR;
				}

			}
			frameData.add(tmpbyte);
			tmpbyte = 0;
			p = 0;
		}

		if (retval != SUCCESS) {
			BluetoothLog.e(DEBUG_TAG, "BIT2FRAME FAILED:" + retval + " " + fromIndex);
		}

		// A failure in one of the first five groups (start index below 50) is reported as
		// BIT_INVALID_DATA instead of the specific bit error.
		if (retval != SUCCESS && fromIndex < 50) {
			retval = BIT_INVALID_DATA;
		}

		return retval;
	}

	public static int Bit2Frame(String bitString, List<Byte> frameData) {
		// Same decoding as the int[] version for a string of '0' and '1' characters, but the
		// specific bit error of the first bad group is returned.
		BitSet bitSet = new BitSet();
		BitSet oneByteBitSet = null;
		byte tmpbyte = 0;// 第i个字节

		int p = 0; // 1的个数
		int fromIndex = 0; // 开始位置
		int i = 0;
		int actualLength; // 实际长度
		if (bitString.length() % 11 != 0) {
			actualLength = bitString.length() - (bitString.length() % 11);
			bitString = bitString.substring(0, actualLength);
		} else {
			actualLength = bitString.length();
		}

		if (actualLength == 0 || actualLength % 11 != 0) {
			return BIT_LENGTH_ERROR;
		}

		// Any character other than '0' or '1' rejects the input before a byte is decoded, leaving
		// frameData unchanged.
		for (i = 0; i < bitString.length(); i++) {
			if (bitString.charAt(i) == '1') {
				bitSet.set(i, true);
			} else if (bitString.charAt(i) == '0') {
				bitSet.set(i, false);
			} else {
				return BIT_INVAILEDCHAR_ERROR;
			}

		}

		for (; fromIndex < bitString.length(); fromIndex += 11) {
			oneByteBitSet = bitSet.get(fromIndex, fromIndex + 11);
			for (i = 0; i < 11; i++) {
				// A bad start, parity or stop bit returns at once; bytes of earlier groups remain
				// in frameData.
				if (i == 0 && oneByteBitSet.get(i) != false) {
					return BIT_STX_ERROR;
				} else if (i == 9) {
					if ((p % 2 == 0 && oneByteBitSet.get(i) != false) || (p % 2 == 1 && oneByteBitSet.get(i) != true)) {
						return BIT_LRC_ERROR;
					} else {
						continue;
					}
				} else if (i == 10 && oneByteBitSet.get(i) != true) {
					return BIT_ETX_ERROR;
				} else {
					if (oneByteBitSet.get(i)) // set
					{
						p++;
						tmpbyte |= 1 << (i - 1);
					} else // reset
					{
						continue;
					}
				}
			}
			frameData.add(tmpbyte);
			tmpbyte = 0;
			p = 0;
			oneByteBitSet.clear();
		}

		return SUCCESS;
	}

}
