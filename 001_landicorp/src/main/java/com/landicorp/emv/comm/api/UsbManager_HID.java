/*
 * Implements the communication-manager contract over a USB HID link by delegating I/O to
 * UsbManagerAPI and relaying its UsbCallback events to a CommunicationCallBack. The openDevice
 * overloads fall through to the four-argument form, which rejects every mode except duplex under
 * mOpenFlagLock. It then calls the three-argument form, which creates UsbManagerAPI if needed,
 * opens the device in HID mode with this object as the callback, and on success sets the open and
 * connected flags, the callback and the mode. exchangeData requires both flags, copies the byte
 * list into an array and writes it with a 3000 ms timeout. Incoming frames and parser errors
 * arrive through onReceive and onError, and closeDevice clears both flags, as does an unplug
 * error.
 */
package com.landicorp.emv.comm.api;

import android.content.Context;
import android.util.Log;

import com.landicorp.usb.manager.UsbCallback;
import com.landicorp.usb.manager.UsbManagerAPI;
import com.landicorp.usb.parser.ParserThread;
import com.landicorp.usb.parser.TLV;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UsbManager_HID extends CommunicationManagerBase implements UsbCallback {
    private static final String TAG = "UsbManager_HID";

    /**
     * Reported by getLibVersion and logged by the constructor.
     */
    private static String libVersion = "1.1.10.1009";

    public static String getLibVersion() {
        return libVersion;
    }

    public static final int MAX_SEND_LENGTH = 2048;
    /**
     * Timeout in milliseconds passed to every write, including the cancel frame.
     */
    public static final int TIME_OUT = 3000;

    /**
     * Replaced on every successful open; exchangeData and cancelExchange refuse to work unless it
     * is MODE_DUPLEX.
     */
    protected CommunicationMode mCommMode = CommunicationMode.MODE_DUPLEX;
    protected CommunicationCallBack mCallBack = null;
    /**
     * Created lazily by startDiscovery or an openDevice overload and shared with the TLV subclass.
     */
    protected UsbManagerAPI mUsbManager = null;

    /**
     * Static, so every construction overwrites the Context used by all instances when they create
     * UsbManagerAPI.
     */
    protected static Context mContext = null;

    /**
     * mOpenFlag is read and cleared under this lock, and mbIsconnected is always set and cleared
     * together with it.
     */
    protected Object mOpenFlagLock = new Object();
    protected boolean mOpenFlag = false;
    protected boolean mbIsconnected = false;

    // 搜索USB时是否以serialnumber做为设备信息.默认关闭
    private static boolean isSearchDeviceInSerialNumber = false;

    /**
     * Codes delivered to onError; each one handled there is forwarded to the callback with a text
     * message.
     */
    public static final int FRAME_SUCCESS = 0;
    public static final int FRAME_STX_ERROR = -1;
    public static final int FRAME_VERSION_ERROR = -2;
    public static final int FRAME_LENGTH_ERROR = -3;
    public static final int FRAME_LRC_ERROR = -4;
    public static final int FRAME_ETX_ERROR = -5;
    public static final int FRAME_DATA_LENGTH_ERROR = -6;
    public static final int FRAME_USB_UNPLUG_ERROR = -10;
    public static final int FRAME_LOST_PACKAGE = -11;

    /**
     * Positive, unlike the frame errors, so a callback can tell a confirmed cancel apart from a
     * failure arriving through the same onError path.
     */
    public static final int CANCEL_SUCCESS = 12;

    @Override
    public void setCallBack(CommunicationCallBack cb) {
        this.mCallBack = cb;
    }

    @Override
    public CommunicationCallBack getCallBack() {
        return mCallBack;
    }

    public UsbManager_HID(Context context) {
        Log.d(TAG, "UsbManager_HID version=" + libVersion);
        mContext = context;
    }

    @Override
    public void onError(int error_code) {
        Log.d(TAG, "onError! " + error_code);
        if (mCallBack == null) {
            Log.e(TAG, "onError: fail, CallBack is null");
            return;
        }

        // Codes without a branch, such as FRAME_DATA_LENGTH_ERROR (-6), are only logged above and
        // never reach the callback.
        if (error_code == FRAME_STX_ERROR) {
            mCallBack.onError(error_code, "protocol stx error");
            Log.d(TAG, "onError: code[" + error_code + "] " + "protocol stx error");
        } else if (error_code == FRAME_VERSION_ERROR) {
            mCallBack.onError(error_code, "protocol version error");
            Log.d(TAG, "onError: code[" + error_code + "] " + "protocol version error");
        } else if (error_code == FRAME_LENGTH_ERROR) {
            mCallBack.onError(error_code, "protocol length error");
            Log.d(TAG, "onError: code[" + error_code + "] " + "protocol length error");
        } else if (error_code == FRAME_LRC_ERROR) {
            mCallBack.onError(error_code, "protocol lrc error");
            Log.d(TAG, "onError: code[" + error_code + "] " + "protocol lrc error");
        } else if (error_code == FRAME_ETX_ERROR) {
            mCallBack.onError(error_code, "protocol etx error");
            Log.d(TAG, "onError: code[" + error_code + "] " + "protocol etx error");
        } else if (error_code == FRAME_USB_UNPLUG_ERROR) {
            mCallBack.onError(error_code, "usb device unpluged");
            // The callback hears about the unplug first; closing then clears both flags, so
            // further exchanges return -1 until the device is reopened.
            closeDevice();// usb线 unpluged,关闭设备
            Log.d(TAG, "onError: code[" + error_code + "] " + "usb device unpluged");
        } else if (error_code == FRAME_LOST_PACKAGE) {
            mCallBack.onError(error_code, "package lost");
            Log.d(TAG, "onError: code[" + error_code + "] " + "package lost");
        }
    }

    @Override
    public void onReceive(byte type, int iLen, byte[] recvData) {
        Log.i(TAG, "HID onReceive: suceess! type:[" + type + "]len:["
                + iLen + "]data:[" + recvData + "]");
        if (mCallBack == null) {
            Log.e(TAG, "HID onReceive: fail, CallBack is null");
            return;
        }

        // In HID mode the frame type and iLen are ignored and the buffer is forwarded unchanged,
        // while the TLV subclass trims it to iLen.
        mCallBack.onReceive(recvData);
        Log.i(TAG, "HID onReceive recvData=" + recvData);
    }

    /**
     * This method discover device on the name and equipment list.
     */
    public synchronized Map<String, String> startDiscovery(Context context) {
        Log.d(TAG, "USB startDiscovery...");
        if(mUsbManager == null){
            // Built from the static mContext, not from the context argument of this method.
            mUsbManager = new UsbManagerAPI(mContext);
        }

        // The flag decides whether each discovered device is keyed by its serial number or by its
        // device name.
        return mUsbManager.StartDiscovery(isSearchDeviceInSerialNumber);
    }

    /**
     * 搜索USB设备,名称默认设置为设备名称,配置为ture,则取serialNumber设置为名称
     *
     * @param nameType 设置为true,则取serialNumber设置为名称
     */
    public static void setDiscoveryName(boolean nameType) {
        // Static, so it affects the next discovery run by any instance.
        isSearchDeviceInSerialNumber = nameType;
    }

    /**
     * This method open device on given equipment name.
     *
     * @param identifiers Name of the device of the connection.
     */

    @Override
    public int openDevice(String identifiers) {
        // Delegates with no parameters, no callback and duplex mode; a null callback makes the
        // exchangeData overload without a callback return -2 until a callback is supplied.
        return openDevice(identifiers, (CommParameter) null);
    }

    @Override
    public int openDevice(String identifiers, CommParameter params) {
        return openDevice(identifiers, params, null, CommunicationMode.MODE_DUPLEX);
    }

    @Override
    public synchronized int openDeviceWithSetpin(String identifiers, String pincode, CommunicationCallBack cb) {
        return 0;
    }

    @Override
    public synchronized int openDeviceWithSetpin(String identifiers, String pincode,
                                                 CommunicationCallBack cb, CommunicationMode mode) {
        return 0;
    }

    /**
     * Send data using HID.
     *
     * @param arrSend Data to be send.
     * @return Whether to send data successful.
     */
    protected int WriteDevice(byte[] arrSend) {
        // A negative result is passed straight back; any other result reports onSendOK on
        // mCallBack and is returned as 0.
        int ret = mUsbManager.writeDevice_hid(arrSend, TIME_OUT);
        if (ret < 0) {
            Log.e(TAG, "HID exchangeData: fail, ret=" + ret);
            return ret;
        }
        Log.d(TAG, "HID exchangeData: success");
        mCallBack.onSendOK();
        return 0;
    }

    /**
     * Send data to the equipment.
     *
     * @param input     The input data
     * @param overlayms timeout(ms)
     * @param cb        Receive data callback function.
     * @return Data is sent successfully
     */
    @Override
    public synchronized int exchangeData(List<Byte> input, long overlayms,
                                         CommunicationCallBack cb) {
        Log.d(TAG, "exchangeData data:" + input + ", timeout:" + overlayms);

        // Both checks return -1: not connected and not open are not told apart by the return
        // value.
        if (!mbIsconnected) {
            Log.e(TAG, "usb device is not connected!");
            return -1;
        }

        synchronized (mOpenFlagLock) {
            if (!mOpenFlag) {
                Log.e(TAG, "exchangeData: fail, is not open");
                return -1;
            }
        }

        // The passed callback replaces mCallBack, so it also receives later onReceive, onError and
        // cancel notifications.
        if ((CommunicationMode.MODE_DUPLEX == mCommMode)
                && cb != null) {
            mCallBack = cb;
            int ret = 0;

            int len = input.size();

            // Each Byte is unboxed into the array, so a null element throws a
            // NullPointerException; for example the list [0x02, 0x10] becomes the array {0x02,
            // 0x10}.
            byte[] arrSend = new byte[len];
            for (int i = 0; i < len; i++) {
                arrSend[i] = input.get(i);
            }
            ret = WriteDevice(arrSend);
            return ret;

        } else {
            Log.e(TAG, "exchangeData: fail, the communication mode is not duplex, or the CallBack parameter is null");
            return -2;
        }
    }


    @Override
    public synchronized int openDevice(String identifiers, CommunicationCallBack cb) {
        return openDevice(identifiers, null, cb, CommunicationMode.MODE_DUPLEX);
    }

    @Override
    public int openDevice(String identifiers, CommunicationCallBack cb, CommunicationMode mode) {
        // This form neither checks the mode nor takes mOpenFlagLock; the four-argument overload
        // does both before calling it.
        if(mUsbManager == null){
            mUsbManager = new UsbManagerAPI(mContext);
        }
        int ret = mUsbManager.openDevice(identifiers, this, ParserThread.UsbMode.MODE_HID);

        // On failure no state changes and the device's error code goes back to the caller
        // unchanged.
        if (0 == ret) {
            mOpenFlag = true;
            mCallBack = cb;
            mCommMode = mode;
            Log.d(TAG, "HID OpenDevice: success");
            mbIsconnected = true;
            return 0;
        } else {
            Log.e(TAG, "HID OpenDevice: fail, ret=" + ret);
            return ret;
        }

    }

    /**
     * Send data to the equipment.
     *
     * @param input     The input data
     * @param overlayms timeout
     * @return Data is sent.
     */
    @Override
    public synchronized int exchangeData(List<Byte> input, long overlayms) {
        // Reuses the callback stored at open or by setCallBack; if that is null the call returns
        // -2.
        return exchangeData(input, overlayms, mCallBack);
    }

    @Override
    public synchronized int cancelExchange() {
        Log.d(TAG, "cancelExchange()");
        if (!mbIsconnected) {
            Log.e(TAG, "cancelExchange: usb device is not connected!");
            return -1;
        }

        synchronized (mOpenFlagLock) {
            if (!mOpenFlag) {
                Log.e(TAG, "cancelExchange: fail, is not open");
                return -1;
            }
        }

        if (CommunicationMode.MODE_DUPLEX != mCommMode) {
            Log.e(TAG, "cancelExchange: fail, the communication mode is not duplex");
            return -2;
        }

        // The cancel goes out as a cancel-type frame with length 0 and no payload, whether the
        // link runs in HID or TLV mode.
        int ret = mUsbManager.writeDevice(TLV.TLV_TYPE_CANCEL, 0, null, TIME_OUT);
        if (ret < 0) {
            Log.e(TAG, "cancelExchange: send fail, ret=" + ret);
            return ret;
        } else {
            Log.d(TAG, "cancelExchange: success");
            // The cancel is reported only when a callback has been set.
            if (mCallBack != null) {
                mCallBack.onError(CANCEL_SUCCESS, "Cancel success.");
            }
            return ret;
        }
    }

    @Override
    public synchronized void closeDevice() {
        // Works only while open, so a second close, or a close after an unplug has already closed
        // the device, does nothing.
        synchronized(mOpenFlagLock){
            if(mOpenFlag){
                mUsbManager.closeDevice();
                mOpenFlag = false;
                Log.d(TAG, "closeDevice: success");
                mbIsconnected = false;
            }
        }
    }

    @Override
    public synchronized void closeResource() {

    }

    @Override
    public synchronized boolean calibrateCommParameter(String strIdentifier, CalibrateParamCallback cpcb) {
        return true;
    }

    @Override
    public synchronized void stopCalibrate() {
    }

    @Override
    public synchronized boolean isConnected() {
        return mbIsconnected;
    }

    @Override
    public void downLoad(String updatePath, DownloadCallback dlCB) {

    }

    @Override
    public void newDownload(String updatePath, DownloadCallback dlCB) {

    }

    @Override
    public void cancelDownload() {

    }

    @Override
    public void breakOpenProcess() {

    }

    /**
     * Same state updates as the identifier-based open, but UsbManagerAPI is opened without an
     * identifier.
     */
    protected int openDevice(CommunicationCallBack cb, CommunicationMode mode) {
        if(mUsbManager == null){
            mUsbManager = new UsbManagerAPI(mContext);
        }

        int ret = mUsbManager.openDevice(this, ParserThread.UsbMode.MODE_HID);

        if (0 == ret) {
            mOpenFlag = true;
            mCallBack = cb;
            mCommMode = mode;
            Log.d(TAG, "HID OpenDevice: success");
            mbIsconnected = true;
            return 0;
        } else {
            Log.e(TAG, "HID OpenDevice: fail, ret=" + ret);
            return ret;
        }
    }

    @Override
    public int openDevice(String identifiers, CommParameter params,
                          CommunicationCallBack cb, CommunicationMode mode) {
        // Holding the lock across the mode check and the open means exchangeData, cancelExchange
        // and closeDevice see the flag either before or after the open. A non-duplex mode returns
        // -5, and params is not used.
        synchronized (mOpenFlagLock) {
            Log.d(TAG, "OpenDevice");
            if (mode != CommunicationMode.MODE_DUPLEX) {
                Log.e(TAG, "OpenDevice: fail, the communication mode is not duplex");
                return -5;
            }

            return openDevice(identifiers, cb, mode);
        }

    }

    @Override
    public ArrayList<DeviceInfo> getBondedDevices() {
        return null;
    }

    @Override
    public int getCommunicationMode() {
        // Returns 1 for duplex and 0 for any other mode.
        if (mCommMode == CommunicationMode.MODE_DUPLEX)
            return 1;
        else {
            Log.e(TAG, "getCommunicationMode: the communication mode is not duplex");
            return 0;
        }
    }

    @Override
    public DeviceCommunicationChannel getDeviceCommunicationChannel() {
        return DeviceCommunicationChannel.USB_HID;
    }

}
