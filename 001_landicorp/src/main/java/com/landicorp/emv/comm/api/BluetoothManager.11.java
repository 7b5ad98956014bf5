package com.landicorp.emv.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.CommFrame;
import com.landicorp.util.Util;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@SuppressLint("DefaultLocale")
public class BluetoothManager extends CommunicationManagerBase {


	/**
	 *private field
	 */

	private boolean bAbroadVersion = true;
	private BluetoothAdapter mBtAdapter;
	private static Context mContext;
	private Lock mSendingLock = null;
	private Lock msocketLock = null;
	private boolean mOpenState = false;
	private boolean mSendingState = false;
	private boolean mSetupConnectionSuccess = false;
	private ConditionVariable mSetupConnectionCondition = null;
	private HandlerThread broadcastThread = null;
	private Handler broadcastHandler = null;
	private HandlerThread broadcastThreadConnect = null;
	private Handler broadcastHandlerConnect = null;
	private boolean ConnectStateReceiverRegistered = false;
	private boolean readBlockFlag = false;
	private boolean openFailedReturned = false;
	private boolean lrcError = false;
	private short needPair_adjust = -1;

	private SetupConnectionThread mSetupConnectionThread = null;
	private CtrlThread mCtrlThread = null;
	private UnpackDataThread mUnpackDataThread = null;

	private ConditionVariable mSetupThreadCancelCondition = null;
	private boolean userCloseDevice = false;
	private boolean closeDevice = false;
	private boolean isreconnectOpen = false;

	private BluetoothDevice btDeviceCmp = null;

	// 用于记录当前配对状态
    private int bondState = 0;

	private boolean isOpenWithPara = false;

	/**
	 * Unpack states follow the frame fields in order: start byte, type, 16-bit frame number (high
	 * byte then low), 16-bit length (high byte then low), data, LRC, and end byte.
	 */
	private enum FrameState {
		STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX
	};

	private FrameState curUnpackState = FrameState.STX;
	private ArrayList<Byte> rawDataList = new ArrayList<Byte>();
	private ArrayList<Byte> dataList = new ArrayList<Byte>();
	private CommFrame commFrame = null;
	private byte calcLRC = 0;

	private Object unpackObjectLock_data = new Object();
	private boolean needWaitDataTimeout = true;

	private static final byte STX = 0x02;
	/**
	 * In seconds; it is multiplied by 1000 where it is used.
	 */
	private static int mOpeningBreakTimeout = 60;
	private boolean mCanSendFlag = false;
	private int mDeviceState_temp = -1;
	private boolean sOpenBluetoothSuccess = false;
	private ConditionVariable sOpenBluetoothCondition = null;

	private BluetoothAdapter mBluetoothAdapter = null;

