package com.valnetia.roamreaderunifiedapi.communicationadapter;

/**
 * How a communication manager opens the link to one kind of reader connection (audio jack,
 * Bluetooth, USB). The device managers only pick one and hand it to open.
 */
public interface ConnectionBehavior {
}
