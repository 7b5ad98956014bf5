package com.valnetia.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

/**
 * Part of the card-reader stand-in: the RFCOMM sockets to a device in range of a
 * BluetoothReaderLink, whichever way the code creates them (the service record, or the insecure
 * variants BluetoothManager reaches through ClsUtils' reflection), are served by that link.
 * A socket to any other address fails to connect, as with no device there. Register with
 * @Config(shadows = ...).
 */
@Implements(BluetoothDevice.class)
public class ShadowReaderBluetoothDevice extends ShadowBluetoothDevice {

    @RealObject
    private BluetoothDevice realDevice;

    /**
     * The UUID is ignored for a link in range, unlike Android, which uses it to find the RFCOMM
     * channel when connecting.
     */
    @Implementation
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        BluetoothReaderLink link = BluetoothReaderLink.of(realDevice);
        if (link != null) {
            return link.newSocket();
        }
        // Robolectric's socket connects to any address; closed, its connect fails.
        BluetoothSocket socket = super.createRfcommSocketToServiceRecord(uuid);
        socket.close();
        return socket;
    }

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        return createRfcommSocketToServiceRecord(uuid);
    }

    /**
     * The port is ignored here, unlike Android, which connects to that RFCOMM channel.
     */
    @Implementation
    protected BluetoothSocket createInsecureRfcommSocket(int port) throws IOException {
        return createRfcommSocketToServiceRecord(null);
    }

    /**
     * Pairing with a reader in range: the system asks to confirm the passkey the reader shows
     * (ACTION_PAIRING_REQUEST), the user accepts, and the bond is made (ACTION_BOND_STATE_CHANGED).
     */
    @Implementation
    protected boolean createBond() {
        BluetoothReaderLink link = BluetoothReaderLink.of(realDevice);
        if (link == null) {
            return super.createBond();
        }
        link.pair();
        return true;
    }

    @Resetter
    public static void reset() {
        ShadowBluetoothDevice.reset();
        BluetoothReaderLink.outOfRangeAll();
    }
}
