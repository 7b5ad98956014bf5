package com.landicorp.emv.comm.api;

import android.annotation.SuppressLint;
import android.os.ConditionVariable;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.CRC16;
import com.landicorp.util.Util;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

@SuppressLint({ "DefaultLocale" })
public class BluetoothManager extends CommunicationManagerBase{
	private boolean mOpenState = false;
	private boolean needWaitDataTimeout = true;
	private int downloadVendor = 0;
    private List<Byte> dataArray = new ArrayList<Byte>();
	private ConditionVariable mDownLoadCondition = null;
    // Replies are read from here after each wait. Every exchange zeroes it and resets
    // downloadRcvLen first.
    private byte[] downloadRcvData = new byte[512];
    private int   downloadRcvLen = 0;
	private boolean downloadFlag = false;
	private boolean downloadSendFramFlag = false;
	private DownloadCallback dlCallback = null;
	private DownloadCallback dlCallback_temp = null;
	private int tempValue1=0;
	private int tempValue2=0;
	private boolean bDownloadSuspend = false;
	private boolean bDownloadClear = false;
	// Finish command sent after the last frame.
	private byte[] downloadFinishData = {0x60,0x55,0x55,0x55,0x55};
	private enum DownLoadState{
		DOWNLOAD_START,
		DOWNLOAD_END,
		DOWNLOAD_SEND_OK,
		DOWNLOAD_RECEIVE,
		DOWNLOAD_TIMEOUT,
		DOWNLOAD_ERROR
	} 
	private DownLoadState mDownloadState = DownLoadState.DOWNLOAD_START;

	// Downloads a "LANDI-UNS" file frame by frame. The order is: optional buffer clear (0x30 'C'),
	// handshake 0x70 with CRC and length, reply 0x70 with CRC and resume frame, ready command 6
	// 'B', the frames, then the finish command with a 60 s wait for 0x60 0x05. Each outcome is
	// reported once through a callback started on a new thread, so it may run after this method
	// returns. Error codes: -6 not open, -4 file not found or null path, -5 read failure, -1
	// unsupported or short file, -16 clear failed, -3 handshake failed, -11 disconnected during a
	// send, -12 frame timeout, -14 or -15 suspend done or failed, -100 other failures.
	private void downLoad_Abroad(final String filePath,final DownloadCallback dlCB) {
        int version = -1;
		dlCallback_temp = dlCB;
		if(!mOpenState)
		{
			BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "Device is not open");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			// dlCallback is not yet assigned on this path, so the callback passed in is read
			// through dlCallback_temp.
			new Thread()
			{
				public void run()
				{
					if(dlCallback_temp!=null)
						dlCallback_temp.onDownloadError(-6);
				}
			}.start(); 
			return;
		}
    	dlCallback = dlCB;
    	downloadFlag = true;
		mDownloadState = DownLoadState.DOWNLOAD_START;
		needWaitDataTimeout = false;
		downloadSendFramFlag = false;
		downloadRcvLen = 0;
		// The receive buffer is zeroed before every exchange, so a stale reply cannot pass the
		// byte checks that follow.
		for(int i=0;i<downloadRcvData.length;i++)
			downloadRcvData[i] = 0;
		
        FileInputStream is = null;
        int size = 0;
        int readLen = 0;
        byte[] rawFileData = null;

