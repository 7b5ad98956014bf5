/*
 * Shared capability flags for the MOBY readers with a keypad and display, layered on
 * BaseBluetoothDeviceManagerWithKeypadAndDisplay. Subclasses supply only a type and a
 * communication manager. The overrides here decide which links, and whether NFC and RKI, the base
 * class may use, so a change here affects all four models at once.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;

/**
 * The MOBY readers with a keypad and display (MOBY5500, MOBY6500, MOBY8500, MOBY9500). They
 * connect over USB or Bluetooth, not the audio jack; the subclasses differ only in their type.
 */
abstract class MobyDeviceManagerWithKeypadAndDisplay extends BaseBluetoothDeviceManagerWithKeypadAndDisplay {

    @Override
    public boolean release() {
        // Delegates unchanged to the base release.
        return super.release();
    }

    @Override
    protected boolean supportsAudioJackInterface() {
        // Because the audio jack is never listed, supportsRKI below refuses RKI only if that link
        // is somehow active.
        return false;
    }

    @Override
    protected boolean supportsUSBInterface() {
        return true;
    }

    @Override
    protected boolean supportsBluetoothInterface() {
        return true;
    }

    @Override
    protected boolean supportsNFC() {
        return true;
    }

    @Override
    protected boolean supportsRKI() {
        // RKI is refused only while the active link is the audio jack, which these models do not
        // list as supported.
        return getActivatedDeviceCommunicationType() != CommunicationType.AudioJack;
    }
}
