/*
 * Runs the app flow against a reader simulated in-process. The test first prepares Robolectric's
 * Bluetooth adapter, a ReaderStub with canned replies and a bonded BluetoothReaderLink. It then
 * gets the device manager, activates a Device with the same name and address, initializes, reads
 * the version, starts an EMV transaction and releases. Every callback feeds one queue, and next
 * blocks on it while idling the main looper, so each step waits for its own answer before the next
 * call.
 */
package com.valnetia.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.RoamReaderUnifiedAPI;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.utils.ByteUtils;
import com.valnetia.roamreaderunifiedapi.utils.LandiCommandHelper;
import com.valnetia.stubs.BluetoothReaderLink;
import com.valnetia.stubs.ReaderStub;
import com.valnetia.stubs.ShadowReaderBluetoothAdapter;
import com.valnetia.stubs.ShadowReaderBluetoothDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * How an app starts the API: the RP450c device manager on the Bluetooth reader at ADDRESS,
 * initialized; the reader's version; an EMV transaction started; the reader released. Each answer
 * is printed. Robolectric is the host (README.md, "Example"); the reader stand-in of stubs/
 * answers in place of the hardware, with the replies set here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {ShadowReaderBluetoothDevice.class, ShadowReaderBluetoothAdapter.class})
public class Example implements DeviceStatusHandler, DeviceResponseHandler {

    // The same value goes to inRange and to the Device given to activateDevice, so both refer to
    // one reader.
    private static final String ADDRESS = "00:11:22:AA:BB:CC";
    private static final String NAME = "RP450c-0001";

    // Statuses arrive as strings and responses as maps, in arrival order; next tells them apart by
    // type.
    private final LinkedBlockingQueue<Object> answers = new LinkedBlockingQueue<>();

    @Test
    public void run() throws InterruptedException {
        // The host's part: Bluetooth on and allowed, the reader bonded and in range, its replies set.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ReaderStub reader = new ReaderStub();
        // The command bytes come from LandiCommandHelper instead of being written out, and are
        // registered as the key for versionReply.
        reader.answer(ByteUtils.hexString2Bytes(LandiCommandHelper.getReadVersionCommand()), versionReply());
        // EMVStartTransaction (FF8110 00): TLV form (90) with the chosen AID, its label and the
        // card's expiry date.
        reader.answer(ByteUtils.hexString2Bytes("FF811000"), ByteUtils.hexString2Bytes("90" + "4F07A0000000031010"
                + "500B" + ByteUtils.byteArray2HexString("VISA CREDIT".getBytes(StandardCharsets.US_ASCII))
                + "5F2403271231" + "9000"));
        // Bonded is true, so bond adds the device to the adapter's bonded set and no pairing step
        // is needed.
        BluetoothReaderLink.inRange(reader, ADDRESS, NAME, true);

        // The app's part.
        DeviceManager manager = new RoamReaderUnifiedAPI().getDeviceManager(DeviceType.RP450c);
        manager.getConfigurationManager().activateDevice(new Device(DeviceType.RP450c, CommunicationType.Bluetooth, NAME, ADDRESS));
        manager.initialize(app, this);
        // Expects "connected"; an error status here makes next throw.
        System.out.println("initialize: " + next());

        manager.getConfigurationManager().readVersion(this);
        System.out.println("readVersion: " + next());

        Map<Parameter, Object> start = new EnumMap<>(Parameter.class);
        start.put(Parameter.Command, Command.EMVStartTransaction);
        // No other parameters are set; the reply registered for FF811000 above is meant for this
        // command.
        manager.getTransactionManager().sendCommand(start, this);
        System.out.println("EMVStartTransaction: " + next());

        manager.release();
        // Whichever answer comes first after release is printed, under the same 10 s limit.
        System.out.println("release: " + next());
    }

    /**
     * The short ReadVersion reply: hardware type (16), boot, control and user file records (48
     * each, see FileVersionInfo), EMV kernel, key and PED versions (10 each); then 9000.
     */
    private static byte[] versionReply() {
        // The text is 16 + 3x48 + 3x10 = 190 characters; for example, %-16s pads "RP450C" with ten
        // spaces.
        String version = String.format("%-16s", "RP450C") + file("BOOT", "1.0.1") + file("CTRL", "2.3.0")
                + file("USER", "5.0") + String.format("%-10s%-10s%-10s", "EMV 4.3", "K01", "P01");
        // The text goes through hex only so that the two trailer bytes written as 9000 can be
        // appended.
        return ByteUtils.hexString2Bytes(ByteUtils.byteArray2HexString(version.getBytes(StandardCharsets.US_ASCII)) + "9000");
    }

    private static String file(String fileType, String version) {
        // Widths 21, 8, 10, 6 and 3 add up to the 48 characters each record takes in versionReply.
        return String.format("%-21s%-8s%-10s%-6s%-3s", "RP450C-EU", fileType, version, "2", "A");
    }

    /**
     * The next status or response within 10 s, running the app's main looper meanwhile. A missing
     * one, an error or a response other than Success ends the example.
     */
    private Object next() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Robolectric runs tasks posted to the main looper only when that looper is idled, so
            // callbacks delivered there arrive only through this call.
            shadowOf(Looper.getMainLooper()).idle();
            Object answer = answers.poll(10, TimeUnit.MILLISECONDS);
            // && binds tighter than ||, so either test alone stops the run. A map without a
            // ResponseCode also stops it, since null is not Success.
            if (answer instanceof Map && ((Map) answer).get(Parameter.ResponseCode) != ResponseCode.Success
                    || answer instanceof String && ((String) answer).startsWith("error")) {
                throw new IllegalStateException(answer.toString());
            }
            if (answer != null) {
                return answer;
            }
        }
        throw new IllegalStateException("no answer within 10 s");
    }

    @Override
    public void onConnected() {
        answers.add("connected");
    }

    @Override
    public void onDisconnected() {
        answers.add("disconnected");
    }

    @Override
    public void onError(String message) {
        answers.add("error " + message);
    }

    @Override
    public void onResponse(Map responseData) {
        answers.add(responseData);
    }

    @Override
    public void onProgress(ProgressMessage message, String additionalMessage) {
        // Progress is printed but not queued, so it never answers a next call.
        System.out.println("progress: " + message + additionalMessage);
    }
}
