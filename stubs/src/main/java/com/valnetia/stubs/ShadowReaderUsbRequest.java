package com.valnetia.stubs;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbRequest;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;

/**
 * Part of the card-reader stand-in: a read request on the connection to a plugged-in
 * UsbReaderLink. queue() fills the buffer with the link's next report as soon as the link sends
 * it, and gives up once the request is cancelled. Register with @Config(shadows = ...), together
 * with ShadowReaderUsbConnection.
 */
@Implements(UsbRequest.class)
public class ShadowReaderUsbRequest extends ShadowUsbRequest {

    private volatile UsbReaderLink link;
    private volatile boolean cancelled = false;

    @Implementation
    protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
        UsbDevice device = ReflectionHelpers.getField(connection, "mDevice");
        link = UsbReaderLink.of(device);
        return super.initialize(connection, endpoint);
    }

    /**
     * Blocks until a report arrives or cancel() is called, unlike Android, where queue() returns
     * at once and requestWait() later delivers the result.
     */
    @Implementation
    protected boolean queue(ByteBuffer buffer, int length) {
        if (link == null) {
            return super.queue(buffer, length);
        }
        try {
            byte[] report;
            do {
                report = link.nextReport();
            } while (report == null && !cancelled);
            if (report == null) {
                return false;
            }
            buffer.put(report, 0, Math.min(length, report.length));
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    @Implementation
    protected boolean cancel() {
        cancelled = true;
        return true;
    }
}
