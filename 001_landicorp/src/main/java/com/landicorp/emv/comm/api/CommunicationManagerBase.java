/*
 * Defines the device-access contract (open, exchange, close, calibrate, download, search) that
 * manager subclasses implement, and routes callers to one manager per channel. The public
 * constructor builds an audio-jack, a Bluetooth, a USB TLV and a USB HID manager, and getInstance
 * returns the one matching a channel, creating it first when a context is given. Device search
 * runs through three searchDevices overloads: the RSSI overload sets bounds, the SearchMode
 * overload reports USB devices itself, and the boolean overload checks for a wired headset and
 * starts Bluetooth discovery. Search listener, context and RSSI bounds are static, so all
 * instances share them. A separate printer method sends bytes to a Bluetooth device over RFCOMM.
 */
package com.landicorp.emv.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.landicorp.util.ICommDebug;
import com.landicorp.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public abstract class CommunicationManagerBase {
    private static final String DEBUG_TAG = "CommunicationMagerBase";
    private static final String libVersion = "V2.6.5.0516";
    /**
     * Static, so the listener of the latest search replaces any earlier one across all manager
     * instances.
     */
    private static DeviceSearchListener sDeviceSearchListener = null;
    private static Context sSearchDeviceContext = null;
    /**
     * The defaults span the whole short range; the RSSI overload narrows them for one search only.
     */
    private static short mLowRSSI = Short.MIN_VALUE;
    private static short mHighRSSI = Short.MAX_VALUE;
    /**
     * True only from the RSSI overload until the SearchMode overload returns, telling it to keep
     * the caller's bounds instead of resetting them.
     */
    private static boolean mbRSSI = false;

    // 实例对象管理.
    private AudioJackManager audioJackManager;
    /**
     * These stay null after the protected constructor, so getInstance(channel) without a context
     * can return null.
     */
    private BluetoothManager bluetoothManager;
    private UsbManager_TLV usbManagerTlv;
    private UsbManager_HID usbManagerHid;

    /**
     * 通信模式.
     */
    public enum CommunicationMode {
        // 主从模式
        MODE_MASTERSLAVE,
        // 双工模式
        MODE_DUPLEX
    };

    /**
     * 通讯方式.
     */
    public enum DeviceCommunicationChannel {
        // 耳机
        AUDIOJACK,
        // 蓝牙
        BLUETOOTH,
        // USB
        USB_HID,
        // USB
        USB_TLV,
    };
    
    /**
     * device search mode
     * 
     */
    public enum SearchMode {
        // 耳机
        AUDIOJACK,
        // 蓝牙
        BLUETOOTH,
        // USB
        USB,
        // AUDIOJACK_BLUETOOTH
        AUDIOJACK_BLUETOOTH,
        // AUDIOJACK_USB
        AUDIOJACK_USB,
        // BLUETOOTH_USB
        BLUETOOTH_USB,
        // AUDIOJACK_BLUETOOTH_USB
        AUDIOJACK_BLUETOOTH_USB
    };

    /**
     * 供子类使用的构造函数.
     */
    protected CommunicationManagerBase() {

    }

    /**
     * 构造函数.
     * 
     * @param channel
     * @param ctx
     */
    public CommunicationManagerBase(DeviceCommunicationChannel channel,
            Context ctx) {
        // Every channel's manager is built here, whichever channel is passed.
        audioJackManager = new AudioJackManager(ctx);
        bluetoothManager = new BluetoothManager(ctx);
        usbManagerTlv = new UsbManager_TLV(ctx);
        usbManagerHid = new UsbManager_HID(ctx);
    }

    /**
     * 获取实例对象.
     * 
     * @param channel
     * @param ctx
     * @return
     */
    public CommunicationManagerBase getInstance(
            DeviceCommunicationChannel channel, Context ctx) {
        Log.i(DEBUG_TAG, "*********************************************");
        Log.i(DEBUG_TAG, "Landi android SDK version=" + libVersion);
        Log.i(DEBUG_TAG, "*********************************************");
        // Any channel other than the first three, including null, gets the USB HID manager.
        if (channel == DeviceCommunicationChannel.AUDIOJACK) {
            if (audioJackManager == null)
                audioJackManager = new AudioJackManager(ctx);
            return audioJackManager;
        } else if (channel == DeviceCommunicationChannel.BLUETOOTH) {
            if (bluetoothManager == null)
                bluetoothManager = new BluetoothManager(ctx);
            return bluetoothManager;
        } else if (channel == DeviceCommunicationChannel.USB_TLV) {
            if (usbManagerTlv == null)
                usbManagerTlv = new UsbManager_TLV(ctx);
            return usbManagerTlv;
        } else {
        	if (usbManagerHid == null)
        		usbManagerHid = new UsbManager_HID(ctx);
        	return usbManagerHid;
        }
    }

    /**
     * 获取实例对象.
     * 
     * @param channel
     * @return
     */
    public CommunicationManagerBase getInstance(
            DeviceCommunicationChannel channel) {
        // Never creates a manager, so it returns null for a channel whose manager was not built.
        if (channel == DeviceCommunicationChannel.AUDIOJACK) {
            return audioJackManager;
        } else if (channel == DeviceCommunicationChannel.BLUETOOTH) {
            return bluetoothManager;
        } else if (channel == DeviceCommunicationChannel.USB_TLV) {
            return usbManagerTlv;
        } else {
        	return usbManagerHid;
        }
    }

    public abstract int openDevice(String identifier);
    
    public abstract int openDevice(String identifier, CommParameter commParam);

    public abstract int openDeviceWithSetpin(String identifier, String password,
                                             CommunicationCallBack communicationCallBack);
    /**
     * 打开对应的通道.
     * 
     * @param identifier
     * @param communicationCallBack
     * @return
     */
    public abstract int openDevice(String identifier,
            CommunicationCallBack communicationCallBack);
    
    public abstract int openDeviceWithSetpin(String identifier, String resetPwdCMD,
			CommunicationCallBack communicationCallBack,
		    CommunicationMode commMode);

    /**
     * 以指定通信模式打开设备.
     * 
     * @param identifier，设备名称
     * @param communicationCallBack，通讯回调
     * @param commMode，通信模式
     * @return 如果成功，返回0
     */
    public abstract int openDevice(String identifier,
            CommunicationCallBack communicationCallBack,
            CommunicationMode commMode);
    
    public abstract int openDevice(String identifier,
            CommParameter commParam,
            CommunicationCallBack communicationCallBack,
            CommunicationMode commMode);

    /**
     * 数据交换.
     * 
     * @param sendData
     * @param milliseconds
     * @param communicationListener
     * @return
     */
    public abstract int exchangeData(List<Byte> sendData, long milliseconds,
                                     CommunicationCallBack communicationListener);

    public abstract int exchangeData(List<Byte> sendData, long milliseconds);

    public abstract int cancelExchange();
    
    public abstract void closeDevice();

    /**
     * 关闭资源.
     */
    public abstract void closeResource();
    
    public abstract boolean calibrateCommParameter(String url, CalibrateParamCallback callback);
    
    public abstract void stopCalibrate();
    
    public  abstract boolean isConnected();
    /**
     * 获取当前控制台的日志控制句柄.
     * 
     * @return
     */
	public static ICommDebug getLogCtrl(){
			// Hands back the shared Logger instance through its ICommDebug interface.
			return Logger.shareInstance();
		}
	public abstract void downLoad(String filePath, DownloadCallback callback);
	public abstract void newDownload(String filePath, DownloadCallback callback);
	public abstract void cancelDownload();
	/**
	 * 中断等待过程.
	 */
	public abstract void breakOpenProcess();
	/**
	 * 设备搜索监听，由回调方法实现
	 * 
	 */
	public interface DeviceSearchListener {
		/**
		 * 发现了一个设备
		 * @param deviceInfo,设备对象
		 */
		public void discoverOneDevice(DeviceInfo deviceInfo);

		/**
		 * 设备搜索完成
		 */
		public void discoverComplete();
	}

	public synchronized static void setUSBDiscoveryNameType(boolean useSerialNumber) {
		// The flag goes to a static member of UsbManager_HID rather than to any one manager
		// instance.
		UsbManager_HID.setDiscoveryName(useSerialNumber);
	}

	public synchronized int searchDevices(DeviceSearchListener dsl,
			SearchMode mode, Context ctx, long timeout, short lowRSSI, short highRSSI) {
		Log.d(DEBUG_TAG, "search Devices -- 0... lowRSSI:" + lowRSSI + ",highRSSI" + highRSSI);
		// Example: lowRSSI -80 and highRSSI -40 are stored, and the flag makes the next overload
		// skip its reset. SetRSSIParam then receives -80 and -40, and the flag is cleared before
		// returning.
		mLowRSSI = lowRSSI;
		mHighRSSI = highRSSI;
		mbRSSI = true;
		return searchDevices(dsl, mode, ctx, timeout);
	}
	
	public synchronized int searchDevices(DeviceSearchListener dsl,
			SearchMode mode, Context ctx, long timeout) {
		Log.d(DEBUG_TAG, "search Devices -- 1... mode:" + mode);
		BluetoothManager bm = null;
		int ret = 0;
		if (ctx == null || dsl == null) {
			Log.e(DEBUG_TAG, "search Devices--ctx==null||dsl==null");
			// The flag is cleared on this early return too, so bounds from the RSSI overload do
			// not carry into a later search.
			mbRSSI = false;
			return -4;
		}
		
		// Without the RSSI overload, the bounds return to the full short range.
		if (!mbRSSI) {
			mLowRSSI = Short.MIN_VALUE;
			mHighRSSI = Short.MAX_VALUE;
		}
		//设置工作参数
		bm = (BluetoothManager) getInstance(
				DeviceCommunicationChannel.BLUETOOTH, ctx);
		// Runs for every mode, USB-only included, and creates the Bluetooth manager if it does not
		// exist yet.
		bm.SetRSSIParam(mLowRSSI, mHighRSSI);
		
		this.sSearchDeviceContext = ctx;
		this.sDeviceSearchListener = dsl;
		// USB discovery completes within this call. Each map entry becomes a USB_TLV DeviceInfo,
		// with the key as identifier and the value as name, and discoverComplete follows at once,
		// even for a null map.
		if (mode == SearchMode.USB) {
			UsbManager_TLV um = (UsbManager_TLV) getInstance(DeviceCommunicationChannel.USB_TLV, ctx);
			Map<String, String> deviceMap = um.startDiscovery(ctx);
			if (deviceMap != null) {
				Iterator<Map.Entry<String, String>> itr = deviceMap.entrySet()
						.iterator();
				while (itr.hasNext()) {

					Map.Entry<String, String> entry = (Map.Entry<String, String>) itr
							.next();
					String key = entry.getKey();
					String value = entry.getValue();
					Log.d(DEBUG_TAG, "Key = " + key + ", Value = " + value);
					DeviceInfo devInfo = new DeviceInfo();
					devInfo.setDevChannel(DeviceCommunicationChannel.USB_TLV);
					devInfo.setName(value);
					devInfo.setIdentifier(key);
					sDeviceSearchListener.discoverOneDevice(devInfo);
				}
			}
			sDeviceSearchListener.discoverComplete();
		} else if (mode == SearchMode.AUDIOJACK) {
			// Audio and Bluetooth modes go to the boolean overload, which checks ctx and dsl again
			// and calls discoverComplete when Bluetooth is not searched.
			ret = searchDevices(dsl, true, false, timeout, ctx);
		} else if (mode == SearchMode.BLUETOOTH) {
			ret = searchDevices(dsl, false, true, timeout, ctx);
		} else if (mode == SearchMode.AUDIOJACK_BLUETOOTH) {
			ret = searchDevices(dsl, true, true, timeout, ctx);
		} else if (mode == SearchMode.AUDIOJACK_USB) {
			// Combined modes report USB devices first, then leave discoverComplete to the boolean
			// overload so it is not sent twice.
			UsbManager_TLV um = (UsbManager_TLV) getInstance(DeviceCommunicationChannel.USB_TLV, ctx);
			Map<String, String> deviceMap = um.startDiscovery(ctx);
			if (deviceMap != null) {
				Iterator<Map.Entry<String, String>> itr = deviceMap.entrySet()
						.iterator();
				while (itr.hasNext()) {

					Map.Entry<String, String> entry = (Map.Entry<String, String>) itr
							.next();
					String key = entry.getKey();
					String value = entry.getValue();
					Log.d(DEBUG_TAG, "Key = " + key + ", Value = " + value);
					DeviceInfo devInfo = new DeviceInfo();
					devInfo.setDevChannel(DeviceCommunicationChannel.USB_TLV);
					devInfo.setName(value);
					devInfo.setIdentifier(key);
					sDeviceSearchListener.discoverOneDevice(devInfo);
				}
			}
			ret = searchDevices(dsl, true, false, timeout, ctx);
		} else if (mode == SearchMode.BLUETOOTH_USB) {
			UsbManager_TLV um = (UsbManager_TLV) getInstance(DeviceCommunicationChannel.USB_TLV, ctx);
			Map<String, String> deviceMap = um.startDiscovery(ctx);
			if (deviceMap != null) {
				Iterator<Map.Entry<String, String>> itr = deviceMap.entrySet()
						.iterator();
				while (itr.hasNext()) {

					Map.Entry<String, String> entry = (Map.Entry<String, String>) itr
							.next();
					String key = entry.getKey();
					String value = entry.getValue();
					Log.d(DEBUG_TAG, "Key = " + key + ", Value = " + value);
					DeviceInfo devInfo = new DeviceInfo();
					devInfo.setDevChannel(DeviceCommunicationChannel.USB_TLV);
					devInfo.setName(value);
					devInfo.setIdentifier(key);
					sDeviceSearchListener.discoverOneDevice(devInfo);
				}
			}
			ret = searchDevices(dsl, false, true, timeout, ctx);
		} else if (mode == SearchMode.AUDIOJACK_BLUETOOTH_USB) {
			UsbManager_TLV um = (UsbManager_TLV) getInstance(DeviceCommunicationChannel.USB_TLV, ctx);
			Map<String, String> deviceMap = um.startDiscovery(ctx);
			if (deviceMap != null) {
				Iterator<Map.Entry<String, String>> itr = deviceMap.entrySet()
						.iterator();
				while (itr.hasNext()) {

					Map.Entry<String, String> entry = (Map.Entry<String, String>) itr
							.next();
					String key = entry.getKey();
					String value = entry.getValue();
					Log.d(DEBUG_TAG, "Key = " + key + ", Value = " + value);
					DeviceInfo devInfo = new DeviceInfo();
					devInfo.setDevChannel(DeviceCommunicationChannel.USB_TLV);
					devInfo.setName(value);
					devInfo.setIdentifier(key);
					sDeviceSearchListener.discoverOneDevice(devInfo);
				}
			}
			ret = searchDevices(dsl, true, true, timeout, ctx);
		}
		// The delegate's return code is passed on; a USB-only search returns 0.
		mbRSSI = false;
		// A null mode matches no branch, returns 0 and sends no callback.
		return ret;
	}
	
	/**
	 * SDK设备搜索接口，由回调方法实现
	 * 
	 * @param dsl：搜索监听类实例
	 * @param detectAudioDevice：是否搜索音频设备
	 * @param detectBluetoothDevice：是否搜索蓝牙设备
	 * @param timeout：搜索持续时间
	 * @param ctx：上下文对象
	 * @return 成功--0
	 */
	public synchronized int searchDevices(DeviceSearchListener dsl,
			boolean detectAudioDevice, final boolean detectBluetoothDevice,
			long timeout, Context ctx) {
		Log.d(DEBUG_TAG, "search Devices -- 3");

		// Returns -4, the same code the SearchMode overload uses for a null context or listener.
		if (ctx == null || dsl == null) {
			Log.e(DEBUG_TAG, "searchDevices--ctx==null||dsl==null");
			return -4;
		}
		this.sSearchDeviceContext = ctx;
		this.sDeviceSearchListener = dsl;
		// Audio detection only checks whether a wired headset is plugged in. A match is reported
		// as one AUDIOJACK device whose name and identifier are null.
		if (detectAudioDevice) {
			Log.e(DEBUG_TAG, "search audioDevices...");
			AudioManager am = (AudioManager) this.sSearchDeviceContext
					.getSystemService(Context.AUDIO_SERVICE);
			Log.e(DEBUG_TAG, "isWiredHeadsetOn:" + am.isWiredHeadsetOn());
			if (am.isWiredHeadsetOn()) {
				DeviceInfo devInfo = new DeviceInfo();
				devInfo.setDevChannel(DeviceCommunicationChannel.AUDIOJACK);
				devInfo.setName(null);
				devInfo.setIdentifier(null);
				sDeviceSearchListener.discoverOneDevice(devInfo);
			}

		}
		if (detectBluetoothDevice) {
			Log.e(DEBUG_TAG, "search bluetoothDevices...");
			int ret = 0;
			BluetoothManager bm = (BluetoothManager) getInstance(DeviceCommunicationChannel.BLUETOOTH, ctx);
			// 启动搜索
			if ((ret = bm.startDiscovery(dsl, timeout, ctx)) != 0) {
				return ret;
			}
		} else {
			// 当前未启动蓝牙搜索，直接调用完成回调
			sDeviceSearchListener.discoverComplete();
		}
		return 0;

	}

	/**
	 * 停止(取消)搜索
	 */
	public synchronized void stopSearchDevices() {
		// Reads the field directly, so it never creates a manager; only Bluetooth discovery is
		// stopped.
		BluetoothManager bm = bluetoothManager;
		if (bm == null) {
			Log.e(DEBUG_TAG,
					"stopSearchDevices--bm==null,you not start search before stopSearch");
			return;
		}
		bm.stopDiscovery();
	}

	/**
	 * 取SDK版本.
	 * 
	 * @return String,SDK版本号
	 */
	public static String getLibVersion() {
		return libVersion;
	}

	/**
	 * 蓝牙打印.
	 * 
	 * @param address
	 * @param message
	 * @return
	 */
	public int printer(String address, byte[] message) {
		// Returns -1 for a malformed address, the same code as three failed connection attempts.
		if (false == BluetoothAdapter.checkBluetoothAddress(address)) {
			Log.e(DEBUG_TAG, "bluetooth device is not legal," + address);
			return -1;
		}

		// Tries to enable the adapter only when it is off; -2 means enable() returned false.
		if ((false == BluetoothAdapter.getDefaultAdapter().isEnabled())
				&& (false == BluetoothAdapter.getDefaultAdapter().enable())) {
			return -2;
		}

		BluetoothDevice btDev = BluetoothAdapter.getDefaultAdapter()
				.getRemoteDevice(address);
		int count = 0;

		while (true) {
			try {
				// Discovery is cancelled before each attempt because an ongoing scan slows
				// Bluetooth connections.
				BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
				BluetoothSocket socket = btDev
						.createRfcommSocketToServiceRecord(UUID
								.fromString("00001101-0000-1000-8000-00805F9B34FB"));

				socket.connect();
				// Appends a newline: a 5-byte message becomes a 6-byte buffer whose last byte is
				// '\n'.
				byte x[] = new byte[message.length + 1];
				System.arraycopy(message, 0, x, 0, message.length);
				x[x.length - 1] = '\n';
				socket.getOutputStream().write(x);
				socket.getOutputStream().flush();
				try {
					// On success the call blocks at least 2 s before closing the socket, on the
					// caller's thread.
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				socket.close();
				return 0;
			} catch (IOException e) {
				// A failed attempt is logged, then retried after the pause below.
				Log.e(DEBUG_TAG, "Error" + e.toString() + "\n" + "REPEAT");
			}
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			count++;
			// count reaches 3 after the third failure, so at most three connections are tried,
			// with a 2 s wait after each failure: about 6 s plus connect time before -1.
			if (count >= 3) {
				return -1;
			}
		}
	}

	/**
	 * 取得已配对设备.
	 * 
	 * @return ArrayList
	 */
	      public  abstract ArrayList<DeviceInfo> getBondedDevices();
	      
	      public abstract int getCommunicationMode();

	
	public abstract DeviceCommunicationChannel getDeviceCommunicationChannel();
	public abstract void setCallBack(CommunicationCallBack communicationCallBack);
	public  abstract CommunicationCallBack getCallBack();
}
