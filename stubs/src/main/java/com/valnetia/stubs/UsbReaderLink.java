package com.valnetia.stubs;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for the card reader's USB end: a USB device that ShadowUsbManager lists, and the
 * reader side of its reports. Every report, either way, is 64 bytes: a count byte, then up to
 * 63 data bytes. The data carries frames STX(02) 01 lenHi lenLo TLV LRC ETX(03), where the TLV
 * is type, a 2-byte length and the data, and the LRC is the XOR of the TLV bytes. A type 0x11
 * frame is a command for the ReaderStub; its answer goes back as a type 0x11 frame.
 * Tests register ShadowReaderUsbConnection, which hands what the code writes to this link, and
 * ShadowReaderUsbRequest, which hands the link's reports to the code's read requests.
 */
public class UsbReaderLink {

    public static final byte TYPE_DATA = 0x11;
    private static final int REPORT_SIZE = 64;
    private static final byte STX = 0x02;
    private static final byte ETX = 0x03;
    private static final byte VERSION = 0x01;
    private static final String SERIAL = "0001";

    private static final Map<String, UsbReaderLink> sPlugged = new ConcurrentHashMap<String, UsbReaderLink>();

    private final ReaderStub mReader;
    private final ByteArrayOutputStream mFromHost = new ByteArrayOutputStream();
    private final BlockingQueue<byte[]> mToHost = new LinkedBlockingQueue<byte[]>();

    private UsbReaderLink(ReaderStub reader) {
        mReader = reader;
    }

    /**
     * Lists a reader with the given ids and names on the UsbManager, permission granted.
     */
    public static UsbReaderLink plugIn(ReaderStub reader, int vendorId, int productId,
                                       String deviceName, String productName) {
        UsbInterface intf = new UsbInterface(0, 0, "HID", UsbConstants.USB_CLASS_HID, 0, 0);
        intf.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, REPORT_SIZE, 1),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, REPORT_SIZE, 1) });
        UsbConfiguration config = new UsbConfiguration(1, "reader", 0, 50);
        config.setInterfaces(new UsbInterface[] { intf });
        UsbDevice device = new UsbDevice.Builder(deviceName, vendorId, productId, 0, 0, 0,
                "reader", productName, "1.0", new UsbConfiguration[] { config }, SERIAL,
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return SERIAL;
                    }
                });
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.USB_SERVICE);
        shadowOf(manager).addOrUpdateUsbDevice(device, true);
        UsbReaderLink link = new UsbReaderLink(reader);
        sPlugged.put(deviceName, link);
        return link;
    }

    static UsbReaderLink of(UsbDevice device) {
        return device == null ? null : sPlugged.get(device.getDeviceName());
    }

    static void unplugAll() {
        sPlugged.clear();
    }

    /**
     * A frame as the reader sends it.
     */
    public static byte[] frame(byte type, byte[] data) {
        int tlvLength = data.length + 3;
        byte[] out = new byte[tlvLength + 6];
        out[0] = STX;
        out[1] = VERSION;
        out[2] = (byte) (tlvLength >> 8);
        out[3] = (byte) tlvLength;
        out[4] = type;
        out[5] = (byte) (data.length >> 8);
        out[6] = (byte) data.length;
        System.arraycopy(data, 0, out, 7, data.length);
        byte lrc = 0;
        for (int i = 4; i < 4 + tlvLength; i++) {
            lrc ^= out[i];
        }
        out[out.length - 2] = lrc;
        out[out.length - 1] = ETX;
        return out;
    }

    /**
     * Sends bytes to the host as reports of up to 63 data bytes each.
     */
    public void toHost(byte[] data) {
        for (int pos = 0; pos < data.length; pos += REPORT_SIZE - 1) {
            int count = Math.min(REPORT_SIZE - 1, data.length - pos);
            byte[] report = new byte[REPORT_SIZE];
            report[0] = (byte) count;
            System.arraycopy(data, pos, report, 1, count);
            mToHost.add(report);
        }
    }

    /**
     * One report the host wrote; complete frames are answered.
     */
    synchronized void fromHost(byte[] report, int offset, int length) {
        int count = Math.min(report[offset] & 0xff, length - 1);
        mFromHost.write(report, offset + 1, count);
        byte[] pending = mFromHost.toByteArray();
        int start = 0;
        while (true) {
            while (start < pending.length && pending[start] != STX) {
                start++;
            }
            if (pending.length - start < 4) {
                break;
            }
            int tlvLength = ((pending[start + 2] & 0xff) << 8) | (pending[start + 3] & 0xff);
            int end = start + tlvLength + 6;
            if (end > pending.length) {
                break;
            }
            onFrame(Arrays.copyOfRange(pending, start, end));
            start = end;
        }
        mFromHost.reset();
        mFromHost.write(pending, start, pending.length - start);
    }

    private void onFrame(byte[] frame) {
        int tlvLength = frame.length - 6;
        byte lrc = 0;
        for (int i = 4; i < 4 + tlvLength; i++) {
            lrc ^= frame[i];
        }
        if (frame[1] != VERSION || lrc != frame[frame.length - 2] || frame[frame.length - 1] != ETX
                || frame[4] != TYPE_DATA || tlvLength < 3) {
            return;
        }
        int dataLength = ((frame[5] & 0xff) << 8) | (frame[6] & 0xff);
        byte[] reply = mReader.reply(Arrays.copyOfRange(frame, 7, 7 + Math.min(dataLength, tlvLength - 3)));
        if (reply != null) {
            toHost(frame(TYPE_DATA, reply));
        }
    }

    /**
     * The next report for the host, or null when none came within 50 ms.
     */
    byte[] nextReport() throws InterruptedException {
        return mToHost.poll(50, TimeUnit.MILLISECONDS);
    }
}
