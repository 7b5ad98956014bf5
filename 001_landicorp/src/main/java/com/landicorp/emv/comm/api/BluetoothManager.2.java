package com.landicorp.emv.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.util.Util;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("DefaultLocale") public class BluetoothManager extends
		CommunicationManagerBase {

	private ConditionVariable mCloseDeviceCondition = new ConditionVariable();
	/**
	 * The defaults span the full short range, so no RSSI is filtered out.
	 */
	private short mLowRSSI = -32768;
	private short mHighRSSI = 32767;
	private Handler mCtrlHandler = null;
	private boolean closeDevice = false;
	private Timer mScanTimeoutTimer = null;
	private Set<BluetoothDevice> bondedDevices = null;

	private enum BluezSearchDeviceState {
		NOTSTART, START;
	};

	private BluetoothAdapter mBluetoothAdapter = null;// 蓝牙适配器


	private Map<String, String> sBtDevMap = null;

	private BluezSearchDeviceState sSearchState = BluezSearchDeviceState.NOTSTART;
	private Context sSearchDeviceContext = null;
	private DeviceSearchListener sDeviceSearchListener = null;
	private boolean isSearchComplete = false;

	private boolean sOpenBluetoothSuccess = false;
	private ConditionVariable sOpenBluetoothCondition = null;
	private BluetoothDevice btDeviceCmp = null;



	/**
	 * Runs on the Timer thread, not the main thread.
	 */
	private class ScanTimeoutTask extends TimerTask{
		@Override
		public void run() {
			BluetoothLog.e("BluetoothCommManager", "ScanTimeoutTask--run()" );
			stopDiscovery();

		}

	}
	/**
	 *指示是否为测试模式下，测试模式下搜索到的LE设备将被添加“-LE-4.0”标识并上报
	 */
	private static boolean isTestMode=false;


	/**
	 * Bound to the main looper, so its messages are handled on the main thread whatever thread
	 * sends them.
	 */
	private bluetoothSearchHandler btSearchHandler=new bluetoothSearchHandler(Looper
			.getMainLooper());


	/**
	 * Starts a device search and reports each new device to dsl. Returns -4 for a null ctx or dsl,
	 * -1 with no adapter, -2 if Bluetooth cannot be turned on, -3 if a receiver cannot be
	 * registered or discovery fails to start, and 0 once discovery is launched.
	 */
	public synchronized int startDiscovery(final DeviceSearchListener dsl,
			long timeout, Context ctx ) {

		Log.d("BluetoothCommManager", Util.getMethodLine()+"begin");
		if (ctx == null || dsl == null) {
			Log.e("BluetoothCommManager", "startDiscovery--ctx==null||dsl==null");
			return -4;
		}
		// A search still marked active is reset here, and its receiver is removed from the old
		// context before sSearchDeviceContext is replaced; otherwise that context would keep the
		// receiver registered.
		if (sSearchState != BluezSearchDeviceState.NOTSTART) {
			// 确保SearchState
			updateSearchState(BluezSearchDeviceState.NOTSTART);
			if(this.sSearchDeviceContext==null){
				BluetoothLog.e("BluetoothCommManager",
						"startDiscovery()-1-sSearchDeviceContext==null");
			}else {
				try {
					sSearchDeviceContext.unregisterReceiver(sReceiver);
				} catch (IllegalArgumentException e) {
					BluetoothLog.w("BluetoothCommManager",
							"Receiver not registered--2--");
				}catch (Exception e){
					BluetoothLog.w("BluetoothCommManager",
							"--unknown Exception catched--2--");
				}


			}
		}
		sSearchDeviceContext = ctx;
		sDeviceSearchListener = dsl;
		// A new map for each search, so duplicates are only filtered within one search.
		sBtDevMap = new HashMap<String, String>();
		isSearchComplete = false;
		// Context, listener and map are already replaced when this returns -1.
		if (mBluetoothAdapter == null) {
			return -1;
		}

		if (mBluetoothAdapter.isEnabled() == false) {
			BluetoothLog.e("BluetoothCommManager", "Bluetooth is not open,opening now!");
			// The state receiver is delivered on this thread's looper rather than the caller's, so
			// the wait below can still be released when startDiscovery runs on the main thread.
			final HandlerThread hdthread = new HandlerThread(
					"BluetoothOPThread");
			hdthread.start();
			Handler hd = new Handler(hdthread.getLooper());
			try {
				Thread.sleep(200);


			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			try {
				sSearchDeviceContext.registerReceiver(sBluezStateReceiver,
						new IntentFilter(
								BluetoothAdapter.ACTION_STATE_CHANGED), null,
						hd);
			} catch (IllegalStateException e1) {
				e1.printStackTrace();
				BluetoothLog.e("BluetoothCommManager",
						"startDiscovery-IllegalStateException--4-1-");
				hdthread.quit();
				return -3;
			}catch (Exception e){
				BluetoothLog.e("BluetoothCommManager",
						"registerReceiver-unknow Exception catched--1--");
				hdthread.quit();
				return -3;
			}

			if (!mBluetoothAdapter.enable()) {
				BluetoothLog.e("BluetoothCommManager", "Bluetooth is opening failed !");
				try {
					sSearchDeviceContext.unregisterReceiver(sBluezStateReceiver);
				}  catch (IllegalArgumentException e) {
				BluetoothLog.w("BluetoothCommManager",
						"IllegalArgumentException");
				}catch (Exception e){
					BluetoothLog.w("BluetoothCommManager",
							"--unknown Exception catched--3--");
				}

				hdthread.quit();
				return -2;
			}
			// Waits at most 10 s for sBluezStateReceiver to see STATE_ON; if no STATE_ON arrives,
			// the full 10 s passes before the check below.
			sOpenBluetoothCondition.block(10 * 1000);
			// Closes the condition again so that a later enable has to wait for its own STATE_ON.
			sOpenBluetoothCondition.close();
			hdthread.quit();
			try {
				sSearchDeviceContext.unregisterReceiver(sBluezStateReceiver);
			} catch (IllegalArgumentException e) {
				BluetoothLog.w("BluetoothCommManager",
						"IllegalArgumentException");
			}catch (Exception e){
				BluetoothLog.w("BluetoothCommManager",
						"--unknown Exception catched--4--");
			}

			// Only the STATE_ON branch of sBluezStateReceiver sets this true; false here means
			// STATE_ON was not seen within the wait.
			if (sOpenBluetoothSuccess == false) {
				return -2;
			}
		}
		// The bonded set is read again on every start and used to mark each reported device as
		// paired or not.
		bondedDevices = mBluetoothAdapter.getBondedDevices();
		Iterator<BluetoothDevice> it = bondedDevices.iterator();
		while (it.hasNext()) {
			BluetoothDevice btd = it.next();
			BluetoothLog.w("BluetoothCommManager", "bondedDevice:name=" + btd.getName() + ",address="
					+ btd.getAddress());

		}

		// A running discovery is cancelled so that the startDiscovery below begins a fresh one.
		if (mBluetoothAdapter.isDiscovering() == true) {
			BluetoothLog.e("BluetoothCommManager",
					"startDiscovery()--is discovering, cancelDisCovery");
			mBluetoothAdapter.cancelDiscovery();
		}
		// unregisterReceiver drops every filter registered for sReceiver, so this call clears
		// whatever the three registrations below left from an earlier search.
		try {
			sSearchDeviceContext.unregisterReceiver(sReceiver);
		} catch (IllegalArgumentException e) {
			BluetoothLog.w("BluetoothCommManager", "Receiver not registered--3--");
		}catch (Exception e){
			BluetoothLog.w("BluetoothCommManager",
					"--unknown Exception catched--5--");
		}
		try {
			// The same receiver is registered three times with one action each, and one
			// unregisterReceiver call undoes all three.
			sSearchDeviceContext.registerReceiver(sReceiver, new IntentFilter(
					BluetoothDevice.ACTION_FOUND));
			sSearchDeviceContext.registerReceiver(sReceiver, new IntentFilter(
					BluetoothAdapter.ACTION_DISCOVERY_STARTED));
			sSearchDeviceContext.registerReceiver(sReceiver, new IntentFilter(
					BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		} catch (IllegalStateException e) {
			e.printStackTrace();
			BluetoothLog.e("BluetoothCommManager", "startDiscovery-IllegalStateException--4-2-");
			return -3;
		}catch (Exception e){
			BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--2--");
			return -3;
		}
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}


		BluetoothLog.w("BluetoothCommManager", "Scanning timeout=" + timeout);
		// 如果设置的超时扫描时间小于2秒，则以2秒为扫描超时
		if(timeout<2000)
			timeout=2000;
		// Cancels an earlier timeout so that it cannot stop this new search early.
		if(this.mScanTimeoutTimer!=null){
			BluetoothLog.w("BluetoothCommManager",
					"cancel mScanTimeoutTimer--1");
			this.mScanTimeoutTimer.cancel();
			this.mScanTimeoutTimer=null;
		}
		this.mScanTimeoutTimer=new Timer();
		// The task runs on the Timer's own thread and calls stopDiscovery, which is synchronized
		// with this method.
		this.mScanTimeoutTimer.schedule(new ScanTimeoutTask(), timeout);
		if (mBluetoothAdapter.startDiscovery() == true) {
			Log.e("BluetoothCommManager", "startDiscovery was launched");
		} else {
			BluetoothLog.e("BluetoothCommManager", "mBluetoothAdapter.startDiscovery() failed");
			if(this.sSearchDeviceContext==null){
				BluetoothLog.e("BluetoothCommManager",
						"startDiscovery()-2-sSearchDeviceContext==null");
			}else {
				try {
					sSearchDeviceContext.unregisterReceiver(sReceiver);
				} catch (IllegalArgumentException e) {
					BluetoothLog.w("BluetoothCommManager",
							"Receiver not registered--4--");
				}catch (Exception e){
					BluetoothLog.w("BluetoothCommManager",
							"--unknown Exception catched--6--");
				}

			}
			return -3;// 启动搜索蓝牙设备框架错误
		}
		return 0;
	}

	public void stopDiscovery() {
		BluetoothLog.w("BluetoothCommManager", "stopDiscovery() exposed");
		stopInternalDiscovery();
	}
	/**
	 * Does nothing unless a search is in START; only then are the receiver removed and
	 * btSearchHandler told.
	 */
	private synchronized void stopInternalDiscovery(){
		BluetoothLog.w("BluetoothCommManager", "stopDiscovery()--begin--");
		BluetoothLog.w("BluetoothCommManager", "sSearchState="+sSearchState);
		if (sSearchState != BluezSearchDeviceState.NOTSTART) {
			if (mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering() == true) {
				BluetoothLog.e("BluetoothCommManager",
						"stopDiscovery()--is discovering, cancelDiscovery");
				boolean retbol=mBluetoothAdapter.cancelDiscovery();
				BluetoothLog.w("BluetoothCommManager",
						"BT discovery has cancelled="+retbol);
			}
			updateSearchState(BluezSearchDeviceState.NOTSTART);
			if(this.sSearchDeviceContext==null){
				BluetoothLog.e("BluetoothCommManager", "stopDiscovery()--sSearchDeviceContext==null");
			}else {
				try {
					sSearchDeviceContext.unregisterReceiver(sReceiver);
				} catch (IllegalArgumentException e) {
					BluetoothLog.w("BluetoothCommManager",
							"Receiver not registered--5--");
				}catch (Exception e){
					BluetoothLog.w("BluetoothCommManager",
							"--unknown Exception catched--7--");
				}
			}
			// btSearchHandler runs on the main looper, so this message is handled there even when
			// the Timer thread called this method.
			btSearchHandler.obtainMessage(1).sendToTarget();
		} else {
			// 不处于搜索状态,无所事事
			Log.w("[stopDiscovery]", "Not in discovery, nothing to do");
		}
	}
	/**
	 * The parameter has the same name as the field, so the field must be reached through this.
	 */
	private void updateSearchState(final BluezSearchDeviceState sSearchState) {
		Log.i("[updateSearchState]", "Update to " + sSearchState);
		this.sSearchState = sSearchState;
	}

	/**
	 * 蓝牙设备搜索广播接收器
	 */
	private final BroadcastReceiver sReceiver = new BroadcastReceiver() {
		@SuppressLint("NewApi") @Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (sSearchState == BluezSearchDeviceState.START
					&& BluetoothDevice.ACTION_FOUND.equals(action)) {
				final short iRssi = intent.getExtras().getShort(
						BluetoothDevice.EXTRA_RSSI);
				final BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				BluetoothLog.w("BluetoothCommManager", "find Device:" + device.getName() + ",address:"
								+ device.getAddress() + ",rssi:" + iRssi);

				// With the default bounds of -32768 and 32767, every short value passes; the
				// filter only acts once the bounds are narrowed.
				if (iRssi < mLowRSSI || iRssi > mHighRSSI) {
					BluetoothLog.e("BluetoothCommManager",
							"rssi not between:"+mLowRSSI+" and "+mHighRSSI);
					return;
				}
				// getType exists only from API 18, so below that every found device is reported
				// like a classic one.
				if (Build.VERSION.SDK_INT>=18) {
					int devType = 0;
					BluetoothLog.w("BluetoothCommManager", " api level>=18,level=:"+ Build.VERSION.SDK_INT);
					devType = device.getType();
					BluetoothLog.w("BluetoothCommManager", " device type:" + devType);
					// Devices that are not unknown, classic or dual are reported only in test
					// mode, with "-LE-4.0" appended to the name.
					if (devType!=BluetoothDevice.DEVICE_TYPE_UNKNOWN&&devType!=BluetoothDevice.DEVICE_TYPE_CLASSIC&&devType!=BluetoothDevice.DEVICE_TYPE_DUAL) {
						BluetoothLog.w("BluetoothCommManager","isTestMode="+isTestMode);

						if (isTestMode) {// 测试模式下LE4.0的设备也显示出来，一般的可能不要显示
							String devName_temp = "";
							devName_temp += (device.getName() + "-LE-4.0");
							BluetoothLog.w("BluetoothCommManager",
									"find Device:" + devName_temp + ",address:"
											+ device.getAddress());
							// Repeats are detected by address among the map values; the map key is
							// the reported name.
							if (sBtDevMap.containsValue(device
									.getAddress())==false) {

								if(sDeviceSearchListener!=null){
									DeviceInfo devInfo=new DeviceInfo();
									devInfo.setDevChannel(DeviceCommunicationChannel.BLUETOOTH);
									devInfo.setName(devName_temp);
									devInfo.setIdentifier(device.getAddress());
									devInfo.setRSSI(iRssi);

									/*
									获取已绑定的蓝牙设备
									*/
									if(bondedDevices!=null){
										if(bondedDevices.contains(device)){
											devInfo.setBtPairedStatus(true);
											BluetoothLog.d("BluetoothCommManager", "this device paired");
										}else{
											devInfo.setBtPairedStatus(false);
											BluetoothLog.d("BluetoothCommManager", "this device not paired");
										}
									}else{
										BluetoothLog.d("BluetoothCommManager", "bondedDevices=null");
									}

									// The listener is called on the main thread, since sReceiver
									// is registered without a handler.
									sDeviceSearchListener.discoverOneDevice(devInfo);
									sBtDevMap.put(devName_temp, device.getAddress());
								}

							} else {
								BluetoothLog.e(
										"BluetoothCommManager",
										"Repeat find Device:"
												+ devName_temp);
							}

						}

					} else {
						if (sBtDevMap.containsValue(device
								.getAddress())==false) {
							if(sDeviceSearchListener!=null){
								DeviceInfo devInfo=new DeviceInfo();
								devInfo.setDevChannel(DeviceCommunicationChannel.BLUETOOTH);
								devInfo.setName(device.getName());
								devInfo.setIdentifier(device.getAddress());
								devInfo.setRSSI(iRssi);
								/*
								获取已绑定的蓝牙设备
								*/
								if(bondedDevices!=null){
									if(bondedDevices.contains(device)){
										devInfo.setBtPairedStatus(true);
										BluetoothLog.d("BluetoothCommManager", "this device paired");
									}else{
										devInfo.setBtPairedStatus(false);
										BluetoothLog.d("BluetoothCommManager", "this device not paired");
									}
								}else{
									BluetoothLog.d("BluetoothCommManager", "bondedDevices=null");
								}

								sDeviceSearchListener.discoverOneDevice(devInfo);
								sBtDevMap.put(device.getName(), device.getAddress());
							}

						} else {
							BluetoothLog.e("BluetoothCommManager",
									"Repeat find Device:" + device.getName());
						}
					}

				}else {
					BluetoothLog.w("BluetoothCommManager", " api level<18,level=:"+ Build.VERSION.SDK_INT);
					if (sBtDevMap.containsValue(device
							.getAddress())==false) {
						if(sDeviceSearchListener!=null){
							DeviceInfo devInfo=new DeviceInfo();
							devInfo.setDevChannel(DeviceCommunicationChannel.BLUETOOTH);
							devInfo.setName(device.getName());
							devInfo.setIdentifier(device.getAddress());
							devInfo.setRSSI(iRssi);
							/*
							获取已绑定的蓝牙设备
							*/
							if(bondedDevices!=null){
								if(bondedDevices.contains(device)){
									devInfo.setBtPairedStatus(true);
									BluetoothLog.d("BluetoothCommManager", "this device paired");
								}else{
									devInfo.setBtPairedStatus(false);
									BluetoothLog.d("BluetoothCommManager", "this device not paired");
								}
							}else{
								BluetoothLog.d("BluetoothCommManager", "bondedDevices=null");
							}


							sDeviceSearchListener.discoverOneDevice(devInfo);
							sBtDevMap.put(device.getName(), device.getAddress());
						}

					} else {
						BluetoothLog.e(
								"BluetoothCommManager",
								"Repeat find Device:" + device.getName());
					}
				}

			} else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
				BluetoothLog.e("BluetoothCommManager",
						"start search!");
				// This is the only place the search enters START, so found and finished broadcasts
				// are ignored until the system reports that discovery has started.
				updateSearchState(BluezSearchDeviceState.START);
			} else if (sSearchState == BluezSearchDeviceState.START
					&& BluetoothAdapter.ACTION_DISCOVERY_FINISHED
					.equals(action)) {
				// 清除应用程序超时定时器
				if(mScanTimeoutTimer!=null){
					BluetoothLog.w("BluetoothCommManager",
							"cancel mScanTimeoutTimer--11");
					mScanTimeoutTimer.cancel();
					mScanTimeoutTimer=null;
				}
				if(sSearchDeviceContext==null){
					BluetoothLog.e("BluetoothCommManager",
							"BroadcastReceiver sReceiver()--sSearchDeviceContext==null");
				}else {
					try {
						sSearchDeviceContext.unregisterReceiver(sReceiver);
					} catch (IllegalArgumentException e) {
						BluetoothLog.w("BluetoothCommManager",
								"Receiver not registered--6--");
					}catch (Exception e){
						BluetoothLog.w("BluetoothCommManager",
								"--unknown Exception catched--8--");
					}
				}
				updateSearchState(BluezSearchDeviceState.NOTSTART);
				BluetoothLog.w("BluetoothCommManager",
						"BluetoothAdapter.ACTION_DISCOVERY_FINISHED! isSearchComplete:"+isSearchComplete);

				// isSearchComplete makes discoverComplete fire at most once per search, and
				// startDiscovery resets it.
				if (sDeviceSearchListener != null && isSearchComplete == false) {
					BluetoothLog.w("BluetoothCommManager",
							"complete search!");
					isSearchComplete = true;
					sDeviceSearchListener.discoverComplete();
				}
			}
		}
	};

	/**
	 * 下列蓝牙广播接收器用于处理搜索时打开蓝牙的状态变化
	 */

	private final BroadcastReceiver sBluezStateReceiver = new BroadcastReceiver() {
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// Only STATE_ON acts; the other states are just logged and leave the waiting thread
			// blocked until its timeout.
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				final int state = intent.getIntExtra(
						BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				switch (state) {
				case BluetoothAdapter.STATE_OFF:
					BluetoothLog.e("BluetoothCommManager",
							"STATE_OFF");
					break;
				case BluetoothAdapter.STATE_TURNING_OFF:
					BluetoothLog.e("BluetoothCommManager",
							"STATE_TURNING_OFF");
					break;
				case BluetoothAdapter.STATE_ON:
					BluetoothLog.e("BluetoothCommManager",
							"STATE_ON");
					sOpenBluetoothSuccess = true;
					sOpenBluetoothCondition.open();
					break;
				case BluetoothAdapter.STATE_TURNING_ON:
					BluetoothLog.e("BluetoothCommManager",
							"STATE_TURNING_ON");
					break;
				}
			}
		}
	};

	/**
	 * 蓝牙连接状态广播接收器。
	 * 只处理与最后所保存的连接设备btDeviceCmp相同的设备的广播；btDeviceCmp==null时
	 * 通常属于用户主动断开，直接退出，防止多次触发断开通知。
	 * 连接断开时收到的action可能为BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED，
	 * 也可能为BluetoothDevice.ACTION_ACL_DISCONNECTED。
	 */
	private BroadcastReceiver bluetoothConnectStateRequest = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			BluetoothLog.e("BluetoothCommManager",
					"receive disconnect state change broadcast:" + intent.getAction());
			// A broadcast without a device is ignored.
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (device == null) {
				BluetoothLog.w("BluetoothCommManager", "device is null");
				return;
			}
			BluetoothLog.e("BluetoothCommManager",
					"BluetoothDevice=" + device);
			BluetoothLog.e("BluetoothCommManager",
					"btDeviceCmp=" + btDeviceCmp);
			if (btDeviceCmp == null) {
				BluetoothLog.e("BluetoothCommManager",
						"btDeviceCmp==null,user close, so exit");
				return;
			}

			if (btDeviceCmp.equals(device) == false) {
				BluetoothLog.e("BluetoothCommManager",
						"BluetoothDevice is not equal last,exit");
				return;
			} else {
				BluetoothLog.w("BluetoothCommManager", "BluetoothDevice equal last,coutinue...");
			}
			// Each broadcast carries only one action, so at most one of the two checks below runs.
			if (intent.getAction().equals(
					BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)) {

				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.ERROR);
				BluetoothLog.w("BluetoothCommManager",
						"ACTION_CONNECTION_STATE_CHANGED state =" + state);
				switch (state) {
				case BluetoothAdapter.STATE_DISCONNECTED:
					BluetoothLog.e(
							"BluetoothCommManager",
							"disconnect state change--STATE_DISCONNECTED");
					if (mCtrlHandler != null) {
						Message updateMessage = mCtrlHandler.obtainMessage();
						// Both disconnect paths send arg1 20, so mCtrlHandler can get the notice
						// twice if both broadcasts arrive for one link.
						updateMessage.arg1 = 20;
						updateMessage.obj = null;
						updateMessage.sendToTarget();
					}
					break;
				case BluetoothAdapter.STATE_DISCONNECTING:
					BluetoothLog.e("BluetoothCommManager",
							"STATE_DISCONNECTING");
					break;
				case BluetoothAdapter.STATE_CONNECTED:
					BluetoothLog.e("BluetoothCommManager", "STATE_CONNECTED");
					break;
				case BluetoothAdapter.STATE_CONNECTING:
					BluetoothLog.e("BluetoothCommManager",
							"STATE_CONNECTING");
					break;
				default:
					break;
				}
			}
			if (intent.getAction().equals(
					BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
				BluetoothLog.w(
						"BluetoothCommManager",
						"receive disconnect state change broadcast:android.bluetooth.device.action.ACL_DISCONNECTED");
				// 无论是物理断开还是被调用方操作断开，都通知断开
				if (mCtrlHandler != null) {

					Message updateMessage = mCtrlHandler.obtainMessage();
					updateMessage.arg1 = 20;
					updateMessage.obj = null;
					updateMessage.sendToTarget();

				}
				// Releases a caller waiting on mCloseDeviceCondition for the link to drop, but
				// only while closeDevice is set.
				if(closeDevice==true&&mCloseDeviceCondition!=null){
					BluetoothLog.w("BluetoothCommManager",
							"ACTION_ACL_DISCONNECTED--closeDevice,open mCloseDeviceCondition block");
					mCloseDeviceCondition.open();
				}
			}

		}
	};
}
