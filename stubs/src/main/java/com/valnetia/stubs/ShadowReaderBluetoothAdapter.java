package com.valnetia.stubs;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * Part of the card-reader stand-in: discovery as the system reports it. Starting it broadcasts
 * ACTION_DISCOVERY_STARTED and one ACTION_FOUND for each BluetoothReaderLink in range;
 * cancelling a running one broadcasts ACTION_DISCOVERY_FINISHED. Register with
 * @Config(shadows = ...).
 */
@Implements(BluetoothAdapter.class)
public class ShadowReaderBluetoothAdapter extends ShadowBluetoothAdapter {

    /**
     * Broadcasts at once and never ends discovery by itself, unlike Android, whose discovery ends
     * on its own with ACTION_DISCOVERY_FINISHED.
     */
    @Implementation
    protected boolean startDiscovery() {
        super.startDiscovery();
        Context context = RuntimeEnvironment.getApplication();
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        for (BluetoothReaderLink link : BluetoothReaderLink.allInRange()) {
            context.sendBroadcast(link.found());
        }
        return true;
    }

    @Implementation
    protected boolean cancelDiscovery() {
        if (isDiscovering()) {
            super.cancelDiscovery();
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        }
        return true;
    }

    @Resetter
    public static void reset() {
        ShadowBluetoothAdapter.reset();
    }
}
