/*
 * Calls BluetoothDevice and BluetoothAdapter methods by name through reflection. It covers
 * bonding, PIN and passkey entry, pairing confirmation, RFCOMM socket creation and scan mode. The
 * bonding, bond-cancelling, socket and scan-mode wrappers let lookup and invocation exceptions
 * reach the caller. The set* wrappers for PIN, passkey, confirmation and out-of-band data catch
 * and log every exception and return true. pair() combines the adapter setup, an address check and
 * the setPin/createBond wrappers into one bonding attempt. Because the set* wrappers return true,
 * pair() can report false only if a createBond call throws.
 */
package com.landicorp.liu.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

public class ClsUtils {
    private static final String TAG = "ClsUtils";

    // 与设备配对
    static public boolean createBond(Class<? extends BluetoothDevice> btClass, BluetoothDevice btDevice) throws Exception {
        Method createBondMethod = btClass.getMethod("createBond");
        Boolean returnValue = (Boolean) createBondMethod.invoke(btDevice);
        return returnValue.booleanValue();
    }

    // 取消配对
    static public boolean removeBond(Class<?> btClass, BluetoothDevice btDevice) throws Exception {
        Method removeBondMethod = btClass.getMethod("removeBond");
        Boolean returnValue = (Boolean) removeBondMethod.invoke(btDevice);
        return returnValue.booleanValue();
    }

    /**
     * Uses getDeclaredMethod, which searches only methods declared on btClass itself and not those
     * inherited from a superclass. The PIN string becomes bytes through getBytes with the platform
     * default charset. A null pin throws inside the try and is caught by the generic branch. The
     * method returns true whatever happens; the device's own result is only logged.
     */
    static public boolean setPin(Class<? extends BluetoothDevice> btClass, BluetoothDevice device, String pin) throws Exception {
        try {
            Method m = btClass.getDeclaredMethod("setPin", byte[].class);
            Boolean returnValue = (Boolean) m.invoke(device, new Object[]{pin.getBytes()});
            BluetoothLog.e(TAG, "setPin returnValue=" + returnValue);
        } catch (SecurityException e) {
            BluetoothLog.e(TAG, "setPin--SecurityException");
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            BluetoothLog.e(TAG, "setPin--IllegalArgumentException");
            e.printStackTrace();
        } catch (Exception e) {
            BluetoothLog.e(TAG, "setPin--Exception");
            e.printStackTrace();
        }
        return true;
    }

    /**
     * new Integer parses the passkey as a decimal number, so "1234" becomes 1234. A non-numeric
     * string throws NumberFormatException, which is a subclass of IllegalArgumentException and is
     * logged by that branch. The result is always true.
     */
    static public boolean setPasskey(Class<? extends BluetoothDevice> btClass, BluetoothDevice device, String passkey) throws Exception {
        try {
            Method m = btClass.getDeclaredMethod("setPasskey", int.class);
            Boolean returnValue = (Boolean) m.invoke(device, new Integer(passkey));
            BluetoothLog.e(TAG, "setPasskey returnValue=" + returnValue);
        } catch (SecurityException e) {
            BluetoothLog.e(TAG, "setPasskey--SecurityException");
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            BluetoothLog.e(TAG, "setPasskey--IllegalArgumentException");
            e.printStackTrace();
        } catch (Exception e) {
            BluetoothLog.e(TAG, "setPasskey--Exception");
            e.printStackTrace();
        }
        return true;
    }

