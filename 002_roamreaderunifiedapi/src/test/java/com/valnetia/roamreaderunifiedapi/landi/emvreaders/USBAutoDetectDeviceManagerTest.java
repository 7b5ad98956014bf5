/*
 * Drives the USB auto-detect device manager under Robolectric by plugging simulated readers into
 * the shadow USB service and checking which statuses the recorder sees. One test attaches a device
 * whose ids match none of the requested types and expects no status and no commands to the reader.
 * The other starts with a matching reader already present and checks that a connection delay
 * postpones the connect without blocking initialize. Each test calls awaitRelease in a finally
 * block, so the manager is released even when an assertion fails.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

import com.landicorp.emv.comm.api.UsbManager_TLV;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.RoamReaderUnifiedAPI;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.stubs.ReaderStub;
import com.valnetia.stubs.UsbReaderLink;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class USBAutoDetectDeviceManagerTest {

    /**
     * This is the key under which the plugged-in device is listed by getDeviceList; the attach
     * intent looks the device up by this name.
     */
    private static final String DEVICE_NAME = "/dev/bus/usb/001/002";

    private final Application app = RuntimeEnvironment.getApplication();
    private final StatusRecorder handler = new StatusRecorder();

    @Before
    public void newUsbManager() {
        // The USB manager is one per process; each test's application gets a new one.
        ReflectionHelpers.setStaticField(UsbManager_TLV.class, "mManagerInstance", null);
    }

    @Test
    public void anAttachedDeviceOfAnotherVendorIsLeftAlone() throws Exception {
        ReaderStub device = new ReaderStub();
        DeviceManager manager = RoamReaderUnifiedAPI.getUSBDeviceManager(Collections.singletonList(DeviceType.RP450c));
        manager.initialize(app, handler);

        UsbReaderLink.plugIn(device, 0x046D, 0xC52B, DEVICE_NAME, "Receiver");
        UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        // The attach broadcast carries the same UsbDevice the shadow manager lists, just as the
        // system would send it.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, usbManager.getDeviceList().get(DEVICE_NAME)));
        try {
            assertNull(handler.next());
            assertTrue(device.commands().isEmpty());
        } finally {
            handler.awaitRelease(manager);
        }
    }

    @Test
    public void theConnectionDelayHoldsNoThread() throws Exception {
        // The reader is plugged in before initialize, so no attach broadcast is sent for it.
        UsbReaderLink.plugIn(new ReaderStub(), 9969, 22105, DEVICE_NAME, "RP75XX-1");
        DeviceManager manager = RoamReaderUnifiedAPI.getUSBDeviceManager(Collections.singletonList(DeviceType.RP750x), 5000);

        long start = System.currentTimeMillis();
        manager.initialize(app, handler);
        try {
            // initialize must return before the 5000 ms delay passes; the delayed work then runs
            // when the main looper is idled for five seconds.
            assertTrue(System.currentTimeMillis() - start < 5000);
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
            assertEquals("connected", handler.next());
            assertEquals(DeviceType.RP750x, manager.getType());
        } finally {
            handler.awaitRelease(manager);
        }
    }
}
