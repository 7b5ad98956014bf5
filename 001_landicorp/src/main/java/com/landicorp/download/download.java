/*
 * Sends a firmware or data file to a connected terminal through a CommunicationManagerBase link
 * and reports the result through a DownloadCallback. The boolean-flag downLoad checks the link and
 * starts notifyEventThread, then sends a one-byte probe. A correct reply hands the file to
 * downLoad_Abroad, which streams one whole UNS image in sector frames. A timeout or error falls
 * back to downLoad_old, which sends typed files one by one through downLoadSingleFile. Each
 * command clears downloadRcvData and calls exchangeData with this object as callback, then blocks
 * on mSendOkCondition (non-USB) and mDataReadCondition; those conditions are opened by the handler
 * on notifyEventThread, which onSendOK, onReceive and onError feed with messages. Errors and
 * progress reach the caller only through short-lived threads that call the DownloadCallback
 * methods.
 */
package com.landicorp.download;

import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.landicorp.emv.comm.api.CommunicationCallBack;
import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.landicorp.emv.comm.api.DownloadCallback;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.CRC16;
import com.landicorp.uns.UnsImage;
import com.landicorp.util.Util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implements CommunicationCallBack so that this same object can be passed to every exchangeData
 * call. All state of the running download lives in the instance fields below and is shared by
 * every method, so one instance carries one download's buffers, conditions and callbacks at a
 * time.
 */
public class download implements CommunicationCallBack
{

	private static final String DEBUG_TAG = "download";

	/**
	 * Returned unchanged by getLibVersion; nothing else reads it.
	 */
	private static final String libVersion = "V1.0.3.0725";
	
	//true: abroad protocol is tried first, false: old protocol only
	private boolean bAbroadVersion = true;

    /**
     * Types of file download exceptions
     */
    public static final int DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE = -1;//the file type is not supported
    public static final int DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS = -2;//a sub file type inside the uns file is not supported
    /**
     * Codes from here down are passed unchanged to DownloadCallback.onDownloadError.
     * DOWNLOAD_ERROR_SUSPEND_OK also arrives through that method, even though it reports that a
     * requested pause was accepted.
     */
    public static final int DOWNLOAD_ERROR_HANDSHARK_FAILED = -3;
    public static final int DOWNLOAD_ERROR_FILEPATH_WRONG = -4;
    public static final int DOWNLOAD_ERROR_FILE_OPERATE_FAILED = -5;
    public static final int DOWNLOAD_ERROR_DEVICE_NOT_OPEN = -6;
    public static final int DOWNLOAD_ERROR_IS_DOWNLOADING_STATE = -7;
    public static final int DOWNLOAD_ERROR_NO_RESPOND_ACK = -8;
    public static final int DOWNLOAD_ERROR_WRONG_FRAM = -9;
    public static final int DOWNLOAD_ERROR_EXCHANGE_ERROR_STATE = -10;
    public static final int DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED = -11;
    public static final int DOWNLOAD_ERROR_HANDSHARK_TIMEOUT = -12;
    public static final int DOWNLOAD_ERROR_UNS_FILE_CRC_ERROR = -13;
    public static final int DOWNLOAD_ERROR_SUSPEND_OK = -14;
    public static final int DOWNLOAD_ERROR_SUSPEND_FAILED = -15;
    public static final int DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED = -16;
    public static final int DOWNLOAD_ERROR_COM_MODE_NOT_DUPLEX = -17;
    public static final int DOWNLOAD_ERROR_NOT_FIND_MATCH_FILE = -18;
    public static final int DOWNLOAD_ERROR_UNKNOWN_ERROR = -100;
    // These Constants represent independent types of file.
    public static final int CTRL = 0x00;
    /**
     * These values are the type codes that downLoad_old and downLoadSingleFile pass around.
     * downLoadSingleFile turns each one into the second byte of its opening command. Any other
     * value, including UNS itself, makes it report DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE.
     */
    public static final int USER = 0x01;
    public static final int PARA = 0x02;
    public static final int UNS = 0x03;
    public static final int FONT = 0x04;
    public static final int USCFG = 0x05;
    public static final int DBCFG = 0x06;
    public static final int PROMPT = 0x07;
    public static final int BTFW = 0x08;
    public static final int GM = 0x09;
    /**
     * Type code for files selected by an NLP or nlp path suffix rather than by a header marker;
     * downLoadSingleFile sends 0x4E for it.
     */
    public static final int NEWLAND = 0x32;
    /**
     * One frame is one sector. Frame counts round up, so a 10000-byte file needs (10000+4095)/4096
     * = 3 frames, and frame numbers in packets count these sectors from 0.
     */
    private final int SECTOR_SIZE = 0x1000;//4096
    /**
     * Payload of one packet on non-USB links, so a full frame goes out as 4096/1024 = 4 packets.
     * Over USB, downLoad_Abroad sends a whole sector in one packet instead.
     */
    private final int BULK_SIZE = 0x400;//1024
    private final int DOWNLOAD_VENDOR_LANDI = 0x00;
    private final int DOWNLOAD_VENDOR_NEWLAND = 0x01;
    /**
     * Reset and then chosen again by each downLoad_old and downLoad_cfg call from the path suffix.
     * The byte[] downLoad_old reads it to choose between typing by header and the fixed vendor
     * type code.
     */
    private int downloadVendor = DOWNLOAD_VENDOR_LANDI;//0:LANDI,1:NEWLAND
    /**
     * Reporting threads read this field when they run rather than a copy made when they were
     * created.
     */
    private DownloadCallback dlCallback_temp = null;
    /**
     * The manager's own callback, captured before this object is passed to exchangeData. Each
     * return of the boolean-flag downLoad hands it back through setCallBack; the config overload
     * never reads or restores it.
     */
    private CommunicationCallBack cmCallback_temp = null;
    /**
     * Outgoing bytes for the next exchangeData call. Each command clears and refills it, and error
     * paths clear it as well.
     */
    private List<Byte> dataArray = new ArrayList<Byte>();
    /**
     * Filled on the event thread from DATA_READ messages, which keep at most the first 512 bytes
     * of each reply. Callers zero it before each command, so a byte left over from an earlier
     * reply cannot pass the next check.
     */
    private byte[] downloadRcvData = new byte[512];//save the data received from device
    /**
     * Opened by the handler on DATA_READ and ERROR_HAPPEN. Each wait calls block with a timeout
     * and then close, so the next wait needs a new open. A fresh instance is made at the start of
     * each downLoad call.
     */
    private ConditionVariable mDataReadCondition = null;
    /**
     * Opened on SEND_OK and also on ERROR_HAPPEN, so a sender that is waiting wakes on a failure
     * too and must then check error.
     */
    private ConditionVariable mSendOkCondition = null;
    private notifyEventThread mNotifyEventThread = null;
    private Handler mNotifyEventHandler = null;
    /**
     * Opened by the event thread once its handler exists, and closed again by
     * exitNotifyEventThread, so the next downLoad call blocks until its own new handler is ready.
     */
    private final ConditionVariable mNotifyEventReady = new ConditionVariable();
    /**
     * Last code reported by onError, 0 when there has been none. Only the two downLoad entry
     * points reset it, so one error fails every later check that reads it in the same run.
     */
    private int error = 0;
    /**
     * Length of the last reply as reported by onReceive. It can exceed 512, even though only 512
     * bytes are kept in downloadRcvData.
     */
    private int downloadRcvLen = 0;
    /**
     * True only while newDownload runs. It makes downLoad_Abroad ask the device to clear its
     * buffer before the file header is sent.
     */
    private boolean bDownloadClear = false;
    /**
     * Set by cancelDownload, usually from another thread, and tested by downLoad_Abroad before
     * each packet. That method then sends the suspend command and sets the flag back to false.
     */
    private boolean bDownloadSuspend = false;
    /**
     * Progress numbers are stored here and then copied into final locals before each progress
     * thread starts.
     */
    private int tempValue1 = 0;
    private int tempValue2 = 0;
    //download file exchange end flag
    private byte downloadFinishData[] = new byte[] {'`', 'U', 'U', 'U', 'U'};

    //the identification of uns file download
    private boolean isUnsFileDownload = false;

    //all files download,not only uns file
    private int AllFileTotalFrame = 0;
    /**
     * Frames of the sub-files already sent. downLoadSingleFile adds it to each progress value, so
     * a multi-file image counts from 1 up to AllFileTotalFrame. Example: after sub-files of 2 and
     * 3 frames, the first frame of the next sub-file reports 0+1+5 = 6.
     */
    private int currentDownloadFrame = 0;
    /**
     * Timeout in ms for data packets only. Handshake commands keep a fixed 3000 ms, and downLoad
     * sets this value again on every call.
     */
    private int sendTimeout = 3000;

    /**
     * Message codes that the transport callbacks use to hand events over to the notifyEventThread
     * handler.
     */
    private static final int SEND_OK = 1;
    private static final int DATA_READ = 2;
    private static final int ERROR_HAPPEN = 3;

    /**
     * XOR of iLen bytes starting at iPos, stopping early at the end of the array. Example: bytes
     * 0x01, 0x02 and 0x04 give 0x07. downLoad_Abroad appends this value as the last byte of each
     * USB packet.
     */
    private static byte CalRC(byte[] data, int iPos, int iLen)
    {
        int i;
        byte ucLRC = 0;
        int stopLen = iPos+iLen;
        for (i = iPos; (i < data.length)&&(i<stopLen); i++)
        {
            ucLRC = (byte) (ucLRC ^ data[i]);
        }

        return ucLRC;
    }
    
	/**
	 * This function is used to get lib version
	 */
	public static String getLibVersion() 
	{
		return libVersion;
	}
	
