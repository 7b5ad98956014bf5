package com.valnetia.roamreaderunifiedapi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.landicorp.emv.comm.api.UsbManager_TLV;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.utils.ByteUtils;
import com.valnetia.stubs.BluetoothReaderLink;
import com.valnetia.stubs.ReaderStub;
import com.valnetia.stubs.UsbReaderLink;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * For the end-to-end tests: the reader stand-in on a link, and the device manager that
 * RoamReaderUnifiedAPI gives for its type, activated for it and initialized, as an app does. The
 * shadows the links need are set for every test in robolectric.properties.
 */
public class ReaderSession implements DeviceStatusHandler {

    public static final String ADDRESS = "00:11:22:AA:BB:CC";
    public static final String USB_DEVICE_NAME = "/dev/bus/usb/001/002";

    public final ReaderStub reader = new ReaderStub();
    public final Application app = RuntimeEnvironment.getApplication();
    public final Responses responses = new Responses();
    public DeviceManager manager;
    private final LinkedBlockingQueue<String> statuses = new LinkedBlockingQueue<>();

    /**
     * A manager of the given type on a bonded Bluetooth reader, connected.
     */
    public static ReaderSession overBluetooth(DeviceType type) throws InterruptedException {
        ReaderSession session = new ReaderSession();
        shadowOf(session.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        String name = type + "-0001";
        BluetoothReaderLink.inRange(session.reader, ADDRESS, name, true);
        session.connect(new Device(type, CommunicationType.Bluetooth, name, ADDRESS));
        return session;
    }

    /**
     * A manager of the given type on a USB reader, connected.
     */
    public static ReaderSession overUsb(DeviceType type) throws InterruptedException {
        ReaderSession session = new ReaderSession();
        // The USB manager is one per process; each test's application gets a new one.
        ReflectionHelpers.setStaticField(UsbManager_TLV.class, "mManagerInstance", null);
        UsbReaderLink.plugIn(session.reader, 9969, 22105, USB_DEVICE_NAME, type.toString());
        UsbManager usbManager = (UsbManager) session.app.getSystemService(Context.USB_SERVICE);
        session.connect(Device.newUsbDeviceInstance(type, usbManager.getDeviceList().get(USB_DEVICE_NAME)));
        return session;
    }

    private void connect(Device device) throws InterruptedException {
        manager = new RoamReaderUnifiedAPI().getDeviceManager(device.getDeviceType());
        manager.getConfigurationManager().activateDevice(device);
        manager.initialize(app, this);
        assertEquals("connected", nextStatus());
    }

    /**
     * The reader answers every later command that starts with commandHex with replyHex.
     */
    public void answer(String commandHex, String replyHex) {
        reader.answer(ByteUtils.hexString2Bytes(commandHex), ByteUtils.hexString2Bytes(replyHex));
    }

    /**
     * The next status within 10 s, running the main looper meanwhile; null if none.
     */
    public String nextStatus() throws InterruptedException {
        return poll(statuses);
    }

    /**
     * Releases the manager and waits (10 s at most, running the main looper) until it is done: the
     * link's close waits for the disconnection broadcast, and a close left waiting would keep the
     * test's objects alive.
     */
    public void release() {
        LinkedBlockingQueue<Boolean> released = new LinkedBlockingQueue<>();
        manager.release(() -> released.add(true));
        try {
            poll(released);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void onConnected() {
        statuses.add("connected");
    }

    @Override
    public void onDisconnected() {
        statuses.add("disconnected");
    }

    @Override
    public void onError(String message) {
        statuses.add("error " + message);
    }

    static <T> T poll(LinkedBlockingQueue<T> queue) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T item = queue.poll(10, TimeUnit.MILLISECONDS);
            if (item != null) {
                return item;
            }
        }
        return null;
    }

    /**
     * A response handler that keeps what it is given, for the test to take in order.
     */
    public static class Responses implements DeviceResponseHandler {
        private final LinkedBlockingQueue<Map> maps = new LinkedBlockingQueue<>();
        private final LinkedBlockingQueue<String> progress = new LinkedBlockingQueue<>();

        @Override
        public void onResponse(Map responseData) {
            maps.add(responseData);
        }

        @Override
        public void onProgress(ProgressMessage message, String additionalMessage) {
            progress.add(message + " " + additionalMessage);
        }

        /**
         * The next response within 10 s; null if none.
         */
        public Map next() throws InterruptedException {
            return poll(maps);
        }

        /**
         * The next progress within 10 s, as "message additionalMessage"; null if none.
         */
        public String nextProgress() throws InterruptedException {
            return poll(progress);
        }
    }
}