        //read the file data
        String filename = null;
        filename = filePath;
        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "filePath=" + filePath);
        //prepare the file data
        try {
			is = new FileInputStream(filename); 
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downLoad FileNotFoundException--1");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			new Thread()
			{
				public void run()
				{
					if(dlCallback!=null)
						dlCallback.onDownloadError(-4);
				}
			}.start(); 
			return;
		} catch (NullPointerException e)
		{
			e.printStackTrace();
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downLoad NullPointerException--1");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			new Thread()
			{
				public void run()
				{
					if(dlCallback!=null)
						dlCallback.onDownloadError(-4);
				}
			}.start(); 
			return;
		}
        try {
			size = is.available();
		} catch (IOException e) {
			e.printStackTrace();
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downLoad IOException--1");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			try {
				is.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			new Thread()
			{
				public void run()
				{
					if(dlCallback!=null)
						dlCallback.onDownloadError(-5);
				}
			}.start(); 
			return;
		}
        rawFileData = new byte[size];
        try {
			readLen = is.read(rawFileData);
		}
		catch (IOException e) {
			e.printStackTrace();
			BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "is.read failed--IOException--");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			try {
				is.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			new Thread()
			{
				public void run()
				{
					if(dlCallback!=null)
						dlCallback.onDownloadError(-5);
				}
			}.start(); 
			return;
		}
		// The whole file must arrive in one read of available() bytes. A short read is reported as
		// -5.
		if(readLen!=size)
		{
			BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "file size!=readLen,size=" + size + ",readLen=" + readLen);
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			new Thread()
			{
				public void run()
				{
					if(dlCallback!=null)
						dlCallback.onDownloadError(-5);
				}
			}.start(); 
			return;
		}
		//If the file length less than the length of the file header,it may be not a valid file
		if(readLen<0x10)
		{
			BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "fileLen<16, no surport this file");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			new Thread()
			{
				public void run()
				{
					if(dlCallback!=null)
						dlCallback.onDownloadError(-1);
				}
			}.start();
			return;
		}
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
			BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "is.close() failed--IOException--11--");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			new Thread()
			{
				public void run()
				{
					if(dlCallback!=null)
						dlCallback.onDownloadError(-5);
				}
			}.start();
			return;
		}
		//check the file type,only allow landi-uns file to download
		byte[] buf =new byte[16];
		for(int i=0;i<0x10;i++)
			buf[i]=rawFileData[i];
		
		String bufString = null;
		try {
			bufString = new String (buf,new String("UTF-8"));
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "fileTypeString=" + bufString);
			if(null!=bufString)
			{
				if(!bufString.contains("LANDI-UNS"))
				{
					BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "no surport type");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					new Thread()
					{
						public void run()
						{
							if(dlCallback!=null)
								dlCallback.onDownloadError(-1);
						}
					}.start();
					return;
				}
				else
				{
					BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "file is UNS file");
                    version = 3;
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "UnsupportedEncodingException");
		}
		// The clear step expects a reply starting 0x30, 0x05. Any other reply or a timeout ends
		// with -16 and resets bDownloadClear.
		if(bDownloadClear)
		{
			BluetoothLog.d("BluetoothCommManager", Util.getMethodLine() + "clear device buffer");
			dataArray.clear();
	        dataArray.add((byte) 0x30);
	        dataArray.add((byte) 'C');
	        downloadRcvLen = 0;
	        for(int i=0;i<downloadRcvData.length;i++)
	        	downloadRcvData[i] = 0;
	        downloadSendFramFlag = false;
	        needWaitDataTimeout = true;
			long timeout = 10000L;
			int ret = downloadSendData(dataArray, timeout);
			if(ret<0)
			{
				BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downloadSendData failed");
				dataArray.clear();
				downloadFlag = false;
				downloadSendFramFlag = false;
				downloadRcvLen = 0;
				needWaitDataTimeout = true;
				bDownloadClear = false;
				mDownloadState = DownLoadState.DOWNLOAD_END;
				new Thread()
				{
					public void run()
					{
						if(dlCallback!=null)
						{
							// mOpenState is read when the callback thread runs, not at the moment
							// the send failed.
							if(!mOpenState)//if device disconnect,download stop
								dlCallback.onDownloadError(-11);
							else
								dlCallback.onDownloadError(-16);
						}
					}
				}.start();
				return;
			}
			else
			{
				BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition block");
				// block() returns at once if the condition is already open, so it is closed right
				// after each wait to make the next wait block. mDownLoadCondition starts as null
				// and must have been created before a download gets here.
				mDownLoadCondition.block(timeout);
				mDownLoadCondition.close();
				BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition close");
				BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownloadState=" + mDownloadState);
				if (mDownloadState != DownLoadState.DOWNLOAD_RECEIVE)
				{
					switch(mDownloadState)
					{
						case DOWNLOAD_TIMEOUT:
							BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_TIMEOUT");
							dataArray.clear();
							downloadFlag = false;
							downloadSendFramFlag = false;
							downloadRcvLen = 0;
							needWaitDataTimeout = true;
							mDownloadState = DownLoadState.DOWNLOAD_END;
							bDownloadClear = false;
							new Thread()
							{
								public void run()
								{
									if(dlCallback!=null)
										dlCallback.onDownloadError(-16);
								}
							}.start();
							return;
						case DOWNLOAD_ERROR:
							BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_ERROR");
							dataArray.clear();
							downloadFlag = false;
							downloadSendFramFlag = false;
							downloadRcvLen = 0;
							needWaitDataTimeout = true;
							mDownloadState = DownLoadState.DOWNLOAD_END;
							bDownloadClear = false;
							new Thread()
							{
								public void run()
								{
									if(dlCallback!=null)
										dlCallback.onDownloadError(-16);
								}
							}.start();
							return;
						default:
							BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "default--DOWNLOAD_ERROR");
							dataArray.clear();
							downloadFlag = false;
							downloadSendFramFlag = false;
							downloadRcvLen = 0;
							needWaitDataTimeout = true;
							mDownloadState = DownLoadState.DOWNLOAD_END;
							bDownloadClear = false;
							new Thread()
							{
								public void run()
								{
									if(dlCallback!=null)
										dlCallback.onDownloadError(-16);
								}
							}.start();
							return;
					}
				}
				if((downloadRcvData[0]==0x30)&&(downloadRcvData[1]==0x05)) //clear device buf successful
				{
					BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "clear device buf successful");
				}
				else
				{
					BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "clear device buf failed");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					bDownloadClear = false;
					new Thread()
					{
						public void run()
						{
							if(dlCallback!=null)
								dlCallback.onDownloadError(-16);
						}
					}.start();
					return;
				}
			}
		}
		int packetCount = 0;
		int ret = 0;
		CRC16 verify_crc16 = new CRC16();	//CRC16 verification
		short cac_uns_CRC16 = verify_crc16.getCrc(rawFileData);
		// CRC16 over the whole file, split into the two bytes sent in the handshake and later
		// compared with the device's reply.
		byte cac_uns_CRC16_low = (byte) (cac_uns_CRC16 & 0xFF);
		byte cac_uns_CRC16_hi = (byte) ((cac_uns_CRC16 >> 8) & 0xFF);
        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "cac_uns_CRC16_hi=" + (cac_uns_CRC16_hi & 0xFF) + ",cac_uns_CRC16_low=" + (cac_uns_CRC16_low & 0xFF) + ",cac_uns_CRC16=" + (cac_uns_CRC16 & 0xFFFF));
		//prepare the transmit data bytes
        int totalframe = (size + 4 * 1024 - 1) / (4 * 1024);
        // Handshake command: 0x70, CRC high, CRC low, then the length. Only the first 7 of the 20
        // bytes are sent.
        byte[] data = new byte[20];
        data[0]=0x70;
        data[1] = cac_uns_CRC16_hi;
        data[2] = cac_uns_CRC16_low;
        // File length, big-endian in four bytes; size 10000 (0x2710) gives 0x00, 0x00, 0x27, 0x10.
        data[3] = (byte) ((size >> 24) & 0xFF);
        data[4] = (byte) ((size >> 16) & 0xFF);
        data[5] = (byte) ((size >> 8) & 0xFF);
        data[6] = (byte) (size & 0xFF);
        BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "size=" + size + ",data[3]=" + (data[3] & 0xFF) + ",data[4]=" + (data[4] & 0xFF) + ",data[5]=" + (data[5] & 0xFF) + ",data[6]=" + (data[6] & 0xFF));
		dataArray.clear();
        for(int i=0;i<7;i++)
        	dataArray.add(data[i]);
        downloadRcvLen = 0;
        for(int i=0;i<downloadRcvData.length;i++)
        	downloadRcvData[i] = 0;
        downloadSendFramFlag = false;
        needWaitDataTimeout = true;
		long timeout = 10000L;
		ret = downloadSendData(dataArray, timeout);
		if(ret<0)
		{
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downloadSendData failed");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			new Thread()
			{
				public void run()
				{
					if(dlCallback!=null)
					{
						if(!mOpenState)//if device disconnect,download stop
							dlCallback.onDownloadError(-11);
						else
							dlCallback.onDownloadError(-3);
					}
				}
			}.start();
			return;
		}
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition block");
		mDownLoadCondition.block(timeout);
		mDownLoadCondition.close();
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition close");
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownloadState=" + mDownloadState);
		if (mDownloadState != DownLoadState.DOWNLOAD_RECEIVE)
		{
			switch(mDownloadState)
			{
				case DOWNLOAD_TIMEOUT:
					BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_TIMEOUT");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					new Thread()
					{
						public void run()
						{
							if(dlCallback!=null)
								dlCallback.onDownloadError(-3);
						}
					}.start();
					return;
				case DOWNLOAD_ERROR:
					BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_ERROR");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					new Thread()
					{
						public void run()
						{
							if(dlCallback!=null)
								dlCallback.onDownloadError(-3);
						}
					}.start();
					return;
				default:
					BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "default--DOWNLOAD_ERROR");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					new Thread()
					{
						public void run()
						{
							if(dlCallback!=null)
								dlCallback.onDownloadError(-3);
						}
					}.start();
					return;
			}
		}
		byte tmprcv = downloadRcvData[0];
		if(tmprcv!=0x70)
		{
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "hand shake failed,tmprcv!=0x70");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			new Thread()
			{
				public void run()
				{
					if(dlCallback!=null)
						dlCallback.onDownloadError(-3);
				}
			}.start();
			return;
		}
		byte rcv_CRC16_hi = downloadRcvData[1];
		byte rcv_CRC16_low = downloadRcvData[2];
		int frameno = 0;
		// The device's reply carries the frame to resume from in bytes 3 and 4, high byte first.
		// Bytes 0x00, 0x05 give 5, and 0xFFFF is treated as frame 0.
		frameno = ((downloadRcvData[3]*256) & 0xFF00) + (downloadRcvData[4] & 0xFF);
		if(frameno==0xffff)
			frameno = 0;
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "rcv_CRC16_hi = " + rcv_CRC16_hi + ",rcv_CRC16_low=" + rcv_CRC16_low + ",rcvFrameno=" + frameno);
		boolean sendAllFrame = false;
		// A matching CRC means the device holds the same file, so sending resumes at frameno. Any
		// mismatch sends every frame from 0.
		if(cac_uns_CRC16_hi==rcv_CRC16_hi&&cac_uns_CRC16_low==rcv_CRC16_low)
		{
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "receive crc==send crc");
			//Don't send all the data again
			sendAllFrame = false;
		}
		else 
		{
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "receive crc!=send crc");
			sendAllFrame = true;
		}
		dataArray.clear();
        dataArray.add((byte) 6);
        dataArray.add((byte) 'B');
        downloadRcvLen = 0;
        for(int i=0;i<downloadRcvData.length;i++)
        	downloadRcvData[i] = 0;
        downloadSendFramFlag = false;
        needWaitDataTimeout = true;
		timeout = 10000L;
		ret = downloadSendData(dataArray, timeout);
		if(ret<0)
		{
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downloadSendData failed");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			new Thread()
			{
				public void run()
				{
					if(dlCallback!=null)
					{
						if(!mOpenState)//if device disconnect,download stop
							dlCallback.onDownloadError(-11);
						else
							dlCallback.onDownloadError(-3);
					}
				}
			}.start();
			return;
		}
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition block");
		mDownLoadCondition.block(timeout);
		mDownLoadCondition.close();
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition close");
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownloadState=" + mDownloadState);
		if (mDownloadState != DownLoadState.DOWNLOAD_RECEIVE)
		{
			switch(mDownloadState)
			{
				case DOWNLOAD_TIMEOUT:
					BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_TIMEOUT");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					new Thread()
					{
						public void run()
						{
							if(dlCallback!=null)
								dlCallback.onDownloadError(-3);
						}
					}.start();
					return;
				case DOWNLOAD_ERROR:
					BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_ERROR");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					new Thread()
					{
						public void run()
						{
							if(dlCallback!=null)
								dlCallback.onDownloadError(-3);
						}
					}.start();
					return;
				default:
					BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "default--DOWNLOAD_ERROR");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					new Thread()
					{
						public void run()
						{
							if(dlCallback!=null)
								dlCallback.onDownloadError(-3);
						}
					}.start();
					return;
			}
		}
		// The device must answer 0x06, 0x42 ('B') before any data is sent. The 100 ms pause
		// follows that reply.
		if((downloadRcvData[0]==0x06)&&(downloadRcvData[1]==0x42)) //ready to download
		{
			//wait a while
	        try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
				BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downLoad IOException");
				dataArray.clear();
				downloadFlag = false;
				downloadSendFramFlag = false;
				downloadRcvLen = 0;
				needWaitDataTimeout = true;
				mDownloadState = DownLoadState.DOWNLOAD_END;
				new Thread()
				{
					public void run()
					{
						if(dlCallback!=null)
							dlCallback.onDownloadError(-100);
					}
				}.start();
				return;
			}
			//send data bytes
			byte[] bulk = new byte[1024];
			// Four header bytes followed by up to 1024 data bytes.
			byte[] sendData = new byte[1024 + 4];
			int sendLen = 0;
			int sendLeft = size;
			for (packetCount = 0; packetCount < totalframe ; packetCount++) 
			{
				BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "totalFrame=" + totalframe + ",rcvFrameno=" + frameno + ",i=" + packetCount);
				// Each 4 KB frame goes out as four 1 KB packets, with a suspend check before each
				// one.
				for(int j=0;j<4096;j+=1024) //30ms/packet
				{ 	
					// A suspend request ends the download: -14 if downloadSuspend_internal returns
					// 0, -15 otherwise, and bDownloadSuspend is reset.
					if(bDownloadSuspend)
					{
						int retValue = 0;
						retValue = downloadSuspend_internal();
						if(retValue==0)
						{
							BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downLoadSuspend ok");
							new Thread()
							{
								public void run()
								{					
									if(dlCallback!=null)
										dlCallback.onDownloadError(-14);
								}
							}.start();
						}
						else
						{
							BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "downLoadSuspend failed");	
							new Thread()
							{
								public void run()
								{
									if(dlCallback!=null)
										dlCallback.onDownloadError(-15);
								}
							}.start();	
						}
						dataArray.clear();
						downloadFlag = false;
						downloadSendFramFlag = false;
						downloadRcvLen = 0;
						needWaitDataTimeout = true;
						mDownloadState = DownLoadState.DOWNLOAD_END;
						bDownloadSuspend = false;
						return;
					}
					int realsize = 0;
					int h = 0;
					if(sendLeft>1024)
						realsize = 1024;
					else
						realsize=sendLeft;
					BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "h=" + h + ",sendLen=" + sendLen + ",sendLeft=" + sendLeft);
					
					for(h=0;h<realsize;h++)
					{
						bulk[h] = rawFileData[h+sendLen];
					}
					// sendLen is the file offset of the next packet and sendLeft the bytes after
					// it. With size 10000, after three packets sendLen is 3072 and sendLeft 6928.
					sendLen += realsize;
					sendLeft = size - sendLen;
					// Packets before frameno are still copied and counted in sendLen, so byte
					// offsets stay aligned with the file. They are only sent when the CRC differs
					// or the frame is at or past frameno. With size 10000, frameno 1 and a
					// matching CRC, bytes 0..4095 are skipped and frames 1 and 2 are sent.
					if(sendAllFrame||packetCount>=frameno)
					{
						// Bytes 0 and 1 hold the frame number, high byte first; frame 300 gives
						// 0x01, 0x2C.
						sendData[0] = (byte) (packetCount / 256);
						sendData[1] = (byte) (packetCount % 256);
						// 0x80 in byte 2 marks the last packet of a frame (j = 3072) or any packet
						// shorter than 1024 bytes.
						if (((j + 1024) == 4096)|| (realsize < 1024))
							sendData[2] = (byte) 0x80;
						else
							sendData[2] = 0x00;
						sendData[3] = (byte) 0x00;
						BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "sendData[2]=" + sendData[2] + ",sendData[3]=" + sendData[3] + ",realsize=" + realsize);
						System.arraycopy(bulk, 0, sendData, 4, realsize);

						dataArray.clear();
						for(int k=0;k<(realsize+4);k++)
							dataArray.add(sendData[k]);
						// Frame packets set downloadSendFramFlag true and needWaitDataTimeout
						// false. Every command exchange sets the opposite before sending.
						downloadSendFramFlag = true;
						needWaitDataTimeout = false;
						timeout = 1000L;
						ret = downloadSendData(dataArray, timeout);
						if(ret<0)
						{
							BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downloadSendData failed");
							dataArray.clear();
							downloadFlag = false;
							downloadSendFramFlag = false;
							downloadRcvLen = 0;
							needWaitDataTimeout = true;
							// When the state is already DOWNLOAD_ERROR, this returns without
							// starting an error callback.
							if(mDownloadState == DownLoadState.DOWNLOAD_ERROR)
							{
								mDownloadState = DownLoadState.DOWNLOAD_END;
								return;
							}
							else
							{
								mDownloadState = DownLoadState.DOWNLOAD_END;
								new Thread()
								{
									public void run()
									{
										if(dlCallback!=null)
										{
											if(!mOpenState)//if device disconnect,download stop
												dlCallback.onDownloadError(-11);
											else
												dlCallback.onDownloadError(-100);
										}
									}
								}.start();
								return;
							}
						}
						else
						{
							BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition block");
							mDownLoadCondition.block(10000L);
							mDownLoadCondition.close();
							BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition close");
							BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownloadState=" + mDownloadState);
							// Frame packets are confirmed by DOWNLOAD_SEND_OK, while command
							// exchanges wait for DOWNLOAD_RECEIVE.
							if (mDownloadState != DownLoadState.DOWNLOAD_SEND_OK)
							{
								switch(mDownloadState)
								{
									case DOWNLOAD_TIMEOUT:
										BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_TIMEOUT");
										dataArray.clear();
										downloadFlag = false;
										downloadSendFramFlag = false;
										downloadRcvLen = 0;
										needWaitDataTimeout = true;
										mDownloadState = DownLoadState.DOWNLOAD_END;
										new Thread()
										{
											public void run()
											{
												if(dlCallback!=null)
													dlCallback.onDownloadError(-12);
											}
										}.start();
										return;
									case DOWNLOAD_ERROR:
										BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_ERROR");
										dataArray.clear();
										downloadFlag = false;
										downloadSendFramFlag = false;
										downloadRcvLen = 0;
										needWaitDataTimeout = true;
										mDownloadState = DownLoadState.DOWNLOAD_END;
										new Thread()
										{
											public void run()
											{
												if(dlCallback!=null)
													dlCallback.onDownloadError(-100);
											}
										}.start();
										return;
									default:
										BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "default--DOWNLOAD_ERROR");
										dataArray.clear();
										downloadFlag = false;
										downloadSendFramFlag = false;
										downloadRcvLen = 0;
										needWaitDataTimeout = true;
										mDownloadState = DownLoadState.DOWNLOAD_END;
										new Thread()
										{
											public void run()
											{
												if(dlCallback!=null)
													dlCallback.onDownloadError(-100);
											}
										}.start();
										return;
								}
							}
							//wait a while
					        try {
									Thread.sleep(30);
								} catch (InterruptedException e) {
									e.printStackTrace();
									BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downLoad IOException");
									dataArray.clear();
									downloadFlag = false;
									downloadSendFramFlag = false;
									downloadRcvLen = 0;
									needWaitDataTimeout = true;
									mDownloadState = DownLoadState.DOWNLOAD_END;
									new Thread()
									{
										public void run()
										{
											if(dlCallback!=null)
												dlCallback.onDownloadError(-100);
										}
									}.start();
									return;
								}
						}
					}
				}
				//download progress callback
				if(sendAllFrame||packetCount>=frameno)
				{
					// Progress is 1-based and reported only for frames actually sent. The values
					// pass through tempValue1 and tempValue2 because the anonymous thread cannot
					// capture the changing loop variable.
					tempValue1 = packetCount;
					tempValue2 = totalframe;
					new Thread()
					{
						public void run()
						{
							if(dlCallback!=null)
								dlCallback.onDownloadProgress(tempValue1+1, tempValue2);
						}
					}.start();
				}
			}
			
			if(packetCount==totalframe)
			{
				dataArray.clear();
				for(int k=0;k<downloadFinishData.length;k++)
			    	dataArray.add(downloadFinishData[k]);
				downloadRcvLen = 0;
				for(int j=0;j<downloadRcvData.length;j++)
					downloadRcvData[j] = 0;
				downloadSendFramFlag = false;
				needWaitDataTimeout = true;
				// The device gets up to 60 s to confirm the whole image, and the wait adds 5 ms to
				// that.
				timeout = 60000L; //60S
				BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "size=" + size + ",timeout=" + timeout);
				ret = downloadSendData(dataArray, timeout);
				if(ret<0)
				{
					BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downloadSendData failed");
					dataArray.clear();
					downloadFlag = false;
					downloadSendFramFlag = false;
					downloadRcvLen = 0;
					needWaitDataTimeout = true;
					if(mDownloadState == DownLoadState.DOWNLOAD_ERROR)
					{
						mDownloadState = DownLoadState.DOWNLOAD_END;
						return;
					}
					else
					{
						mDownloadState = DownLoadState.DOWNLOAD_END;
						new Thread()
						{
							public void run()
							{
								if(dlCallback!=null)
								{
									if(!mOpenState)//if device disconnect,download stop
										dlCallback.onDownloadError(-11);
									else
										dlCallback.onDownloadError(-100);
								}
							}
						}.start();
						return;
					}
				}
				else
				{
					BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition block");
					mDownLoadCondition.block(timeout+5);
					mDownLoadCondition.close();
					BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition close");
					BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownloadState=" + mDownloadState);
					if (mDownloadState != DownLoadState.DOWNLOAD_RECEIVE)
					{
						switch(mDownloadState)
						{
							case DOWNLOAD_TIMEOUT:
								BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_TIMEOUT");
								dataArray.clear();
								downloadFlag = false;
								downloadSendFramFlag = false;
								downloadRcvLen = 0;
								needWaitDataTimeout = true;
								mDownloadState = DownLoadState.DOWNLOAD_END;
								new Thread()
								{
									public void run()
									{
										if(dlCallback!=null)
											dlCallback.onDownloadError(-100);
									}
								}.start();
								return;
							case DOWNLOAD_ERROR:
								BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_ERROR");
								dataArray.clear();
								downloadFlag = false;
								downloadSendFramFlag = false;
								downloadRcvLen = 0;
								needWaitDataTimeout = true;
								mDownloadState = DownLoadState.DOWNLOAD_END;
								new Thread()
								{
									public void run()
									{
										if(dlCallback!=null)
											dlCallback.onDownloadError(-100);
									}
								}.start();
								return;
							default:
								BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "default--DOWNLOAD_ERROR");
								dataArray.clear();
								downloadFlag = false;
								downloadSendFramFlag = false;
								downloadRcvLen = 0;
								needWaitDataTimeout = true;
								mDownloadState = DownLoadState.DOWNLOAD_END;
								new Thread()
								{
									public void run()
									{
										if(dlCallback!=null)
											dlCallback.onDownloadError(-100);
									}
								}.start();
								return;
						}
					}
					// Success needs a reply of 0x60, 0x05. Resources are closed after the
					// completion callback thread is started.
					if(((downloadRcvData[0]&0xff)==0x60)&&((downloadRcvData[1]&0xff)==0x05))
					{
						//Download successful
						BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "Download successful");
						dataArray.clear();
						downloadFlag = false;
						downloadSendFramFlag = false;
						downloadRcvLen = 0;
						needWaitDataTimeout = true;
						mDownloadState = DownLoadState.DOWNLOAD_END;
						new Thread()
						{
							public void run()
							{
								if(dlCallback!=null)
									dlCallback.onDownloadComplete();
							}
						}.start();
						closeResource();
						return;
					}
					else 
					{
						BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "downloadRcvData[0]=0x" + Integer.toHexString(downloadRcvData[0]) + ",downloadRcvData[1]=0x" + Integer.toHexString(downloadRcvData[1]));
						BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "download failed,downloadRcvData[0]!=0x60||downloadRcvData[1]!=0x05");
						dataArray.clear();
						downloadFlag = false;
						downloadSendFramFlag = false;
						downloadRcvLen = 0;
						needWaitDataTimeout = true;
						mDownloadState = DownLoadState.DOWNLOAD_END;
						new Thread()
						{
							public void run()
							{
								if(dlCallback!=null)
									dlCallback.onDownloadError(-100);
							}
						}.start();
						return;
					}	
				}
			}
			else
			{
				BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "Download failed--" + packetCount + " files downloaded");
				dataArray.clear();
				downloadFlag = false;
				downloadSendFramFlag = false;
				downloadRcvLen = 0;
				needWaitDataTimeout = true;
				mDownloadState = DownLoadState.DOWNLOAD_END;
				new Thread()
				{
					public void run()
					{
						if(dlCallback!=null)
							dlCallback.onDownloadError(-100);
					}
				}.start();
				return;
			}
		}
		else
		{
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "hand shake failed,downloadRcvData[0]!=0x06||downloadRcvData[1]!=B");
			dataArray.clear();
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			new Thread()
			{
				public void run()
				{
					if(dlCallback!=null)
						dlCallback.onDownloadError(-3);
				}
			}.start();
		}
    }

    // Loads the file and passes its bytes on. Names ending in "NLP" or "nlp" set downloadVendor to
    // 1; mixed case does not.
    private void downLoad_old(final String filePath,final DownloadCallback dlCB) {
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "filePath=" + filePath);
		downloadVendor = 0;
		dlCallback_temp = dlCB;
		dlCallback = dlCB;
		if(filePath.endsWith("NLP")||filePath.endsWith("nlp") )
		{
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "newLand download--0");
    		downloadVendor=1;
    	}
		
		byte[] rawFileData = file2Bytes(filePath);
    	int size = rawFileData.length;
    	// file2Bytes signals failure with a one-byte array: 1 means not found (-4), 2 means read
    	// failed (-5), and any other value returns with no callback. A real one-byte file takes
    	// this path too.
    	if(size==1)
    	{
    		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downLoad FileNotFoundException");
			switch(rawFileData[0])
			{
				case 1: //file not found
					new Thread()
					{
						public void run()
						{
							if(dlCallback!=null)
								dlCallback.onDownloadError(-4);
						}
					}.start();
					break;
				case 2: //file read failed
					new Thread()
					{
						public void run()
						{
							if(dlCallback!=null)
								dlCallback.onDownloadError(-5);
						}
					}.start();
					break;
				default:
					break;
			}
			return;
    	}
    	else if(size<16)
    	{
			// Files under 16 bytes are rejected with -1 before the bytes are passed on.
			BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "fileLen<16, no surport this file");
			new Thread()
			{
				public void run()
				{
					if(dlCallback!=null)
						dlCallback.onDownloadError(-1);
				}
			}.start();
			return;
    	}
		downLoad_old(rawFileData, dlCB);
	}
}