	/**
	 * Only sets a flag. A running downLoad_Abroad sees it before its next packet.
	 * downLoadSingleFile never reads it, and the flag stays set until downLoad_Abroad clears it.
	 */
	public void cancelDownload()
	{
		BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"set bDownloadSuspend = true");
		this.bDownloadSuspend = true;
	}

    /**
     * Runs the same download as downLoad, but with bDownloadClear set so the sector path first
     * asks the device to clear its buffer. The flag is set back to false after downLoad returns,
     * whatever the outcome.
     */
    public void newDownload(CommunicationManagerBase mManager, String path, DownloadCallback dlCB, final boolean bByUsb)
    {
        BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "set bDownloadClear = true");
        bDownloadClear = true;
        downLoad(mManager, path, dlCB, bByUsb);
        bDownloadClear = false;
    }

	/**
	 * Blocks the calling thread for the whole transfer, and results come only through dlCB on new
	 * threads. It sends the single byte 0x80 and expects 0x80,0x01 back. That reply selects
	 * downLoad_Abroad; a timeout or onError selects downLoad_old; any other reply fails with
	 * DOWNLOAD_ERROR_HANDSHARK_FAILED.
	 */
	public void downLoad(CommunicationManagerBase mManager, String path, DownloadCallback dlCB, final boolean bByUsb)
    {
		BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "downLoad(mManager, path, dlCB) begin");

		// save callback
		this.dlCallback_temp = dlCB;
		// Saved first, so that every return below, the early checks included, can hand it back
		// with setCallBack.
		this.cmCallback_temp = mManager.getCallBack();
		
		//-------------------check status-b---------------------------
		//check if the device is open
		if(!mManager.isConnected())
        {
			BluetoothLog.e(DEBUG_TAG,Util.getMethodLine()+"device is not open");
			// Errors are reported from a new thread, so the callback does not run on the caller's
			// stack and may run before or after this method returns.
			new Thread()
            {
				public void run()
                {
					if (dlCallback_temp != null)
                    {
						dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_DEVICE_NOT_OPEN);
					}
				}
			}
			.start();

			mManager.setCallBack(cmCallback_temp);
			return;
		}
		
		//check if the communication mode is MODE_DUPLEX (1),only support MODE_DUPLEX
		int comMode = mManager.getCommunicationMode();
		// Only mode value 1 is accepted.
		if(comMode!=1)
		{
			BluetoothLog.e(DEBUG_TAG,Util.getMethodLine()+"Communication Mode is not MODE_DUPLEX");
			new Thread()
            {
				public void run()
                {
					if (dlCallback_temp != null)
                    {
						dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_COM_MODE_NOT_DUPLEX);
					}
				}
			}
			.start();

			mManager.setCallBack(cmCallback_temp);
			return;
		}
		//-------------------check status-e---------------------------

        //longer send timeout over the audio jack
		CommunicationManagerBase.DeviceCommunicationChannel discChannel = mManager.getDeviceCommunicationChannel();
		// The audio jack link gets 25000 ms for each data packet, and other links get 3000 ms. The
		// value goes into sendTimeout because the packet loops read it from there.
		if(discChannel==CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK)
		{
			sendTimeout = 25000;
			BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"sendTimeout="+sendTimeout);		
		}
		else
		{
			sendTimeout = 3000;
			BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"sendTimeout="+sendTimeout);	
		}
		
		// Clears a code left over from the previous download. The handler only ever sets this
		// field, and never clears it.
		error = 0;//initialize
	    // New conditions start closed, so an open left over from an earlier run cannot satisfy the
	    // first wait.
	    mDataReadCondition = new ConditionVariable(); 
	    mSendOkCondition = new ConditionVariable(); 

		BluetoothLog.e(DEBUG_TAG,Util.getMethodLine()+"creat receiveDataThread");
	    // onSendOK, onReceive and onError drop events while mNotifyEventHandler is null, so this
	    // thread is started, and its handler awaited, before the first exchange.
	    mNotifyEventThread = new notifyEventThread();
	    mNotifyEventThread.start();
	    // Waits with no timeout until notifyEventThread has created its handler.
	    mNotifyEventReady.block();
		if(!bAbroadVersion)
		{
			BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"bAbroadVersion=false,old protocal");
			downLoad_old(mManager, path, dlCB);
			//exit thread
			exitNotifyEventThread();	
			mManager.setCallBack(cmCallback_temp);
			return;
		}
		
		int ret = 0;
		boolean bRetCon = false;
		
		//send "down load"
		dataArray.clear();
		// A one-byte probe. Only a device that answers 0x80,0x01 is given the sector protocol
		// below.
		byte tmpdata = (byte)0x80;
		this.dataArray.add(Byte.valueOf(tmpdata));
		// Zeroed first, so that a reply shorter than two bytes, or one left from an earlier
		// command, cannot match the check below.
		for(int i=0;i<downloadRcvData.length;i++)
		{
			downloadRcvData[i] = (byte)0;
		}
		downloadRcvLen = 0;
		ret = mManager.exchangeData(this.dataArray, 3000,this);
		//over USB the return value of exchangeData is checked instead of waiting for onSendOK()
		if(!bByUsb)
		{
			BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"mSendOkCondition block");
			// block returns false if nothing opens the condition within 3000 ms. ERROR_HAPPEN also
			// opens it, so error is checked as well.
			bRetCon = this.mSendOkCondition.block(3000);
			// close rearms the condition, so the next block waits for the next onSendOK.
			this.mSendOkCondition.close();	
			BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"mSendOkCondition close");
			if(!bRetCon||error!=0)
			{
				BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"onSendOk not called,failed...");
				exitNotifyEventThread();	
				new Thread()
				{
					public void run()
					{
						if (dlCallback_temp != null)
						{
							//error code 20: the connection is lost
							if(error == 20)
								dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED);
							else
								dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
						}
					}
				}
				.start();
				mManager.setCallBack(cmCallback_temp);
				return;				
			}
			
		}
		else
		{
			if(0!=ret)
			{
				BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"onSendOk failed...");
				exitNotifyEventThread();	
				new Thread()
				{
					public void run()
					{
						if (dlCallback_temp != null)
						{
							//error code 20: the connection is lost
							if(error == 20)
								dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED);
							else
								dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
						}
					}
				}
				.start();
				mManager.setCallBack(cmCallback_temp);
				return;
			}				
		}
		
        BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "mDataReadCondition block");
        // Waits for the device's reply to 0x80. A timeout or an error leads to the old protocol
        // below rather than to an error report.
        bRetCon = this.mDataReadCondition.block(3000);
		this.mDataReadCondition.close();
		BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"mDataReadCondition close");
		if(bRetCon&&error==0)
		{
			//determine whether the downloadRcvData status returned by the device is correct			
			if(this.downloadRcvLen<2)
			{
				// onReceive reported fewer than two bytes, which is too short for the two-byte
				// reply check.
				BluetoothLog.e(DEBUG_TAG,Util.getMethodLine()+"downloadRcvLen<2");	
				exitNotifyEventThread();	
				new Thread()
				{
					public void run()
					{
						if (dlCallback_temp != null)
						{
							dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
						}
					}
				}
				.start();
				mManager.setCallBack(cmCallback_temp);
				return;
			}
			byte tmprcv1 = this.downloadRcvData[0];
			byte tmprcv2 = this.downloadRcvData[1];
			// The (byte) cast on 0x80 is needed because Java bytes are signed and 0x80 is 128 as
			// an int. 0x01 fits without a cast.
			if((tmprcv1!=(byte)0x80)||(tmprcv2!=0x01))
			{
				BluetoothLog.e(DEBUG_TAG,Util.getMethodLine()+"(tmprcv1!=0x80)||(tmprcv2!=0x01)");	
				exitNotifyEventThread();	
				new Thread()
				{
					public void run()
					{
						if (dlCallback_temp != null)
						{
							dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
						}
					}
				}
				.start();
				mManager.setCallBack(cmCallback_temp);
				return;
			}
			
			//download with the abroad protocol
			downLoad_Abroad(mManager, path, dlCB,bByUsb);
			//exit thread
			exitNotifyEventThread();	
			mManager.setCallBack(cmCallback_temp);
			return;
			
		}
		else if(!bRetCon||error!=0)
		{
			// Reached when the probe got no reply within 3000 ms, or when onError fired before one
			// arrived.
			BluetoothLog.e(DEBUG_TAG,Util.getMethodLine()+"old protocal");	
			downLoad_old(mManager, path, dlCB);
			//exit thread
			exitNotifyEventThread();	
			mManager.setCallBack(cmCallback_temp);
			return;
		}
	}

    /**
     * Overload that uses downLoad_cfg to filter a UNS image by a hardware config string before the
     * old protocol sends it. Unlike the boolean overload, it never reads or restores the manager's
     * callback.
     */
    public void downLoad(CommunicationManagerBase mManager, String path, DownloadCallback dlCB, String config)
    {
		BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"downLoad(mManager, path, dlCB, hardcfg) begin");		
		BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"filePath="+path+",hardcfg="+config);
		
		// Save Callback		
		this.dlCallback_temp = dlCB;
		//-------------------check status-b---------------------------
		//check if the device is open
		if(!mManager.isConnected())
		{
			BluetoothLog.e(DEBUG_TAG,Util.getMethodLine()+"device is not open");
			new Thread()
			{
				public void run()
				{
					if (dlCallback_temp != null)
					{
						dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_DEVICE_NOT_OPEN);
					}
				}
			}
			.start();
			return;
		}
		
		//check if the Communication Mode is MODE_DUPLEX (1),only support MODE_DUPLEX
		int comMode = mManager.getCommunicationMode();
		if(comMode!=1)
		{
			BluetoothLog.e(DEBUG_TAG,Util.getMethodLine()+"Communication Mode is not MODE_DUPLEX");
			new Thread()
			{
				public void run()
				{
					if (dlCallback_temp != null)
					{
						dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_COM_MODE_NOT_DUPLEX);
					}
				}
			}
			.start();
			return;
		}
		//-------------------check status-e---------------------------

		//longer send timeout over the audio jack
		CommunicationManagerBase.DeviceCommunicationChannel discChannel = mManager.getDeviceCommunicationChannel();
		if(discChannel==CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK)
		{
			sendTimeout = 25000;
			BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"sendTimeout="+sendTimeout);
		}
		else
		{
			sendTimeout = 3000;
			BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"sendTimeout="+sendTimeout);
		}

		error = 0;//initialize
	    mDataReadCondition = new ConditionVariable(); 
	    mSendOkCondition = new ConditionVariable(); 

		BluetoothLog.e(DEBUG_TAG,Util.getMethodLine()+"creat receiveDataThread");
	    mNotifyEventThread = new notifyEventThread();
	    mNotifyEventThread.start();
	    // Waits with no timeout until the new handler exists, as in the other overload.
	    mNotifyEventReady.block();
		
		if(!bAbroadVersion)
		{
			BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"bAbroadVersion=false,old protocal");
			downLoad_cfg(mManager, path, dlCB,config);
			//exit thread
			exitNotifyEventThread();	
			return;
		}
		

		BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"no support");
		//exit thread
		exitNotifyEventThread();
	}

    /**
     * Sector protocol for one whole UNS image. Steps, in order: read the file and check its
     * 16-byte header for the UNS marker; optionally send 0x30,0x43 and expect 0x30,0x05; send 0x70
     * with the CRC16 and the size, and read back the device's CRC and frame number; over USB send
     * 06 46 10 04 and expect 06 46 05; send 06 42 and expect the same back; stream the frames;
     * send downloadFinishData and expect 0x60,0x05.
     */
    private void downLoad_Abroad(CommunicationManagerBase mManager, String path, DownloadCallback dlCB, final boolean bByUsb)
    {
        int type = -1;
		int ret = 0;int i = 0;
		boolean bRetCon = false;
		dlCallback_temp = dlCB;
		
		downloadRcvLen = 0;//clear receive buffer
		for(i=0;i<downloadRcvData.length;i++)
		{
			downloadRcvData[i] = (byte)0x00;
		}
		
		BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"filePath="+path);
		FileInputStream is;
		try
		{
			is = new FileInputStream(path);
		} 
		catch (FileNotFoundException e1) 
		{
			e1.printStackTrace();
			BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"downLoad FileNotFoundException--1");
			// Each file error path clears dataArray and downloadRcvLen, closes the stream where it
			// is open, reports from a new thread and returns without sending anything to the
			// device.
			dataArray.clear();
			downloadRcvLen = 0;//clear receive buffer
			new Thread() 
			{
				public void run() 
				{	
					if (dlCallback_temp != null)
					{						
						dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_FILEPATH_WRONG);	
					}
				}
			}
			.start();
			return;
		}
		
		int size;
		try 
		{
			// available() is taken as the file size, and the single read below must return exactly
			// that many bytes, or the download fails with FILE_OPERATE_FAILED.
			size = is.available();			
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"downLoad IOException--1");
			dataArray.clear();
			downloadRcvLen = 0;//clear receive buffer
			try 
			{
				is.close();
			} 
			catch (IOException e1) 
			{
				e1.printStackTrace();
			}
			new Thread() 
			{
				public void run() 
				{
					if (dlCallback_temp != null) 
					{
						dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_FILE_OPERATE_FAILED);
					}
				}
			}
			.start();
			return;
		}
		

		// The whole file is held in memory. The CRC, the size and every packet are all taken from
		// this array.
		byte[] rawFileData = new byte[size];
		int readLen = 0;
		try 
		{
			readLen = is.read(rawFileData);	
		} 
		catch (IOException e2)
		{
			e2.printStackTrace();		  
			BluetoothLog.e(DEBUG_TAG,Util.getMethodLine()+"is.read failed--IOException--");		  
			dataArray.clear();
			downloadRcvLen = 0;//clear receive buffer
			try 
			{
				is.close();
			} 
			catch (IOException e1) 
			{
				e1.printStackTrace();
			}
			new Thread() 
			{
				public void run() 
				{
					if (dlCallback_temp != null) 
					{
						dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_FILE_OPERATE_FAILED);
					}
				}
			}
			.start();						
			return;
		}
		
		if(readLen!=size)
		{
			BluetoothLog.e(DEBUG_TAG,Util.getMethodLine()+ "file size!=readLen,size="+size+",readLen="+readLen);			
			dataArray.clear();
			downloadRcvLen = 0;//clear receive buffer
			try 
			{
				is.close();
			} 
			catch (IOException e1) 
			{
				e1.printStackTrace();
			}
			new Thread() 
			{
				public void run() 
				{
					if (dlCallback_temp != null) 
					{
						dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_FILE_OPERATE_FAILED);
					}
				}
			}
			.start();
			return;
		}
		//-------------------------read filetype and filesize-begin-------------------
		if(readLen<16)
		{
			// The type check below needs 16 bytes.
			BluetoothLog.e(DEBUG_TAG,Util.getMethodLine()+"fileLen<16, no surport this file");
			dataArray.clear();
			downloadRcvLen = 0;//clear receive buffer
			// close, return
			try 
			{
				is.close();
			} 
			catch (IOException e1) 
			{
				e1.printStackTrace();
			}
			new Thread() 
			{
				public void run() 
				{
					if (dlCallback_temp != null) 
					{
						dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE);
					}					
				}
			}
			.start();
			return;
		}
		//close file pointer
		try 
		{
			// The stream is closed before any traffic with the device, and each earlier exit
			// closes it too.
			is.close();
		} 
		catch (IOException e1) 
		{
			e1.printStackTrace();
			BluetoothLog.e(DEBUG_TAG,Util.getMethodLine()+"is.close() failed--IOException--11--");
			dataArray.clear();
			downloadRcvLen = 0;//clear receive buffer
			new Thread() 
			{
				public void run() 
				{
					if (dlCallback_temp != null) 
					{
						dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_FILE_OPERATE_FAILED);
					}					
				}
			}
			.start();
			return;
		}
		
		// check the file type
		byte fileTypeData[] = new byte[16];
		// Only the first 16 bytes are decoded as UTF-8 and searched for the marker, which may sit
		// anywhere in those bytes.
		for(i=0;i<16;i++)
		{
			fileTypeData[i] = rawFileData[i];
		}
		try 
		{
			String fileTypeString = new String(fileTypeData,  new String("UTF-8"));
			BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"fileTypeString="+fileTypeString);
			if (fileTypeString.contains("LANDI-UNS")) 
			{
				BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"file is UNS file");
				type = UNS;
			}				
			else 
			{
				BluetoothLog.e(DEBUG_TAG,Util.getMethodLine()+"no surport type");
				dataArray.clear();
				downloadRcvLen = 0;//clear receive buffer
				new Thread() 
				{
					public void run() 
					{
						if (dlCallback_temp != null) 
						{
							dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE);
						}
					}
				}
				.start();
				return;
			}
		} 
		catch (UnsupportedEncodingException e2) 
		{
			e2.printStackTrace();
			BluetoothLog.e(DEBUG_TAG,Util.getMethodLine()+"UnsupportedEncodingException");
		}
		//-------------------------read filetype and filesize-end-------------------
		
		//clear device buffer begin
        if (bDownloadClear)
        {
            // Buffer-clear command 0x30,0x43. The device must answer 0x30,0x05 within 10 s, or the
            // run fails with DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED.
            BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "clear device buffer");
            dataArray.clear();
            this.dataArray.add(Byte.valueOf((byte) 0x30));
            this.dataArray.add(Byte.valueOf((byte) 0x43));
            downloadRcvLen = 0;//clear receive buffer
            for (i = 0; i < downloadRcvData.length; i++)
            {
                downloadRcvData[i] = (byte) 0x00;
            }

            ret = mManager.exchangeData(this.dataArray, 3000, this);
			//over USB the return value of exchangeData is checked instead of waiting for onSendOK()
			if(!bByUsb)
			{
				BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"mSendOkCondition block");
				bRetCon = this.mSendOkCondition.block(3000);
				this.mSendOkCondition.close();			
				BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"mSendOkCondition close");
				if(!bRetCon||error!=0)
				{
					BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"onSendOk not called, failed");
					dataArray.clear();
					downloadRcvLen = 0;//clear receive buffer
					// On failure bDownloadClear is set back to false here, and newDownload also
					// resets it after return.
					bDownloadClear = false;
					new Thread() 
					{
						public void run() 
						{
							if (dlCallback_temp != null) 
							{
								dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED);
							}
						}
					}
					.start();
					return;
				}
				
			}
			else
			{
				if(0!=ret)
				{
					BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"onSendOk failed");
					dataArray.clear();
					downloadRcvLen = 0;//clear receive buffer
					bDownloadClear = false;
					new Thread() 
					{
						public void run() 
						{
							if (dlCallback_temp != null) 
							{
								dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED);
							}
						}
					}
					.start();
					return;		
				}				
			}
			
		   BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "mDataReadCondition block");
		   // Waits 10 s for the reply, against 3 s for the send confirmation.
		   bRetCon = this.mDataReadCondition.block(10000);
           this.mDataReadCondition.close();
		   BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "mDataReadCondition close");
		   if (!bRetCon || error != 0) 
           {
               BluetoothLog.e(DEBUG_TAG, Util.getMethodLine() + "read data timeout");
			   dataArray.clear();
			   downloadRcvLen = 0;//clear receive buffer
			   bDownloadClear = false;
			   new Thread() 
			   {
			       public void run() 
			       {
			          if (dlCallback_temp != null) 
			          {
			              dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED);
			          }
			       }									
			    }
			    .start();
				return;								
		   }
		   else 
		   {
			   // Only the first two bytes of the reply are checked and downloadRcvLen is not read,
			   // which is why the buffer was zeroed before the send.
			   if (!(downloadRcvData[0] == (byte) 0x30 && downloadRcvData[1] == 0x05))
               {
                   BluetoothLog.e(DEBUG_TAG, Util.getMethodLine() + "clear device buf failed");
				   dataArray.clear();
				   downloadRcvLen = 0;//clear receive buffer
				   bDownloadClear = false;
				   new Thread() 
				   {
				       public void run() 
				       {
				          if (dlCallback_temp != null) 
				          {
				              dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED);
				          }
				       }									
				    }
				    .start();
					return;								
			   }
			   else 
			   {
                   BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "clear device buf successful");
			   }
		   }								   
       }
		//clear device buffer end

		//send crc and size of the whole file
		CRC16 verify_crc16 = new CRC16();
		// CRC16 over the whole file, split into high and low bytes. For example, 0x1A2B gives hi
		// 0x1A and lo 0x2B, and the masks keep the sign of the short out of the low byte.
		short cac_uns_CRC16 = verify_crc16.getCrc(rawFileData);
		byte cac_uns_CRC16_low = (byte) (cac_uns_CRC16 & 0xff);
		byte cac_uns_CRC16_hi = (byte) ((cac_uns_CRC16 >> 8) & 0xff);
		BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "cac_uns_CRC16_hi=" + (cac_uns_CRC16_hi & 0xff) + ",cac_uns_CRC16_low=" + (cac_uns_CRC16_low & 0xff) + ",cac_uns_CRC16=" + (cac_uns_CRC16 & 0xffff));
		// Frames are 4096-byte sectors, rounded up. A 10000-byte file needs (10000+4095)/4096 = 3
		// frames, the last one holding 1808 bytes.
		int totalframe = (size + SECTOR_SIZE - 1) / SECTOR_SIZE;
		byte[] data = new byte[20];
		data[0] = 0x70;
		data[1] = cac_uns_CRC16_hi;
		data[2] = cac_uns_CRC16_low;
		// The size goes out as four big-endian bytes: 10000 (0x00002710) becomes 00 00 27 10.
		data[3] = (byte) ((size >> 24) & 0xff);
		data[4] = (byte) ((size >> 16) & 0xff);
		data[5] = (byte) ((size >> 8) & 0xff);
		data[6] = (byte) ((size) & 0xff);
		BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "size=" + size + ",data[3]=" + (data[3] & 0xff) + ",data[4]=" + (data[4] & 0xff) + ",data[5]=" + (data[5] & 0xff) + ",data[6]=" + (data[6] & 0xff));

		// Only the first seven bytes of data are sent: the command, CRC hi, CRC lo and the four
		// size bytes.
		dataArray.clear();
		for (i = 0; i < 7; i++)
		{
			this.dataArray.add(Byte.valueOf(data[i]));
		}
		downloadRcvLen = 0;//clear receive buffer
		for (i = 0; i < downloadRcvData.length; i++)
		{
			downloadRcvData[i] = (byte) 0x00;
		}

		ret = mManager.exchangeData(this.dataArray, 3000, this);
		if(!bByUsb)
		{
			BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"mSendOkCondition block");
			bRetCon = this.mSendOkCondition.block(3000);
			this.mSendOkCondition.close();
			BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"mSendOkCondition close");
			if(!bRetCon||error!=0)
			{
				BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"onSendOk not called,failed");
				dataArray.clear();
				downloadRcvLen = 0;//clear receive buffer
				new Thread()
				{
					public void run()
					{
						if (dlCallback_temp != null)
						{
							dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
						}
					}
				}
				.start();
				return;
			}
		}
		else
		{
			if(0!=ret)
			{
				BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"onSendOk failed");
				dataArray.clear();
				downloadRcvLen = 0;//clear receive buffer
				new Thread()
				{
					public void run()
					{
						if (dlCallback_temp != null)
						{
							dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
						}
					}
				}
				.start();
				return;
			}
		}

		BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"mDataReadCondition block");
		bRetCon = this.mDataReadCondition.block(10000);
		this.mDataReadCondition.close();
		BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"mDataReadCondition close");
		if(!bRetCon||error!=0)
		{
			BluetoothLog.e(DEBUG_TAG,Util.getMethodLine()+"read data timeout");
			dataArray.clear();
			downloadRcvLen = 0;//clear receive buffer
			new Thread()
			{
				public void run()
				{
					if (dlCallback_temp != null)
					{
						dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
					}
				}
			}
			.start();
			return;
		}

		// The reply must start with 0x70, followed by CRC hi, CRC lo and a big-endian frame
		// number.
		byte tmprcv = this.downloadRcvData[0];
		if(tmprcv!=(byte)0x70)
		{
			BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"hand shake failed,tmprcv!=0x70");
			dataArray.clear();
			downloadRcvLen = 0;//clear receive buffer
			new Thread()
			{
				public void run()
				{
					if (dlCallback_temp != null)
					{
						dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
					}
				}
			}
			.start();
			return;
		}

		byte rcv_CRC16_hi = downloadRcvData[1];
		byte rcv_CRC16_low = downloadRcvData[2];
		// Frame number from bytes 3 and 4, big-endian: 0x01,0x02 gives 258. 0xFFFF is mapped to 0,
		// so sending then starts with the first frame.
		int frameno = ((downloadRcvData[3] * 256) & 0x0000FF00) + (downloadRcvData[4] & 0xFF);
		if (frameno == 0xFFFF)
		{
			frameno = 0x0000;
		}
		BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + " rcv_CRC16_hi = " + rcv_CRC16_hi + ",rcv_CRC16_low=" + rcv_CRC16_low + ",rcvFrameno=" + frameno);

		//same crc: resume from the frame reported by the device
		boolean sendAllFrame = false;
		// When both CRC bytes match, frames below frameno are skipped. Any difference sets
		// sendAllFrame, and then every frame is sent whatever frameno says.
		if((cac_uns_CRC16_hi==rcv_CRC16_hi)&&(cac_uns_CRC16_low==rcv_CRC16_low))
		{
			BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+" receive crc==send crc");
			sendAllFrame = false;
		}
		else
		{
			BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+" receive crc!=send crc");
			sendAllFrame = true;
		}

		// USB only: the device must answer 06 46 10 04 with 06 46 05 before streaming, and only
		// those three reply bytes are checked.
		if(bByUsb)
		{
			BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"get usb max length");
			dataArray.clear();
			this.dataArray.add(Byte.valueOf((byte)0x06));
			this.dataArray.add(Byte.valueOf((byte)0x46));
			this.dataArray.add(Byte.valueOf((byte)0x10));
			this.dataArray.add(Byte.valueOf((byte)0x04));
			downloadRcvLen = 0;//clear receive buffer
			for (i = 0; i < downloadRcvData.length; i++)
			{
				downloadRcvData[i] = (byte) 0x00;
			}

			ret = mManager.exchangeData(this.dataArray, 3000, this);
			if(!bByUsb)
			{
				BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"mSendOkCondition block");
				bRetCon = this.mSendOkCondition.block(3000);
				this.mSendOkCondition.close();
				BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"mSendOkCondition close");
				if(!bRetCon||error!=0)
				{
					BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"onSendOk not called, failed");
					dataArray.clear();
					downloadRcvLen = 0;//clear receive buffer
					bDownloadClear = false;
					new Thread()
					{
						public void run()
						{
							if (dlCallback_temp != null)
							{
								dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED);
							}
						}
					}
					.start();
					return;
				}
			}
			else
			{
				if(0!=ret)
				{
					BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"onSendOk failed");
					dataArray.clear();
					downloadRcvLen = 0;//clear receive buffer
					bDownloadClear = false;
					new Thread()
					{
						public void run()
						{
							if (dlCallback_temp != null)
							{
								dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED);
							}
						}
					}
					.start();
					return;
				}
			}

			BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"mDataReadCondition block");
			bRetCon = this.mDataReadCondition.block(10000);
			this.mDataReadCondition.close();
			BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"mDataReadCondition close");
			if(!bRetCon||error!=0)
			{
				BluetoothLog.e(DEBUG_TAG,Util.getMethodLine()+"read data timeout");
				dataArray.clear();
				downloadRcvLen = 0;//clear receive buffer
				bDownloadClear = false;
				new Thread()
				{
					public void run()
					{
						if (dlCallback_temp != null)
						{
							dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED);
						}
					}
				}
				.start();
				return;
			}
			if(!(downloadRcvData[0]==0x06&&downloadRcvData[1]==0x46&&downloadRcvData[2]==0x05))
			{
				BluetoothLog.e(DEBUG_TAG,Util.getMethodLine()+"get usb max length failed");
				dataArray.clear();
				downloadRcvLen = 0;//clear receive buffer
				bDownloadClear = false;
				new Thread()
				{
					public void run()
					{
						if (dlCallback_temp != null)
						{
							dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED);
						}
					}
				}
				.start();
				return;
			}
			BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"get usb max length successful");
		}

		//send ACK 'B'
		dataArray.clear();
		// Start command 06 42. The device must echo 06 42 before any frame is sent.
		byte tmpdata = 0x06;
		this.dataArray.add(Byte.valueOf(tmpdata));
		tmpdata = 0x42;
		this.dataArray.add(Byte.valueOf(tmpdata));
		downloadRcvLen = 0;//clear receive buffer
		for (i = 0; i < downloadRcvData.length; i++)
		{
			downloadRcvData[i] = (byte) 0x00;
		}

		ret = mManager.exchangeData(this.dataArray, 3000, this);
		if(!bByUsb)
		{
			BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"mSendOkCondition block");
			bRetCon = this.mSendOkCondition.block(3000);
			this.mSendOkCondition.close();
			BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"mSendOkCondition close");
			if(!bRetCon||error!=0)
			{
				BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"onSendOk not called, failed");
				dataArray.clear();
				downloadRcvLen = 0;//clear receive buffer
				new Thread()
				{
					public void run()
					{
						if (dlCallback_temp != null)
						{
							dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
						}
					}
				}
				.start();
				return;
			}
		}
		else
		{
			if(0!=ret)
			{
				BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"onSendOk failed");
				dataArray.clear();
				downloadRcvLen = 0;//clear receive buffer
				new Thread()
				{
					public void run()
					{
						if (dlCallback_temp != null)
						{
							dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
						}
					}
				}
				.start();
				return;
			}
		}

		BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"mDataReadCondition block");
		bRetCon = this.mDataReadCondition.block(10000);
		this.mDataReadCondition.close();
		BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"mDataReadCondition close");
		if(!bRetCon||error!=0)
		{
			BluetoothLog.e(DEBUG_TAG,Util.getMethodLine()+"read data timeout");
			dataArray.clear();
			downloadRcvLen = 0;//clear receive buffer
			new Thread()
			{
				public void run()
				{
					if (dlCallback_temp != null)
					{
						dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
					}
				}
			}
			.start();
			return;
		}
		if(!(downloadRcvData[0]==0x06&&downloadRcvData[1]==0x42))
		{
			BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"hand shake failed,downloadRcvData[0]!=0x06||downloadRcvData[1]!=B");
			dataArray.clear();
			downloadRcvLen = 0;//clear receive buffer
			new Thread()
			{
				public void run()
				{
					if (dlCallback_temp != null)
					{
						dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
					}
				}
			}
			.start();
			return;
		}

		try
		{
			// A 100 ms pause between the start reply and the first frame.
			Thread.sleep(100);
		}
		catch (InterruptedException e1)
		{
			e1.printStackTrace();
			BluetoothLog.w(DEBUG_TAG,Util.getMethodLine() + "downLoad IOException");
			dataArray.clear();
			downloadRcvLen = 0;//clear receive buffer
			new Thread()
			{
				public void run()
				{
					if (dlCallback_temp != null)
					{
						dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
					}
				}
			}
			.start();
			return;
		}

		//usb sends a whole sector per packet
		int BufSize = 0;
		// A USB packet carries the full 4096-byte sector, so the inner loop runs once per frame.
		// Other links split a frame into four 1024-byte packets.
		if(bByUsb)
		{
			BufSize = SECTOR_SIZE;
		}
		else
		{
			BufSize = BULK_SIZE;
		}
		byte[] bulk = new byte[BufSize];
		// Room for the four header bytes and the payload, plus the LRC byte that USB packets end
		// with.
		byte[] sendData = new byte[BufSize+5];
		int sendLen = 0;
		// sendLeft counts the bytes not yet taken from the file, including the bytes of frames
		// that are skipped.
		int sendLeft = size;
		// i is the frame number. When the loop runs to the end, i equals totalframe, and the
		// finish step after the loop tests exactly that.
		for (i = 0; i <totalframe; i++)
		{
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "totalFrame=" + totalframe + ",rcvFrameno=" + frameno + ",i=" + i);
			for(int j = 0;j<SECTOR_SIZE;j+=BufSize)
			{
				// Tested before each packet. A cancel sends the suspend command and ends the run
				// through onDownloadError with SUSPEND_OK or SUSPEND_FAILED.
				if(bDownloadSuspend)
				{
					int retValue = downloadSuspend_internal(mManager);
					if(retValue==0)
					{
						BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+" downLoadSuspend ok");
						new Thread()
						{
							public void run()
							{
								if (dlCallback_temp != null)
								{
									dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_SUSPEND_OK);
								}
							}
						}
						.start();
					}
					else
					{
						BluetoothLog.e(DEBUG_TAG,Util.getMethodLine()+"downLoadSuspend failed");
						new Thread()
						{
							public void run()
							{
								if (dlCallback_temp != null)
								{
									dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_SUSPEND_FAILED);
								}
							}
						}
						.start();
					}
					dataArray.clear();
					downloadRcvLen = 0;//clear receive buffer
					bDownloadSuspend = false;
					return;
				}

				int realsize = 0;
				int h = 0;
				int singleSendLen = 0;
				// The payload is the smaller of the packet size and the bytes left. A 10000-byte
				// file on a non-USB link sends 1024-byte packets until the second packet of the
				// third frame, which carries 784.
				if(sendLeft>BufSize)
					singleSendLen=BufSize;
				else
					singleSendLen=sendLeft;
				BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+ "h="+h+",sendLen="+sendLen+",sendLeft="+sendLeft);
				for(h = 0; h<singleSendLen; h++)
				{
					bulk[h] = rawFileData[h + sendLen];
				}
				//usb packets carry an extra LRC byte
				if(bByUsb)
				{
					// A USB packet is 4 header bytes, the payload and 1 LRC byte; a non-USB packet
					// is 4 header bytes and the payload.
					realsize = singleSendLen+5;
				}
				else
				{
					realsize = singleSendLen+4;
				}
				// Offsets move on even for skipped frames, so a resumed run still reads each
				// frame's bytes from its own place in the file.
				sendLen += singleSendLen;
				sendLeft = size - sendLen;

				// A frame is sent when the CRCs differ, or when its number is at or after the
				// device's frameno.
				if(sendAllFrame||(i>=frameno))
				{
					int iTmp = 0;
					// The frame number goes big-endian into bytes 0 and 1, so frame 258 gives
					// 0x01,0x02.
					sendData[0] = (byte)(i/256);
					sendData[1] = (byte)(i%256);
					// 0x80 marks the last packet of a frame: either the final slot of the sector
					// or a short packet at the end of the file.
					if((j!=SECTOR_SIZE-BufSize)&&(singleSendLen>=BufSize))
					{
						iTmp = 0;
					}
					else
					{
						iTmp = 0x80;//this is the last packet of the frame
					}
					if(bByUsb)
					{
						// Over USB, byte 2 holds the 0x80 flag plus the high bits of realsize-1,
						// and byte 3 holds its low byte. A full sector gives realsize 4101, so
						// 4100 = 0x1004 produces 0x80+0x10 = 0x90 and 0x04.
						sendData[2] = (byte)(iTmp+(realsize-1)/256);
						sendData[3] = (byte)((realsize-1)%256);
					}
					else
					{
						// A non-USB packet carries only the flag, and byte 3 is always 0.
						sendData[2] = (byte)iTmp;
						sendData[3] = (byte)0;
					}
					BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"sendData[2]="+sendData[2]+",sendData[3]="+sendData[3]+",realsize="+realsize);

					System.arraycopy(bulk,0,sendData,4,singleSendLen);
					if(bByUsb)
					{
						// The LRC covers the header and the payload, which are all the bytes in
						// front of it.
						sendData[realsize-1] = CalRC(sendData,0,realsize-1);
					}
					dataArray.clear();
					for(int k=0;k<realsize;k++)
					{
						this.dataArray.add(Byte.valueOf(sendData[k]));
					}

					// Packets use sendTimeout, which is 25000 ms on the audio jack and 3000 ms
					// otherwise.
					ret = mManager.exchangeData(this.dataArray, sendTimeout,this);
					if(!bByUsb)
					{
						BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"mSendOkCondition block");
						bRetCon = this.mSendOkCondition.block(sendTimeout);
						this.mSendOkCondition.close();
						BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"mSendOkCondition close");
						if(!bRetCon||error!=0)
						{
							BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"onSendOk not called, failed");
							dataArray.clear();
							downloadRcvLen = 0;//clear receive buffer
							new Thread()
							{
								public void run()
								{
									if (dlCallback_temp != null)
									{
										dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
									}
								}
							}
							.start();
							return;
						}
					}
					else
					{
						if(0!=ret)
						{
							BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"onSendOk failed");
							dataArray.clear();
							downloadRcvLen = 0;//clear receive buffer
							new Thread()
							{
								public void run()
								{
									if (dlCallback_temp != null)
									{
										dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
									}
								}
							}
							.start();
							return;
						}
					}

					//over usb every packet is acknowledged
					if(bByUsb)
					{
						BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"mDownLoadCondition block");
						// Over USB, each packet must be answered with 06 05 within 10 s before the
						// next one is built.
						bRetCon = this.mDataReadCondition.block(10000);
						this.mDataReadCondition.close();
						BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"mDownLoadCondition close");
						if(!bRetCon||error!=0)
						{
							BluetoothLog.e(DEBUG_TAG,Util.getMethodLine()+"DOWNLOAD_TIMEOUT");
							dataArray.clear();
							downloadRcvLen = 0;//clear receive buffer
							new Thread()
							{
								public void run()
								{
									if (dlCallback_temp != null)
									{
										dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
									}
								}
							}
							.start();
							return;
						}
						if(!(downloadRcvData[0]==0x06&&downloadRcvData[1]==0x05))
						{
							BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"download failed,downloadRcvData[0](0x"+Integer.toHexString(downloadRcvData[0])+")!=0x06||downloadRcvData[1](0x"+Integer.toHexString(downloadRcvData[1])+")!=0x05");
							dataArray.clear();
							downloadRcvLen = 0;//clear receive buffer
							new Thread()
							{
								public void run()
								{
									if (dlCallback_temp != null)
									{
										dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
									}
								}
							}
							.start();
							return;
						}
					}

					try
					{
						// A 30 ms pause after every packet that is sent.
						Thread.sleep(30);
					}
					catch (InterruptedException e1)
					{
						e1.printStackTrace();
						BluetoothLog.w(DEBUG_TAG,Util.getMethodLine() + "downLoad IOException");
						dataArray.clear();
						downloadRcvLen = 0;//clear receive buffer
						new Thread()
						{
							public void run()
							{
								if (dlCallback_temp != null)
								{
									dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
								}
							}
						}
						.start();
						return;
					}
				}
			}
			// Progress is reported once per sent frame as (i+1, totalframe); skipped frames report
			// nothing. The values are fixed before the reporting thread starts.
			if(sendAllFrame||(i>=frameno))
			{
				tempValue1 = i;
				tempValue2 = totalframe;
				final int temp1 = tempValue1;
				final int temp2 = tempValue2;
				new Thread()
				{
					public void run()
					{
						if (dlCallback_temp != null)
						{
							dlCallback_temp.onDownloadProgress(temp1+1, temp2);
						}
					}
				}
				.start();
			}
		}

		if(i == totalframe)
		{
			dataArray.clear();
			for (int k = 0; k < downloadFinishData.length; k++)
			{
				this.dataArray.add(Byte.valueOf(downloadFinishData[k]));
			}
			downloadRcvLen = 0;//clear receive buffer
			for (int j = 0; j < downloadRcvData.length; j++)
			{
				downloadRcvData[j] = (byte) 0x00;
			}

			// After the finish bytes the device gets 60000 ms plus 5 ms to reply. The send itself
			// keeps the usual 3000 ms.
			long timeout = 60000;
			BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"size="+size+",timeout="+timeout);
			ret = mManager.exchangeData(this.dataArray, 3000, this);
			if(!bByUsb)
			{
				BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"mSendOkCondition block");
				bRetCon = this.mSendOkCondition.block(3000);
				this.mSendOkCondition.close();
				BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"mSendOkCondition close");
				if(!bRetCon||error!=0)
				{
					BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"onSendOk not called, failed");
					dataArray.clear();
					downloadRcvLen = 0;//clear receive buffer
					new Thread()
					{
						public void run()
						{
							if (dlCallback_temp != null)
							{
								dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
							}
						}
					}
					.start();
					return;
				}
			}
			else
			{
				if(0!=ret)
				{
					BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"onSendOk failed");
					dataArray.clear();
					downloadRcvLen = 0;//clear receive buffer
					new Thread()
					{
						public void run()
						{
							if (dlCallback_temp != null)
							{
								dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
							}
						}
					}
					.start();
					return;
				}
			}

			BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"mDownLoadCondition block");
			bRetCon = this.mDataReadCondition.block(timeout+5);
			this.mDataReadCondition.close();
			BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"mDownLoadCondition close");
			if(bRetCon&&error==0)
			{
				// Success needs 0x60,0x05. onDownloadComplete is then reported, and closeResource
				// is called on the manager before the method returns.
				if((downloadRcvData[0]==0x60)&&(downloadRcvData[1]==0x05))
				{
					BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "Download successful");
					dataArray.clear();
					downloadRcvLen = 0;//clear receive buffer
					new Thread()
					{
						public void run()
						{
							if (dlCallback_temp != null)
							{
								dlCallback_temp.onDownloadComplete();
							}
						}
					}
					.start();

					mManager.closeResource();
					return;
				}
				BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"download failed,downloadRcvData[0]!=0x60||downloadRcvData[1]!=0x05");
				dataArray.clear();
				downloadRcvLen = 0;//clear receive buffer
				new Thread()
				{
					public void run()
					{
						if (dlCallback_temp != null)
						{
							dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
						}
					}
				}
				.start();
				return;
			}
			BluetoothLog.e(DEBUG_TAG,Util.getMethodLine()+"DOWNLOAD_TIMEOUT");
			dataArray.clear();
			downloadRcvLen = 0;//clear receive buffer
			new Thread()
			{
				public void run()
				{
					if (dlCallback_temp != null)
					{
						dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
					}
				}
			}
			.start();
			return;
		}

		BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"Download failed--"+i+" files downloaded");
		dataArray.clear();
		downloadRcvLen = 0;//clear receive buffer
		new Thread()
		{
			public void run()
			{
				if (dlCallback_temp != null)
				{
					dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
				}
			}
		}
		.start();
	}

    /**
     * Loads the file with file2Bytes, picks the vendor from the path suffix, turns the one-byte
     * error results of file2Bytes into callbacks, and hands the bytes to the byte[] overload.
     */
    private void downLoad_old(CommunicationManagerBase mManager, String path, DownloadCallback dlCB)
    {
		BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"filePath="+path);
		// Set back to the default vendor first, because the field keeps its value from the
		// previous call.
		this.downloadVendor = DOWNLOAD_VENDOR_LANDI;
		dlCallback_temp = dlCB;

    	//newland
		if((path.endsWith("NLP"))||(path.endsWith("nlp")))
		{
			// Only these two exact spellings switch the vendor, so a path ending in Nlp keeps the
			// default.
			BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"newLand download--0");
			this.downloadVendor = DOWNLOAD_VENDOR_NEWLAND;
		}
		
		//get the file data as byte array
		byte[] rawFileData = file2Bytes(path);
		
		
		int size = rawFileData.length;
		if(size==1)
		{
			BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"downLoad FileNotFoundException");
			
			// A one-byte result is how file2Bytes signals failure: 1 maps to FILEPATH_WRONG and 2
			// to FILE_OPERATE_FAILED.
			switch(rawFileData[0])
			{
			case 1:
		       	new Thread() 
	        	{
	        	   public void run() 
	        	   {	
	        		   if (dlCallback_temp != null)
	        		   {
	        			   dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_FILEPATH_WRONG);	
	        		   }
	        	   }
	        	 }
	        	.start();	        	
				break;
				
			case 2:
		       	new Thread() 
	        	{
	        		public void run() 
	        		{
	        			if (dlCallback_temp != null) 
	        			{
	        				dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_FILE_OPERATE_FAILED);
	        			}
	        		}
	        	}
	        	.start();				
				break;
			}
			return;
		}
		
		// Below 16 bytes there is no header to check.
		if(size<16)
		{

			BluetoothLog.e(DEBUG_TAG,Util.getMethodLine()+"fileLen<16, no surport this file");		
        	new Thread() 
        	{
        		public void run() 
        		{
        			if (dlCallback_temp != null) 
        			{
        				dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE);
        			}
        		}
        	}
        	.start();
			return;
		}
		
		//-----------start downLoad-------------
		downLoad_old(mManager,rawFileData,dlCB);	
		return;
    }
    
    /**
     * Old protocol. The file type comes from the 16-byte header, or from the fixed vendor type
     * code. A UNS image sends 0x70 with its stored CRC and then each sub-file through
     * downLoadSingleFile. Any other file sends 0x70 with a computed CRC and is sent as one file.
     * Success means i reached fileNum; the finish bytes then only need onSendOK, not a reply.
     */
    private void downLoad_old(CommunicationManagerBase mManager, byte[] rawFileData, DownloadCallback dlCB)
    {
		boolean bRetCon = false;
		int type = -1;
		int fileNum = 0;
		
		int size = rawFileData.length;
		this.downloadRcvLen = 0;//clear receive buffer
		for(int i=0;i<downloadRcvData.length;i++)
		{
			downloadRcvData[i] = (byte)0x00;
		}
		
		byte[] fileTypeData = new byte[16];
		// Header markers are tested in order with contains, so the first match wins. A header that
		// holds both USER and PAR is typed USER.
		if(downloadVendor == DOWNLOAD_VENDOR_LANDI)
		{
			//check the file type
			for(int i=0;i<16;i++)
			{
				fileTypeData[i] = rawFileData[i];
			}
			
			try 
			{
				String fileTypeString = new String(fileTypeData,  new String("UTF-8"));
				BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"fileTypeString="+fileTypeString);
				if (fileTypeString.contains("CTRL")) 
				{
					type = CTRL;
					BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"file is CTRL file");
				}
				else if (fileTypeString.contains("USER")) 
				{
					type = USER;
					BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"file is USER file");
				}
				else if (fileTypeString.contains("PAR")) 
				{
					type = PARA;
					BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"file is PARA file");
				}
				else if (fileTypeString.contains("LANDI-UNS")) 
				{
					type = UNS;
					BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"file is UNS file");
				}
				else if (fileTypeString.contains("FONT")) 
				{
					type = FONT;
					BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"file is FONT file");
				}
				else if (fileTypeString.contains("USCFG")) 
				{
					type = USCFG;
					BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"file is USCFG file");
				}
				else if (fileTypeString.contains("DBCFG")) 
				{
					type = DBCFG;
					BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"file is DBCFG file");
				}
				else if (fileTypeString.contains("PMPT")) 
				{
					type = PROMPT;
					BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"file is PROMPT file");
				}
				else if (fileTypeString.contains("BTFW")) 
				{
					type = BTFW;
					BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"file is BTFW file");
				}
				else if (fileTypeString.contains("GM")) 
				{
					// GM is tested last, and it matches any header containing those two letters
					// that none of the earlier markers matched.
					type = GM;
					BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"file is GM file");
				}
				else 
				{
					BluetoothLog.e(DEBUG_TAG,Util.getMethodLine()+"no surport type");
					dataArray.clear();
					downloadRcvLen = 0;//clear receive buffer
					new Thread() 
					{
						public void run() 
						{
							if (dlCallback_temp != null) 
							{
								dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE);
							}
						}
					}
					.start();					
					return;
				}
			} 
			catch (UnsupportedEncodingException e2) 
			{
				e2.printStackTrace();
				BluetoothLog.e(DEBUG_TAG,Util.getMethodLine()+"download:UnsupportedEncodingException");
			}		
		}
		else if(downloadVendor == DOWNLOAD_VENDOR_NEWLAND)
		{
			// Files from the suffix-selected vendor skip typing by header and use the fixed vendor
			// type code.
			type = NEWLAND;
		}
		
		int i = 0;
		int ret = 0;
		// UNS layout used below: CRC lo at 16 and hi at 17, a little-endian sub-file count at
		// 18-19, and 32-byte directory entries from offset 128 that each hold a little-endian
		// offset and length.
		if(type == UNS)//file type = Uns
        {
			isUnsFileDownload = true;
			// Checked before any directory entry is read, because the loops below index
			// rawFileData directly from header values.
			if(!isUnsLayoutValid(rawFileData))
			{
				BluetoothLog.e(DEBUG_TAG,Util.getMethodLine()+"uns file head out of range");
				dataArray.clear();
				downloadRcvLen = 0;//clear receive buffer
				new Thread() 
				{
					public void run() 
					{
						if (dlCallback_temp != null) 
						{
							dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE);
						}
					}
				}
				.start();
				return;
			}
			byte uns_CRC16_low,uns_CRC16_hi;
			
			uns_CRC16_low = rawFileData[16];
			uns_CRC16_hi = rawFileData[17];
			// The count is little-endian, so bytes 0x03,0x00 give 3 sub-files.
			fileNum = (rawFileData[18]&0xff) + ((rawFileData[19]&0xff)<<8);
			
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "rawFileData[16]="+rawFileData[16]+",rawFileData[17]="+rawFileData[17]+",rawFileData[18]="+rawFileData[18]+",rawFileData[19]="+rawFileData[19]);
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "((int)rawFileData[18])&0xff="+((int)rawFileData[18]&0xff));
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "fileNum="+fileNum);
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "uns_CRC16_hi=" + uns_CRC16_hi + ",uns_CRC16_low=" + uns_CRC16_low);
			
			//the CRC of the files, bytes 18 to the end
    		if(!UnsImage.isCrcValid(rawFileData))
    		{
				BluetoothLog.e(DEBUG_TAG,Util.getMethodLine()+"uns CRC wrong");				
				dataArray.clear();
				downloadRcvLen = 0;//clear receive buffer
				new Thread() 
				{
					public void run() 
					{
						if (dlCallback_temp != null) 
						{
							dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_UNS_FILE_CRC_ERROR);
						}
					}
				}
				.start();
    			return;
    		}
    		 
			//calculate all file total frame
			int singleFileTotalFrame = 0;
			// The first pass only adds up frames, so that progress can report a total across all
			// sub-files. It also rejects an unknown sub-file type before anything is sent.
			AllFileTotalFrame = 0;
			currentDownloadFrame = 0;
			for(int k=0;k<fileNum;k++)
			{
					int fileType = -1;
					int fileOffSet=0;
					int fileLen=0;
					// Offset and length are 4-byte little-endian values at entry+0 and entry+4.
					// Entry bytes 00 10 00 00 give offset 4096.
					fileOffSet = ((rawFileData[131+k*32]*256*256*256)&0xFF000000)+((rawFileData[130+k*32]*256*256)&0x00FF0000)+((rawFileData[129+k*32]*256)&0x0000FF00)+(rawFileData[128+k*32]&0xFF);
					fileLen = ((rawFileData[135+k*32]*256*256*256)&0xFF000000)+((rawFileData[134+k*32]*256*256)&0x00FF0000)+((rawFileData[133+k*32]*256)&0x0000FF00)+(rawFileData[132+k*32]&0xFF);
					BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"k="+k+",fileOffSet="+fileOffSet+",fileLen="+fileLen);
					
					//read file Type
					for(int j=0;j<16;j++)
					{
							fileTypeData[j] = rawFileData[j+fileOffSet];
					}
					
					//get type
					try 
					{
						String fileTypeString = new String(fileTypeData,  new String("UTF-8"));
						BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"k="+k+",fileTypeString="+fileTypeString);
						if (fileTypeString.contains("CTRL")) 
						{
							fileType = CTRL;
							BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"k="+k+",file is CTRL file");
						}
						else if (fileTypeString.contains("USER")) 
						{
							fileType = USER;
							BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"k="+k+",file is USER file");
						}
						else if (fileTypeString.contains("PAR")) 
						{
							fileType = PARA;
							BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"k="+k+",file is PARA file");
							if(fileLen>SECTOR_SIZE*2)
							{
								BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"k="+k+",PARA file--fileLen="+fileLen+",set it to 8192");
								// PARA sub-files are capped at 8192 bytes, two sectors, so at most
								// 2 frames are counted for them. The sending pass caps them the
								// same way.
								fileLen = SECTOR_SIZE*2;
							}
							else
							{
								BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"k="+k+",PARA file--fileLen="+fileLen);
							}
						}
						else if (fileTypeString.contains("FONT")) 
						{
							fileType = FONT;
							BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"k="+k+",file is FONT file");
						}
						else if (fileTypeString.contains("USCFG")) 
						{
							fileType = USCFG;
							BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"k="+k+",file is USCFG file");
						}
						else if (fileTypeString.contains("DBCFG")) 
						{
							fileType = DBCFG;
							BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"k="+k+",file is DBCFG file");
						}
						else if (fileTypeString.contains("PMPT")) 
						{
							fileType = PROMPT;
							BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"k="+k+",file is PROMPT file");
						}
						else if (fileTypeString.contains("BTFW")) 
						{
							fileType = BTFW;
							BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"k="+k+",file is BTFW file");
						}
						else if (fileTypeString.contains("GM")) 
						{
							fileType = GM;
							BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"k="+k+",file is GM file");
						}
						else 
						{
							BluetoothLog.e(DEBUG_TAG,Util.getMethodLine()+"k="+k+",no surport type--0");
							dataArray.clear();
							downloadRcvLen = 0;//clear receive buffer
							new Thread() 
							{
								public void run() 
								{
									if (dlCallback_temp != null) 
									{
										dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS);
									}
								}
							}
							.start();							
							return;
						}
					} 
					catch (UnsupportedEncodingException e2) 
					{
						e2.printStackTrace();
						BluetoothLog.e(DEBUG_TAG,Util.getMethodLine()+"i="+i+",UnsupportedEncodingException--11");				
					}
					// A 5000-byte sub-file counts (5000+4095)/4096 = 2 frames.
					singleFileTotalFrame = (fileLen+SECTOR_SIZE-1)/SECTOR_SIZE;
					AllFileTotalFrame+=singleFileTotalFrame;
					BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"k="+k+",fileLen="+fileLen+",singleFileTotalFrame="+singleFileTotalFrame);
			}
			BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"AllFileTotalFrame="+AllFileTotalFrame);
			

    		dataArray.clear();
    		// UNS start command: 0x70 followed by the CRC stored in the image, high byte first.
    		// This CRC is not computed here.
    		byte tmpdata = 0x70;// uns file
    		this.dataArray.add(Byte.valueOf(tmpdata));
    		this.dataArray.add(Byte.valueOf(uns_CRC16_hi));
    		this.dataArray.add(Byte.valueOf(uns_CRC16_low));
			
			// The return value is ignored, because this path always waits for onSendOK.
			mManager.exchangeData(this.dataArray, 3000,this);
			
			//wait for the device to accept the command
			BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"mSendOkCondition block");
			bRetCon = this.mSendOkCondition.block(3000);
			this.mSendOkCondition.close();
			BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"mSendOkCondition close");			
			// Only the send is confirmed here. No reply to 0x70 is read before the first sub-file
			// starts.
			if(!bRetCon||error!=0)
			{
				BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"onSendOk not called, failed");
				dataArray.clear();
				downloadRcvLen = 0;//clear receive buffer
				new Thread() 
				{
					public void run() 
					{
						if (dlCallback_temp != null) 
						{
							dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
						}
					}
				}
				.start();
				return;
    		}
			
			
            BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "mDownLoadCondition block");
            // Second pass: copy each sub-file out of the image and send it. The first failing
            // sub-file stops the loop with i below fileNum, after downLoadSingleFile has reported
            // the error.
            for (i = 0; i < fileNum; i++)
            {
                int fileOffSet = 0;
                int fileLen = 0;
                byte[] fileData = null;
                int fileType = -1;

                fileOffSet = ((rawFileData[131 + i * 32] * 256 * 256 * 256) & 0xFF000000)
						+ ((rawFileData[130 + i * 32] * 256 * 256) & 0x00FF0000)
                        + ((rawFileData[129 + i * 32] * 256) & 0x0000FF00)
						+ (rawFileData[128 + i * 32] & 0xFF);
                fileLen = (rawFileData[135 + i * 32] * 256 * 256 * 256 & 0xFF000000) + (rawFileData[134 + i * 32] * 256 * 256 & 0x00FF0000) + (rawFileData[133 + i * 32] * 256 & 0x0000FF00) + (rawFileData[132 + i * 32] & 0xFF);

                BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "i=" + i + ",fileOffSet=" + fileOffSet + ",fileLen=" + fileLen);

                // fileData holds the full length of the entry, even when a PARA file is later cut
                // to 8192 bytes.
                fileData = new byte[fileLen];
                for (int j = fileOffSet; j < fileOffSet + fileLen; j++)
                {
                    fileData[(j - fileOffSet)] = rawFileData[j];
                }

                for (int j = 0; j < 16; j++)
                {
                    fileTypeData[j] = fileData[j];
                }

                try
                {
                    String fileTypeString = new String(fileTypeData, new String("UTF-8"));
                    BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "i=" + i + ",fileTypeString=" + fileTypeString);
                    if (fileTypeString.contains("CTRL"))
                    {
                        fileType = CTRL;
                        BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "i=" + i + ",file is CTRL file");
                    }
                    else if (fileTypeString.contains("USER"))
                    {
                        fileType = USER;
                        BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "i=" + i + ",file is USER file");
                    }
                    else if (fileTypeString.contains("PAR"))
                    {
                        fileType = PARA;
                        BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "i=" + i + ",file is PARA file");
                        if (fileLen > SECTOR_SIZE * 2)
                        {
                            BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "i=" + i + ",PARA file--fileLen=" + fileLen + ",set it to 8192");
                            fileLen = SECTOR_SIZE * 2;
                        }
                        else
                        {
                            BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "i=" + i + ",PARA file--fileLen=" + fileLen);
                        }
                    }
                    else if (fileTypeString.contains("FONT"))
                    {
                        fileType = FONT;
                        BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "i=" + i + ",file is FONT file");
                    }
                    else if (fileTypeString.contains("USCFG"))
                    {
                        fileType = USCFG;
                        BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "i=" + i + ",file is USCFG file");
                    }
                    else if (fileTypeString.contains("DBCFG"))
                    {
                        fileType = DBCFG;
                        BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "i=" + i + ",file is DBCFG file");
                    }
                    else if (fileTypeString.contains("PMPT"))
                    {
                        fileType = PROMPT;
                        BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "i=" + i + ",file is PROMPT file");
                    }
                    else if (fileTypeString.contains("BTFW"))
                    {
                        fileType = BTFW;
                        BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "i=" + i + ",file is BTFW file");
                    }
                    else if (fileTypeString.contains("GM"))
                    {
                        fileType = GM;
                        BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "i=" + i + ",file is GM file");
                    }
                    else
                    {
                        BluetoothLog.e(DEBUG_TAG, Util.getMethodLine() + "i=" + i + ",no surport type--0");
						dataArray.clear();
						downloadRcvLen = 0;//clear receive buffer
						new Thread() 
						{
							public void run() 
							{
								if (dlCallback_temp != null) 
								{
									dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS);
								}
							}
						}
						.start();						
						return;
                    }
                }
                catch (UnsupportedEncodingException e2)
                {
                    e2.printStackTrace();
					BluetoothLog.e(DEBUG_TAG,Util.getMethodLine()+"i="+i+",UnsupportedEncodingException--11");
				}

        		// A PARA file sends only the first fileLen bytes after the cap, so a 10000-byte
        		// PARA sub-file sends 8192 bytes.
        		if(fileType == PARA)	
				{
					byte[] par_fileData = new byte[fileLen];
					for(int j=0;j<fileLen;j++)
					{
						par_fileData[j]=fileData[j];
					}
					ret = downLoadSingleFile(mManager, par_fileData,fileType,fileLen);
					if(ret!=0)
					{
						break;
					}
				}
				else
				{			
					ret = downLoadSingleFile(mManager, fileData,fileType,fileLen);
					if(ret!=0)
					{
						break;
					}
				}
                // Uses the capped fileLen, so that the running total matches the frames counted in
                // the first pass.
                currentDownloadFrame += (fileLen + SECTOR_SIZE - 1) / SECTOR_SIZE;
            }
        }
        else
        {//not uns file
			// Single file: the CRC announced here is computed over the whole file, before any PARA
			// cap is applied.
			BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"not uns file");
			CRC16 verify_crc16 = new CRC16();

			short data_CRC16 = verify_crc16.getCrc(rawFileData);
			byte data_CRC16_low = (byte) (data_CRC16&0xff); 
			byte data_CRC16_hi = (byte) ((data_CRC16>>8)&0xff);
			BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"0x70+crc-- data_CRC16 = " + (data_CRC16&0xffff) + ",data_CRC16_hi="+(data_CRC16_hi&0xff)+",data_CRC16_low="+(data_CRC16_low&0xff));
			
    		dataArray.clear();
    		byte tmpdata = 0x70;
    		this.dataArray.add(Byte.valueOf(tmpdata));
    		this.dataArray.add(Byte.valueOf(data_CRC16_hi));
    		this.dataArray.add(Byte.valueOf(data_CRC16_low));		

			mManager.exchangeData(this.dataArray, 3000,this);
			
			//wait for the device to accept the command
			BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"mSendOkCondition block");
			bRetCon = this.mSendOkCondition.block(3000);
			this.mSendOkCondition.close();
			BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"mSendOkCondition close");			
			if(!bRetCon||error!=0)
			{
				BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"onSendOk not called, failed-");
				dataArray.clear();
				downloadRcvLen = 0;//clear receive buffer
				new Thread() 
				{
					public void run() 
					{
						if (dlCallback_temp != null) 
						{
							dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
						}
					}
				}
				.start();
				return;
    		}      
			
            BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "mDownLoadCondition block");

            // A single file counts as one file, so i reaching 1 means success.
            fileNum = 1;
            currentDownloadFrame = 0;
            // Progress then reports i+1 against this file's own frame count.
            isUnsFileDownload = false;//not uns file
            if (type == PARA)
            {
                if (size > SECTOR_SIZE * 2)
                {
                    BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "PARA file--size=" + size + ",set it to 8192");
                    size = SECTOR_SIZE * 2;
                }
                else
                {
                    BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "PARA file--fileLen=" + size);
                }
                AllFileTotalFrame = (size + SECTOR_SIZE - 1) / SECTOR_SIZE;
                BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "AllFileTotalFrame=" + AllFileTotalFrame);
                byte[] par_fileData = new byte[size];
                for (int j = 0; j < size; j++)
                {
                    par_fileData[j] = rawFileData[j];
                }
                ret = downLoadSingleFile(mManager, par_fileData, type, size);
                if (ret == 0)
                {
                    i++;
                }
            }
            else
            {
                AllFileTotalFrame = (size + SECTOR_SIZE - 1) / SECTOR_SIZE;
                BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "AllFileTotalFrame=" + AllFileTotalFrame);
                // Files other than PARA go out whole from rawFileData.
                ret = downLoadSingleFile(mManager, rawFileData, type, size);
                if (ret == 0)
                {
                    i++;
                }
            }
        }
		BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"fileNum="+fileNum+",i="+i);
		// Finish bytes after all files. Unlike downLoad_Abroad, this path takes onSendOK alone as
		// success and reads no reply.
		if(i==fileNum)
		{
    		dataArray.clear();
    		for(int k=0;k<downloadFinishData.length;k++)
    		{		
    			this.dataArray.add(Byte.valueOf(downloadFinishData[k]));
    		}
       	
			mManager.exchangeData(this.dataArray, 3000,this);
			
			BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"mSendOkCondition block");
			bRetCon = this.mSendOkCondition.block(3000);
			this.mSendOkCondition.close();
			BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"mSendOkCondition close");
			if(bRetCon&&error==0)
			{
				BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"mDownLoadCondition block");
				BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "Download successful");
				dataArray.clear();
				downloadRcvLen = 0;//clear receive buffer
				new Thread()
				{
					public void run()
					{
						if (dlCallback_temp != null)
						{
							dlCallback_temp.onDownloadComplete();
						}

					}
				}
				.start();

                mManager.closeResource();

                return;
            }
			else 
			{
				BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"onSendOk not called, failed");
				dataArray.clear();
				downloadRcvLen = 0;//clear receive buffer
				new Thread() 
				{
					public void run() 
					{
						if (dlCallback_temp != null) 
						{
							dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
						}
					}
				}
				.start();
				return;
			}
		}
		else
		{			
			// No callback here, because downLoadSingleFile reports its own failures before
			// returning -1.
			BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"Download failed--"+i+" files downloaded");
			dataArray.clear();
			downloadRcvLen = 0;//clear receive buffer
		}	
	}
    
    /**
     * Loads the file like the path overload of downLoad_old, then keeps only the UNS sub-files
     * whose tag matches hardcfg, using unsFileFilter. It fails with NOT_FIND_MATCH_FILE when
     * nothing matches. No header marker is checked before filtering; isUnsLayoutValid is the check
     * on the layout.
     */
    private void downLoad_cfg(CommunicationManagerBase mManager, String path, DownloadCallback dlCB,String hardcfg)
    {
		BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"filePath="+path);
		this.downloadVendor = DOWNLOAD_VENDOR_LANDI;
		dlCallback_temp = dlCB;

    	//newland
		if((path.endsWith("NLP"))||(path.endsWith("nlp")))
		{
			BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"newLand download--0");
			this.downloadVendor = DOWNLOAD_VENDOR_NEWLAND;
		}
		
		//get the file data as byte array
		byte[] rawFileData = file2Bytes(path);		
		
		int size = rawFileData.length;
		if(size==1)
		{
			BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"downLoad FileNotFoundException");
			
			switch(rawFileData[0])
			{
			case 1:
		       	new Thread() 
	        	{
	        	   public void run() 
	        	   {	
	        		   if (dlCallback_temp != null)
	        		   {
	        			   dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_FILEPATH_WRONG);	
	        		   }
	        	   }
	        	 }
	        	.start();	        	
				break;
				
			case 2:
		       	new Thread() 
	        	{
	        		public void run() 
	        		{
	        			if (dlCallback_temp != null) 
	        			{
	        				dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_FILE_OPERATE_FAILED);
	        			}
	        		}
	        	}
	        	.start();				
				break;
			}
			return;
		}
		
		if(size<16)
		{

			BluetoothLog.e(DEBUG_TAG,Util.getMethodLine()+"fileLen<16, no surport this file");		
        	new Thread() 
        	{
        		public void run() 
        		{
        			if (dlCallback_temp != null) 
        			{
        				dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE);
        			}
        		}
        	}
        	.start();
			return;
		}
		
		//--------------filter files by config-----------------
		if(!isUnsLayoutValid(rawFileData))
		{
			BluetoothLog.e(DEBUG_TAG,Util.getMethodLine()+"uns file head out of range");
			new Thread()
			{
				public void run()
				{
					if (dlCallback_temp != null)
					{
						dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE);
					}
				}
			}
			.start();
			return;
		}
		// The one-byte result {1} covers both an unrecognised config and no matching sub-file.
		byte[] newFileData = unsFileFilter(rawFileData,hardcfg);
		if((newFileData.length==1)&&(newFileData[0]==1))
		{
			BluetoothLog.e(DEBUG_TAG,Util.getMethodLine()+"NOT_FIND_MATCH_FILE");
			new Thread()
			{
				public void run()
				{
					if (dlCallback_temp != null)
					{
						dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_NOT_FIND_MATCH_FILE);
					}
				}
			}
			.start();
			return;
		}
		//-------------filter--end-------------
		
		//-----------start downLoad_old-------------
		downLoad_old(mManager,newFileData,dlCB);	
		return;
    }
    
    /**
     * Sends one file with the old protocol. It returns 0 on success, or -1 after reporting an
     * error. Steps: send 0x50 plus a type byte and expect a reply starting 0x50 with the device's
     * CRC and frame number; send 0x06 with this file's CRC and size and expect a reply starting
     * 0x06; then stream 1024-byte packets, skipping frames below frameno when the CRCs match.
     */
    private int downLoadSingleFile(CommunicationManagerBase mManager, byte[] rawFileData,int type,int size)
	{
		boolean bRetCon = false;
		BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"begin,type="+type);
		
		this.downloadRcvLen = 0;//clear the receive cache
		for(int i=0;i<downloadRcvData.length;i++)
		{
			downloadRcvData[i] = (byte)0x00;
		}
		
		
		//send 'P' followed by the file type code
		dataArray.clear();
		byte tmpdata = 0x50;
		dataArray.add(Byte.valueOf(tmpdata));
		// Each type code maps to one fixed second byte, and the device's reply to this pair is
		// read below.
		if(type == CTRL)
		{
			tmpdata = 0x43;
			dataArray.add(Byte.valueOf(tmpdata));
		}
		else if(type == USER)
		{
			tmpdata = 0x55;
			dataArray.add(Byte.valueOf(tmpdata));
		}
		else if(type == PARA)
		{
			tmpdata = 0x50;
			dataArray.add(Byte.valueOf(tmpdata));
		}
		else if(type == FONT)
		{
			tmpdata = 0x44;
			dataArray.add(Byte.valueOf(tmpdata));
		}
		else if(type == USCFG)
		{
			tmpdata = 0x47;
			dataArray.add(Byte.valueOf(tmpdata));
		}
		else if(type == DBCFG)
		{
			tmpdata = 0x48;
			dataArray.add(Byte.valueOf(tmpdata));
		}
		else if(type == PROMPT)
		{
			tmpdata = 0x4F;
			dataArray.add(Byte.valueOf(tmpdata));
		}
		else if(type == BTFW)
		{
			tmpdata = 0x51;
			dataArray.add(Byte.valueOf(tmpdata));
		}
		else if(type == GM)
		{
			tmpdata = 0x49;
			dataArray.add(Byte.valueOf(tmpdata));
		}
		else if(type == NEWLAND)
		{
			tmpdata = 0x4E;
			dataArray.add(Byte.valueOf(tmpdata));
		}
		else 
		{
			// Reached for UNS, or for the -1 left by a failed header decode, since neither has a
			// command of its own here.
			BluetoothLog.e(DEBUG_TAG,Util.getMethodLine()+"no surport type");
			dataArray.clear();
			downloadRcvLen = 0;//clear receive buffer
			new Thread()
			{
				public void run()
				{
					if (dlCallback_temp != null)
					{
						dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE);
					}
				}
			}
					.start();
			return -1;
		}
		mManager.exchangeData(this.dataArray, 3000,this);

		BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"mSendOkCondition block");
		bRetCon = this.mSendOkCondition.block(3000);		
		this.mSendOkCondition.close();
		BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"mSendOkCondition close");
		if(!bRetCon||error!=0)
		{					
			BluetoothLog.e(DEBUG_TAG,Util.getMethodLine()+"onSendOk not called, failed");
			dataArray.clear();
			downloadRcvLen = 0;//clear the receive cache
			new Thread()
			{
				public void run()
				{
					if (dlCallback_temp != null)
					{
						dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
					}
				}
			}
					.start();
			return -1;
		}

		BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"mDataReadCondition block");
		bRetCon = this.mDataReadCondition.block(10000);
		this.mDataReadCondition.close();
		BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"mDataReadCondition close");
        // Only a timeout fails here. An onError also opens this condition, and the 0x50 check
        // below then decides.
        if (!bRetCon)
        {
            BluetoothLog.e(DEBUG_TAG, Util.getMethodLine() + "read data timeout");
			dataArray.clear();
			downloadRcvLen = 0;//clear receive buffer
			new Thread()
			{
				public void run()
				{
					if (dlCallback_temp != null)
					{
						dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
					}
				}
			}
					.start();
			return -1;
        }

        byte tmprcv = this.downloadRcvData[0];
        if (tmprcv != (byte) 0x50)
        {
            BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "hand shake failed,tmprcv!=0x50");
			dataArray.clear();
			downloadRcvLen = 0;//clear the receive cache
			new Thread()
			{
				public void run()
				{
					if (dlCallback_temp != null)
					{
						dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
					}
				}
			}
					.start();
			return -1;
        }

        byte rcv_CRC16_hi = downloadRcvData[1];
        byte rcv_CRC16_low = downloadRcvData[2];
        // The same big-endian frame number as in downLoad_Abroad, with 0xFFFF read as 0.
        int frameno = ((downloadRcvData[3] * 256) & 0x0000FF00) + (downloadRcvData[4] & 0xFF);
        if (frameno == 0xFFFF)
        {
            frameno = 0x0000;
        }

        BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + " rcv_CRC16_hi = " + rcv_CRC16_hi + ",rcv_CRC16_low=" + rcv_CRC16_low + ",rcvFrameno=" + frameno);
        // Send "ACK"
        dataArray.clear();
        byte[] data = new byte[20];
        // The second command is 0x06 followed by CRC hi, CRC lo and the big-endian size, seven
        // bytes in all.
        data[0] = 0x06;
        CRC16 verify_crc16 = new CRC16();
        short data_CRC16 = verify_crc16.getCrc(rawFileData);
        byte data_CRC16_low = (byte) (data_CRC16 & 0xff);
        byte data_CRC16_hi = (byte) ((data_CRC16 >> 8) & 0xff);
        BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "data_CRC16 = " + (data_CRC16 & 0xffff) + ",data_CRC16_hi=" + (data_CRC16_hi & 0xff) + ",data_CRC16_low=" + (data_CRC16_low & 0xff));

		boolean sendAllFrame = false;
		// If either CRC byte differs, the device holds different content, so every frame is sent.
		if((data_CRC16_hi!=rcv_CRC16_hi)||(data_CRC16_low!= rcv_CRC16_low))
		{
			sendAllFrame = true;
		}
		else
		{
			sendAllFrame = false;
		}

        data[1] = data_CRC16_hi;
        data[2] = data_CRC16_low;
        // size may be the PARA-capped length, and the frames then cover only those bytes.
        int totalframe = (size + SECTOR_SIZE - 1) / SECTOR_SIZE;
        BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + " size = " + size + ",totalframe=" + totalframe + ",rcvFrameno=" + frameno);
        data[3] = (byte) ((size >> 24) & 0xff);
        data[4] = (byte) ((size >> 16) & 0xff);
        data[5] = (byte) ((size >> 8) & 0xff);
        data[6] = (byte) ((size) & 0xff);
        for (int i = 0; i < 7; i++)
        {
            this.dataArray.add(Byte.valueOf(data[i]));
        }

        mManager.exchangeData(this.dataArray, 3000, this);
        BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "mSendOkCondition block");
        bRetCon = this.mSendOkCondition.block(3000);
        this.mSendOkCondition.close();
        BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "mSendOkCondition close");
		if(!bRetCon||error!=0)
		{
			BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"onSendOk not called,failed");
			dataArray.clear();
			downloadRcvLen = 0;//clear the receive cache
			new Thread()
			{
				public void run()
				{
					if (dlCallback_temp != null)
					{
						dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
					}
				}
			}
					.start();
			return -1;
		}

		BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"mDataReadCondition block");
		bRetCon = this.mDataReadCondition.block(10000);
		this.mDataReadCondition.close();
		BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"mDataReadCondition close");
		if(!bRetCon)
		{
			BluetoothLog.e(DEBUG_TAG,Util.getMethodLine()+"read data timeout");
			dataArray.clear();
			downloadRcvLen = 0;//clear receive buffer
			new Thread()
			{
				public void run()
				{
					if (dlCallback_temp != null)
					{
						dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
					}
				}
			}
					.start();
			return -1;
		}
		tmprcv = this.downloadRcvData[0];
		if(tmprcv!=(byte)0x06)
		{
			BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"hand shake failed,tmprcv!=0x06");
			dataArray.clear();
			downloadRcvLen = 0;//clear receive buffer
			new Thread()
			{
				public void run()
				{
					if (dlCallback_temp != null)
					{
						dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
					}
				}
			}
					.start();
			return -1;
		}

		try
		{
			// A 100 ms pause before the first packet, as in downLoad_Abroad.
			Thread.sleep(100);
		}
		catch (InterruptedException e1)
		{
			e1.printStackTrace();
			BluetoothLog.w(DEBUG_TAG,Util.getMethodLine() + "downLoad IOException");
			dataArray.clear();
			downloadRcvLen = 0;//clear receive buffer
			new Thread()
			{
				public void run()
				{
					if (dlCallback_temp != null)
					{
						dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
					}
				}
			}
					.start();
			return -1;
		}

		// This path has no USB variant: payloads of 1024 bytes and no LRC byte.
		byte[] bulk = new byte[BULK_SIZE];
		byte[] sendData = new byte[BULK_SIZE+4];
		int i,j, h;
		int sendLen = 0;
		int sendLeft = size;
		for (i = 0; i <totalframe; i++)
		{
			BluetoothLog.w(DEBUG_TAG, Util.getMethodLine() + "totalFrame=" + totalframe + ",rcvFrameno=" + frameno + ",i=" + i);
			{
				// Four slots per 4096-byte frame. Once the file is used up, realsize is 0 and the
				// realsize>0 test skips the slot.
				for(j = 0;j<SECTOR_SIZE;j+=BULK_SIZE)
				{
					int realsize = 0;
					h = 0;
					int singleSendLen = 0;
					if(sendLeft>BULK_SIZE)
						singleSendLen=BULK_SIZE;
					else
						singleSendLen=sendLeft;
					BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+ " h="+h+",sendLen="+sendLen+",sendLeft="+sendLeft);   
					for(h = 0; h<singleSendLen; h++)
					{ 
						bulk[h] = rawFileData[h + sendLen]; 
					}

					// After the copy, h equals singleSendLen, so realsize is the payload length.
					realsize = h;
					sendLen += realsize;
					sendLeft = size - sendLen ;

					if(sendAllFrame||(i>=frameno))
					{
						if(realsize>0)
						{
							sendData[0] = (byte)(i/256);
							sendData[1] = (byte)(i%256);

							// The last-packet flag here is 1, not 0x80. It is set on the fourth
							// slot, on a short packet, or when no bytes remain. Example: a
							// 2048-byte file flags its second packet.
							if((j==SECTOR_SIZE-BULK_SIZE)||(realsize<BULK_SIZE)||(sendLeft<1))
							{
								sendData[2] = (byte)(1);//this is the last packet
							}
							else
							{
								sendData[2] = (byte)(0);//more packets follow
							}

							sendData[3] = (byte)(0);

							System.arraycopy(bulk,0,sendData,4,realsize);
							dataArray.clear();
							for(int k=0;k<realsize+4;k++)
							{		
								this.dataArray.add(Byte.valueOf(sendData[k]));
							}

							// No reply is read for each packet; only onSendOK is awaited, with
							// sendTimeout.
							mManager.exchangeData(this.dataArray, sendTimeout,this);
							BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"mSendOkCondition block");
							bRetCon = this.mSendOkCondition.block(sendTimeout);
							this.mSendOkCondition.close();
							BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"mSendOkCondition close");
							if(!bRetCon||error!=0)
							{
								BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"onSendOk not called,failed");
								dataArray.clear();
								downloadRcvLen = 0;//clear the receive cache
								new Thread()
								{
									public void run()
									{
										if (dlCallback_temp != null)
										{
											dlCallback_temp.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
										}
									}
								}
										.start();
								return -1;
							}

							BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"mDownLoadCondition block");
						}
					}
				}
				if(sendAllFrame||(i>=frameno))
				{
					// UNS progress counts across sub-files. Frame 0 of a sub-file that follows 5
					// earlier frames reports 6 of AllFileTotalFrame.
					if(isUnsFileDownload)
					{
						tempValue1 = i;
						tempValue2 = currentDownloadFrame;
						final int temp1 = tempValue1;
						final int temp2 = tempValue2;
						new Thread()
						{
							public void run()
							{
								if (dlCallback_temp != null)
								{
									int temp3 = AllFileTotalFrame;
									dlCallback_temp.onDownloadProgress(temp1+1+temp2, temp3);
								}
							}	
						}
						.start();

					}
					else
					{
						tempValue1 = i;
						tempValue2 = totalframe;
						final int temp1 = tempValue1;
						final int temp2 = tempValue2;
						new Thread()
						{
							public void run()
							{
								if (dlCallback_temp != null)
								{
									dlCallback_temp.onDownloadProgress(temp1+1, temp2);
								}
							}	
						}
						.start();
					}
				}
			}
		}
		if(i == totalframe)
		{
			return 0;
		}

		return -1;
	}
	
	/**
	 * Sends FF FF FF FF followed by 'S'. It returns 0 only when the reply starts with 0x06,'S'
	 * within 10 s; a failed send, a timeout, an error or any other reply gives -1. It reports
	 * nothing itself, and downLoad_Abroad turns its result into SUSPEND_OK or SUSPEND_FAILED.
	 */
	private int downloadSuspend_internal(CommunicationManagerBase mManager)
	{
		BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"download suspend");
		boolean bRetCon = false;
		int i = 0;
		int ret = 0;
		byte[] data = new byte[20];

		data[0] = (byte)0xff;
		data[1] = (byte)0xff;
		data[2] = (byte)0xff;
		data[3] = (byte)0xff;
		data[4] = 'S';
					
		dataArray.clear();
		for(i=0;i<5;i++)
		{
			this.dataArray.add(Byte.valueOf(data[i]));		
		}
		downloadRcvLen = 0;//clear receive buffer
		for(i=0;i<downloadRcvData.length;i++)
		{
			downloadRcvData[i] = (byte)0x00;
		}

		mManager.exchangeData(this.dataArray, 3000,this);
		

		//wait for the device to accept the command
		BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"mSendOkCondition block");
		bRetCon = this.mSendOkCondition.block(3000);
		this.mSendOkCondition.close();
		BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"mSendOkCondition close");
		if(!bRetCon||error!=0)
		{
			BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"onSendOk not called, failed");
			dataArray.clear();
			downloadRcvLen = 0;//clear receive buffer
			return -1;
		}
		BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"mDataReadCondition block");
		bRetCon = this.mDataReadCondition.block(10000);
		this.mDataReadCondition.close();
		BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"mDataReadCondition close");
		if(bRetCon&&error==0)
		{
		   	if((downloadRcvData[0]==0x06)&&(downloadRcvData[1]=='S'))
	        {
	           	return 0;
	        }
			else
			{
				BluetoothLog.e(DEBUG_TAG,Util.getMethodLine()+"downloadRcvData[0]!=0x06||downloadRcvData[1]!='S'");
				return -1;
			}
		}
		else
		{
			BluetoothLog.e(DEBUG_TAG,Util.getMethodLine()+"read data timeout");
			dataArray.clear();
			downloadRcvLen = 0;//clear receive buffer
			return -1;
		}				
	}

	/**
	 * Reads a whole file into a new array, or returns a one-byte array as an error code. It
	 * returns {1} when the file cannot be opened, and {2} for any later available, read or close
	 * failure, a short read included.
	 */
	private byte[] file2Bytes(String path)
	{
		BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"filePath="+path);
		FileInputStream is;

		try
		{
			is = new FileInputStream(path);
		} 
		catch (FileNotFoundException e1) 
		{
			e1.printStackTrace();
			BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"downLoad FileNotFoundException--1");
			
			byte[] ret = new byte[1];
			ret[0] = 1;//file path wrong
			return ret;
		}
		
		int size = 0;
		try 
		{
			// available() is taken as the length, and read must fill the array in one call.
			size = is.available();			
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"downLoad IOException--1");
			try 
			{
				is.close();
			} 
			catch (IOException e1) 
			{
				e1.printStackTrace();
			}

			byte[] ret = new byte[1];
			ret[0] = 2;//file operate failed
			return ret;
		}
		

		byte[] rawFileData = new byte[size];
		int readLen = 0;
		try 
		{
			readLen = is.read(rawFileData);	
		} 
		catch (IOException e2)
		{
			e2.printStackTrace();		  
			BluetoothLog.e(DEBUG_TAG,Util.getMethodLine()+"is.read failed--IOException--");		  
			try 
			{
				is.close();
			} 
			catch (IOException e1) 
			{
				e1.printStackTrace();
			}

			byte[] ret = new byte[1];
			ret[0] = 2;//file operate failed
			return ret;
		}
		
		if(readLen!=size)
		{
			BluetoothLog.e(DEBUG_TAG,Util.getMethodLine()+ " file size!=readLen,size="+size+",readLen="+readLen);
			try 
			{
				is.close();
			} 
			catch (IOException e1) 
			{
				e1.printStackTrace();
			}

			byte[] ret = new byte[1];
			ret[0] = 2;//file operate failed
			return ret;
		}
		
		//close file pointer
		try 
		{
			is.close();
		} 
		catch (IOException e1) 
		{
			e1.printStackTrace();
			BluetoothLog.e(DEBUG_TAG,Util.getMethodLine()+" is.close() failed--IOException--");

			byte[] ret = new byte[1];
			ret[0] = 2;//file operate failed
			return ret;
		}

		return rawFileData;
	}
	
	/**
	 * Builds a new UNS image holding only the sub-files whose tag matches config. It returns the
	 * one-byte array {1} when config is not recognised or when no sub-file matches. The 128-byte
	 * header is copied first, matching directory entries follow it, and the sub-file data goes
	 * last. The count at 18-19 and the CRC at 16-17 are rewritten at the end.
	 */
	private byte[] unsFileFilter(byte[] srcData, String config)
	{
		BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"config="+config);
		int i = 0;	
		int readLen = srcData.length;
		int fileNum2;
		
		// The count is little-endian at 18-19. chosen is sized so that every sub-file could match.
		fileNum2 = (srcData[18]&0xff)+((srcData[19]&0xff)<<8);
		BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"readLen="+readLen+",fileNum2="+fileNum2);
		
		// indices of the chosen sub-files, in directory order
		int[] chosen = new int[fileNum2];
		int addr = 0;
		int singleFileLen = 0;
		int subFileNum = 0;
		
		String strcfg = "";
		int cfglen = 0;
		//-----------choose file------begin----------
		// "H1S1" and "H2S2" are compared as four bytes. For "H3S3", the text from index 5 on is
		// compared with three bytes, padded with one space when shorter. Example: "H3S3-AB" gives
		// "AB ".
		if(config.contains("H1S1"))
		{
			strcfg = "H1S1";
			cfglen = strcfg.length();
		}
		else if(config.contains("H2S2"))
		{
			strcfg = "H2S2";
			cfglen = strcfg.length();
		}
		else if(config.contains("H3S3"))
		{
			// At least seven characters are needed, so that the text from index 5 has two or more
			// characters. For example, "H3S3-A", with 6 characters, is rejected.
			if(config.length()<7)
			{
				BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"the parameter config is illegal--config.length()<7");
				byte[] ret = new byte[1];
				ret[0] = 1;
				return ret;	
			}
			cfglen = 3;
			strcfg = config.substring(5);
			if(strcfg.length()<3)
			{
				// A tail of three or more characters is kept whole, so only an exact
				// three-character tail can equal the three bytes read from each entry.
				strcfg = strcfg+" ";
			}
		}
		else
		{
			BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"the parameter config is illegal");
			byte[] ret = new byte[1];
			ret[0] = 1;
			return ret;			
		}
		
		BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"strcfg="+strcfg);
		// One buffer, reused for the tag bytes of every entry.
		byte[] HardConfig =new byte[cfglen];
		for(i=0;i<fileNum2;i++)
		{	
			int subFileHead = 128+i*32;
			
			BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"subFileHead="+subFileHead);
			// The entry offset is rebuilt little-endian one byte at a time: bytes 00 10 00 00 give
			// 4096.
			addr = (((srcData[subFileHead+3]&0xff)&0xff)<<8)|(srcData[subFileHead+2]&0xff);
			addr = (addr<<8)|(srcData[subFileHead+1]&0xff);
			addr = (addr<<8)|(srcData[subFileHead]&0xff);
			
			BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"addr="+addr);
			
			singleFileLen = (((srcData[subFileHead+7]&0xff)&0xff)<<8)|(srcData[subFileHead+6]&0xff);
			singleFileLen = (singleFileLen<<8)|(srcData[subFileHead+5]&0xff);
			singleFileLen = (singleFileLen<<8)|(srcData[subFileHead+4]&0xff);
			
			BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"singleFileLen="+singleFileLen);
			//get hardconfig
			int cfgPos;
			// This is an exact comparison, unlike the contains tests above. A config such as
			// "xH1S1" uses the H1S1 tag but reads it at offset 48.
			if(config.compareTo("H1S1") == 0||config.compareTo("H2S2") == 0)
			{
				//H1S1
				//H2S2
				cfgPos = addr+5;
			}
			else
			{
				//H3S3
				cfgPos = addr+48;
			}
			// An entry whose tag would run past the end of the image is skipped rather than
			// treated as an error.
			if(cfgPos+cfglen > readLen)
			{
				BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"hardconfig out of range, skip");
				continue;
			}
			System.arraycopy(srcData,cfgPos,HardConfig,0,cfglen);

			try
			{
				String strFileName = new String(HardConfig,new String("UTF-8"));
				BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"strFileName="+strFileName+".");
				// The decoded tag must equal strcfg exactly, padding spaces included.
				if(strFileName.compareTo(strcfg) == 0)
				{
					chosen[subFileNum] = i;
					subFileNum++;
				}			
			}
			catch (UnsupportedEncodingException e2)
			{
				BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"get hardconfig UnsupportedEncodingException");
				e2.printStackTrace();
			}
				
		}
		
		if(subFileNum<1)
		{
			BluetoothLog.w(DEBUG_TAG,Util.getMethodLine()+"not find bin files");
			byte[] ret = new byte[1];
			ret[0] = 1;
			return ret;
		}
	
		//-----------choose file------end----------
		
		// The header, the chosen entries and their data are packed anew, with the count and the
		// CRC rewritten.
		return UnsImage.rebuild(srcData, Arrays.copyOf(chosen, subFileNum));
	}

	/**
	 * See UnsImage.isLayoutValid.
	 */
	private boolean isUnsLayoutValid(byte[] data)
	{
		return UnsImage.isLayoutValid(data);
	}

	/**
	 * Owns a Looper, so that the transport callbacks hand their events to one thread in order,
	 * whatever thread they run on. Its handler copies replies into downloadRcvData, stores error
	 * codes, and opens the two conditions that the download methods block on.
	 */
	private class notifyEventThread extends Thread    
    {
    	@Override
		public void run()
    	{
    		Looper.prepare();    		
    		// new Handler() binds to this thread's Looper, which Looper.prepare set up just above.
    		mNotifyEventHandler = new Handler()
    		{

				@Override
				public void handleMessage(Message msg) 
				{					
					BluetoothLog.w(DEBUG_TAG,"NotifyEventHandler--handle event=:"+msg.what);
					switch(msg.what)
					{
						case SEND_OK:
							BluetoothLog.w(DEBUG_TAG,"NotifyEventHandler--send ok");
							mSendOkCondition.open();							
						break;

						case DATA_READ:
							BluetoothLog.w(DEBUG_TAG,"NotifyEventHandler--received data, len=:"+msg.arg1);
							byte[] data = (byte[])msg.obj;
							// Copies at most 512 bytes, while downloadRcvLen still records the
							// full reply length.
							for(int i=0;i<data.length&&i<downloadRcvData.length;i++)
							{
								downloadRcvData[i] = data[i];
							}
							downloadRcvLen = msg.arg1;
							mDataReadCondition.open();
						break;

						case ERROR_HAPPEN:
							BluetoothLog.w(DEBUG_TAG,"NotifyEventHandler--error happen,errorCode="+msg.arg1);
							error = msg.arg1;
							// Opens both conditions, so whichever wait is pending returns at once
							// and its caller then sees error != 0.
							mSendOkCondition.open();
							mDataReadCondition.open();
						break;
						
						default:
						break;
					}
				}
    		};    		
			// Signals downLoad only after mNotifyEventHandler is set, so callbacks from the first
			// exchange are not dropped.
			mNotifyEventReady.open();
			Looper.loop();
    	}
    }

	/**
	 * Stops the looper so that run returns, and clears the fields so that later callbacks are
	 * dropped by their null checks. A second call does nothing, because the handler is then null.
	 */
	private void exitNotifyEventThread()
	{
		if(mNotifyEventHandler!=null)
		{
			mNotifyEventHandler.removeMessages(0);
			mNotifyEventHandler.getLooper().quit();
			mNotifyEventHandler = null;
			mNotifyEventReady.close();
			mNotifyEventThread = null;
		}
	}
	
	@Override
	public void onSendOK() 
	{
		BluetoothLog.w(DEBUG_TAG,"onSendOK");
		if (mNotifyEventHandler != null){
			// Posts to the handler instead of opening the condition here, so that SEND_OK,
			// DATA_READ and ERROR_HAPPEN are handled in the order of the one message queue.
			mNotifyEventHandler.obtainMessage(SEND_OK,-1, -1,null).sendToTarget();       
		}

	}

	@Override
	public void onProgress(byte[] data) 
	{
	}

	@Override
	public void onReceive(byte[] data) 
	{
		BluetoothLog.w(DEBUG_TAG,"onReceive-data="+Util.byte2string(data,true));
		// The copy is taken before posting, so later changes to the caller's array cannot reach
		// the handler, which reads it on another thread.
		byte[]dataSav = new byte[data.length];
		for(int i=0;i<dataSav.length;i++)
		{
			dataSav[i] = data[i];
		}
		if (mNotifyEventHandler != null){				
			mNotifyEventHandler.obtainMessage(DATA_READ,dataSav.length,-1,dataSav).sendToTarget();
		}
	}

	@Override
	public void onTimeout() 
	{
		// Only logged. Waits end through their own block timeouts instead.
		BluetoothLog.w(DEBUG_TAG,"onTimeout");
	}

	@Override
	public void onError(int code, String msg) 
	{
		BluetoothLog.w(DEBUG_TAG,"onError-code="+code+",msg="+msg);
		if (mNotifyEventHandler != null){				
			mNotifyEventHandler.obtainMessage(ERROR_HAPPEN,code,-1,null).sendToTarget();
		}
	}
}
