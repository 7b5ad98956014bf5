/*
 * Finds an attached USB device whose vendor/product pair is in a fixed accepted set, gets the
 * system's permission for it, claims an interface and its IN and OUT endpoints, and then offers
 * control transfers, bulk writes and chunked bulk reads on the open connection. An open registers
 * two broadcast receivers, each on its own handler thread. One receives attach/detach events and
 * the other the permission reply. The open then blocks on a ConditionVariable until a worker
 * thread finishes claiming the interface or 30 seconds pass. A successful open starts a ReadThread
 * linked to the ParserThread given through setParserThread, so that setter must run first. A
 * static set of opened device names, shared by all instances, hides opened devices from
 * searchDevice until closeDeviceUSB removes them.
 */
package com.landicorp.usb.driver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.landicorp.usb.manager.UsbCallback;
import com.landicorp.usb.parser.ParserThread;
import com.landicorp.usb.util.BytesUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * usb设备驱动类
 * 1）可以枚举和搜索设备列表
 * 2）可以打开关闭指定设备
 * 3）进行读写操作
 */
public class UsbDeviceDriver {
    private static final String TAG = "usbDeviceDriver";
    private static final String libManagerVersion = "1.1.6.0516";
    private UsbManager mUsbManager;
    /**
     * Static, so every instance shares one Context and each constructor call replaces it for all
     * of them.
     */
    private static Context mContext;
    /**
     * Chunk size for readUsbDevice. It stays 64 until getEndpoint stores the IN endpoint's real
     * max packet size, and close does not reset it.
     */
    private int mInEndpointMaxPacketSize = 64;
    private int mOutEndpointMaxPacketSize = 64;
    /**
     * Copied from the matched device during an open; initInterfaceAndEndpoint uses this pair with
     * mProductId to decide which interface to claim.
     */
    private int mVendorId = 0;
    private int mProductId = 0;
    private UsbDevice mUsbDevice;
    private UsbInterface mUsbInterface;
    private UsbEndpoint mEpoutEndpoint;
    private UsbEndpoint mEpinEndpoint;
    private UsbDeviceConnection mUsbDeviceConnection = null;
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    private PendingIntent pendingIntent;
    private HandlerThread broadcastUsbReceiverThread = null;// USB热插拔事件处理回调线程
    /**
     * Built on broadcastUsbReceiverThread's looper, so attach/detach callbacks run on that thread
     * and not on the caller's or the main thread.
     */
    private Handler broadcastUsbReceiverHandler = null;
    private HandlerThread broadcastUsbPermissionThread = null;// USB权限请求回调线程
    private Handler broadcastUsbPermissionHandler = null;

    /**
     * Replaced with a fresh, closed condition at the start of each open. InitUsbDeviceThread opens
     * it when claiming ends, on success or failure, and the open call blocks on it.
     */
    private ConditionVariable mPermissionCondition = null;

    /**
     * Each public open, close, control, read and write method takes this lock for its whole body
     * and releases it on every return path, so these calls never interleave.
     */
    private Lock mUsbDeviceLock = new ReentrantLock();
    /**
     * Written by InitUsbDeviceThread and read by the open call after its wait. It is true only
     * when an interface was claimed and the connection stored.
     */
    private boolean isInterfaceAndEndpointInited = false;
    /**
     * True from a successful open until closeDeviceUSB. Every transfer path returns an error
     * without touching the connection while it is false.
     */
    private boolean isOpened = false;
    private UsbCallback mCallback = null;
    private ReadThread mReadThread = null;
    private ParserThread mParserThread = null;
    /**
     * Vendor ID that mUsbReceiver compares with a detached device's ID; the same number is one of
     * the vendors in the accepted pairs.
     */
    private final int mIngenicoVendorID = 9969;

    /**
     * Names from getDeviceName of devices currently opened by any instance. A successful open adds
     * the name, close removes it, and searchDevice skips listed names.
     */
    private static final Set<String> pairedDevices = new HashSet<>();

    /**
     * Runs initInterfaceAndEndpoint off the broadcast and caller threads and records the result in
     * isInterfaceAndEndpointInited. It then opens mPermissionCondition whatever the result, so the
     * waiting open wakes at once instead of running out its 30-second wait. An open that already
     * has permission starts it directly; otherwise mUsbPermissionReceiver starts it after a grant.
     */
    private class InitUsbDeviceThread extends Thread {
        @Override
        public void run() {
            int ret = initInterfaceAndEndpoint(mUsbDevice);
            if (ret != 0) {
                Log.e(TAG, "initInterfaceAndEndpoint failed,ret=" + ret);
                isInterfaceAndEndpointInited = false;
            } else {
                isInterfaceAndEndpointInited = true;
            }
            mPermissionCondition.open();
        }
    }

    public void setCallback(UsbCallback callback) {
        // A null callback is ignored, so this setter cannot clear a callback once one is set.
        if (callback != null)
            mCallback = callback;
    }

    public UsbDeviceDriver(Context ctx) {
        Log.i(TAG, "*********************************************");
        Log.i(TAG, "Landi UsbDeviceDriver version=" + libManagerVersion);
        Log.i(TAG, "*********************************************");
        // Only stores the context; no USB work happens until searchDevice or an open call.
        setContext(ctx);
    }

    private void setContext(Context ctx) {
        mContext = ctx;
    }

    private Context getContext() {
        return mContext;
    }

    public static String getLibVersion() {
        return libManagerVersion;
    }

