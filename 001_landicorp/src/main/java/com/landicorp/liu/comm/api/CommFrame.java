/*
 * Holds the fields of one frame and writes them out in a fixed order: STX, type, frame number high
 * and low bytes, length high and low bytes, data, LRC, ETX, then any extension bytes. Length and
 * LRC are written exactly as they were set; nothing here computes them from the data. toByteArray
 * and toByteList produce the same sequence, one as an array and one as a list.
 */
package com.landicorp.liu.comm.api;

import java.util.ArrayList;
import java.util.List;

public class CommFrame {
	private byte frameSTX = 0x00;
	private byte frameETX = 0x00;
	/**
	 * An int, but only its low 16 bits are written out.
	 */
	private int frameNumber = 0x00;
	private short frameLength = 0x00;
	private byte frameType = 0x00;
	private byte frameLRC = 0x00;
	private List<Byte> frameData = null;
	/**
	 * Written after ETX; it stays null unless set, because the constructor does not touch it.
	 */
	private List<Byte> frameExtension = null;

	public CommFrame() {
		frameSTX = 0x00;
		frameETX = 0x00;
		frameNumber = 0x00;
		frameLength = 0;
		frameType = 0;
		frameLRC = 0;
		frameData = null;
	}

	public byte getFrameType() {
		return frameType;
	}

	public void setFrameType(byte frameType) {
		this.frameType = frameType;
	}

	public int getFrameNumber() {
		return frameNumber;
	}

	public void setFrameNumber(int frameNumber) {
		this.frameNumber = frameNumber;
	}

	public short getFrameLength() {
		return frameLength;
	}

	public void setFrameLength(short frameLength) {
		this.frameLength = frameLength;
	}

	public byte getFrameLRC() {
		return frameLRC;
	}

	public void setFrameLRC(byte frameLRC) {
		this.frameLRC = frameLRC;
	}

	public byte getSTX() {
		return frameSTX;
	}

	public void setSTX(byte frameSTX) {
		this.frameSTX = frameSTX;
	}

	public byte getETX() {
		return frameETX;
	}

	public void setETX(byte frameETX) {
		this.frameETX = frameETX;
	}

	public List<Byte> getFrameExtension() {
		return frameExtension;
	}

	public void setFrameExtension(List<Byte> frameExtension) {
		this.frameExtension = frameExtension;
	}

	public List<Byte> getFrameData() {
		return frameData;
	}

	public void setFrameData(List<Byte> frameData) {
		this.frameData = frameData;
	}

	/**
	 * The size is 8 fixed bytes plus the data and extension sizes. Example: frameNumber 0x0102,
	 * frameLength 3, three data bytes and no extension give 11 bytes: STX, type, 0x01, 0x02, 0x00,
	 * 0x03, the three data bytes, LRC, ETX.
	 */
	public byte[] toByteArray() {
		int index = 0;
		int length = 0;
		if (frameExtension != null) {
			length += frameExtension.size();
		}
		if (frameData != null) {
			length += frameData.size();
		}
		length += 8; // STX + TYPE + NUMBERH + NUMBERL + LENGTHH + LENGTHL + LRC +
						// ETX
		byte[] byteArr = new byte[length];
		byteArr[index++] = frameSTX;
		byteArr[index++] = frameType;
		// The shift happens before the mask, so this is (frameNumber >> 8) & 0xFF. A frameNumber
		// of 0x10005 writes 0x00 then 0x05.
		byteArr[index++] = (byte) (frameNumber >> 8 & 0xFF);
		byteArr[index++] = (byte) (frameNumber & 0xFF);
		// frameLength is a short and sign-extends when shifted, but the mask keeps just its high
		// byte, so -1 writes 0xFF 0xFF.
		byteArr[index++] = (byte) (frameLength >> 8 & 0xFF);
		byteArr[index++] = (byte) (frameLength & 0xFF);
		if (frameData != null) {
			for (int i = 0; i < frameData.size(); i++) {
				byteArr[index++] = frameData.get(i).byteValue();
			}
		}
		byteArr[index++] = frameLRC;
		byteArr[index++] = frameETX;
		if (frameExtension != null) {
			for (int i = 0; i < frameExtension.size(); i++) {
				byteArr[index++] = frameExtension.get(i).byteValue();
			}
		}
		return byteArr;
	}

	/**
	 * Builds the same bytes as toByteArray. addAll copies the elements of frameData and
	 * frameExtension into the new list.
	 */
	public List<Byte> toByteList() {
		int length = 0;
		if (frameExtension != null) {
			length += frameExtension.size();
		}
		if (frameData != null) {
			length += frameData.size();
		}
		length += 8; // STX + TYPE + NUMBERH + NUMBERL + LENGTHH + LENGTHL + LRC +
						// ETX
		List<Byte> byteList = new ArrayList<Byte>(length);
		byteList.add(frameSTX);
		byteList.add(frameType);
		byteList.add((byte) (frameNumber >> 8 & 0xFF));
		byteList.add((byte) (frameNumber & 0xFF));
		byteList.add((byte) (frameLength >> 8 & 0xFF));
		byteList.add((byte) (frameLength & 0xFF));
		if (frameData != null) {
			byteList.addAll(frameData);
		}
		byteList.add(frameLRC);
		byteList.add(frameETX);
		if (frameExtension != null) {
			byteList.addAll(frameExtension);
		}
		return byteList;
	}
}
