/*
 * inRange registers each link by address in a static map, which of, allInRange and outOfRangeAll
 * expose to the rest of the package. newSocket starts a daemon thread running serve, which polls
 * the socket's pipe. fromHost keeps partial bytes in mPending across reads and cuts out whole
 * frames by their length field for onFrame. onFrame replies through send, which keeps mLastSent so
 * it can be repeated on a NAK. pair either bonds at once or, after confirmPairingOn, leaves a
 * thread watching the ReaderStub's commands for the confirming bytes.
 */
package com.valnetia.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for the card reader's Bluetooth end: a device in range of Robolectric's
 * BluetoothAdapter (found by discovery, bonded or paired on request with the passkey it shows)
 * and the reader side of its RFCOMM socket.
 * Frames either way are those of the audio link (AudioReaderLink.frame): STX(02) type numHi
 * numLo lenHi lenLo data LRC ETX(03), the LRC being the XOR of type, number, length and data.
 * The reader takes the link parameters ('P') the code sends on connecting without an answer
 * (the code would take a late ACK of them for a wrong ACK of its first command). It ACKs each
 * data ('D') frame with the frame's number plus one, then answers it with the ReaderStub's reply
 * as a data frame of its own. It sends its last frame again on a NAK ('N'), NAKs a frame whose
 * LRC is wrong, and answers a cancel ('C') with a cancel. Bytes that are no frame (a print) are
 * only recorded. Tests register ShadowReaderBluetoothDevice and ShadowReaderBluetoothAdapter.
 */
public class BluetoothReaderLink {

    public static final byte TYPE_DATA = 0x44;
    public static final byte TYPE_ACK = 0x41;
    public static final byte TYPE_NAK = 0x4E;
    public static final byte TYPE_CANCEL = 0x43;
    private static final byte STX = 0x02;
    private static final byte ETX = 0x03;
    private static final short RSSI = -50;

    private static final Map<String, BluetoothReaderLink> sInRange = new ConcurrentHashMap<String, BluetoothReaderLink>();

    private final ReaderStub mReader;
    private final BluetoothDevice mDevice;
    private final int mPasskey = new Random().nextInt(1000000);
    private final ByteArrayOutputStream mReceived = new ByteArrayOutputStream();
    private final ByteArrayOutputStream mPending = new ByteArrayOutputStream();
    private final List<byte[]> mFrames = new ArrayList<byte[]>();
    private volatile BluetoothSocket mSocket;
    private int mFrameNumber = 0x0100;
    private byte[] mLastSent;
    private boolean mCorruptNextReply;

    private BluetoothReaderLink(ReaderStub reader, BluetoothDevice device) {
        mReader = reader;
        mDevice = device;
    }