    /**
     * Registered by each open and unregistered by close or by a failed open; callbacks arrive on
     * broadcastUsbReceiverThread through broadcastUsbReceiverHandler.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "receive attach or detach broadcast");
            // An attach is only logged; no automatic open follows.
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                Log.d(TAG, "# ACTION_USB_DEVICE_ATTACHED #");
            }
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                Log.w(TAG, "# Vendor ID #: " + usbDevice.getVendorId());
                Log.w(TAG, "# Device ID #: " + usbDevice.getDeviceId());

                // A detach is reported only when the device has the vendor ID in mIngenicoVendorID
                // and the same device ID as the open device. Then the callback gets error -10, and
                // the device is not closed here, so the owner must call closeDeviceUSB.
                if (mIngenicoVendorID == usbDevice.getVendorId() && mUsbDevice.getDeviceId() == usbDevice.getDeviceId()) {
                    Log.w(TAG, "# ACTION_USB_DEVICE_DETACHED - Ingenico Device #");

                    if (mCallback != null)
                        mCallback.onError(-10);
                } else {
                    Log.w(TAG, "# ACTION_USB_DEVICE_DETACHED - Other Device #");
                }
            }
        }
    };

    /**
     * Handles the system's reply to requestPermission on broadcastUsbPermissionThread. Replies
     * without a device, or for a device other than mUsbDevice, are dropped.
     */
    private final BroadcastReceiver mUsbPermissionReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            UsbDevice usbDevice=null;
            String action = intent.getAction();
            // CR and LF are stripped from the action before it is logged, so the entry stays on
            // one log line.
            Log.d(TAG, "receive UsbPermission broadcast,action=" + action.replaceAll("[\r\n]","") );
            if (ACTION_USB_PERMISSION.equals(action)) {
                // Here "this" is the anonymous receiver, so this block only orders this receiver's
                // own callbacks.
                synchronized (this) {
                    usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (usbDevice == null) {
                        Log.d(TAG, "usbDevice == null, return");
                        return;
                    }
                    if (!mUsbDevice.equals(usbDevice)) {
                        Log.d(TAG, "mUsbDevice not equal  usbDevice, return");
                        return;
                    }
                    // A grant starts the claim on a new InitUsbDeviceThread. A denial wakes
                    // nothing, so the open call waits the full 30 seconds and then returns -3.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED,false)) {
                        Log.d(TAG, "PERMISSION_GRANTED");
                        if(usbDevice!=null){
                            InitUsbDeviceThread initThread = new InitUsbDeviceThread();
                            initThread.start();
                        }
                    } else {
                        Log.d(TAG, "permission denied for device " + usbDevice);
                    }

                }
            }
        }
    };

    /**
     * 打开USB设备并设置CDC ACM的控制线状态和线路编码
     *
     * @return 0:ok;else: failed
     */
    public int openDeviceUSB_cdcAcm() {
        int ret = -100;

        // If already open it returns 0 without resending the CDC requests. The lock is released
        // before openDeviceUSB, which takes it itself and checks isOpened again.
        mUsbDeviceLock.lock();
        if (isOpened) {
            Log.d(TAG, "usb device has opened");
            mUsbDeviceLock.unlock();
            return 0;
        }
        mUsbDeviceLock.unlock();

        // Codes from openDeviceUSB (-1, -2, -3, -4) pass through unchanged. A failure of either
        // CDC request closes the device and becomes -10.
        ret = openDeviceUSB();
        if (ret != 0) {
            Log.d(TAG, "openDeviceUSB failed,ret=" + ret);
            return ret;
        }

        // 100 ms pauses come after the open and between the two requests, so a successful call
        // sleeps at least 200 ms on top of the open.
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // SET_CONTROL_LINE_STATE goes out first, then SET_LINE_CODING. Only a negative return
        // counts as failure, because controlTransfer returns a byte count, which is 0 for this
        // data-less request.
        ret = cdcAcm_SetControlLineState();
        if (ret < 0) {
            Log.d(TAG, "cdcAcm_SetControlLineState failed,ret=" + ret);
            closeDeviceUSB();
            return -10;
        }

        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Sends the fixed 7-byte line coding built in cdcAcm_SetLineCoding; 7 bytes transferred is
        // success, and any non-negative count passes.
        ret = cdcAcm_SetLineCoding();
        if (ret < 0) {
            Log.d(TAG, "cdcAcm_SetLineCoding failed--2,ret=" + ret);
            closeDeviceUSB();
            return -10;
        }
        return 0;
    }

    /**
     * 搜索可用的device连接
     *
     * @param getFriendsName true 返回设备列表friendsName false返回设备列表deviceName
     * @return 设备列表
     */
    public Map<String, String> searchDevice(boolean getFriendsName) {

        // Fetches UsbManager on demand, because closeDeviceUSB sets it to null and searchDevice
        // may run before any open.
        if (mUsbManager == null) {
            mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        }

        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();

        Log.d(TAG, "device counts:" + deviceList.size());
        // Each key is the decimal device ID, e.g. "1003", which openDeviceUSB(String) matches.
        // Each value is the product name or the device name, chosen by getFriendsName.
        Map<String, String> map = new HashMap<String, String>();
        Iterator<UsbDevice> iterator = deviceList.values().iterator();
        while (iterator.hasNext()) {

            UsbDevice device = iterator.next();
            Log.d(TAG, "usb info:"
                    + device.getDeviceId() + ";"
                    + Integer.toHexString(device.getVendorId()) + ";"
                    + Integer.toHexString(device.getProductId()) + ";"
                    + device.getDeviceClass() + ";"
                    + device.getDeviceSubclass() + ";"
                    + device.getDeviceProtocol());

            // Lists only devices not already open (by name in pairedDevices) whose vendor/product
            // pair is one of the five accepted pairs; an empty map means none qualified.
            if (!pairedDevices.contains(device.getDeviceName()) &&
                    ((device.getVendorId()==1317&&device.getProductId()==42151)
                            || (device.getVendorId()==9969&&device.getProductId()==22105)
                            || (device.getVendorId()==9969&&device.getProductId()==22096)
                            || (device.getVendorId()==9969&&device.getProductId()==22192)
                            || (device.getVendorId()==2816&&device.getProductId()==288)))
            {
                Log.i(TAG, "search correct device:" + device.getProductName()+", bus:"+device.getDeviceName()+", id:"+device.getDeviceId());
                map.put(Integer.toString(device.getDeviceId()), getFriendsName ? device.getProductName() : device.getDeviceName());
            }
        }
        return map;
    }

    /**
     * 打开指定的USB连接
     *
     * @return 0:ok;else: failed
     */
    public int openDeviceUSB() {
        // The no-argument open takes the first accepted device in getDeviceList's iteration order.
        // It does not consult pairedDevices, so re-opening an already listed name only logs
        // "Device opened twice".
        mUsbDeviceLock.lock();
        if (isOpened) {
            Log.d(TAG, "usb device has opened");
            mUsbDeviceLock.unlock();
            return 0;
        }
        // Clears all state from any earlier session. This runs only when isOpened is false, so it
        // never discards a live connection.
        mUsbManager = null;
        mUsbInterface = null;
        mEpoutEndpoint = null;
        mEpinEndpoint = null;
        mUsbDevice = null;
        mUsbDeviceConnection = null;
        isInterfaceAndEndpointInited = false;
        isOpened = false;
        mReadThread = null;

        mPermissionCondition = new ConditionVariable();
        //try to unregister usbReceiver mUsbReceiver
        try {
            // Unregistering first prevents a double registration left by an earlier open;
            // IllegalArgumentException only means the receiver was not registered.
            mContext.unregisterReceiver(mUsbReceiver);
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "Receiver not registered--1--");
        } catch (Exception e) {
            Log.d(TAG, "--unknown Exception catched--1--");
        }

        // A new looper thread for this open; every failure path below quits it and sets the field
        // to null.
        broadcastUsbReceiverThread = new HandlerThread("landiUsbReceiver");
        broadcastUsbReceiverThread.start();
        broadcastUsbReceiverHandler = new Handler(broadcastUsbReceiverThread.getLooper());

        IntentFilter usbFilter = new IntentFilter();
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        try {
            // If registration fails, only this thread needs undoing, since nothing else has been
            // set up yet; the result is -4.
            mContext.registerReceiver(mUsbReceiver, usbFilter, null, broadcastUsbReceiverHandler);
        } catch (IllegalStateException e2) {
            e2.printStackTrace();
            Log.e(TAG, "IllegalStateException--1-1-");
            broadcastUsbReceiverThread.quit();
            broadcastUsbReceiverThread = null;
            mUsbDeviceLock.unlock();
            return -4;
        } catch (Exception e3) {
            e3.printStackTrace();
            Log.e(TAG, "registerReceiver-unknow Exception catched--1--");
            broadcastUsbReceiverThread.quit();
            broadcastUsbReceiverThread = null;
            mUsbDeviceLock.unlock();
            return -4;
        }

        //step1,Get UsbManager from Context
        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        // No USB service: the attach receiver and its thread are undone and -1 returned.
        if (mUsbManager == null) {
            //try to unregister usbReceiver mUsbReceiver
            try {
                mContext.unregisterReceiver(mUsbReceiver);
            } catch (IllegalArgumentException e) {
                Log.d(TAG, "Receiver not registered--3--");
            } catch (Exception e) {
                Log.d(TAG, "--unknown Exception catched--3--");
            }

            if (broadcastUsbReceiverThread != null) {
                broadcastUsbReceiverThread.quit();
                broadcastUsbReceiverThread = null;
            } else {
                Log.d(TAG, "broadcastThread=null--3--");
            }

            mUsbDeviceLock.unlock();
            return -1;
        }
        Log.d(TAG, "UsbManager:" + mUsbManager.toString());

        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();

        Log.d(TAG, "device counts:" + deviceList.size());
        Iterator<UsbDevice> iterator = deviceList.values().iterator();
        while (iterator.hasNext()) {
            UsbDevice device = iterator.next();
            Log.d(TAG, "usb info:"
                    + device.getDeviceId() + ";"
                    + Integer.toHexString(device.getVendorId()) + ";"
                    + Integer.toHexString(device.getProductId()) + ";"
                    + device.getDeviceClass() + ";"
                    + device.getDeviceSubclass() + ";"
                    + device.getDeviceProtocol());

            // The same five accepted pairs as in searchDevice and openDeviceUSB(String); break
            // keeps the first match.
            if (((device.getVendorId()==1317&&device.getProductId()==42151)
                    || (device.getVendorId()==9969&&device.getProductId()==22105)
                    || (device.getVendorId()==9969&&device.getProductId()==22096)
                    || (device.getVendorId()==9969&&device.getProductId()==22192)
                    || (device.getVendorId()==2816&&device.getProductId()==288)))
            {
                mVendorId = device.getVendorId();
                mProductId = device.getProductId();
                mUsbDevice = device;
                Log.d(TAG, "find correct device:" + mUsbDevice);
                break;
            }
        }

        // No accepted device attached: the receiver is undone and -2 returned, leaving mUsbDevice
        // null.
        if (mUsbDevice == null) {
            Log.d(TAG, "not find correct device");
            //unregister mUsbReceiver
            try {
                mContext.unregisterReceiver(mUsbReceiver);
            } catch (IllegalArgumentException e) {
                Log.d(TAG, "Receiver not registered--4--");
            } catch (Exception e) {
                Log.d(TAG, "--unknown Exception catched--4--");
            }
            if (broadcastUsbReceiverThread != null) {
                broadcastUsbReceiverThread.quit();
                broadcastUsbReceiverThread = null;
            } else {
                Log.d(TAG, "broadcastThread=null--4--");
            }
            mUsbDeviceLock.unlock();
            return -2;
        }
        //try to unregister usbPermissionReceiver mUsbPermissionReceiver
        try {
            // Same stale-registration cleanup as for mUsbReceiver, now for the permission
            // receiver.
            mContext.unregisterReceiver(mUsbPermissionReceiver);
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "Receiver not registered--2--");
        } catch (Exception e) {
            Log.d(TAG, "--unknown Exception catched--2--");
        }

        broadcastUsbPermissionThread = new HandlerThread("landiUsbPermissionReceiver");
        broadcastUsbPermissionThread.start();
        broadcastUsbPermissionHandler = new Handler(broadcastUsbPermissionThread.getLooper());

        Intent intent = new Intent(ACTION_USB_PERMISSION);

        // From S onward a PendingIntent must state its mutability. It is mutable so the system can
        // add EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED to the reply. From UPSIDE_DOWN_CAKE a
        // mutable PendingIntent must wrap an explicit intent, hence setPackage.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE){
                // SetPackage for intent to be compatible with Android SDK 34 or higher
                Log.d(TAG, "SetPackage for intent to be compatible with Android SDK 34 or higher");
                intent.setPackage(mContext.getPackageName());
            }

            pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_MUTABLE);
        }
        else{
            pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        IntentFilter permissionFilter = new IntentFilter(
                ACTION_USB_PERMISSION);
        try {
            // From TIRAMISU a runtime receiver for an app-defined action must state its export
            // flag; RECEIVER_NOT_EXPORTED is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mContext.registerReceiver(mUsbPermissionReceiver, permissionFilter, null, broadcastUsbPermissionHandler, Context.RECEIVER_NOT_EXPORTED);
            } else {
                mContext.registerReceiver(mUsbPermissionReceiver, permissionFilter, null, broadcastUsbPermissionHandler);
            }


        } catch (IllegalStateException e2) {
            e2.printStackTrace();
            Log.e(TAG, "IllegalStateException--2-1-");
            broadcastUsbPermissionThread.quit();
            broadcastUsbPermissionThread = null;
            //try to unregister usbReceiver mUsbReceiver
            try {
                mContext.unregisterReceiver(mUsbReceiver);
            } catch (IllegalArgumentException e) {
                Log.d(TAG, "Receiver not registered--5--");
            } catch (Exception e) {
                Log.d(TAG, "--unknown Exception catched--5--");
            }

            if (broadcastUsbReceiverThread != null) {
                broadcastUsbReceiverThread.quit();
                broadcastUsbReceiverThread = null;
            } else {
                Log.d(TAG, "broadcastThread=null--5--");
            }

            mUsbDeviceLock.unlock();
            return -4;
        } catch (Exception e3) {
            e3.printStackTrace();
            Log.e(TAG, "registerReceiver-unknow Exception catched--2--");
            broadcastUsbPermissionThread.quit();
            broadcastUsbPermissionThread = null;
            //try to unregister usbReceiver mUsbReceiver
            try {
                mContext.unregisterReceiver(mUsbReceiver);
            } catch (IllegalArgumentException e) {
                Log.d(TAG, "Receiver not registered--6--");
            } catch (Exception e) {
                Log.d(TAG, "--unknown Exception catched--6--");
            }

            if (broadcastUsbReceiverThread != null) {
                broadcastUsbReceiverThread.quit();
                broadcastUsbReceiverThread = null;
            } else {
                Log.d(TAG, "broadcastThread=null--6--");
            }

            mUsbDeviceLock.unlock();
            return -4;
        }
        // With permission already held the claim starts at once. Otherwise the system asks the
        // user, and the answer comes to mUsbPermissionReceiver via pendingIntent.
        if (mUsbManager.hasPermission(mUsbDevice)) {
            Log.d(TAG, "hasPermission");
            InitUsbDeviceThread initThread = new InitUsbDeviceThread();
            initThread.start();
        } else {
            Log.d(TAG, "not hasPermission");
            mUsbManager.requestPermission(mUsbDevice, pendingIntent);
        }

        // Waits up to 10000 * 3 = 30000 ms and returns early when InitUsbDeviceThread opens the
        // condition; close puts the condition back into its blocking state.
        mPermissionCondition.block(10000 * 3);
        mPermissionCondition.close();

        // Only this flag decides success; a timed-out wait leaves it false and leads to the -3
        // path.
        if (isInterfaceAndEndpointInited) {
            isOpened = true;

            // ReadThread gets the connection and the IN endpoint, and parser and reader are linked
            // both ways. mParserThread must already be set through setParserThread.
            mReadThread = new ReadThread(mUsbDeviceConnection, mEpinEndpoint, mParserThread);
            mParserThread.setReadThread(mReadThread);
            mReadThread.start();

            // The method pauses 100 ms after starting the read thread and before returning, while
            // it still holds the lock.
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Recording the name makes searchDevice stop listing this device until it is closed.
            if (!pairedDevices.contains(mUsbDevice.getDeviceName())){
                pairedDevices.add(mUsbDevice.getDeviceName());
            } else {
                Log.w(TAG, "Device opened twice");
            }

            mUsbDeviceLock.unlock();
            Log.d(TAG, "open successful");
            return 0;
        }

        //try to unregister usbReceiver mUsbReceiver
        try {
            // Failure or timeout: both receivers and both handler threads are undone and -3
            // returned.
            mContext.unregisterReceiver(mUsbReceiver);
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "Receiver not registered--3--");
        } catch (Exception e) {
            Log.d(TAG, "--unknown Exception catched--3--");
        }

        if (broadcastUsbReceiverThread != null) {
            broadcastUsbReceiverThread.quit();
            broadcastUsbReceiverThread = null;
        } else {
            Log.d(TAG, "broadcastThread=null--3--");
        }

        //try to unregister mUsbPermissionReceiver
        try {
            mContext.unregisterReceiver(mUsbPermissionReceiver);
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "Receiver not registered--4--");
        } catch (Exception e) {
            Log.d(TAG, "--unknown Exception catched--4--");
        }

        if (broadcastUsbPermissionThread != null) {
            broadcastUsbPermissionThread.quit();
            broadcastUsbPermissionThread = null;
        } else {
            Log.d(TAG, "broadcastUsbPermissionThread=null--4--");
        }

        Log.d(TAG, "open failed");
        mUsbDeviceLock.unlock();
        return -3;
    }

    /**
     * 打开指定的USB连接
     *
     * @param deviceName searchDevice返回的设备id
     * @return 0:ok;else: failed
     */
    public int openDeviceUSB(String deviceName) {
        // Same steps and return codes as openDeviceUSB(). The device is chosen by matching
        // deviceName against the decimal device ID, which is the key searchDevice returns, not its
        // value.
        Log.d(TAG, "openDeviceUSB  | identifier : " + deviceName);
        mUsbDeviceLock.lock();
        if (isOpened) {
            Log.d(TAG, "usb device has opened");
            mUsbDeviceLock.unlock();
            return 0;
        }
        mUsbManager = null;
        mUsbInterface = null;
        mEpoutEndpoint = null;
        mEpinEndpoint = null;
        mUsbDevice = null;
        mUsbDeviceConnection = null;
        isInterfaceAndEndpointInited = false;
        isOpened = false;
        mReadThread = null;

        // Fresh condition for this open, as in openDeviceUSB().
        mPermissionCondition = new ConditionVariable();
        //try to unregister usbReceiver mUsbReceiver
        try {
            mContext.unregisterReceiver(mUsbReceiver);
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "Receiver not registered--1--");
        } catch (Exception e) {
            Log.d(TAG, "--unknown Exception catched--1--");
        }

        // Attach/detach receiver thread for this session; it is quit on every failure path below
        // and on close.
        broadcastUsbReceiverThread = new HandlerThread("landiUsbReceiver");
        broadcastUsbReceiverThread.start();
        broadcastUsbReceiverHandler = new Handler(broadcastUsbReceiverThread.getLooper());

        IntentFilter usbFilter = new IntentFilter();
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        try {
            mContext.registerReceiver(mUsbReceiver, usbFilter, null, broadcastUsbReceiverHandler);
        } catch (IllegalStateException e2) {
            e2.printStackTrace();
            Log.e(TAG, "IllegalStateException--1-1-");
            broadcastUsbReceiverThread.quit();
            broadcastUsbReceiverThread = null;
            mUsbDeviceLock.unlock();
            return -4;
        } catch (Exception e3) {
            e3.printStackTrace();
            Log.e(TAG, "registerReceiver-unknow Exception catched--1--");
            broadcastUsbReceiverThread.quit();
            broadcastUsbReceiverThread = null;
            mUsbDeviceLock.unlock();
            return -4;
        }

        //step1,Get UsbManager from Context
        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        if (mUsbManager == null) {
            //try to unregister usbReceiver mUsbReceiver
            try {
                mContext.unregisterReceiver(mUsbReceiver);
            } catch (IllegalArgumentException e) {
                Log.d(TAG, "Receiver not registered--3--");
            } catch (Exception e) {
                Log.d(TAG, "--unknown Exception catched--3--");
            }

            if (broadcastUsbReceiverThread != null) {
                broadcastUsbReceiverThread.quit();
                broadcastUsbReceiverThread = null;
            } else {
                Log.d(TAG, "broadcastThread=null--3--");
            }

            mUsbDeviceLock.unlock();
            return -1;
        }
        Log.d(TAG, "UsbManager:" + mUsbManager.toString());

        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        Log.d(TAG, "device counts:" + deviceList.size());

        String devName = deviceName;

        Iterator<UsbDevice> iterator = deviceList.values().iterator();
        while (iterator.hasNext()) {
            UsbDevice device = iterator.next();
            Log.d(TAG, "usb info:"
                            + device.getDeviceId() + ";"
                            + Integer.toHexString(device.getVendorId()) + ";"
                            + Integer.toHexString(device.getProductId()) + ";"
                            + device.getDeviceClass() + ";"
                            + device.getDeviceSubclass() + ";"
                            + device.getDeviceProtocol() + ";" +
                            device.getDeviceName() + ";" +
                            device.getProductName()
            );

            // For example, after searchDevice returned a key "1003", passing "1003" selects the
            // device whose getDeviceId() is 1003 if its pair is accepted. A null or empty name, or
            // a product name, matches nothing and gives -2. pairedDevices is not checked here.
            if (((device.getVendorId()==1317&&device.getProductId()==42151)
                    || (device.getVendorId()==9969&&device.getProductId()==22105)
                    || (device.getVendorId()==9969&&device.getProductId()==22096)
                    || (device.getVendorId()==9969&&device.getProductId()==22192)
                    || (device.getVendorId()==2816&&device.getProductId()==288))
                    && !TextUtils.isEmpty(devName)
                    && String.valueOf(device.getDeviceId()).equals(devName))
            {
                mVendorId = device.getVendorId();
                mProductId = device.getProductId();
                mUsbDevice = device;
                Log.d(TAG, "find correct device:" + mUsbDevice);
                break;
            }
        }

        if (mUsbDevice == null) {
            Log.d(TAG, "not find correct device");
            //unregister mUsbReceiver
            try {
                mContext.unregisterReceiver(mUsbReceiver);
            } catch (IllegalArgumentException e) {
                Log.d(TAG, "Receiver not registered--4--");
            } catch (Exception e) {
                Log.d(TAG, "--unknown Exception catched--4--");
            }
            if (broadcastUsbReceiverThread != null) {
                broadcastUsbReceiverThread.quit();
                broadcastUsbReceiverThread = null;
            } else {
                Log.d(TAG, "broadcastThread=null--4--");
            }
            mUsbDeviceLock.unlock();
            return -2;
        }
        //try to unregister usbPermissionReceiver mUsbPermissionReceiver
        try {
            // Clears a permission receiver left registered by an earlier open before registering
            // again.
            mContext.unregisterReceiver(mUsbPermissionReceiver);
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "Receiver not registered--2--");
        } catch (Exception e) {
            Log.d(TAG, "--unknown Exception catched--2--");
        }

        broadcastUsbPermissionThread = new HandlerThread("landiUsbPermissionReceiver");
        broadcastUsbPermissionThread.start();
        broadcastUsbPermissionHandler = new Handler(broadcastUsbPermissionThread.getLooper());

        Intent intent = new Intent(ACTION_USB_PERMISSION);
        // Same mutable, package-scoped PendingIntent rules as in openDeviceUSB().
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE){
                intent.setPackage(mContext.getPackageName());
            }

            pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_MUTABLE);
        }
        else{
            pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        IntentFilter permissionFilter = new IntentFilter(ACTION_USB_PERMISSION);

        try {
            // Same export-flag choice per SDK level as in openDeviceUSB().
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mContext.registerReceiver(mUsbPermissionReceiver, permissionFilter, null, broadcastUsbPermissionHandler, Context.RECEIVER_NOT_EXPORTED);
            } else {
                mContext.registerReceiver(mUsbPermissionReceiver, permissionFilter, null, broadcastUsbPermissionHandler);
            }
        } catch (IllegalStateException e2) {
            e2.printStackTrace();
            Log.e(TAG, "IllegalStateException--2-1-");
            broadcastUsbPermissionThread.quit();
            broadcastUsbPermissionThread = null;
            //try to unregister usbReceiver mUsbReceiver
            try {
                mContext.unregisterReceiver(mUsbReceiver);
            } catch (IllegalArgumentException e) {
                Log.d(TAG, "Receiver not registered--5--");
            } catch (Exception e) {
                Log.d(TAG, "--unknown Exception catched--5--");
            }

            if (broadcastUsbReceiverThread != null) {
                broadcastUsbReceiverThread.quit();
                broadcastUsbReceiverThread = null;
            } else {
                Log.d(TAG, "broadcastThread=null--5--");
            }

            mUsbDeviceLock.unlock();
            return -4;
        } catch (Exception e3) {
            e3.printStackTrace();
            Log.e(TAG, "registerReceiver-unknow Exception catched--2--");
            broadcastUsbPermissionThread.quit();
            broadcastUsbPermissionThread = null;
            //try to unregister usbReceiver mUsbReceiver
            try {
                mContext.unregisterReceiver(mUsbReceiver);
            } catch (IllegalArgumentException e) {
                Log.d(TAG, "Receiver not registered--6--");
            } catch (Exception e) {
                Log.d(TAG, "--unknown Exception catched--6--");
            }

            if (broadcastUsbReceiverThread != null) {
                broadcastUsbReceiverThread.quit();
                broadcastUsbReceiverThread = null;
            } else {
                Log.d(TAG, "broadcastThread=null--6--");
            }

            mUsbDeviceLock.unlock();
            return -4;
        }

        // A held permission starts the claim directly; otherwise the system's reply drives it
        // through mUsbPermissionReceiver.
        if (mUsbManager.hasPermission(mUsbDevice)) {
            Log.d(TAG, "hasPermission");
            InitUsbDeviceThread initThread = new InitUsbDeviceThread();
            initThread.start();
        } else {
            Log.d(TAG, "not hasPermission");
            mUsbManager.requestPermission(mUsbDevice, pendingIntent);
        }

        // Same 30000 ms wait; a denied or unanswered request ends in -3.
        mPermissionCondition.block(10000 * 3);
        mPermissionCondition.close();

        if (isInterfaceAndEndpointInited) {
            isOpened = true;

            // mParserThread must be set beforehand, since the open links it to the new ReadThread.
            mReadThread = new ReadThread(mUsbDeviceConnection, mEpinEndpoint, mParserThread);
            mParserThread.setReadThread(mReadThread);
            mReadThread.start();

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Marks the device as opened so searchDevice hides it.
            if (!pairedDevices.contains(mUsbDevice.getDeviceName())){
                pairedDevices.add(mUsbDevice.getDeviceName());
            } else {
                Log.w(TAG, "Device opened twice");
            }

            mUsbDeviceLock.unlock();
            Log.d(TAG, "open successful");
            return 0;
        }

        //try to unregister usbReceiver mUsbReceiver
        try {
            // Failure path: both receivers and threads are undone and -3 returned.
            mContext.unregisterReceiver(mUsbReceiver);
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "Receiver not registered--3--");
        } catch (Exception e) {
            Log.d(TAG, "--unknown Exception catched--3--");
        }

        if (broadcastUsbReceiverThread != null) {
            broadcastUsbReceiverThread.quit();
            broadcastUsbReceiverThread = null;
        } else {
            Log.d(TAG, "broadcastThread=null--3--");
        }

        //try to unregister mUsbPermissionReceiver
        try {
            mContext.unregisterReceiver(mUsbPermissionReceiver);
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "Receiver not registered--4--");
        } catch (Exception e) {
            Log.d(TAG, "--unknown Exception catched--4--");
        }

        if (broadcastUsbPermissionThread != null) {
            broadcastUsbPermissionThread.quit();
            broadcastUsbPermissionThread = null;
        } else {
            Log.d(TAG, "broadcastUsbPermissionThread=null--4--");
        }

        Log.d(TAG, "open failed");
        mUsbDeviceLock.unlock();
        return -3;
    }

    /**
     * 关闭USB连接
     *
     * @return 0:ok;else: failed
     */
    public int closeDeviceUSB() {
        mUsbDeviceLock.lock();
        // Returns 0 when not open, so a second close just returns 0.
        if (!isOpened) {
            Log.d(TAG, "usb device not open");
            mUsbDeviceLock.unlock();
            return 0;
        }

        Log.d(TAG, "closeDeviceUSB begin");

        // The read thread is cancelled before the interface is released and the connection closed.
        if (mReadThread != null) {
            mReadThread.cancel();
            mReadThread = null;
        }

        if (mUsbDeviceConnection != null) {
            // Release, 300 ms pause, close, 500 ms pause: closing an open device takes at least
            // 800 ms with the lock held.
            mUsbDeviceConnection.releaseInterface(mUsbInterface);
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mUsbDeviceConnection.close();
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mUsbDeviceConnection = null;
        }
        //try to unregister usbReceiver mUsbReceiver
        try {
            mContext.unregisterReceiver(mUsbReceiver);
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "Receiver not registered--3--");
        } catch (Exception e) {
            Log.d(TAG, "--unknown Exception catched--3--");
        }

        if (broadcastUsbReceiverThread != null) {
            broadcastUsbReceiverThread.quit();
            broadcastUsbReceiverThread = null;
        } else {
            Log.d(TAG, "broadcastThread=null--3--");
        }

        //try to unregister mUsbPermissionReceiver
        try {
            mContext.unregisterReceiver(mUsbPermissionReceiver);
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "Receiver not registered--4--");
        } catch (Exception e) {
            Log.d(TAG, "--unknown Exception catched--4--");
        }

        if (broadcastUsbPermissionThread != null) {
            broadcastUsbPermissionThread.quit();
            broadcastUsbPermissionThread = null;
        } else {
            Log.d(TAG, "broadcastUsbPermissionThread=null--4--");
        }

        // Removing the name lets searchDevice list the device again.
        if (pairedDevices.contains(mUsbDevice.getDeviceName())){
            pairedDevices.remove(mUsbDevice.getDeviceName());
        } else {
            Log.w(TAG, "Device was not in the list of opened devices");
        }

        // Resets the same fields an open clears; the UsbManager is fetched again on next use.
        mUsbManager = null;
        mUsbInterface = null;
        mEpoutEndpoint = null;
        mEpinEndpoint = null;
        mUsbDevice = null;
        mUsbDeviceConnection = null;
        isInterfaceAndEndpointInited = false;
        isOpened = false;
        mReadThread = null;
        Log.d(TAG, "closeDeviceUSB end");
        mUsbDeviceLock.unlock();
        return 0;
    }

    public int controlTransfer(int requestType, int request, int value,
                               int index, byte[] buffer, int length, int timeOut) {
        // Runs the platform control transfer with the lock held, so reads and writes wait until it
        // completes or times out.
        mUsbDeviceLock.lock();
        if (!isOpened) {
            Log.d(TAG, "usb device not open");
            mUsbDeviceLock.unlock();
            return -1;
        }

        Log.d(TAG, "controlTransfer,"
                + " requestType: " + requestType
                + ", request: " + request
                + ", value: " + value
                + ", index: " + index
                + ", buffer: " + BytesUtil.toHexString(buffer)
                + ", length: " + length
                + ", timeout: " + timeOut);

        // Returns -1 if not open; otherwise the platform's result, either a byte count or a
        // negative error, which is only logged here.
        int ret = mUsbDeviceConnection.controlTransfer(requestType,
                request, value, index, buffer, length, timeOut);

        if(ret<0){
            Log.e(TAG, "controlTransfer failed: " + ret);
        }
        Log.e(TAG, "controlTransfer data bytes: "+ret+" success!");

        mUsbDeviceLock.unlock();
        return ret;
    }

    /**
     * write 数据到usb设备
     *
     * @param buffer  写数据
     * @param length  数据长度
     * @param timeOut 超时时间ms
     * @return 写入成功的字节数
     * -1: 设备未打开
     * -2：数据错误
     */
    public int writeUsbDevice(byte[] buffer, int length, int timeOut) {
        // Sends length bytes in one bulk transfer on the OUT endpoint; it is not split by
        // mOutEndpointMaxPacketSize.
        mUsbDeviceLock.lock();
        if (!isOpened) {
            Log.d(TAG, "writeUsbDevice device not open");
            mUsbDeviceLock.unlock();
            return -1;
        }
        Log.d(TAG, "writeUsbDevice, data: " + BytesUtil.toHexString(buffer)
                + ", len: " + length + ", timeout: " + timeOut);
        // length may be smaller than the buffer, and then only the first length bytes go out. A
        // null buffer or a length larger than it gives -2.
        if (buffer == null || (buffer.length < length)) {
            Log.e(TAG, "writeUsbDevice data is invalid!");
            mUsbDeviceLock.unlock();
            return -2;
        }

        int retLen = bulkTransferWrite(buffer, length, timeOut);
        Log.d(TAG, "writeUsbDevice ret: " + retLen);
        mUsbDeviceLock.unlock();
        return retLen;
    }

    /**
     * read usb设备的数据
     *
     * @param data    读数据
     * @param len     读数据长度
     * @param timeOut 超时时间ms
     * @return 读取成功的字节数
     * 0: 未读到数据
     * -1: 设备未打开
     * -2：数据错误
     * -3：读数据错误
     */
    public int readUsbDevice(byte[] data, int len, int timeOut) {
        // Fills data from index 0 with up to len bytes through repeated bulk reads of at most one
        // IN packet each, holding the lock across all of them.
        mUsbDeviceLock.lock();
        if (!isOpened) {
            Log.d(TAG, "readUsbDevice usb device is not open");
            mUsbDeviceLock.unlock();
            return -1;
        }
        Log.d(TAG, "readUsbDevice, len: " + len + ", timeout: " + timeOut);
        if (data == null || (data.length < len)) {
            Log.e(TAG, "readUsbDevice data is invalid");
            mUsbDeviceLock.unlock();
            return -2;
        }

        // Example: len 150 with 64-byte packets requests 64, 64, then 22. If the first read
        // returns only 10 bytes, 140 remain and the next request is again 64.
        int toBeReadLen = len;
        int readCount = 0;
        int readLen = 0;
        byte[] buffer;
        // read in chunks of at most one IN endpoint packet
        while (toBeReadLen != 0) {
            if (toBeReadLen > mInEndpointMaxPacketSize)
                readLen = mInEndpointMaxPacketSize;
            else
                readLen = toBeReadLen;

            buffer = bulkTransferRead(readLen, timeOut);
            // A failure after some bytes arrived returns the partial count; a failure before any
            // data returns -3.
            if(buffer == null){
                if(readCount > 0){
                    mUsbDeviceLock.unlock();
                    return readCount;
                }
                Log.e(TAG, "readUsbDevice failed!");
                mUsbDeviceLock.unlock();
                return -3;
            }

            // A zero-length read gets one extra attempt. If that is empty too, nothing is copied
            // and the loop asks again.
            if(buffer.length == 0){
                Log.d(TAG, "readUsbDevice recv len=0, read again");
                buffer = bulkTransferRead(readLen, timeOut);
            }

            if(buffer == null){
                if(readCount > 0){
                    mUsbDeviceLock.unlock();
                    return readCount;
                }
                Log.d(TAG, "readUsbDevice read failed!");
                mUsbDeviceLock.unlock();
                return -3;
            }
            // Each chunk is at most readLen, which is at most toBeReadLen, because
            // bulkTransferRead caps its result at the requested length; so the copy never writes
            // past index len - 1.
            System.arraycopy(buffer, 0, data, readCount, buffer.length);
            readCount += buffer.length;
            toBeReadLen -= buffer.length;
            if (toBeReadLen <= 0)
                toBeReadLen = 0;
        }

        Log.d(TAG, "readUsbDevice, len: " + readCount + ", data: " + BytesUtil.toHexString(data));
        mUsbDeviceLock.unlock();
        return readCount;
    }

    /**
     * Takes no lock and relies on writeUsbDevice holding mUsbDeviceLock; the isOpened check
     * repeats the caller's check.
     */
    private int bulkTransferWrite(byte[] buffer, int len, int timeout) {
        Log.d(TAG, "bulkTransferWrite, data: " + BytesUtil.toHexString(buffer)
                + ", len: " + len + ", tiemout: " + timeout);
        if (!isOpened) {
            Log.e(TAG, "bulkTransferWrite device not open");
            return -1;
        }

        int ret = mUsbDeviceConnection.bulkTransfer(mEpoutEndpoint, buffer, len, timeout);
        if (ret < 0) {
            Log.e(TAG, "bulkTransferWrite fail: " + ret);
        } else {
            Log.d(TAG, "bulkTransferWrite write " + ret + " bytes data" + " success!");
        }
        return ret;
    }

    /**
     * Reads into a fresh 4096-byte buffer and returns a copy trimmed to the bytes received, capped
     * at len. null means not open or a transfer error; an empty array means a zero-length packet.
     * It takes no lock, and readUsbDevice passes at most the IN packet size.
     */
    private byte[] bulkTransferRead(int len, int timeout) {
        Log.d(TAG, "bulkTransferRead, len: " + len + ", timeout: " + timeout);

        byte[] buffer = null;
        int ret = 0;
        if (!isOpened) {
            Log.e(TAG, "bulkTransferRead device not open");
            return null;
        }
        buffer = new byte[4 * 1024];

        ret = mUsbDeviceConnection.bulkTransfer(mEpinEndpoint, buffer, len, timeout);

        if (ret < 0) {
            Log.e(TAG, "bulkTransferRead bulkTransfer fail: " + ret);
            return null;
        }
        Log.d(TAG, "bulkTransferRead read: " + ret + " bytes data!");
        Log.d(TAG, "bulkTransferRead read data: " + BytesUtil.toHexString(Arrays.copyOf(buffer, ret)));
        if(ret > len)
            ret = len;

        return Arrays.copyOf(buffer, ret);
    }

    /**
     * Runs on InitUsbDeviceThread and stores the connection and endpoints on success. Returns 0 on
     * success, -1 for a null device, -2 when the device has no interfaces, -4 when openDevice
     * fails, and -3 when the claim is refused; after a refused claim the connection is closed.
     */
    private int initInterfaceAndEndpoint(UsbDevice usbDevice) {
        UsbInterface intf;
        if (usbDevice == null) {
            Log.d(TAG, "initInterfaceAndEndpoint--usbDevice==null");
            return -1;
        }

        Log.d(TAG, "InterfaceCount:" + usbDevice.getInterfaceCount());

        // use the last interface, except for devices whose CDC interface is the first one
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            intf = usbDevice.getInterface(i);
            Log.d(TAG, "interface:" + i + ",EndpointCount:" + intf.getEndpointCount() + ",Interface:" + intf.toString());
            // Each pass overwrites mUsbInterface, so without the break the last interface wins;
            // with three interfaces, index 2 is claimed.
            mUsbInterface = intf;
            if((mVendorId==9969&&mProductId==22192&&i == 0)
                    || (mVendorId==2816&&mProductId==288&&i == 0) ){
                Log.d(TAG, "find rp cdc interface");
                break;
            }
        }

        if (mUsbInterface != null) {
            UsbDeviceConnection connection = null;
            connection = mUsbManager.openDevice(usbDevice);
            if(connection == null){
                Log.d(TAG, "mUsbManager.openDevice failed");
                return -4;
            }

            // force=true lets the claim detach a kernel driver bound to the interface.
            if (connection.claimInterface(mUsbInterface, true)) {
                Log.d(TAG, "find interface");
                mUsbDeviceConnection = connection;
                getEndpoint(mUsbDeviceConnection, mUsbInterface);
                return 0;
            } else {
                connection.close();
                return -3;
            }
        } else {
            Log.d(TAG, "not find interface");
            return -2;
        }
    }

    /**
     * Walks every endpoint; a later endpoint replaces an earlier one of the same direction, and
     * the transfer type is not checked. If no IN endpoint exists, mEpinEndpoint stays null and the
     * packet size keeps its earlier value.
     */
    private void getEndpoint(UsbDeviceConnection connection, UsbInterface intf) {
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            if (intf.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) {
                mEpinEndpoint = intf.getEndpoint(i);
                mInEndpointMaxPacketSize = mEpinEndpoint.getMaxPacketSize();
                Log.d(TAG, "find inEndpoint=" + mEpinEndpoint + "index=" + i);
                Log.d(TAG, "mInEndpointMaxPacketSize=" + mInEndpointMaxPacketSize);
            } else if (intf.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_OUT) {
                mEpoutEndpoint = intf.getEndpoint(i);
                mOutEndpointMaxPacketSize = mEpoutEndpoint.getMaxPacketSize();
                Log.d(TAG, "find outEndpoint=" + mEpoutEndpoint + "index=" + i);
                Log.d(TAG, "mOutEndpointMaxPacketSize=" + mOutEndpointMaxPacketSize);
            }
        }
    }

    /**
     * GET_LINE_CODING: request type 0xa1 is device-to-host, class, interface. The 7-byte answer
     * lands in a local array, and only the byte count is returned.
     */
    private int cdcAcm_GetLineCoding() {
        byte[] data = new byte[7];
        int ret = 0;
        int requestType = 0xa1;
        int request = 0x21;
        int value = 0;
        int index = 0;
        int timeOut = 3 * 1000;
        ret = controlTransfer(requestType, request, value, index, data, 7, timeOut);
        Log.d(TAG, "GetLineCoding ret=" + ret);

        return ret;
    }

    /**
     * SET_LINE_CODING: request type 0x21 is host-to-device, class, interface. The CDC line coding
     * layout is a 4-byte little-endian rate, a stop-bit format, parity and data bits.
     */
    private int cdcAcm_SetLineCoding() {
        byte[] data = new byte[7];
        int ret = 0;
        int requestType = 0x21;
        int request = 0x20;
        int value = 0x00;
        int index = 0x00;
        int timeOut = 3 * 1000;
        data[0] = (byte) 0x80;   //0x2580=9600
        data[1] = 0x25;
        data[2] = 0x00;
        data[3] = 0x00;
        // In CDC line coding, format 0 means one stop bit and parity 0 means none.
        data[4] = 0x00;   //stop bit 0
        data[5] = 0x00;    //parity
        data[6] = 0x08;    //data bit 8

        ret = controlTransfer(requestType, request, value, index, data, 7, timeOut);
        Log.d(TAG, "SetControlLineState ret=" + ret);
        return ret;
    }

    /**
     * SET_CONTROL_LINE_STATE has no data stage, so length is 0 and the 100-byte buffer is never
     * sent. Value 0 leaves bit 0 (DTR) and bit 1 (RTS) clear.
     */
    private int cdcAcm_SetControlLineState() {
        byte[] data = new byte[100];
        int ret = 0;
        int requestType = 0x21;
        int request = 0x22;
        int value = 0x00;
        int index = 0x00;
        int timeOut = 3 * 1000;
        ret = controlTransfer(requestType, request, value, index, data, 0, timeOut);
        Log.d(TAG, "SetControlLineState ret=" + ret);
        return ret;
    }

    /**
     * Must be called before an open succeeds, since the open links mParserThread to the new
     * ReadThread; the value survives close and reopen.
     */
    public void setParserThread(ParserThread parserThread) {
        Log.d(TAG, "setParserThread");
        this.mParserThread = parserThread;
    }
}
