/*
 * Plain constants with no fields; any byte a command needs is looked up per constant, never stored
 * here.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Card interface a card command addresses; LandiCommandHelper gives each its byte (ICC 00, SAM 01,
 * RF 02, ICC_ISO 03, SAM_ISO 04, MifareRF 05).
 */
public enum PaymentInterface {
    ICC,
    SAM,
    RF,
    ICC_ISO,
    SAM_ISO,
    MifareRF
}
