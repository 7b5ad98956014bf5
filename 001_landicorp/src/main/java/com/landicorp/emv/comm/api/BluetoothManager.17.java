package com.landicorp.emv.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.landicorp.liu.comm.api.BluetoothCommParam;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.ClsUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.locks.Lock;

@SuppressLint("DefaultLocale")
public class BluetoothManager extends CommunicationManagerBase {
	private static Context mContext = null;

	private Lock mSendingLock = null;
	private Lock msocketLock = null;

	private boolean mOpenState = false;

	private static final java.util.UUID SPP_UUID = java.util.UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");// SerialPortServiceClassID_UUID

	private HandlerThread broadcastThreadConnect = null;

	// Bluetooth connection state receiver variable
	private boolean ConnectStateReceiverRegistered = false;

	private short rfCommMethod = -1;
	private short sleepTime = -1;
	private short needPair = -1;

	private SetupConnectionThread mSetupConnectionThread = null;
	private ExchangeThread mExchangeThread = null;
	private CtrlThread mCtrlThread = null;
	private Handler mCtrlHandler = null;
	private UnpackDataThread mUnpackDataThread = null;
	private Handler mUnpackDataHandler = null;
	private BluetoothCommParam mBluetoothCommParameter = null;
	private ConditionVariable mDownloadSendCondVar = null;

	// Reconnect variable
	private boolean needSetpin = false;

	private boolean reconnected = false;
	private boolean userCloseDevice = false;

	private Timer mWaitAckTimeoutTimer = null;

	private boolean isreconnectOpen = false;

	private BluetoothDevice btDeviceCmp = null;

	private Object reconnectObjectLock = new Object();// Reconnection processing lock

	private static boolean isTestMode = false;
	private static short TestMode_RfCommMethodNum = -1;
	private static short TestMode_needPair = -1;
	private static short TestMode_SleepTime = -1;

	private int mDeviceState_temp = -1;

	private boolean mCanSendFlag = false;

	/**
	 * Holds mSendingLock for the whole teardown, so the timeout tasks, which take the same lock,
	 * cannot post to mCtrlHandler while it is being cleared. Does nothing if the link is not open.
	 */
	private synchronized void closeResourceForReconnect() {
		mSendingLock.lock();

		if (!mOpenState) {
			BluetoothLog.w("BluetoothCommManager", "closeResourceForReconnect--not open");
			mSendingLock.unlock();
			return;
		}

		BluetoothLog.w("BluetoothCommManager", "closeResourceForReconnect");

		userCloseDevice = true;
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		reconnected = false;

		mCanSendFlag = false;

		// Releases any thread blocked on this condition variable, so none is left waiting after
		// the link is torn down.
		mDownloadSendCondVar.open();

		// Cancelled and nulled so a pending ack timeout cannot fire against the closed link.
		if (mWaitAckTimeoutTimer != null) {
			BluetoothLog.w("BluetoothCommManager", "closeResourceForReconnect-cancel mWaitAckTimeoutTimer");
			mWaitAckTimeoutTimer.cancel();
			mWaitAckTimeoutTimer = null;
		}

		// Close the internal threads in the socket object and the receiving and sending data threads
		if (mCtrlHandler != null) {
			// obtainMessage() leaves what at 0 and the timeout tasks set only arg1, so this clears
			// their pending events.
			mCtrlHandler.removeMessages(0);// to empty MessageQueue
			// Quitting the looper ends the control thread; the null handler then makes the timeout
			// tasks skip posting.
			mCtrlHandler.getLooper().quit();
			mCtrlHandler = null;
			mCtrlThread = null;
		}
		if (mUnpackDataHandler != null) {
			mUnpackDataHandler.removeMessages(0);// to empty MessageQueue
			mUnpackDataHandler.getLooper().quit();
			mUnpackDataHandler = null;
			mUnpackDataThread = null;
		}
		if (mSetupConnectionThread != null) {
			mSetupConnectionThread.cancel();
			SetupConnectionThread thread_temp = mSetupConnectionThread;
			try {
				thread_temp.interrupt();
			}

			catch (Exception e11) {
				BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + e11);
			}
			mSetupConnectionThread = null;
		}

