/*
 * Builds a connected test session the way an app would. A factory puts the ReaderStub on a
 * Bluetooth, USB or audio-jack link and takes a manager from RoamReaderUnifiedAPI for the device
 * type. It then activates the device in the configuration manager, initializes the manager with
 * the session itself as status handler and waits for "connected". Status and response callbacks
 * land in blocking queues. Every wait goes through poll, which keeps idling the Robolectric main
 * looper so posted callbacks run. Canned replies go on the reader through answer or answerInTurn,
 * and sent reads back what the reader received.
 */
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
import com.landicorp.robert.comm.SquareModem;
import com.landicorp.robert.comm.setting.AudioCommParam;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.data.CalibrationParameters;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.utils.ByteUtils;
import com.valnetia.stubs.AudioReaderLink;
import com.valnetia.stubs.BluetoothReaderLink;
import com.valnetia.stubs.ReaderStub;
import com.valnetia.stubs.UsbReaderLink;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * For the end-to-end tests: the reader stand-in on a link, and the device manager that
 * RoamReaderUnifiedAPI gives for its type, activated for it and initialized, as an app does. The
 * shadows the links need are set for every test in robolectric.properties.
 */
public class ReaderSession implements DeviceStatusHandler {

    /**
     * Used both as the Bluetooth address the link registers and as the Device's address, so the
     * two always agree.
     */
    public static final String ADDRESS = "00:11:22:AA:BB:CC";
    /**
     * Key under which the plugged-in device appears in UsbManager.getDeviceList.
     */
    public static final String USB_DEVICE_NAME = "/dev/bus/usb/001/002";

    /**
     * Records every command it gets and replies by command prefix.
     */
    public final ReaderStub reader = new ReaderStub();
    public final Application app = RuntimeEnvironment.getApplication();
    public final Responses responses = new Responses();
    /**
     * Set by connect or inAudioJack; null until one of them runs.
     */
    public DeviceManager manager;
    /** The API instance whose getDeviceManager gave the manager (the one its log capture uses). */
    public final RoamReaderUnifiedAPI api = new RoamReaderUnifiedAPI();
    /**
     * Holds "connected", "disconnected", or "error " plus the message, in arrival order.
     */
    private final LinkedBlockingQueue<String> statuses = new LinkedBlockingQueue<>();

