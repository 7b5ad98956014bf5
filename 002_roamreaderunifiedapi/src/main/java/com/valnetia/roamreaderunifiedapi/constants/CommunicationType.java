/*
 * BaseCommunicationManager.getActiveCommunicationType returns one of these, or null when no link
 * is up.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Link a reader is reached over.
 */
public enum CommunicationType {
    AudioJack,
    Bluetooth,
    Usb
}
