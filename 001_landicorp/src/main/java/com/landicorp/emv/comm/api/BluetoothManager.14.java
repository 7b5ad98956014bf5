package com.landicorp.emv.comm.api;

import android.annotation.SuppressLint;
import android.os.ConditionVariable;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.CRC16;
import com.landicorp.util.Util;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("DefaultLocale")
public class BluetoothManager extends CommunicationManagerBase{
	
	private boolean mOpenState = false;
	private boolean needWaitDataTimeout = true;
	private int downloadVendor=0;
	private List<Byte>dataArray=new ArrayList<Byte>();
	private ConditionVariable mDownLoadCondition=null;
	private byte[] downloadRcvData=new byte[512];
	private int downloadRcvLen=0;
	private boolean downloadFlag=false;
	private boolean downloadSendFramFlag=false;
	private DownloadCallback dlCallback = null;
	private DownloadCallback dlCallback_temp = null;
	
	///for uns
	private int AllFileTotalFrame=0;
	private int currentDownloadFrame=0;
	private boolean isUnsFileDownload=false;
	private int tempValue1=0;
	private int tempValue2=0;
	
	private DownLoadState mDownloadState = DownLoadState.DOWNLOAD_START;

	/**
	 * Download progress as read after each wait. DOWNLOAD_RECEIVE answers a handshake step,
	 * DOWNLOAD_SEND_OK answers a data packet, and DOWNLOAD_END is set on every exit path that ends
	 * the transfer.
	 */
	private enum DownLoadState {
		DOWNLOAD_START, 
		DOWNLOAD_END, 
		DOWNLOAD_SEND_OK, 
		DOWNLOAD_RECEIVE,
		DOWNLOAD_TIMEOUT,
		DOWNLOAD_ERROR
		};
	
	/**
	 * Loads the file at path, reports load or format errors through dlCB, and passes the filtered
	 * data to downLoad_old.
	 */
	private void downLoad_cfg(String path, DownloadCallback dlCB, String config) {

		byte[] rawFileData = null;
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "filePath=" + path+",hardcfg="+config);
		