	/**
	 * Holds both the object monitor and mSendingLock for the whole open, so every return path must
	 * unlock mSendingLock first. Returns 0 when already open or connected, -1 for a malformed MAC
	 * address, -2 for any setup failure, and -3 when the failure came after nearly the whole
	 * opening timeout.
	 */
	private synchronized int openDeviceForReconnect(String identifiers) {
		mSendingLock.lock();
		if (mOpenState == true) {
			mSendingLock.unlock();
			return 0;
		}

		BluetoothLog.w("BluetoothCommManager","openDeviceForReconnect(String identifiers)");
		BluetoothLog.w("BluetoothCommManager","mac=" + identifiers);
		// The receive state is reset under the unpack lock so the unpack thread never sees a
		// half-cleared frame buffer.
		synchronized (unpackObjectLock_data) {
			// 每重连一次，接收缓存清理一次，无论success
			// or failed
			curUnpackState = FrameState.STX;
			rawDataList.clear();
			dataList.clear();
			commFrame = new CommFrame();
			calcLRC = 0x00;
		}
		mDeviceState_temp = -1;
		isreconnectOpen = true;
		readBlockFlag = false;
		// A fresh socket lock is made on every reconnect, so no lock state carries over from the
		// previous connection.
		msocketLock = new ReentrantLock();
		closeDevice = false;
		openFailedReturned = false;
		lrcError = false;
		bondState = 0;
		needPair_adjust = -1;
		isOpenWithPara = false;
		if (!BluetoothAdapter.checkBluetoothAddress(identifiers)) {
			BluetoothLog.e("BluetoothCommManager","bluetooth device is not legal," + identifiers);
			mSendingLock.unlock();
			return -1;
		}

		mBtAdapter = mBluetoothAdapter;
		BluetoothDevice btDev = mBtAdapter.getRemoteDevice(identifiers);
		btDeviceCmp = btDev;
		if (mBtAdapter.isEnabled() == false) {
			BluetoothLog.e("BluetoothCommManager","Bluetooth is not open,opening now!");
			HandlerThread hdthread = new HandlerThread("BluetoothOPThread");
			hdthread.start();
			Handler hd = new Handler(hdthread.getLooper());

			try {
				Thread.sleep(200);
			} catch (InterruptedException e3) {
				e3.printStackTrace();
			}
			try {
				// The state receiver is registered before enable() so the adapter state change
				// cannot arrive unobserved. It is dispatched on its own handler thread because
				// this method blocks the calling thread.
				mContext.registerReceiver(sBluezStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), null, hd);
			} catch (IllegalStateException ise) {
				ise.printStackTrace();
				BluetoothLog.e("BluetoothCommManager","IllegalStateException--1-6-");
				hdthread.quit();
				mSendingLock.unlock();
				return -2;
			} catch (Exception e3) {
				e3.printStackTrace();
				BluetoothLog.e("BluetoothCommManager","registerReceiver-unknow Exception catched--18--");
				hdthread.quit();
				mSendingLock.unlock();
				return -2;
			}
			boolean bluetoothDisable = mBtAdapter.enable();
			if (bluetoothDisable == false) {
				BluetoothLog.e("BluetoothCommManager","Bluetooth is opening failed !");
				try {
					mContext.unregisterReceiver(sBluezStateReceiver);
				} catch (IllegalArgumentException ne) {
					BluetoothLog.w("BluetoothCommManager","IllegalArgumentException");
				} catch (Exception e4) {
					BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--49--");
				}
				hdthread.quit();
				mSendingLock.unlock();
				return -2;
			} else {
				// Waits at most 10 s for the adapter to come up. close() re-arms the condition so
				// the next open blocks again.
				sOpenBluetoothCondition.block(10 * 1000);
				sOpenBluetoothCondition.close();

				try {
					mContext.unregisterReceiver(sBluezStateReceiver);
				} catch (IllegalArgumentException ne) {
					BluetoothLog.w("BluetoothCommManager","IllegalArgumentException");
				} catch (Exception e3) {
					BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--50--");
				}
				hdthread.quit();
				if (sOpenBluetoothSuccess == false) {
					mSendingLock.unlock();
					return -2;
				}
			}
		}

		/// 到这里，蓝牙已经打开可以正常使用
		/// 开始配对流程
		if (mBtAdapter.isDiscovering()) {
			BluetoothLog.e("BluetoothCommManager","is discovering, cancelDisCovery");
			mBtAdapter.cancelDiscovery();
		}
		broadcastThread = new HandlerThread("landirobertbluetoothmangerbroadcastthread");
		broadcastThread.start();

		broadcastHandler = new Handler(broadcastThread.getLooper());
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
		// Maximum priority lets this receiver see the pairing request ahead of other receivers.
		filter.setPriority(Integer.MAX_VALUE);

		try {
			mContext.registerReceiver(bluetoothPairingRequest, filter, null, broadcastHandler);
		} catch (IllegalStateException ise) {
			ise.printStackTrace();
			BluetoothLog.e("BluetoothCommManager","IllegalStateException--2-6-");
			broadcastThread.quit();
			mSendingLock.unlock();
			return -2;
		} catch (Exception e2) {
			e2.printStackTrace();
			BluetoothLog.e("BluetoothCommManager","registerReceiver-unknow Exception catched--19--");
			broadcastThread.quit();
			mSendingLock.unlock();
			return -2;
		}

