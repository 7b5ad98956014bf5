/*
 * key is a public final int fixed per constant, 0x00 or 0x01, so callers read it directly instead
 * of relying on ordinal order.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Fields the cardholder keys in; key is the byte of FF8401..00. The reply holds the PAN and the
 * expiry date, then a security code whose length is 0 unless it was asked for
 * (LandiResponseParser.parseManualEntryData).
 */
public enum KeyedData {
    PanAndExpiryDate(0x00),
    PanExpiryDateAndSecurityCode(0x01);

    public final int key;

    KeyedData(int key) {
        this.key = key;
    }
}
