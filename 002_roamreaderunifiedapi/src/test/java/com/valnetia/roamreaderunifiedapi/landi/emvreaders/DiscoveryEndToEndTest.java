/*
 * Searches for RP450c readers over Bluetooth on Robolectric's adapter and asks for already paired
 * readers, reporting through this class as SearchListener. The setup puts two readers in range
 * behind one ReaderStub: one bonded, one only discoverable. Discovery callbacks fill found and
 * count completed while await pumps the main looper. The assertions then check what was reported,
 * how often, and what each Device carries.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.ReaderSession;
import com.valnetia.roamreaderunifiedapi.RoamReaderUnifiedAPI;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.stubs.BluetoothReaderLink;
import com.valnetia.stubs.ReaderStub;
import com.valnetia.stubs.ShadowReaderBluetoothDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Discovery end to end: RoamReaderUnifiedAPI's manager searching over Bluetooth, through the 001
 * BluetoothManager, Robolectric's adapter with the Bluetooth readers of the stand-in in range.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryEndToEndTest implements SearchListener {

    /**
     * Bonded address: reported from the bonded list and found again by discovery.
     */
    private static final String BONDED = "00:11:22:AA:BB:01";
    /**
     * Not bonded, so only discovery reports it.
     */
    private static final String NEW = "00:11:22:AA:BB:02";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write so await's condition can read the list while callbacks append to it; each test
     * creates a fresh instance, so it starts empty.
     */
    private final List<Device> found = new CopyOnWriteArrayList<>();
    /**
     * Number of onDiscoveryComplete calls: exactly 1 after a finished search, 0 after a cancelled
     * one.
     */
    private int completed;
    private DeviceManager manager;

    @Override
    public void onDeviceDiscovered(Device device) {
        found.add(device);
    }

    @Override
    public void onDiscoveryComplete() {
        completed++;
    }

    @Before
    public void twoReadersInRange() {
        // Robolectric does not run the stand-in's resetter between tests: readers that earlier
        // tests put in range would still be found.
        ShadowReaderBluetoothDevice.reset();
        // Without these permissions the adapter calls made by the search and the pairing query
        // would be refused.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ReaderStub reader = new ReaderStub();
        // The final flag marks bonding: true puts the reader in the adapter's bonded list, false
        // leaves it only to discovery.
        BluetoothReaderLink.inRange(reader, BONDED, "RP450c-0001", true);
        BluetoothReaderLink.inRange(reader, NEW, "RP450c-0002", false);
        manager = new RoamReaderUnifiedAPI().getDeviceManager(DeviceType.RP450c);
    }

    /**
     * Runs the main looper until done holds, for 5 s at most.
     */
    private void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms for up to 5000 ms. On timeout it returns without failing and leaves
        // the assertions that follow to report it.
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last idle drains main-looper tasks posted just as the condition became true, so
        // callbacks queued behind it are delivered before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void search(boolean includeBonded) {
        // Timeout 5000 ms, Bluetooth as the only communication type; the listener is this test.
        manager.searchDevices(app, includeBonded, 5000L, null, null,
                Collections.singletonList(CommunicationType.Bluetooth), this);
    }

    @Test
    public void searchOverBluetoothFindsBothReadersOnce() throws Exception {
        // The bonded list is read at once, so it is reported before what discovery finds.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Runs AsyncTask work on the calling thread, so the bonded list is read and reported
        // before discovery begins.
        search(true);
        await(() -> found.size() == 2);
        // The system ends the discovery.
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        await(() -> completed == 1);

        // The bonded reader, listed as bonded, is found again by discovery: it is reported once.
        assertEquals(2, found.size());
        Map<String, Device> byAddress = new HashMap<>();
        for (Device device : found) {
            byAddress.put(device.getIdentifier(), device);
        }
        assertEquals("RP450c-0001", byAddress.get(BONDED).getName());
        // Reported from the bonded list, this reader carries no RSSI; the second sighting by
        // discovery does not replace it.
        assertNull(byAddress.get(BONDED).getParams().get(Parameter.BluetoothDeviceRssi));
        assertEquals("RP450c-0002", byAddress.get(NEW).getName());
        // Only the discovered reader carries an RSSI, here -50, along with its connection and
        // device types.
        assertEquals(-50, byAddress.get(NEW).getParams().get(Parameter.BluetoothDeviceRssi));
        assertEquals(CommunicationType.Bluetooth, byAddress.get(NEW).getConnectionType());
        assertEquals(DeviceType.RP450c, byAddress.get(NEW).getDeviceType());
        assertEquals(1, completed);
    }

    @Test
    public void aCancelledSearchReportsNothingMoreAndASearchCanStartAgain() throws Exception {
        // Bonded devices excluded, yet both are still found, because discovery itself sees the
        // bonded reader too.
        search(false);
        await(() -> found.size() == 2);
        assertEquals(2, found.size());

        manager.cancelSearch();
        shadowOf(Looper.getMainLooper()).idle();
        // cancelSearch must stop adapter discovery and suppress onDiscoveryComplete, so completed
        // stays 0.
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        assertEquals(0, completed);

        found.clear();
        search(false);
        await(() -> found.size() == 2);
        assertEquals(2, found.size());
        // Cancelled again so discovery is not left running.
        manager.cancelSearch();
    }

    @Test
    public void alreadyPairedDevicesAreTheBondedOnesOfTheName() throws Exception {
        // Adds a second bonded reader and a bonded device of another name, to test the name
        // filter.
        BluetoothReaderLink.inRange(new ReaderStub(), "00:11:22:AA:BB:03", "RP450c-0003", true);
        BluetoothReaderLink.inRange(new ReaderStub(), "00:11:22:AA:BB:04", "Headset", true);
        // Marking BONDED connected makes it report "Connected" instead of "Paired".
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BONDED)).setConnected(true);
        ReaderSession.Responses responses = new ReaderSession.Responses();
        // The name "rp450C" differs in case from "RP450c-…" yet matches, so names are compared
        // regardless of case; "Headset" is left out, and NEW is not bonded.
        manager.getAlreadyPairedDevices(app, "rp450C", responses);

        Map response = responses.next();
        assertEquals(Command.alreadyPairedDevices, response.get(Parameter.Command));
        assertEquals(ResponseCode.Success, response.get(Parameter.ResponseCode));
        Map<String, String> paired = new HashMap<>();
        paired.put("RP450c-0001", "Connected");
        paired.put("RP450c-0003", "Paired");
        assertEquals(paired, response.get(Parameter.RawResponse));
        assertNull(response.get(Parameter.ErrorDetails));
    }
}
