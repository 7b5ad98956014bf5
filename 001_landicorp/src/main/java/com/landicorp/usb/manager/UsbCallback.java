package com.landicorp.usb.manager;

/**
 * Results of the USB parser thread.
 */
public interface UsbCallback {
    // TLV mode: type, length and value of the frame; HID mode: (0, 0, payload).
    void onReceive(byte type, int len, byte[] value);

    // Frame errors -1..-6, -12, and -10 when the device is unplugged.
    void onError(int error);
}