		userCloseDevice = false;

		BluetoothLog.w("BluetoothCommManager","opendeviceForReconnect()--ConnectStateReceiverRegistered=" + ConnectStateReceiverRegistered);

		// The disconnect receiver is registered once and stays registered across successful opens.
		// The flag tracks that, and it is cleared only on failure or when unregistering.
		if (ConnectStateReceiverRegistered == false) {
			// 注销上次的注册，如果存在
			try {
				// Removes a stale registration if one exists. IllegalArgumentException here only
				// means nothing was registered.
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered = false;
			} catch (IllegalArgumentException ne) {
				BluetoothLog.w("BluetoothCommManager","Receiver not registered--10--");
			} catch (Exception e3) {
				BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--51--");
			}

			broadcastThreadConnect = new HandlerThread("landibluetoothmangerbroadcastthreadconnect");
			broadcastThreadConnect.start();

			broadcastHandlerConnect = new Handler(broadcastThreadConnect.getLooper());
			IntentFilter filterConnect = new IntentFilter();
			filterConnect.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			filterConnect.setPriority(Integer.MAX_VALUE);
			try {
				mContext.registerReceiver(bluetoothConnectStateRequest, filterConnect, null, broadcastHandlerConnect);
			} catch (IllegalStateException ise) {
				ise.printStackTrace();
				BluetoothLog.e("BluetoothCommManager","IllegalStateException--3-6-");
				// Undoes the pairing receiver and its thread as well, so a failed open leaves no
				// receiver behind.
				broadcastThread.quit();
				try {
					mContext.unregisterReceiver(bluetoothPairingRequest);
				} catch (IllegalArgumentException ne) {
					BluetoothLog.e("BluetoothCommManager","unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-6");
				} catch (Exception e3) {
					BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--52--");
				}

				broadcastThreadConnect.quit();
				mSendingLock.unlock();
				return -2;
			} catch (Exception e2) {
				e2.printStackTrace();
				BluetoothLog.e("BluetoothCommManager","registerReceiver-unknow Exception catched--20--");
				broadcastThread.quit();
				try {
					mContext.unregisterReceiver(bluetoothPairingRequest);
				} catch (IllegalArgumentException ne) {
					BluetoothLog.e("BluetoothCommManager","unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-6");
				} catch (Exception e3) {
					BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--52--");
				}
				broadcastThreadConnect.quit();
				mSendingLock.unlock();
				return -2;
			}
			ConnectStateReceiverRegistered = true;
		}

		// The flag is cleared before the setup thread starts, so a stale true from an earlier open
		// cannot count as success.
		mSetupConnectionSuccess = false;
		mSetupConnectionThread = new SetupConnectionThread(btDev);
		mSetupConnectionThread.setDaemon(true);
		mSetupConnectionThread.start();

		setDeviceState(1);

		long tmp_time1 = System.currentTimeMillis();
		// Waits up to mOpeningBreakTimeout seconds, which is 60 * 1000 = 60000 ms with the
		// default. diffTime measures only this wait.
		mSetupConnectionCondition.block(mOpeningBreakTimeout * 1000);
		mSetupConnectionCondition.close();
		long tmp_time2 = System.currentTimeMillis();
		long diffTime = tmp_time2 - tmp_time1;
		// 注销配对广播
		broadcastThread.quit();
		try {
			mContext.unregisterReceiver(bluetoothPairingRequest);
		} catch (IllegalArgumentException ne) {
			BluetoothLog.e("BluetoothCommManager","unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--16");
		} catch (Exception e2) {
			BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--53--");
		}

