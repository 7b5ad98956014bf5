/*
 * Unknown is the only constant, so its ordinal, 0, is the one value this enum can send.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Usage of a session key. The ordinal is sent to the reader (LandiCommandHelper.getLoadSessionKeyCommand),
 * so the order of the constants is data; Unknown also makes the usage flag 00.
 */
public enum KeyUsage {
    Unknown
}