    /**
     * The boolean is boxed and handed to a method that takes a primitive boolean; reflection
     * unboxes it. The result is always true, and the device's answer appears only in the log.
     */
    static public boolean setPairingConfirmation(Class<? extends BluetoothDevice> btClass, BluetoothDevice device, boolean value) throws Exception {
        try {
            Method m = btClass.getDeclaredMethod("setPairingConfirmation", boolean.class);
            Boolean returnValue = (Boolean) m.invoke(device, new Boolean(value));
            BluetoothLog.e(TAG, "setPairingConfirmation=" + returnValue);
        } catch (SecurityException e) {
            BluetoothLog.e(TAG, "setPairingConfirmation--SecurityException");
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            BluetoothLog.e(TAG, "setPairingConfirmation--IllegalArgumentException");
            e.printStackTrace();
        } catch (Exception e) {
            BluetoothLog.e(TAG, "setPairingConfirmation--Exception");
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Looks up and calls a method that takes no arguments, declared on btClass itself. Any lookup
     * or call failure is logged, and true is returned.
     */
    static public boolean setRemoteOutOfBandData(Class<? extends BluetoothDevice> btClass, BluetoothDevice device, String data) throws Exception {
        try {
            Method m = btClass.getDeclaredMethod("setRemoteOutOfBandData");
            Boolean returnValue = (Boolean) m.invoke(device);
            BluetoothLog.e(TAG, "setRemoteOutOfBandData+" + returnValue);
        } catch (SecurityException e) {
            BluetoothLog.e(TAG, "setRemoteOutOfBandData--SecurityException");
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            BluetoothLog.e(TAG, "setRemoteOutOfBandData--IllegalArgumentException");
            e.printStackTrace();
        } catch (Exception e) {
            BluetoothLog.e(TAG, "setRemoteOutOfBandData--Exception");
            e.printStackTrace();
        }
        return true;
    }

    /**
     * The lookup, the call and the unboxing of the result work as in createBond, and their
     * exceptions also reach the caller.
     */
    static public boolean cancelPairingUserInput(Class<?> btClass, BluetoothDevice device) throws Exception {
        Method createBondMethod = btClass.getMethod("cancelPairingUserInput");
        Boolean returnValue = (Boolean) createBondMethod.invoke(device);
        return returnValue.booleanValue();
    }

    static public boolean cancelBondProcess(Class<?> btClass, BluetoothDevice device) throws Exception {
        Method createBondMethod = btClass.getMethod("cancelBondProcess");
        Boolean returnValue = (Boolean) createBondMethod.invoke(device);
        return returnValue.booleanValue();
    }

    /**
     * Logs the name of every public method, including inherited ones, with its position in the
     * array. It then logs every public field. The counter i is reused for the second loop.
     */
    static public void printAllInform(Class<?> clsShow) {
        try {
            // 取得所有方法
            Method[] hideMethod = clsShow.getMethods();
            int i = 0;
            for (; i < hideMethod.length; i++) {
                BluetoothLog.e(TAG, "method name=" + hideMethod[i].getName() + ";and the i is:" + i);
            }
            // 取得所有公共字段
            Field[] allFields = clsShow.getFields();
            for (i = 0; i < allFields.length; i++) {
                BluetoothLog.e(TAG, "Field name=" + allFields[i].getName());
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a bond with the device at strAddr and returns true once the reflective calls finish
     * without throwing. That does not mean bonding has completed, because the Booleans returned by
     * createBond are ignored. The PIN is applied through setPin.
     */
    static public boolean pair(String strAddr, String strPsw) {
        boolean result = false;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Discovery is stopped before the bonding calls.
        bluetoothAdapter.cancelDiscovery();

        if (!bluetoothAdapter.isEnabled()) {
            // enable is called only when the adapter is off, and the method goes on without
            // waiting for the adapter to finish turning on.
            bluetoothAdapter.enable();
        }

        // An invalid address is logged and the method returns false before getRemoteDevice.
        if (!BluetoothAdapter.checkBluetoothAddress(strAddr)) { // 检查蓝牙地址是否有效

            BluetoothLog.w(TAG, "devAdd un effient!");
            return false;
        }

        // getRemoteDevice rejects badly formed addresses, so it runs only after
        // checkBluetoothAddress has accepted strAddr.
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(strAddr);

        if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
            try {
                BluetoothLog.e(TAG, "NOT BOND_BONDED");
                // For a device that is not yet bonded, the PIN is set both before and after
                // createBond. setPin itself never throws, so only createBond can send control to
                // the catch below.
                ClsUtils.setPin(device.getClass(), device, strPsw); // 设置PIN码
                ClsUtils.createBond(device.getClass(), device);
                ClsUtils.setPin(device.getClass(), device, strPsw); // 设置PIN码

                result = true;
            } catch (Exception e) {
                BluetoothLog.w(TAG, "setPiN failed!");
                e.printStackTrace();

            }
        } else {
            BluetoothLog.e(TAG, "HAS BOND_BONDED");
            try {
                // For a device that is already bonded, createBond runs before and after the PIN is
                // set. An exception from the first call skips the rest and leaves result false.
                ClsUtils.createBond(device.getClass(), device);
                ClsUtils.setPin(device.getClass(), device, strPsw); // 设置PIN码
                ClsUtils.createBond(device.getClass(), device);
                result = true;
            } catch (Exception e) {
                BluetoothLog.w(TAG, "setPiN failed!");
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Creates the socket through the service-record method found by getMethod, for the given UUID.
     * The socket is returned as created, without connecting. An error raised inside the device
     * method arrives wrapped in InvocationTargetException.
     */
    static public BluetoothSocket createInsecureRfcommSocketToServiceRecord(Class<?> btClass, BluetoothDevice device, UUID uuid)
            throws IOException, NoSuchMethodException, IllegalArgumentException, InvocationTargetException,
            IllegalAccessException {
        BluetoothLog.w(TAG, "ClsUtils--createInsecureRfcommSocketToServiceRecord...");
        Method m = btClass.getMethod("createInsecureRfcommSocketToServiceRecord",
                new Class[]{UUID.class});
        BluetoothSocket socket = (BluetoothSocket) m.invoke(device, uuid);
        BluetoothLog.w(TAG, "ClsUtils--createInsecureRfcommSocketToServiceRecord returnValue:" + socket);
        return socket;
    }

    /**
     * Does the same as the insecure variant above but calls createRfcommSocketToServiceRecord.
     */
    static public BluetoothSocket createRfcommSocketToServiceRecord(Class<?> btClass, BluetoothDevice device, UUID uuid)
            throws IOException, NoSuchMethodException, IllegalArgumentException, InvocationTargetException,
            IllegalAccessException {
        BluetoothLog.w(TAG, "ClsUtils--createRfcommSocketToServiceRecord...");
        Method m = btClass.getMethod("createRfcommSocketToServiceRecord",
                UUID.class);
        BluetoothSocket socket = (BluetoothSocket) m.invoke(device, uuid);
        BluetoothLog.w(TAG, "ClsUtils--createRfcommSocketToServiceRecord returnValue:" + socket);
        return socket;
    }

    /**
     * The channel int is boxed for invoke and unboxed again to match the int.class parameter that
     * getMethod looked up. The returned socket is not connected.
     */
    static public BluetoothSocket createInsecureRfcommSocket(Class<?> btClass, BluetoothDevice device, int channel)
            throws IOException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException,
            InvocationTargetException {
        BluetoothLog.w(TAG, "ClsUtils--createInsecureRfcommSocket...");
        Method createInsecureRfcommSocketMethod = btClass.getMethod(
                "createInsecureRfcommSocket", new Class[]{int.class});
        BluetoothSocket socket = (BluetoothSocket) createInsecureRfcommSocketMethod
                .invoke(device, channel);
        BluetoothLog.w(TAG, "createInsecureRfcommSocket returnValue:" + socket);
        return socket;
    }

    /**
     * Does the same as createInsecureRfcommSocket but calls the createRfcommSocket method on the
     * device.
     */
    static public BluetoothSocket createRfcommSocket(Class<?> btClass, BluetoothDevice device, int channel) throws IOException,
            NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        BluetoothLog.w(TAG, "ClsUtils--createRfcommSocket...");
        Method createRfcommSocketMethod = btClass.getMethod("createRfcommSocket", new Class[]{int.class});
        BluetoothSocket socket = (BluetoothSocket) createRfcommSocketMethod.invoke(device, channel);
        BluetoothLog.w(TAG, "createRfcommSocket returnValue:" + socket);
        return socket;
    }

    /**
     * Calls the two-argument setScanMode with the mode and duration boxed. The Boolean result is
     * logged and then unboxed as the return value.
     */
    static public boolean setScanMode(Class<?> baClass, BluetoothAdapter adapter, int mode, int duration)
            throws NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        Method setScanModeMethod = baClass.getMethod("setScanMode", int.class, int.class);
        Boolean res = (Boolean) setScanModeMethod.invoke(adapter, mode, duration);
        BluetoothLog.e(TAG, "setScanModeMethod returnValue=" + res);
        return res.booleanValue();
    }

    /**
     * Calls the one-argument setScanMode overload, which takes the mode only.
     */
    static public boolean setScanMode(Class<?> baClass, BluetoothAdapter adapter, int mode)
            throws NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        Method setScanModeMethod = baClass.getMethod("setScanMode", int.class);
        Boolean res = (Boolean) setScanModeMethod.invoke(adapter, mode);
        BluetoothLog.e(TAG, "setScanModeMethod returnValue=" + res);
        return res.booleanValue();
    }

    /**
     * Calls getScanMode reflectively and unboxes the Integer it returns.
     */
    static public int getScanMode(Class<?> baClass, BluetoothAdapter adapter) throws NoSuchMethodException,
            IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        Method getScanModeMethod = baClass.getMethod("getScanMode");
        Integer res = (Integer) getScanModeMethod.invoke(adapter);
        BluetoothLog.e(TAG, "getScanModeMethod returnValue=" + res);
        return res.intValue();
    }

}