		downloadVendor=0;
		dlCallback_temp = dlCB;
		dlCallback = dlCB;
		// Only the exact suffixes "NLP" and "nlp" select downloadVendor 1. Mixed case does not
		// match.
		if (path.endsWith("NLP") || path.endsWith("nlp")) {
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "newLand download--0");
			downloadVendor = 1;
		}
		
		rawFileData = file2Bytes(path);

		int size = rawFileData.length;
		// A one-byte result from file2Bytes is read as an error code. 1 reports -4, 2 reports -5,
		// and any other value returns with no callback at all. A real one-byte file is handled the
		// same way.
		if (size == 1) {
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downLoad FileNotFoundException");
			switch (rawFileData[0]) {
			case 1:
				// Errors are reported on a new thread, so this method returns before the callback
				// runs.
				new Thread(){
					@Override
					public void run() {
					if(dlCallback != null){
						dlCallback.onDownloadError(-4);
					}
				}}.start();
				break;
			case 2:
				new Thread(){
					@Override
					public void run() {
					if(dlCallback != null){
						dlCallback.onDownloadError(-5);
					}
				}}.start();
				break;
			default:
				break;
			}
			return;
		} else if (size < 16) {
			BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "fileLen<16, no surport this file");
			new Thread(){
				@Override
				public void run() {
				if(dlCallback != null){
					dlCallback.onDownloadError(-1);
				}
			}}.start();
			return;
		} else {
			byte[] newFileData = null;
			newFileData = unsFileFilter(rawFileData,config);
			// A single byte 1 from unsFileFilter means no part of the file matches config; this
			// reports -18.
			if((newFileData.length == 1)&&(newFileData[0]==1)){
				BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "NOT_FIND_MATCH_FILE");
				new Thread(){
					@Override
					public void run() {
					if(dlCallback != null){
						dlCallback.onDownloadError(-18);
					}
				}}.start();
				return;
			}
			downLoad_old(newFileData, dlCB);
		}
	}

	/**
	 * Sends one file in three steps: a handshake, then a CRC and size exchange, then the data
	 * frames. Returns 0 only after every frame is handled and -1 on any failure. size must not
	 * exceed rawFileData.length.
	 */
	private int downLoadSingleFile(byte[] rawFileData, int type, int size) {
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "begin,type=" + type);
		mDownloadState = DownLoadState.DOWNLOAD_START;
		needWaitDataTimeout = false;
		downloadSendFramFlag=false;
		downloadRcvLen=0;
		// Stale bytes from an earlier reply must not be read as this handshake's answer.
		for (int i = 0; i < downloadRcvData.length; i++) {
			downloadRcvData[i] = 0;
		}
		dataArray.clear();

		// handshake request: 'P' followed by the code of the file type
		byte tmpdata=0x50;
		dataArray.add(Byte.valueOf(tmpdata));
		// Type 3 and any type not listed here are rejected with -1 before anything is sent.
		if (type == 0) {
			tmpdata=0x43;
			dataArray.add(Byte.valueOf(tmpdata));//c
		} else if (type == 1) {
			tmpdata=0x55;
			dataArray.add(Byte.valueOf(tmpdata));//u
		} else if (type == 2) {
			tmpdata=0x50;
			dataArray.add(Byte.valueOf(tmpdata));//p
		} else if (type == 4) {
			tmpdata=0x44;
			dataArray.add(Byte.valueOf(tmpdata));//d
		} else if (type == 5) {
			tmpdata=0x47;
			dataArray.add(Byte.valueOf(tmpdata));//g
		} else if (type == 6) {
			tmpdata=0x48;
			dataArray.add(Byte.valueOf(tmpdata));//h
		} else if (type == 7) {
			tmpdata=0x4F;
			dataArray.add(Byte.valueOf(tmpdata));//o
		} else if (type == 8) {
			tmpdata=0x51;
			dataArray.add(Byte.valueOf(tmpdata));//q
		} else if (type == 9) {
			tmpdata=0x49;
			dataArray.add(Byte.valueOf(tmpdata));//i
		} else if (type == 50) {
			tmpdata=0x4E;
			dataArray.add(Byte.valueOf(tmpdata));//n
		} else {
			BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "no surport type");
			dataArray.clear();
			downloadFlag=false;
			downloadSendFramFlag=false;
			downloadRcvLen=0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			new Thread(){
				@Override
				public void run() {
				if(dlCallback != null){
					dlCallback.onDownloadError(-1);
				}
			}}.start();
			return -1;
		}
		needWaitDataTimeout = true;

		int ret = downloadSendData(dataArray, 1000*5);

		if (ret < 0) {
			BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "downloadSendData failed");
			dataArray.clear();
			downloadFlag=false;
			downloadSendFramFlag=false;
			downloadRcvLen=0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			new Thread(){
				@Override
				public void run() {
				if(dlCallback != null){
					// -11 is reported when the link is not open; any other send failure reports
					// -3.
					if(!mOpenState){
						dlCallback.onDownloadError(-11);
					}else{
						dlCallback.onDownloadError(-3);
					}
				}
			}}.start();
			return -1;
		}

		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition block");
		// Waits up to 10 s for the receive side to change mDownloadState. close() re-arms the
		// condition for the next wait. If the state is still DOWNLOAD_START after the timeout, it
		// lands in the default branch and reports -3.
		mDownLoadCondition.block(1000*10);
		mDownLoadCondition.close();
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition close");
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownloadState=" + mDownloadState);
		if(mDownloadState != DownLoadState.DOWNLOAD_RECEIVE){
			switch(mDownloadState){
				case DOWNLOAD_TIMEOUT:
					BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_TIMEOUT");
					dataArray.clear();
					downloadFlag=false;
					downloadSendFramFlag=false;
					downloadRcvLen=0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					new Thread(){
						@Override
						public void run() {
						if(dlCallback != null){
							dlCallback.onDownloadError(-3);
						}
					}}.start();
					return -1;
				case DOWNLOAD_ERROR:
					BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_ERROR");
					dataArray.clear();
					downloadFlag=false;
					downloadSendFramFlag=false;
					downloadRcvLen=0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					new Thread(){
						@Override
						public void run() {
						if(dlCallback != null){
							dlCallback.onDownloadError(-3);
						}
					}}.start();
					return -1;
				default:
					BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "default--DOWNLOAD_ERROR");
					dataArray.clear();
					downloadFlag=false;
					downloadSendFramFlag=false;
					downloadRcvLen=0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					new Thread(){
						@Override
						public void run() {
						if(dlCallback != null){
							dlCallback.onDownloadError(-3);
						}
					}}.start();
					return -1;
			}
		}

		byte tmprcv = downloadRcvData[0];
		// The device must echo 'P' before the CRC and frame number bytes are trusted.
		if (tmprcv != 0x50) {
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "hand shake failed,tmprcv!=0x50");
			dataArray.clear();
			downloadFlag=false;
			downloadSendFramFlag=false;
			downloadRcvLen=0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			new Thread(){
				@Override
				public void run() {
				if(dlCallback != null){
					dlCallback.onDownloadError(-3);
				}
			}}.start();
			return -1;
		}

		// reply: 'P', CRC16 hi/low of the file on the device, frame number to resume from
		byte rcv_CRC16_hi = downloadRcvData[1];
		byte rcv_CRC16_low = downloadRcvData[2];
		// Frame number the device asks to resume from, read big-endian: bytes 0x01 0x02 give 258.
		// The value 0xFFFF means no frame is stored yet, so it is mapped to 0 and the whole file
		// is sent.
		int frameno = ((downloadRcvData[3] * 256) & 0xFF00) + (downloadRcvData[4] & 0xFF);
		if(frameno == 0xFFFF)
			frameno = 0;
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "rcv_CRC16_hi = " + rcv_CRC16_hi + ",rcv_CRC16_low=" + rcv_CRC16_low+",rcvFrameno=" + frameno);

		dataArray.clear();
		// Only the first 7 bytes are sent: 0x06, the CRC high and low bytes, and the 4-byte size.
		byte[] data =new byte[20];
		data[0] = 0x06;
		CRC16 verify_crc16 = new CRC16();
		// CRC covers the whole file, so a match with the device's CRC means the frames already
		// stored can be skipped.
		short data_CRC16 = verify_crc16.getCrc(rawFileData);
		byte data_CRC16_low = (byte) (0xFF & data_CRC16);
		byte data_CRC16_hi = (byte) (0xFF & (data_CRC16 >> 8));
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "data_CRC16 = " + (0xFFFF & data_CRC16) + ",data_CRC16_hi=" + (0xFF & data_CRC16_hi) + ",data_CRC16_low=" + (0xFF & data_CRC16_low));

		// a different CRC means the device holds another file, so every frame is sent again
		boolean sendAllFrame = false;
		if(data_CRC16_hi == rcv_CRC16_hi && data_CRC16_low == rcv_CRC16_low){
			sendAllFrame = false;
		}else{
			sendAllFrame = true;
		}

		data[1] = data_CRC16_hi;
		data[2] = data_CRC16_low;
		// Frames are 4096 bytes, rounded up. For 10000 bytes that is 3 frames. The last frame
		// sends 1024 and then 784 bytes, and its two remaining slots are skipped.
		int totalframe = (size + (1024 * 4 -1)) /(1024 * 4);
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "size = " + size + ",totalframe=" + totalframe+",rcvFrameno="+frameno);

		// File size goes out big-endian: 10000 is sent as 00 00 27 10.
		data[3] = (byte) ((size >> 24) & 0xFF);
		data[4] = (byte) ((size >> 16) & 0xFF);
		data[5] = (byte) ((size >> 8) & 0xFF);
		data[6] = (byte) (size & 0xFF);

		for (int i=0;i<7;i++){
			dataArray.add(Byte.valueOf(data[i]));
		}

		needWaitDataTimeout = true;
		ret = downloadSendData(dataArray, 1000*5);

		if (ret < 0) {
			dataArray.clear();
			downloadFlag=false;
			downloadSendFramFlag=false;
			downloadRcvLen=0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			new Thread(){
				@Override
				public void run() {
				if(dlCallback != null){
					if(!mOpenState){
						dlCallback.onDownloadError(-11);
					}else{
						dlCallback.onDownloadError(-3);
					}
				}
			}}.start();
			return -1;
		}

		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition block");
		mDownLoadCondition.block(1000*10);
		mDownLoadCondition.close();
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition close");
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownloadState=" + mDownloadState);
		if(mDownloadState != DownLoadState.DOWNLOAD_RECEIVE){
			switch(mDownloadState){
				case DOWNLOAD_TIMEOUT:
					BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_TIMEOUT");
					dataArray.clear();
					downloadFlag=false;
					downloadSendFramFlag=false;
					downloadRcvLen=0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					new Thread(){
						@Override
						public void run() {
						if(dlCallback != null){
							dlCallback.onDownloadError(-3);
						}
					}}.start();
					return -1;
				case DOWNLOAD_ERROR:
					BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_ERROR");
					dataArray.clear();
					downloadFlag=false;
					downloadSendFramFlag=false;
					downloadRcvLen=0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					new Thread(){
						@Override
						public void run() {
						if(dlCallback != null){
							dlCallback.onDownloadError(-3);
						}
					}}.start();
					return -1;
				default:
					BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "default--DOWNLOAD_ERROR");
					dataArray.clear();
					downloadFlag=false;
					downloadSendFramFlag=false;
					downloadRcvLen=0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					new Thread(){
						@Override
						public void run() {
						if(dlCallback != null){
							dlCallback.onDownloadError(-3);
						}
					}}.start();
					return -1;
			}
		}

		// The second reply must start with 0x06, matching the byte this side sent.
		tmprcv = downloadRcvData[0];
		if (tmprcv != 0x06) {
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "hand shake failed,tmprcv!=0x06");
			dataArray.clear();
			downloadFlag=false;
			downloadSendFramFlag=false;
			downloadRcvLen=0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			new Thread(){
				@Override
				public void run() {
				if(dlCallback != null){
					dlCallback.onDownloadError(-3);
				}
			}}.start();
			return -1;
		}

		// Pause between the handshake and the first data packet. An interrupt aborts with -100.
		try {
			Thread.sleep(100);
		} catch (InterruptedException e2) {
			e2.printStackTrace();
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downLoad IOException");
			dataArray.clear();
			downloadFlag=false;
			downloadSendFramFlag=false;
			downloadRcvLen=0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			new Thread(){
				@Override
				public void run() {
				if(dlCallback != null){
					dlCallback.onDownloadError(-100);
				}
			}}.start();
			return -1;
		}

		byte[] bulk =new byte[1024];
		byte[] sendData =new byte[1028];
		int i = 0;
		int sendLen = 0;
		int sendLeft = size;

		// each 4096-byte frame goes out as up to four 1024-byte packets
		for (i = 0; i < totalframe; i++) {
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "totalFrame=" + totalframe+",rcvFrameno="+frameno+",i="+i);
			for (int j = 0; j < 4096; j += 1024) {
				int realsize = 0;
				downloadSendFramFlag=true;
				int h = 0;
				int singleSendLen = 0;
				if (sendLeft > 1024) {
					singleSendLen = 1024;
				} else {
					singleSendLen = sendLeft;
				}
				BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "h=" + h+",sendLen="+sendLen+",sendLeft="+sendLeft);

				for (h = 0; h < singleSendLen; h++) {
					bulk[h] = rawFileData[h + sendLen];
				}

				realsize = h;
				sendLen += realsize;
				sendLeft = size - sendLen;
				// Frames below frameno are still copied so that sendLen and sendLeft keep
				// advancing. They are only skipped on the wire, and only when the CRCs matched.
				// Empty packets past the end of the file are never sent.
				if ((sendAllFrame || i >= frameno) && realsize > 0) {
					// Packet header: frame number high byte, low byte, end flag, a zero byte, then
					// up to 1024 payload bytes.
					sendData[0] = (byte) (i / 256);
					sendData[1] = (byte) (i % 256);
					byte frameEndFlag = 0x00;
					// End flag goes on the fourth packet of a frame, on a short packet, or when
					// nothing is left. This also covers a file whose length is a multiple of 1024
					// but not of 4096.
					if ((j == 4096 - 1024) || realsize < 1024 || sendLeft < 1) {
						frameEndFlag = 0x01;// single 1024 frame end
					}
					sendData[2] = frameEndFlag;
					sendData[3] = 0x00;
					System.arraycopy(bulk, 0, sendData, 4, realsize);

					dataArray.clear();
					for (int k = 0; k < realsize+4; k++) {
						dataArray.add(Byte.valueOf(sendData[k]));
					}

					// needWaitDataTimeout is true for the two handshake sends and false for data
					// packets.
					needWaitDataTimeout = false;
					ret = downloadSendData(dataArray, 1000*1);

					if (ret < 0) {
						BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downloadSendData failed");
						dataArray.clear();
						downloadFlag=false;
						downloadSendFramFlag=false;
						downloadRcvLen=0;
						needWaitDataTimeout = true;

						// When the state was already DOWNLOAD_ERROR, no error callback is started
						// here.
						if(mDownloadState == DownLoadState.DOWNLOAD_ERROR){
							mDownloadState = DownLoadState.DOWNLOAD_END;
							return -1;
						}
						mDownloadState = DownLoadState.DOWNLOAD_END;
						new Thread(){
							@Override
							public void run() {
							if(dlCallback != null){
								if(!mOpenState){
									dlCallback.onDownloadError(-11);
								}else{
									dlCallback.onDownloadError(-100);
								}
							}
						}}.start();
						return -1;
					}

					BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition block");
					mDownLoadCondition.block(1000*10);
					mDownLoadCondition.close();
					BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition close");
					BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownloadState=" + mDownloadState);
					// Data packets must be acknowledged with DOWNLOAD_SEND_OK, not
					// DOWNLOAD_RECEIVE. Failures at this point return -1 without starting an error
					// callback.
					if(mDownloadState != DownLoadState.DOWNLOAD_SEND_OK){
						switch(mDownloadState){
							case DOWNLOAD_TIMEOUT:
								BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_TIMEOUT");
								dataArray.clear();
								downloadFlag=false;
								downloadSendFramFlag=false;
								downloadRcvLen=0;
								needWaitDataTimeout = true;
								mDownloadState = DownLoadState.DOWNLOAD_END;
								return -1;
							case DOWNLOAD_ERROR:
								BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_ERROR");
								dataArray.clear();
								downloadFlag=false;
								downloadSendFramFlag=false;
								downloadRcvLen=0;
								needWaitDataTimeout = true;
								mDownloadState = DownLoadState.DOWNLOAD_END;
								return -1;
							default:
								BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "default--DOWNLOAD_ERROR");
								dataArray.clear();
								downloadFlag=false;
								downloadSendFramFlag=false;
								downloadRcvLen=0;
								needWaitDataTimeout = true;
								mDownloadState = DownLoadState.DOWNLOAD_END;
								return -1;
						}
					}
				}
			}

			if(sendAllFrame||i >= frameno){
				// In uns mode, progress counts frames from earlier files too. Frame index 2 with
				// currentDownloadFrame 5 reports 8 of AllFileTotalFrame.
				if(isUnsFileDownload){
					tempValue1 = i;
					tempValue2 = currentDownloadFrame;
					new Thread(){
						@Override
						public void run() {
						if(dlCallback != null){
							int temp1 = tempValue1;
							int temp2 = tempValue2;
							int temp3 = AllFileTotalFrame;
							dlCallback.onDownloadProgress(temp1+1+temp2, temp3);
						}
					}}.start();
				}else{
					tempValue1 = i;
					tempValue2 = totalframe;
					new Thread(){
						@Override
						public void run() {
						if(dlCallback != null){
							int temp1 = tempValue1;
							int temp2 = tempValue2;
							dlCallback.onDownloadProgress(temp1+1, temp2);
						}
					}}.start();
				}
			}
		}

		// The frame loop only finishes normally with i equal to totalframe, so this is the success
		// path.
		if (i == totalframe) {
			return 0;
		}
		return -1;
	}
}