    /**
     * Puts a reader with the given address and name in range; a bonded one is listed among the
     * adapter's bonded devices.
     */
    public static BluetoothReaderLink inRange(ReaderStub reader, String address, String name, boolean bonded) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        shadowOf(device).setBondState(BluetoothDevice.BOND_NONE);
        BluetoothReaderLink link = new BluetoothReaderLink(reader, device);
        if (bonded) {
            link.bond();
        }
        sInRange.put(address, link);
        return link;
    }

    private void bond() {
        shadowOf(mDevice).setBondState(BluetoothDevice.BOND_BONDED);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bondedDevices = new HashSet<BluetoothDevice>(adapter.getBondedDevices());
        bondedDevices.add(mDevice);
        shadowOf(adapter).setBondedDevices(bondedDevices);
    }

    static BluetoothReaderLink of(BluetoothDevice device) {
        return device == null ? null : sInRange.get(device.getAddress());
    }

    static Iterable<BluetoothReaderLink> allInRange() {
        return sInRange.values();
    }

    static void outOfRangeAll() {
        for (BluetoothReaderLink link : sInRange.values()) {
            link.mSocket = null;
        }
        sInRange.clear();
    }

    /**
     * The broadcast the system sends when discovery finds this reader.
     */
    Intent found() {
        return new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice)
                .putExtra(BluetoothDevice.EXTRA_NAME, mDevice.getName())
                .putExtra(BluetoothDevice.EXTRA_RSSI, RSSI);
    }

    /**
     * The passkey the reader shows while pairing.
     */
    public int passkey() {
        return mPasskey;
    }

    void pair() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(mDevice).setBondState(BluetoothDevice.BOND_BONDING);
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice)
                .putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION)
                .putExtra(BluetoothDevice.EXTRA_PAIRING_KEY, mPasskey));
        if (mConfirmation != null) {
            confirmByCommand();
            return;
        }
        bond();
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING));
    }

    /**
     * A new RFCOMM socket to this reader. The reader serves the newest one until it is closed
     * after being connected, then the link drops (ACTION_ACL_DISCONNECTED).
     */
    BluetoothSocket newSocket() {
        final BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        final ShadowBluetoothSocket shadow = Shadow.extract(socket);
        mSocket = socket;
        Thread serving = new Thread(new Runnable() {
            @Override
            public void run() {
                serve(socket, shadow.getOutputStreamSink(), shadow.getInputStreamFeeder());
            }
        }, "reader-bluetooth");
        serving.setDaemon(true);
        serving.start();
        return socket;
    }

    /**
     * Everything the host wrote to the reader, in order.
     */
    public synchronized byte[] received() {
        return mReceived.toByteArray();
    }

    /**
     * The frames the host sent, oldest first.
     */
    public synchronized List<byte[]> frames() {
        return Collections.unmodifiableList(new ArrayList<byte[]>(mFrames));
    }

    /**
     * The next reply goes out with a wrong LRC, as a disturbed link would deliver it.
     */
    public synchronized void corruptNextReply() {
        mCorruptNextReply = true;
    }

    private static byte lrc(byte[] frame) {
        byte lrc = 0;
        for (int i = 1; i < frame.length - 2; i++) {
            lrc ^= frame[i];
        }
        return lrc;
    }

    // The pipes of ShadowBluetoothSocket fail a blocking read once the last writer thread ended,
    // so the reader polls, as the code's ExchangeThread does.
    private void serve(BluetoothSocket socket, InputStream fromHost, OutputStream toHost) {
        boolean connected = false;
        byte[] buffer = new byte[1024];
        try {
            while (mSocket == socket) {
                if (socket.isConnected()) {
                    connected = true;
                } else if (connected) {
                    break;
                }
                int count = fromHost.available();
                if (count > 0) {
                    count = fromHost.read(buffer, 0, Math.min(count, buffer.length));
                    // A writer waiting for room in the pipe is woken by the pipe only after 1 s.
                    synchronized (fromHost) {
                        fromHost.notifyAll();
                    }
                    fromHost(buffer, count, toHost);
                } else {
                    Thread.sleep(5);
                }
            }
        } catch (IOException e) {
            // the host end is gone
        } catch (InterruptedException e) {
            return;
        }
        if (connected && mSocket == socket) {
            RuntimeEnvironment.getApplication().sendBroadcast(
                    new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                            .putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice));
        }
    }

    private synchronized void fromHost(byte[] buffer, int count, OutputStream toHost) throws IOException {
        mReceived.write(buffer, 0, count);
        mPending.write(buffer, 0, count);
        byte[] pending = mPending.toByteArray();
        int start = 0;
        while (true) {
            while (start < pending.length && pending[start] != STX) {
                start++;
            }
            if (pending.length - start < 6) {
                break;
            }
            int end = start + 8 + (((pending[start + 4] & 0xff) << 8) | (pending[start + 5] & 0xff));
            if (end > pending.length) {
                break;
            }
            onFrame(Arrays.copyOfRange(pending, start, end), toHost);
            start = end;
        }
        mPending.reset();
        mPending.write(pending, start, pending.length - start);
    }

    private void onFrame(byte[] frame, OutputStream toHost) throws IOException {
        mFrames.add(frame);
        byte type = frame[1];
        int number = ((frame[2] & 0xff) << 8) | (frame[3] & 0xff);
        if (frame[frame.length - 1] != ETX) {
            return;
        }
        if (frame[frame.length - 2] != lrc(frame)) {
            toHost.write(AudioReaderLink.frame(TYPE_NAK, number + 1, new byte[0]));
            return;
        }
        if (type == TYPE_NAK) {
            if (mLastSent != null) {
                toHost.write(mLastSent);
            }
        } else if (type == TYPE_CANCEL) {
            send(toHost, AudioReaderLink.frame(TYPE_CANCEL, nextNumber(), new byte[0]));
        } else if (type == TYPE_DATA) {
            toHost.write(AudioReaderLink.frame(TYPE_ACK, number + 1, new byte[0]));
            byte[] reply = mReader.reply(Arrays.copyOfRange(frame, 6, frame.length - 2));
            if (reply != null) {
                send(toHost, AudioReaderLink.frame(TYPE_DATA, nextNumber(), reply));
            }
        }
        toHost.flush();
    }

    private void send(OutputStream toHost, byte[] frame) throws IOException {
        mLastSent = frame;
        if (mCorruptNextReply) {
            mCorruptNextReply = false;
            byte[] corrupted = frame.clone();
            corrupted[corrupted.length - 2] ^= (byte) 0xFF;
            toHost.write(corrupted);
        } else {
            toHost.write(frame);
        }
    }

    private int nextNumber() {
        mFrameNumber = (mFrameNumber + 8) & 0xFFFF;
        return mFrameNumber;
    }

    private volatile byte[] mConfirmation;

    /**
     * From now on the reader takes a pairing as confirmed only when it receives a command that
     * starts with these bytes, on any link (a reader without a screen is told that the passkeys
     * match); until then the bond stays pending, and without it for 30 s the bond fails.
     */
    public void confirmPairingOn(byte[] command) {
        mConfirmation = command.clone();
    }

    private void confirmByCommand() {
        final int known = mReader.commands().size();
        Thread waiting = new Thread(new Runnable() {
            @Override
            public void run() {
                long end = System.currentTimeMillis() + 30000;
                boolean confirmed = false;
                while (!confirmed && System.currentTimeMillis() < end) {
                    List<byte[]> commands = mReader.commands();
                    for (byte[] command : commands.subList(known, commands.size())) {
                        confirmed |= command.length >= mConfirmation.length
                                && Arrays.equals(mConfirmation, Arrays.copyOf(command, mConfirmation.length));
                    }
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                int state = confirmed ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE;
                if (confirmed) {
                    bond();
                } else {
                    shadowOf(mDevice).setBondState(state);
                }
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                        .putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice)
                        .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
                        .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING));
            }
        }, "reader-pairing");
        waiting.setDaemon(true);
        waiting.start();
    }
}
