/*
 * Only the contact slot is defined, with P2 0x00; the constructor stores the byte and getP2
 * returns it unchanged.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Card slot whose insertion status is asked for; getP2() is the P2 byte of FF0100..00
 * (the RF field status uses P2 02, LandiCommandHelper.getCardPresenceInRFFieldStatusCommand).
 */
public enum SmartCardType {
    ICC(0x00);

    private final int p2;

    SmartCardType(int p2) {
        this.p2 = p2;
    }

    public int getP2() {
        return p2;
    }
}
