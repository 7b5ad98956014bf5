/*
 * Names the MOBY8500 model. All link, NFC, RKI, keypad and display behaviour is inherited from
 * MobyDeviceManagerWithKeypadAndDisplay, so only the type and the communication manager are set
 * here.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import com.valnetia.roamreaderunifiedapi.communicationmanager.BaseCommunicationManager;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.LandiCommunicationManager;

/**
 * MOBY8500 reader whose keypad and display come from the base class. It lists USB and Bluetooth
 * links. USB auto-detection also knows it by the product names MOBX5XX and MOB85.
 */
public final class MOBY8500DeviceManager extends MobyDeviceManagerWithKeypadAndDisplay {

    public MOBY8500DeviceManager() {
        this(new LandiCommunicationManager());
    }

    /**
     * Stores the manager in the inherited field as is. The no-argument constructor passes a new
     * LandiCommunicationManager.
     */
    public MOBY8500DeviceManager(BaseCommunicationManager manager) {
        communicationManager = manager;
    }

    @Override
    public DeviceType getType() {
        // This type is all that separates this manager from its sibling MOBY managers.
        return DeviceType.MOBY8500;
    }
}