		// On success the control and unpack threads start before the 100 ms pause. Only after the
		// pause does the connection count as open and sendable.
		if (mSetupConnectionSuccess == true) {
			BluetoothLog.e("BluetoothCommManager","creat CtrlThread");
			mCtrlThread = new CtrlThread();
			mCtrlThread.start();
			BluetoothLog.e("BluetoothCommManager","creat UnpackDataThread");
			mUnpackDataThread = new UnpackDataThread();
			mUnpackDataThread.start();
			/**
			 * set CANSENDFLAG true after 100 ms
			 */
			try {
				Thread.sleep(100);
			} catch (InterruptedException e4) {
				e4.printStackTrace();
			}

			mOpenState = true;
			mSendingState = false;
			mCanSendFlag = true;
			// The setup thread reference is dropped on success. The disconnect receiver stays
			// registered.
			mSetupConnectionThread = null;
			BluetoothLog.e("BluetoothCommManager","connecting bluetooth success");
			setDeviceState(2);

			mSendingLock.unlock();
			return 0;
		}

		BluetoothLog.e("BluetoothCommManager","mSetupConnectionSuccess=" + mSetupConnectionSuccess);
		// On failure the disconnect receiver and its thread are torn down, and the flag is cleared
		// so the next open registers it again.
		if (broadcastThreadConnect != null) {
			broadcastThreadConnect.quit();
			broadcastThreadConnect = null;
		} else {
			BluetoothLog.w("BluetoothCommManager","broadcastThreadConnect=null");
		}

		try {
			mContext.unregisterReceiver(bluetoothConnectStateRequest);
			ConnectStateReceiverRegistered = false;
		} catch (IllegalArgumentException ne) {
			BluetoothLog.w("BluetoothCommManager","Receiver not registered--133--");
		} catch (Exception e3) {
			BluetoothLog.w("BluetoothCommManager","--unknown Exception catched--54--");
		}
		openFailedReturned = true;
		setDeviceState(0);
		if (mSetupConnectionThread != null) {
			// cancel synchronised
			new Thread() {
				@Override
				public void run() {
					mSetupConnectionThread.cancel();
					mSetupThreadCancelCondition.open();
				}
			}.start();
			mSetupThreadCancelCondition.block(10 * 1000);
			mSetupThreadCancelCondition.close();

			SetupConnectionThread thread_temp = mSetupConnectionThread;
			try {
				thread_temp.interrupt();
			} catch (Exception interruptE) {
				BluetoothLog.w("BluetoothCommManager","Exception-1-thread_temp.interrupt Exception:" + interruptE);
			}
			mSetupConnectionThread = null;
		}
		BluetoothLog.e("BluetoothCommManager","connecting bluetooth failed");

		mSendingLock.unlock();

