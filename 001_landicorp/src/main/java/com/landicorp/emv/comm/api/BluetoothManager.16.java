package com.landicorp.emv.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.CommData;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;

@SuppressLint("DefaultLocale")
public class BluetoothManager extends CommunicationManagerBase {
	private Lock mSendingLock = null;
	// synchronized socket operation;
	private Lock msocketLock = null;
	// state flags ,add for open device
	private boolean mOpenState = false;

	// add for send process
	private boolean mSendingState = false;
	/**
	 * Static, so every instance shares one context; it is used to unregister the receiver on
	 * close.
	 */
	private static Context mContext;

	// add for Receive process, controlled by receive thread;
	private ConditionVariable mCloseDeviceCondition = new ConditionVariable();
	/**
	 * Opened by the receive side when the shutdown exchange ends; closeDevice(true) waits on it.
	 */
	private ConditionVariable mShutDownCondition = null;
	private int mShutDownCount = 0;

	/**
	 * Both timeouts are in milliseconds; the reset methods restore these values.
	 */
	private long mAckTimeout = 1000;
	private long mDataTimeout = 5000;

	private HandlerThread broadcastThreadConnect = null;
	private boolean ConnectStateReceiverRegistered = false;

	private SetupConnectionThread mSetupConnectionThread = null;
	private ExchangeThread mExchangeThread = null;
	// Thread-1: handling ACK timeout and data timeout;
	private CtrlThread mCtrlThread = null;
	private Handler mCtrlHandler = null;
	// Thread-2: unpack package received;
	private UnpackDataThread mUnpackDataThread = null;
	private Handler mUnpackDataHandler = null;
	private ConditionVariable mDownloadSendCondVar = null;
	private boolean needSetpin = false;
	private boolean reconnected = false;
	private boolean userCloseDevice = false;
	private boolean closeDevice = false;
	private Timer mWaitAckTimeoutTimer = null;
	private Timer mWaitDataTimeoutTimer = null;

	private int commMode = -1;
	private boolean isExchanging = false;
	private boolean isreconnectOpen = false;
	private BluetoothDevice btDeviceCmp = null;
	private Timer mScanTimeoutTimer = null;
	// 等数据超时任务标志
	private boolean needWaitDataTimeout = true;
	// exchange时，发送的时候的状态
	private int mDeviceState_temp = -1;
	/** To keep the device control which can't send anymore. */
	private boolean mCanSendFlag = false;

	/*
	 * When true, closing waits only briefly for the ACL disconnect broadcast.
	 */
	private static boolean bNoWaitAclDisconnectBroadcast = false;

	/**
	 * Boxed bytes; cleared when a close interrupts a download.
	 */
	private List<Byte> dataArray = new ArrayList<Byte>();

	// 软件升级用
	private ConditionVariable mDownLoadCondition = null;
	private int downloadRcvLen = 0;
	// 下位机在返回数据后立刻发送下一包数据的标志
	private boolean downloadFlag = false;
	private boolean downloadSendFramFlag = false;
	private DownLoadState mDownloadState = DownLoadState.DOWNLOAD_START;

	private enum DownLoadState {
		DOWNLOAD_START, DOWNLOAD_END, DOWNLOAD_SEND_OK, DOWNLOAD_RECEIVE, DOWNLOAD_TIMEOUT, DOWNLOAD_ERROR
	}

	/**
	 * One-shot task run on the Timer thread when no ACK arrived within mAckTimeout.
	 */
	private class WaitAckTimeoutTask extends TimerTask {
		@Override
		public void run() {
			// The state check and the post happen under mSendingLock, so a close holding the lock
			// cannot tear the handler down between them. A message goes out only while the state
			// is 3 and the handler still exists.
			mSendingLock.lock();
			// state 3: waiting for ACK
			if ((getDeviceState() == 3) && (mCtrlHandler != null)) {
				BluetoothLog.w("BluetoothCommManager", "WaitAckTimeoutTask-send ack timeout error handle event");
				Message updateMessage = mCtrlHandler.obtainMessage();
				updateMessage.arg1 = 5;
				updateMessage.obj = null;
				updateMessage.sendToTarget();
			}
			mSendingLock.unlock();
		}
	}