    /**
     * A manager of the given type on a bonded Bluetooth reader, connected.
     */
    public static ReaderSession overBluetooth(DeviceType type) throws InterruptedException {
        ReaderSession session = new ReaderSession();
        // Permissions and an enabled adapter are set up first, before the manager looks for the
        // reader.
        shadowOf(session.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The name is the type's toString followed by "-0001", and the same name goes to both the
        // link and the Device.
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
        // The UsbDevice comes from the system's own list, looked up by the name passed to plugIn;
        // any other name would give null here.
        session.connect(Device.newUsbDeviceInstance(type, usbManager.getDeviceList().get(USB_DEVICE_NAME)));
        return session;
    }

    private void connect(Device device) throws InterruptedException {
        // Activation comes before initialize, as in an app, and initialize reports its status to
        // this session.
        manager = api.getDeviceManager(device.getDeviceType());
        manager.getConfigurationManager().activateDevice(device);
        manager.initialize(app, this);
        // A timeout gives null and fails this assertion; an error status fails it and shows the
        // error text.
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
        // The handler may run on another thread; the queue hands the signal to the waiting test
        // thread.
        manager.release(() -> released.add(true));
        try {
            poll(released);
        } catch (InterruptedException e) {
            // release declares no InterruptedException, so the interrupt flag is set again instead
            // of being lost.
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
        // Deadline of 10000 ms. Each round idles the main looper, then waits 10 ms on the queue,
        // so it picks up items from both posted callbacks and other threads. On timeout it returns
        // null rather than throwing.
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
        /**
         * Unbounded queues filled by callbacks, which may run on any thread, and emptied in order
         * by next and nextProgress.
         */
        private final LinkedBlockingQueue<Map> maps = new LinkedBlockingQueue<>();
        private final LinkedBlockingQueue<String> progress = new LinkedBlockingQueue<>();

        @Override
        public void onResponse(Map responseData) {
            maps.add(responseData);
        }

        @Override
        public void onProgress(ProgressMessage message, String additionalMessage) {
            // String concatenation turns a null additional message into the word null.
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

    /**
     * The reader answers the later commands that start with commandHex with the replies in turn,
     * the last one again once the others are used.
     */
    public void answerInTurn(String commandHex, String... repliesHex) {
        // Each reply is converted separately; no replies gives the reader an empty array.
        byte[][] replies = new byte[repliesHex.length][];
        for (int i = 0; i < repliesHex.length; i++) {
            replies[i] = ByteUtils.hexString2Bytes(repliesHex[i]);
        }
        reader.answerInTurn(ByteUtils.hexString2Bytes(commandHex), replies);
    }

    /**
     * The reader's end of the audio jack, while it is plugged in.
     */
    public AudioReaderLink audioLink;

    /**
     * A manager of the given type, not initialized yet, with the reader plugged into the audio
     * jack.
     */
    public static ReaderSession inAudioJack(DeviceType type) {
        ReaderSession session = new ReaderSession();
        // The manager comes from a separate RoamReaderUnifiedAPI, not from api, and is not
        // initialized here.
        session.manager = new RoamReaderUnifiedAPI().getDeviceManager(type);
        session.audioLink = AudioReaderLink.plugIn(session.reader, new SquareModem(new AudioCommParam()));
        return session;
    }

    /**
     * Initializes the manager for the audio jack with the given calibration parameters, and plugs
     * the reader in again, since the plug is what opens the link; connected.
     */
    public void connectOverAudioJack(CalibrationParameters parameters) throws InterruptedException {
        manager.getConfigurationManager().activateDevice(Device.newAudioJackDeviceInstance(manager.getType()));
        manager.initialize(app, this, parameters);
        // The link made by inAudioJack is closed first, then audioLink is replaced by a new one
        // with its own SquareModem.
        audioLink.unplug();
        audioLink = AudioReaderLink.plugIn(reader, new SquareModem(new AudioCommParam()));
        assertEquals("connected", nextStatus());
    }

    /**
     * Releases the manager, then pulls the reader out of the audio jack.
     */
    public void releaseAndUnplug() {
        // release waits for the release handler (up to 10 s) before the reader is unplugged.
        release();
        audioLink.unplug();
    }

    /**
     * The next item the test's own callbacks put in queue within 10 s, running the main looper
     * meanwhile; null if none.
     */
    public static <T> T next(LinkedBlockingQueue<T> queue) throws InterruptedException {
        return poll(queue);
    }

    /**
     * The commands the reader got so far, as hex, oldest first.
     */
    public List<String> sent() {
        List<String> commands = new ArrayList<>();
        for (byte[] command : reader.commands()) {
            commands.add(ByteUtils.byteArray2HexString(command));
        }
        return commands;
    }

    /**
     * The last command the reader got, as hex.
     */
    public String lastSent() {
        List<String> commands = sent();
        // Needs at least one command; an empty list makes get(-1) throw IndexOutOfBoundsException.
        return commands.get(commands.size() - 1);
    }

    /**
     * The next response, which must be a success of the given command.
     */
    public Map nextSuccess(Command command) throws InterruptedException {
        Map response = responses.next();
        // If no response came within 10 s, response is null and this line throws
        // NullPointerException instead of an assertion failure.
        assertEquals(command, response.get(Parameter.Command));
        assertEquals(ResponseCode.Success, response.get(Parameter.ResponseCode));
        return response;
    }

    /**
     * Checks that the next response is the given error of the given command.
     */
    public void nextError(Command command, ErrorCode errorCode) throws InterruptedException {
        Map response = responses.next();
        // As in nextSuccess, a missing response fails with NullPointerException.
        assertEquals(command, response.get(Parameter.Command));
        assertEquals(ResponseCode.Error, response.get(Parameter.ResponseCode));
        assertEquals(errorCode, response.get(Parameter.ErrorCode));
    }
}
