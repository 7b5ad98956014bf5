package com.valnetia.stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

/**
 * Part of the card-reader stand-in: the connection to a plugged-in UsbReaderLink. What the code
 * writes to the OUT endpoint goes to the link; the link's reports come back through
 * ShadowReaderUsbRequest. Register both with @Config(shadows = ...).
 */
@Implements(UsbDeviceConnection.class)
public class ShadowReaderUsbConnection extends ShadowUsbDeviceConnection {

    @RealObject
    private UsbDeviceConnection realConnection;

    /**
     * An IN endpoint gives -1 and the timeout is ignored in this stub, unlike Android, where
     * bulkTransfer reads from an IN endpoint.
     */
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        UsbReaderLink link = link();
        if (link == null || endpoint.getDirection() != UsbConstants.USB_DIR_OUT) {
            return -1;
        }
        link.fromHost(buffer, offset, length);
        return length;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    private UsbReaderLink link() {
        UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
        return UsbReaderLink.of(device);
    }

    @Resetter
    public static void reset() {
        UsbReaderLink.unplugAll();
    }
}