	@Override
	public synchronized void closeDevice() {
		mSendingLock.lock();
		// A close on a device that is not open returns at once, so repeated close calls are
		// no-ops. resetOpenVar clears mOpenState at the end of each close.
		if (mOpenState == false) {
			BluetoothLog.w("BluetoothCommManager", "closeDevice--not open");
			mSendingLock.unlock();
			return;
		}
		BluetoothLog.w("BluetoothCommManager", "closing device");

		// Flags are set before the 20 ms pause so running threads can see the close before their
		// resources are torn down.
		closeDevice = true;
		userCloseDevice = true;

		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		reconnected = false;
		// remove any waiting send threads;
		mCanSendFlag = false;
		// mCanSendFlag is cleared first so that a sender woken by this open() sees sending is no
		// longer allowed.
		mDownloadSendCondVar.open();

		// cancel pending timeout timers
		if (mWaitDataTimeoutTimer != null) {
			mWaitDataTimeoutTimer.cancel();
			mWaitDataTimeoutTimer = null;
		}
		if (mWaitAckTimeoutTimer != null) {
			mWaitAckTimeoutTimer.cancel();
			mWaitAckTimeoutTimer = null;
		}
		// stop CtrlThread
		if (mCtrlHandler != null) {
			// Only messages with what 0 are removed; messages from obtainMessage() keep what 0, as
			// in WaitAckTimeoutTask. quit() then ends the looper, so the handler is unusable from
			// here on.
			mCtrlHandler.removeMessages(0);
			mCtrlHandler.getLooper().quit();
			mCtrlHandler = null;
			mCtrlThread = null;
		}

		// stop dataUnPackThread
		if (mUnpackDataHandler != null) {
			mUnpackDataHandler.removeMessages(0);
			mUnpackDataHandler.getLooper().quit();
			mUnpackDataHandler = null;
			mUnpackDataThread = null;
		}

		if (mSetupConnectionThread != null) {
			mSetupConnectionThread.cancel();
			// The thread is interrupted through a local copy and the field nulled right away;
			// close does not join it.
			final SetupConnectionThread thread_temp = mSetupConnectionThread;
			try {
				// 打断socket然后就是将这个thread对象置为null,，不阻塞closedevice
				thread_temp.interrupt();
			} catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + e);
			}
			mSetupConnectionThread = null;
		}

		if (mExchangeThread != null) {
			mExchangeThread.cancel();
			mExchangeThread = null;
		}

		// block current thread to wait for disconnect callback;
		long tempTime1 = System.currentTimeMillis();
		BluetoothLog.w("BluetoothCommManager", "close--wait ACL disconnect broadcast");
		// Waits up to 3000 ms for the ACL disconnect broadcast, or 500 ms when
		// bNoWaitAclDisconnectBroadcast is set; returns earlier if the condition is opened.
		if (bNoWaitAclDisconnectBroadcast == false) {
			mCloseDeviceCondition.block(3000);
		} else {
			mCloseDeviceCondition.block(500);
		}
		// delay some time to prevent new action before SDK;
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Re-close the condition so the next close waits for a new broadcast instead of returning
		// at once on this one.
		mCloseDeviceCondition.close();

		// Close broadcastThreadConnect and make it available for garbage collection
		if (broadcastThreadConnect != null) {
			broadcastThreadConnect.quit();
			broadcastThreadConnect = null;
		} else {
			BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
		}

		// unregister bluetoothConnectStateRequest
		BluetoothLog.w("BluetoothCommManager", "closeResource()--ConnectStateReceiverRegistered=" + ConnectStateReceiverRegistered);
		if (ConnectStateReceiverRegistered == true) {
			try {
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				// The flag is cleared only when unregistering succeeds; on an exception it stays
				// true.
				ConnectStateReceiverRegistered = false;
			} catch (IllegalArgumentException e) {
				// 这里可能会有异常捕获， 主要原因是之前使用了通信接口但没有注册BroadcastReceiver;
				BluetoothLog.w("BluetoothCommManager", "Receiver not registered--13--");
			} catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--55--");
			}
		}
		needSetpin = false;
		// reset all the global variables;
		resetOpenVar();
		// reset an interrupted download
		if (downloadFlag == true) {
			BluetoothLog.e("BluetoothCommManager", "closeDevice:downloadFlag=true,reset it");
			dataArray.clear();// 将数据区清空
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			mDownLoadCondition.open();
		}

		commMode = -1;
		isExchanging = false;
		mDeviceState_temp = -1;
		isreconnectOpen = false;
		btDeviceCmp = null;
		if (mScanTimeoutTimer != null) {
			BluetoothLog.w("BluetoothCommManager", "cancel mScanTimeoutTimer--7");
			mScanTimeoutTimer.cancel();
			mScanTimeoutTimer = null;
		}

		long tempTime2 = System.currentTimeMillis();
		BluetoothLog.w("BluetoothCommManager", "tempTime2=" + tempTime2 + ",tempTime1=" + tempTime1 + ",tempTime2-tempTime1=" + (tempTime2 - tempTime1));
		// Pads a close that finished quickly. Example: the broadcast opens the condition after 300
		// ms, so elapsed is about 400 ms, below 2000, and another 1000 ms is slept, about 1.4 s in
		// all. If the 3000 ms wait times out, elapsed is at least 3100 ms and no pad is added. No
		// pad is added when the short wait was requested.
		if (bNoWaitAclDisconnectBroadcast == false && (tempTime2 - tempTime1) < 2000) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// The flag is static and cleared after every close, so a short wait applies to one close
		// only and to all instances.
		bNoWaitAclDisconnectBroadcast = false;
		// After close the socket lock is null, and any later socket operation sees null until it
		// is set again.
		msocketLock = null;

		mSendingLock.unlock();
		BluetoothLog.w("BluetoothCommManager", "closing device end");
	}

	/**
	 * Same teardown as closeDevice(). When needShutDown is true, the 0x53 shutdown command is sent
	 * first and the call blocks until mShutDownCondition opens.
	 */
	public synchronized void closeDevice(boolean needShutDown) {
		mSendingLock.lock();
		if (mOpenState == false) {
			BluetoothLog.w("BluetoothCommManager", "closeDevice(boolean needShutDown)--not open");
			mSendingLock.unlock();
			return;
		}
		BluetoothLog.e("BluetoothCommManager", "closing device");

		closeDevice = true;
		userCloseDevice = true;
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		reconnected = false;
		// remove any waiting send threads;
		mCanSendFlag = false;
		mDownloadSendCondVar.open();

		if (needShutDown) {
			if (isExchanging) {
				isExchanging = false;
			}
			// state 6: shutdown processing
			setDeviceState(6);

			mSendingState = true;
			mShutDownCount = 0;
			// 0x53 ('S'): shutdown command
			CommData shutdownData = new CommData((byte) 83, null);
			mAckTimeout = 1000;

			if (mWaitAckTimeoutTimer != null) {
				mWaitAckTimeoutTimer.cancel();
				mWaitAckTimeoutTimer = null;
			}
			// The ACK timer is armed before the shutdown command is sent, so the timeout runs even
			// if exchangeData does not return quickly; it fires once, after mAckTimeout (1000 ms).
			mWaitAckTimeoutTimer = new Timer();
			WaitAckTimeoutTask task = new WaitAckTimeoutTask();
			mWaitAckTimeoutTimer.schedule(task, mAckTimeout);

			exchangeData(shutdownData);
			mSendingLock.unlock();
			// The sending lock is released before this wait so the ACK timeout task and other
			// paths that take mSendingLock can still run; holding it here would stall them. The
			// wait has no timeout, so it returns only after mShutDownCondition is opened
			// elsewhere, and mShutDownCondition must be set before closeDevice(true) is called.
			mShutDownCondition.block();

			mShutDownCondition.close();
			// Retake the lock so the rest of the teardown runs under mSendingLock, as in the other
			// close paths.
			mSendingLock.lock();
		}// end of if(needShutDown)

		// cancel pending timeout timers
		if (mWaitDataTimeoutTimer != null) {
			mWaitDataTimeoutTimer.cancel();
			mWaitDataTimeoutTimer = null;
		}
		if (mWaitAckTimeoutTimer != null) {
			mWaitAckTimeoutTimer.cancel();
			mWaitAckTimeoutTimer = null;
		}
		// stop CtrlThread
		if (mCtrlHandler != null) {
			mCtrlHandler.removeMessages(0);
			mCtrlHandler.getLooper().quit();
			mCtrlHandler = null;
			mCtrlThread = null;
		}

		// stop dataUnPackThread
		if (mUnpackDataHandler != null) {
			mUnpackDataHandler.removeMessages(0);
			mUnpackDataHandler.getLooper().quit();
			mUnpackDataHandler = null;
			mUnpackDataThread = null;
		}

		// close running threads;
		if (mSetupConnectionThread != null) {
			mSetupConnectionThread.cancel();
			final SetupConnectionThread thread_temp = mSetupConnectionThread;
			try {
				// 打断socket然后就是将这个thread对象置为null,，不阻塞closedevice
				thread_temp.interrupt();
			} catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + e);
			}
			mSetupConnectionThread = null;
		}

		if (mExchangeThread != null) {
			mExchangeThread.cancel();
			mExchangeThread = null;
		}

		// block current thread to wait for disconnect callback;
		long tempTime1 = System.currentTimeMillis();
		BluetoothLog.w("BluetoothCommManager", "close--wait ACL disconnect broadcast");
		if (bNoWaitAclDisconnectBroadcast == false) {
			mCloseDeviceCondition.block(3000);
		} else {
			mCloseDeviceCondition.block(500);
		}
		// delay some time to prevent new action before SDK;
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mCloseDeviceCondition.close();

		// Close broadcastThreadConnect and make it available for garbage collection
		if (broadcastThreadConnect != null) {
			broadcastThreadConnect.quit();
			broadcastThreadConnect = null;
		} else {
			BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
		}

		// unregister bluetoothConnectStateRequest
		BluetoothLog.w("BluetoothCommManager", "closeResource()--ConnectStateReceiverRegistered=" + ConnectStateReceiverRegistered);
		if (ConnectStateReceiverRegistered == true) {
			try {
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered = false;
			} catch (IllegalArgumentException e) {
				BluetoothLog.w("BluetoothCommManager", "Receiver not registered--13--");
			} catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--56--");
			}
		}

		needSetpin = false;
		// reset all the global variables;
		resetOpenVar();

		// reset an interrupted download
		if (downloadFlag == true) {
			BluetoothLog.e("BluetoothCommManager", "closeDevice:downloadFlag=true,reset it");
			dataArray.clear();// 将数据区清空
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			mDownLoadCondition.open();
		}

		commMode = -1;
		isExchanging = false;
		mDeviceState_temp = -1;
		isreconnectOpen = false;
		btDeviceCmp = null;
		if (mScanTimeoutTimer != null) {
			BluetoothLog.w("BluetoothCommManager", "cancel mScanTimeoutTimer--8");
			mScanTimeoutTimer.cancel();
			mScanTimeoutTimer = null;
		}

		long tempTime2 = System.currentTimeMillis();
		BluetoothLog.w("BluetoothCommManager", "tempTime2=" + tempTime2 + ",tempTime1=" + tempTime1 + ",tempTime2-tempTime1=" + (tempTime2 - tempTime1));
		// 这里的意思是如果需要等待广播，而广播的队列里立刻收到了广播，就自动等一会
		if (bNoWaitAclDisconnectBroadcast == false && (tempTime2 - tempTime1) < 2000) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		bNoWaitAclDisconnectBroadcast = false;
		msocketLock = null;

		mSendingLock.unlock();
		BluetoothLog.w("BluetoothCommManager", "closing device end");
	}// end of closeDevice(boolean needShutDown)

	/**
	 * Prepares a new send: timeouts back to 1000 and 5000 ms, state 2, sending allowed.
	 */
	private void resetSendVar() {
		mAckTimeout = 1000;
		mDataTimeout = 5000;
		// state 2: operation
		setDeviceState(2);
		mSendingState = false;
		mCanSendFlag = true;
	}

	/**
	 * Puts the object back to closed: state 0, not open, sending not allowed, default timeouts.
	 */
	private void resetOpenVar() {
		mAckTimeout = 1000;
		mDataTimeout = 5000;
		// state 0: closed
		setDeviceState(0);
		mSendingState = false;
		mOpenState = false;
		mCanSendFlag = false;
	}

	@Override
	public synchronized void closeResource() {
		mSendingLock.lock();
		if (mOpenState == false) {
			BluetoothLog.w("BluetoothCommManager", "closeResource--not open");
			mSendingLock.unlock();
			return;
		}
		BluetoothLog.w("BluetoothCommManager", "closing Resource");

		closeDevice = true;
		userCloseDevice = true;

		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		reconnected = false;
		// remove any waiting send threads;
		mCanSendFlag = false;
		mDownloadSendCondVar.open();

		// cancel pending timeout timers
		if (mWaitDataTimeoutTimer != null) {
			mWaitDataTimeoutTimer.cancel();
			mWaitDataTimeoutTimer = null;
		}
		if (mWaitAckTimeoutTimer != null) {
			mWaitAckTimeoutTimer.cancel();
			mWaitAckTimeoutTimer = null;
		}
		// stop CtrlThread
		if (mCtrlHandler != null) {
			mCtrlHandler.removeMessages(0);
			mCtrlHandler.getLooper().quit();
			mCtrlHandler = null;
			mCtrlThread = null;
		}

		// stop dataUnPackThread
		if (mUnpackDataHandler != null) {
			mUnpackDataHandler.removeMessages(0);
			mUnpackDataHandler.getLooper().quit();
			mUnpackDataHandler = null;
			mUnpackDataThread = null;
		}

		if (mSetupConnectionThread != null) {
			mSetupConnectionThread.cancel();
			final SetupConnectionThread thread_temp = mSetupConnectionThread;
			try {
				thread_temp.interrupt();
			} catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + e);
			}
			mSetupConnectionThread = null;
		}

		if (mExchangeThread != null) {
			mExchangeThread.cancel();
			mExchangeThread = null;
		}

		// block current thread to wait for disconnect callback;
		long tempTime1 = System.currentTimeMillis();
		BluetoothLog.w("BluetoothCommManager", "close--wait ACL disconnect broadcast");
		if (bNoWaitAclDisconnectBroadcast == false) {
			mCloseDeviceCondition.block(3000);
		} else {
			mCloseDeviceCondition.block(500);
		}
		// delay some time to prevent new action before SDK;
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mCloseDeviceCondition.close();

		// Close broadcastThreadConnect and make it available for garbage collection
		if (broadcastThreadConnect != null) {
			broadcastThreadConnect.quit();
			broadcastThreadConnect = null;
		} else {
			BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
		}

		// unregister bluetoothConnectStateRequest
		BluetoothLog.w("BluetoothCommManager", "closeResource()--ConnectStateReceiverRegistered=" + ConnectStateReceiverRegistered);
		if (ConnectStateReceiverRegistered == true) {
			try {
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered = false;
			} catch (IllegalArgumentException e) {
				BluetoothLog.w("BluetoothCommManager", "Receiver not registered--13--");
			} catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--57--");
			}
		}
		// reset all the global variables;
		resetOpenVar();
		needSetpin = false;
		// reset an interrupted download
		if (downloadFlag == true) {
			BluetoothLog.e("BluetoothCommManager", "closeDevice:downloadFlag=true,reset it");
			dataArray.clear();// 将数据区清空
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			mDownLoadCondition.open();
		}

		commMode = -1;
		isExchanging = false;
		mDeviceState_temp = -1;
		isreconnectOpen = false;
		btDeviceCmp = null;
		if (mScanTimeoutTimer != null) {
			BluetoothLog.w("BluetoothCommManager", "cancel mScanTimeoutTimer--9");
			mScanTimeoutTimer.cancel();
			mScanTimeoutTimer = null;
		}

		long tempTime2 = System.currentTimeMillis();
		BluetoothLog.w("BluetoothCommManager", "tempTime2=" + tempTime2 + ",tempTime1=" + tempTime1 + ",tempTime2-tempTime1=" + (tempTime2 - tempTime1));
		if (bNoWaitAclDisconnectBroadcast == false && (tempTime2 - tempTime1) < 2000) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		bNoWaitAclDisconnectBroadcast = false;
		msocketLock = null;

		mSendingLock.unlock();
		BluetoothLog.w("BluetoothCommManager", "closing Resource end");
	}

	/*
	 * Releases all connection resources without taking mSendingLock and
	 * always waiting the full time for the ACL disconnect broadcast.
	 */
	private void closeResourceInner() {
		BluetoothLog.w("BluetoothCommManager", "closeResourceInner");

		closeDevice = true;
		userCloseDevice = true;

		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		reconnected = false;
		// remove any waiting send threads;
		mCanSendFlag = false;
		mDownloadSendCondVar.open();

		// cancel pending timeout timers
		if (mWaitDataTimeoutTimer != null) {
			mWaitDataTimeoutTimer.cancel();
			mWaitDataTimeoutTimer = null;
		}
		if (mWaitAckTimeoutTimer != null) {
			mWaitAckTimeoutTimer.cancel();
			mWaitAckTimeoutTimer = null;
		}
		// stop CtrlThread
		if (mCtrlHandler != null) {
			mCtrlHandler.removeMessages(0);
			mCtrlHandler.getLooper().quit();
			mCtrlHandler = null;
			mCtrlThread = null;
		}

		// stop dataUnPackThread
		if (mUnpackDataHandler != null) {
			mUnpackDataHandler.removeMessages(0);
			mUnpackDataHandler.getLooper().quit();
			mUnpackDataHandler = null;
			mUnpackDataThread = null;
		}

		if (mSetupConnectionThread != null) {
			mSetupConnectionThread.cancel();
			final SetupConnectionThread thread_temp = mSetupConnectionThread;
			try {
				thread_temp.interrupt();
			} catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + e);
			}
			mSetupConnectionThread = null;
		}

		if (mExchangeThread != null) {
			mExchangeThread.cancel();
			mExchangeThread = null;
		}

		// block current thread to wait for disconnect callback;
		long tempTime1 = System.currentTimeMillis();
		BluetoothLog.w("BluetoothCommManager", "close--wait ACL disconnect broadcast");
		mCloseDeviceCondition.block(3000);
		// delay some time to prevent new action before SDK;
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mCloseDeviceCondition.close();

		// Close broadcastThreadConnect and make it available for garbage collection
		if (broadcastThreadConnect != null) {
			broadcastThreadConnect.quit();
			broadcastThreadConnect = null;
		} else {
			BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
		}

		// unregister bluetoothConnectStateRequest
		BluetoothLog.w("BluetoothCommManager", "closeResource()--ConnectStateReceiverRegistered=" + ConnectStateReceiverRegistered);
		if (ConnectStateReceiverRegistered == true) {
			try {
				mContext.unregisterReceiver(bluetoothConnectStateRequest);
				ConnectStateReceiverRegistered = false;
			} catch (IllegalArgumentException e) {
				BluetoothLog.w("BluetoothCommManager", "Receiver not registered--13--");
			} catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--58--");
			}
		}
		// reset all the global variables;
		resetOpenVar();
		needSetpin = false;
		// reset an interrupted download
		if (downloadFlag == true) {
			BluetoothLog.e("BluetoothCommManager", "closeResourceInner:downloadFlag=true,reset it");
			dataArray.clear();// 将数据区清空
			downloadFlag = false;
			downloadSendFramFlag = false;
			downloadRcvLen = 0;
			needWaitDataTimeout = true;
			mDownloadState = DownLoadState.DOWNLOAD_END;
			mDownLoadCondition.open();
		}

		commMode = -1;
		isExchanging = false;
		mDeviceState_temp = -1;
		isreconnectOpen = false;
		btDeviceCmp = null;
		if (mScanTimeoutTimer != null) {
			BluetoothLog.w("BluetoothCommManager", "cancel mScanTimeoutTimer--9");
			mScanTimeoutTimer.cancel();
			mScanTimeoutTimer = null;
		}

		long tempTime2 = System.currentTimeMillis();
		BluetoothLog.w("BluetoothCommManager", "tempTime2=" + tempTime2 + ",tempTime1=" + tempTime1 + ",tempTime2-tempTime1=" + (tempTime2 - tempTime1));
		// Always pads by 1000 ms when the 3000 ms wait ended within 2000 ms, since the short-wait
		// flag is ignored here.
		if ((tempTime2 - tempTime1) < 2000) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		msocketLock = null;
		BluetoothLog.w("BluetoothCommManager", "closeResourceInner done");
	}

}// end of class BluetoothManager
