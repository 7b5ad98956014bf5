/*
 * Device manager for the MOBY3000 reader. It fixes the reader type and reports both the display
 * and the keypad as not supported. It also declares which links the inherited
 * AbstractLandiEmvReader logic may use: USB, Bluetooth and NFC, but not the audio jack. The
 * injected communication manager is written into the inherited field, and everything else comes
 * from the base class.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.communicationmanager.BaseCommunicationManager;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.LandiCommunicationManager;

/**
 * MOBY3000 reader without a display or keypad that connects over USB or Bluetooth, as the RP45BT
 * does. USB auto-detection finds it only through the ReadVersion query.
 */
public final class MOBY3000DeviceManager extends AbstractLandiEmvReader {

    public MOBY3000DeviceManager() {
        this(new LandiCommunicationManager());
    }

    /**
     * The given manager is stored as is. The no-argument constructor passes a new
     * LandiCommunicationManager.
     */
    public MOBY3000DeviceManager(BaseCommunicationManager manager) {
        communicationManager = manager;
    }

    @Override
    public boolean release() {
        // Delegates unchanged to the inherited release.
        return super.release();
    }

    @Override
    public DeviceType getType() {
        // This type is the only thing that tells this manager apart from the other Landi readers
        // that share the same base class.
        return DeviceType.MOBY3000;
    }

    @Override
    public DisplayControl getDisplayControl() {
        // Hands back the inherited not-supported control instead of a working one, since this
        // model has no display.
        return getNotSupportedDisplayControl();
    }

    @Override
    public KeyPadControl getKeypadControl() {
        return getNotSupportedKeyPadControl();
    }

    @Override
    protected boolean supportsAudioJackInterface() {
        // Because the audio jack is not listed, supportsRKI below only ever refuses RKI when that
        // link is active.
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
        // RKI is refused only while the active link is the audio jack, which this model does not
        // list as supported.
        return getActivatedDeviceCommunicationType() != CommunicationType.AudioJack;
    }
}