		// a failure after nearly the whole opening timeout is reported as a timeout
		if (diffTime > 59000L)
			return -3;
		else
			return -2;
	}

	private final int SECTOR_SIZE = 4096;
	private final int BULK_SIZE = 1024;
	private final int DOWNLOAD_VENDOR_LANDI = 0;
	private final int DOWNLOAD_VENDOR_NEWLAND = 1;
	private int downloadVendor = DOWNLOAD_VENDOR_LANDI;
	private List<Byte> dataArray = new ArrayList<Byte>();
	private ConditionVariable mDownLoadCondition = null;
	private byte[] downloadRcvData = new byte[512];
	private int downloadRcvLen = 0;
	private boolean downloadFlag = false;
	private boolean downloadSendFramFlag = false;
	private DownloadCallback dlCallback = null;
	private DownloadCallback dlCallback_temp = null;
	private int AllFileTotalFrame = 0;
	private int currentDownloadFrame = 0;
	private boolean isUnsFileDownload = false;
	private int tempValue1 = 0;
	private int tempValue2 = 0;
	private boolean bDownloadSuspend = false;
	private boolean bDownloadClear = false;
    private enum DownLoadState{
        DOWNLOAD_START,DOWNLOAD_END,DOWNLOAD_SEND_OK,DOWNLOAD_RECEIVE,DOWNLOAD_TIMEOUT,DOWNLOAD_ERROR
    }

    /**
     * Must stay at exactly 5 bytes.
     */
    private byte[] downloadFinishData = {0x60, 0x55, 0x55, 0x55, 0x55};

    private DownLoadState mDownloadState = DownLoadState.DOWNLOAD_START;



    @Override
    public void downLoad(final String path, final DownloadCallback dlCB) {
		/**
		 *  处理下载
		 */
    	BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"downLoad(path, dlCB) begin");

		// Early rejections use dlCallback_temp, so rejecting a second call with -7 does not
		// replace the callback of the download already running.
		dlCallback_temp = dlCB;

		bDownloadSuspend = false;
    	if(mOpenState != true){
    		BluetoothLog.e("BluetoothCommManager",Util.getMethodLine()+"Device is not open");
			dataArray.clear();
			downloadFlag = false;
	        downloadSendFramFlag = false;
	        downloadRcvLen = 0;
	        needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			// callback error
			new Thread(){
				@Override
				public void run() {
					if(dlCallback_temp != null)
						dlCallback_temp.onDownloadError(-6);
				}
			}.start();
    		return;
    	}
        if(downloadFlag == true){
        	/// 正在下载
        	BluetoothLog.e("BluetoothCommManager",Util.getMethodLine()+"is downloading state,you cann't download again");
			// callback error
			new Thread(){
				@Override
				public void run() {
					if(dlCallback_temp != null)
						dlCallback_temp.onDownloadError(-7);
				}
			}.start();
        	return;
        }
        // Each download gets its own condition, so a signal left over from an earlier download
        // cannot release this wait.
        mDownLoadCondition = new ConditionVariable();
        dlCallback = dlCB;
        downloadFlag = true;
        mDownloadState = DownLoadState.DOWNLOAD_START;
        needWaitDataTimeout = false;

		// 初始化参数
		downloadSendFramFlag = false;
        downloadRcvLen = 0;

        BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"filePath="+path);

        if(bAbroadVersion == false){
        	BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"bAbroadVersion=false,old protocal");
        	downLoad_old(path,dlCB);
        	return;
        }

        int i = 0,ret = 0;
        dataArray.clear();
        // A one-byte 0x80 probe decides the protocol. A reply starting 0x80 0x01 continues with
        // downLoad_Abroad, and a timeout falls back to downLoad_old.
        byte tmpdata = (byte)0x80;
		dataArray.add(tmpdata);
		downloadSendFramFlag = false;
		needWaitDataTimeout = true;
		downloadRcvLen = 0;
		i = 0;
		// The receive buffer is zeroed so bytes from an earlier exchange cannot pass the header
		// check below.
		while(i < downloadRcvData.length){
			downloadRcvData[i] = 0;
			i = i+1;
		}
		ret = downloadSendData(dataArray,2*1000);
		if(ret < 0){
			BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"downloadSendData failed");
			dataArray.clear();
			downloadFlag = false;
	        downloadSendFramFlag = false;
	        downloadRcvLen = 0;
	        needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			// callback error
			new Thread(){
				@Override
				public void run() {
					if(dlCallback != null) {
						if(mOpenState != true)
							dlCallback.onDownloadError(-11);
						else
							dlCallback.onDownloadError(-3);

					}
				}
			}.start();
			return;
		}

		BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"mDownLoadCondition block");
		// Waits at most 10 s for the reply. mDownloadState is then read to find out what ended the
		// wait.
		mDownLoadCondition.block(10*1000);
		mDownLoadCondition.close();
		BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"mDownLoadCondition close");
		BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"mDownloadState="+mDownloadState);
		// Only DOWNLOAD_RECEIVE continues. A timeout switches to the old protocol with
		// downloadFlag still true, and every other state ends the download with -3.
		if(mDownloadState != DownLoadState.DOWNLOAD_RECEIVE){
			switch(mDownloadState){
				case DOWNLOAD_TIMEOUT:
					BluetoothLog.e("BluetoothCommManager",Util.getMethodLine()+"old protocal");
					downLoad_old(path,dlCB);
					return;
				case DOWNLOAD_ERROR:
					BluetoothLog.e("BluetoothCommManager",Util.getMethodLine()+"DOWNLOAD_ERROR");
					// Every failure path resets the same download fields and restores
					// needWaitDataTimeout to true, so a later download starts from a clean state.
					dataArray.clear();
					downloadFlag = false;
			        downloadSendFramFlag = false;
			        downloadRcvLen = 0;
			        needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					// callback error
					new Thread(){
						@Override
						public void run() {
							if(dlCallback != null)
								dlCallback.onDownloadError(-3);
						}
					}.start();
					return;
				default:
					BluetoothLog.e("BluetoothCommManager",Util.getMethodLine()+"default--DOWNLOAD_ERROR");
					dataArray.clear();
					downloadFlag = false;
			        downloadSendFramFlag = false;
			        downloadRcvLen = 0;
			        needWaitDataTimeout = true;
					mDownloadState = DownLoadState.DOWNLOAD_END;
					// callback error
					new Thread(){
						@Override
						public void run() {
							if(dlCallback != null)
								dlCallback.onDownloadError(-3);
						}
					}.start();
					return;
				}
		}
		// Both header bytes are read below, so a reply shorter than 2 bytes is treated as an
		// error.
		if(downloadRcvLen < 2){
			BluetoothLog.e("BluetoothCommManager",Util.getMethodLine()+"downloadRcvLen==0");
			dataArray.clear();
			downloadFlag = false;
	        downloadSendFramFlag = false;
	        downloadRcvLen = 0;
	        needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			// callback error
			new Thread(){
				@Override
				public void run() {
					if(dlCallback != null)
						dlCallback.onDownloadError(-3);
				}
			}.start();
			return;
		}

		byte tmprcv1 = downloadRcvData[0];
		byte tmprcv2 = downloadRcvData[1];
		if((tmprcv1 != (byte)0x80)&&(tmprcv2 != (byte)0x01)){
			BluetoothLog.e("BluetoothCommManager",Util.getMethodLine()+"(tmprcv1!=0x80)&&(tmprcv2!=0x01)");
			dataArray.clear();
			downloadFlag = false;
	        downloadSendFramFlag = false;
	        downloadRcvLen = 0;
	        needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			// callback error
			new Thread(){
				@Override
				public void run() {
					if(dlCallback != null)
						dlCallback.onDownloadError(-3);
				}
			}.start();
			return;
		}

		downLoad_Abroad(path,dlCB);

    }

	/**
	 * The hardcfg value is used only on the old-protocol path, through downLoad_cfg.
	 */
	public void downLoad(final String path, final DownloadCallback dlCB, String hardcfg) {
		/**
		 *  处理下载
		 */
		BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"downLoad(path, dlCB, hardcfg) begin");
		BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"filePath="+path+",hardcfg="+hardcfg);

		dlCallback_temp = dlCB;

		bDownloadSuspend = false;
		if(mOpenState != true){
			BluetoothLog.e("BluetoothCommManager",Util.getMethodLine()+"Device is not open");
			dataArray.clear();
			downloadFlag = false;
	        downloadSendFramFlag = false;
	        downloadRcvLen = 0;
	        needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			// callback error
			new Thread(){
				@Override
				public void run() {
					if(dlCallback_temp != null)
						dlCallback_temp.onDownloadError(-6);
				}
			}.start();
			return;
		}

		if(downloadFlag == true){
			/// 正在下载
			BluetoothLog.e("BluetoothCommManager",Util.getMethodLine()+"is downloading state,you cann't download again");
			// callback error
			new Thread(){
				@Override
				public void run() {
					if(dlCallback_temp != null)
						dlCallback_temp.onDownloadError(-7);
				}
			}.start();
			return;
		}
		mDownLoadCondition = new ConditionVariable();
		dlCallback = dlCB;
		downloadFlag = true;

		if(bAbroadVersion == false){
			BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"bAbroadVersion=false,old protocal");
			downLoad_cfg(path,dlCB,hardcfg);
			return ;
		}
		BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"no support");
	}
    
}