		if (mExchangeThread != null) {
			mExchangeThread.cancel();
			mExchangeThread = null;
		}

		try {
			// The threads above are cancelled but not joined; this fixed pause is the only wait
			// before the receiver is unregistered.
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		if (broadcastThreadConnect != null) {
			broadcastThreadConnect.quit();
			broadcastThreadConnect = null;
		} else {
			BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
		}

		BluetoothLog.w("BluetoothCommManager", "closeResource()--ConnectStateReceiverRegistered=" + ConnectStateReceiverRegistered);

		if (ConnectStateReceiverRegistered) {

			try {
				mContext.unregisterReceiver(bluetoothConnectStateRequest);

				// Cleared only when unregistering succeeds; on an exception the flag stays true.
				ConnectStateReceiverRegistered = false;

			} catch (IllegalArgumentException e) {
				BluetoothLog.w("BluetoothCommManager", "Receiver not registered--13--");

			} catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--59--");
			}
		}

		resetOpenVar();
		needSetpin = false;

		mDeviceState_temp = -1;

		isreconnectOpen = false;
		msocketLock = null;
		btDeviceCmp = null;

		mSendingLock.unlock();
		BluetoothLog.w("BluetoothCommManager", "closeResourceForReconnect end");
	}

	/**
	 * Holds mSendingLock so the mCtrlHandler null check and the send cannot be split by
	 * closeResourceForReconnect nulling the handler. Posts only when getDeviceState() is 3.
	 */
	private class WaitAckTimeoutTask extends java.util.TimerTask {

		@Override
		public void run() {
			mSendingLock.lock();

			if (getDeviceState() == 3) {

				if (mCtrlHandler != null) {
					BluetoothLog.w("BluetoothCommManager", "WaitAckTimeoutTask-send ack timeout error handle event");
					Message updateMessage = mCtrlHandler.obtainMessage();
					updateMessage.arg1 = 5;
					updateMessage.obj = null;
					updateMessage.sendToTarget();
				}
			}

			mSendingLock.unlock();
		}
	}

	private class WaitDataTimeoutTask extends java.util.TimerTask {

		@Override
		public void run() {
			// Takes reconnectObjectLock before mSendingLock; code taking both must keep this
			// order, or two threads can block each other.
			synchronized (reconnectObjectLock) {
				mSendingLock.lock();

				if (mCtrlHandler != null) {
					BluetoothLog.w("BluetoothCommManager", "WaitDataTimeoutTask-send data timeout error handle event");
					Message updateMessage = mCtrlHandler.obtainMessage();
					updateMessage.arg1 = 14;
					updateMessage.obj = null;
					updateMessage.sendToTarget();
				}

				mSendingLock.unlock();
			}
		}
	}

	private class ScanTimeoutTask extends java.util.TimerTask {

		@Override
		public void run() {
			BluetoothLog.e("BluetoothCommManager", "ScanTimeoutTask--run()");

			// Stops device discovery when the scan timer fires.
			stopDiscovery();
		}
	}

	/**
	 * Obtain the save path and save parameters here.
	 */
	private boolean saveBluetoothCommParameterToFileSystem(Context ctx, BluetoothCommParam bcp) {
		com.landicorp.liu.comm.api.CommParameter cp = new com.landicorp.liu.comm.api.CommParameter(bcp);

		BluetoothLog.w("BluetoothCommManager", "save par to filesystem," + "BluetoothCommParam.rfCommMethod=" + bcp.XCP_getRfCommMethod() + ","
				+ "BluetoothCommParam.sleepTime=" + bcp.XCP_getSleepTime() + "," + "BluetoothCommParam.needPair=" + bcp.XCP_getNeedPair());

		File extDir = ctx.getFilesDir();

		// Configuration parameter directory
		File btComParDir = new File(extDir.getPath() + File.separator + "btCommParam");

		// Configuration parameter file
		File btComParFile = new File(extDir.getPath() + File.separator + "btCommParam" + File.separator + "btCommParams.xml");

		// directory and file do not exist, then create directory and file
		if (!btComParDir.exists()) {
			btComParDir.mkdirs();

			try {
				btComParFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				BluetoothLog.w("BluetoothCommManager", "save--btComParFile.createNewFile() failure!---IOException");
				return false;
			}
		}

		BluetoothLog.w("BluetoothCommManager", "save path = " + btComParFile.getAbsolutePath());

		if (cp.save(btComParFile.getAbsolutePath())) {
			BluetoothLog.w("BluetoothCommManager", "save path success!");

			return true;

		} else {
			BluetoothLog.w("BluetoothCommManager", "save path failure!");

			return false;
		}
	}

	/**
	 * Load the saved parameters from the save path here.
	 */
	private BluetoothCommParam loadBluetoothCommParameterFromFileSystem(Context ctx) {
		com.landicorp.liu.comm.api.CommParameter cp = new com.landicorp.liu.comm.api.CommParameter();

		File extDir = ctx.getFilesDir();

		File btComParDir = new File(extDir.getPath() + File.separator + "btCommParam");
		File btComParFile = new File(extDir.getPath() + File.separator + "btCommParam" + File.separator + "btCommParams.xml");

		if (!btComParFile.exists()) {
			// file does not exist
			BluetoothLog.w("BluetoothCommManager", "load-- " + btComParFile.toString() + ",not exist ");
			return null;
		}

		BluetoothLog.w("BluetoothCommManager", "Load path = " + btComParFile.getAbsolutePath());

		if (cp.load(btComParFile.getAbsolutePath())) {
			BluetoothLog.w("BluetoothCommManager", "load path success!");
			BluetoothLog.w("BluetoothCommManager", "load--commparams = " + cp.getBluetoothCommParam().toString());
			return cp.getBluetoothCommParam();

		} else {
			BluetoothLog.w("BluetoothCommManager", "load--load path failure!");

			return null;
		}
	}

	private class SetupConnectionThread extends Thread {
		@SuppressLint("NewApi")
		public SetupConnectionThread(BluetoothDevice device) {
			// Exactly one flag is set to 1 below, naming the socket method tried, even if socket
			// creation then fails.
			RfCommMethodFlag1 = 0;
			RfCommMethodFlag2 = 0;
			RfCommMethodFlag3 = 0;

			BluetoothSocket tmp = null;

			btdevice = device;

			BluetoothCommParam bcp = loadBluetoothCommParameterFromFileSystem(mContext);

			// Order of precedence: saved file, then the base table, then test-mode values override
			// both.
			if (bcp == null) {
				BluetoothLog.w("BluetoothCommManager", "load par from FileSystem failed, load it from base table");

				rfCommMethod = mBluetoothCommParameter.XCP_getRfCommMethod();// get the default via the table
				sleepTime = mBluetoothCommParameter.XCP_getSleepTime();
				needPair = mBluetoothCommParameter.XCP_getNeedPair();

				BluetoothLog.w("BluetoothCommManager", "phone model=" + android.os.Build.MODEL + "," + "RfCommMethod=" + rfCommMethod + "," + "sleepTime="
						+ sleepTime + "," + "needPair=" + needPair);

			} else {
				BluetoothLog.w("BluetoothCommManager", "load par from FileSystem successful");

				rfCommMethod = bcp.XCP_getRfCommMethod();
				sleepTime = bcp.XCP_getSleepTime();
				needPair = bcp.XCP_getNeedPair();

				BluetoothLog.w("BluetoothCommManager", "phone model=" + android.os.Build.MODEL + "," + "RfCommMethod=" + rfCommMethod + "," + "sleepTime="
						+ sleepTime + "," + "needPair=" + needPair);
			}

			// test mode
			if (isTestMode) {
				BluetoothLog.w("BluetoothCommManager", "isTestMode-" + "user parameter:" + "needPair=" + TestMode_needPair + "," + "rfCommMethod="
						+ TestMode_RfCommMethodNum + "," + "sleepTime=" + TestMode_SleepTime);

				needPair = TestMode_needPair;
				rfCommMethod = TestMode_RfCommMethodNum;
				sleepTime = TestMode_SleepTime;

			} else {
				BluetoothLog.w("BluetoothCommManager", "is not in TestMode");
			}
			// Test-mode values apply to one connection setup only.
			isTestMode = false;

			// Stores the values actually used, so a later test-mode run without new values repeats
			// this setup.
			TestMode_needPair = needPair;
			TestMode_SleepTime = sleepTime;
			TestMode_RfCommMethodNum = rfCommMethod;

			BluetoothLog.w("BluetoothCommManager", "Build.VERSION.SDK_INT=" + android.os.Build.VERSION.SDK_INT);

			// Applied after test mode, so below API 10 method 3 always wins.
			if (android.os.Build.VERSION.SDK_INT < 10) {
				BluetoothLog.w("BluetoothCommManager", "Build.VERSION.SDK_INT<10," + "use RfCommMethod 3");
				rfCommMethod = 3;
			}

			try {
				// reflection call
				if (rfCommMethod == 1) {
					BluetoothLog.w("BluetoothCommManager", "RfCommMethod=1," + "phone model=" + android.os.Build.MODEL);

					RfCommMethodFlag1 = 1;
					tmp = ClsUtils.createInsecureRfcommSocketToServiceRecord(device.getClass(), device, SPP_UUID);

				} else if (rfCommMethod == 2) {
					BluetoothLog.w("BluetoothCommManager", "RfCommMethod=2," + "phone model=" + android.os.Build.MODEL);

					RfCommMethodFlag2 = 1;
					tmp = ClsUtils.createInsecureRfcommSocket(device.getClass(), device, 6);

				} else if (rfCommMethod == 3) {
					BluetoothLog.w("BluetoothCommManager", "RfCommMethod=3," + "phone model=" + android.os.Build.MODEL);

					RfCommMethodFlag3 = 1;
					tmp = device.createRfcommSocketToServiceRecord(SPP_UUID);// must be paired

				} else {
					// Any value other than 1 to 3, including the initial -1, falls back to method
					// 3 and is stored as 3.
					BluetoothLog.w("BluetoothCommManager", "RfCommMethod is default," + "phone model=" + android.os.Build.MODEL);

					RfCommMethodFlag3 = 1;
					rfCommMethod = 3;
					tmp = device.createRfcommSocketToServiceRecord(SPP_UUID);
				}

			} catch (IOException e) {
				BluetoothLog.e("BluetoothCommManager", "create() failed", e);

				if (!isreconnectOpen) {
				}

			} catch (IllegalArgumentException e) {
				BluetoothLog.e("BluetoothCommManager", "IllegalArgumentException-", e);
				e.printStackTrace();

			} catch (NoSuchMethodException e) {
				BluetoothLog.e("BluetoothCommManager", "NoSuchMethodException-", e);
				e.printStackTrace();

			} catch (IllegalAccessException e) {
				BluetoothLog.e("BluetoothCommManager", "IllegalAccessException-", e);
				e.printStackTrace();

			} catch (InvocationTargetException e) {
				BluetoothLog.e("BluetoothCommManager", "InvocationTargetException-", e);
				e.printStackTrace();
			}

			mmSocket = tmp;
		}

		private int RfCommMethodFlag1;
		private int RfCommMethodFlag2;
		private int RfCommMethodFlag3;

		private final BluetoothDevice btdevice;

		private BluetoothSocket mmSocket = null;
	}
}
