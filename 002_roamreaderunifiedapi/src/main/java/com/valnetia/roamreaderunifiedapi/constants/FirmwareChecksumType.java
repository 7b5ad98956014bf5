/*
 * Has no fields, so the bytes for a checksum request depend only on which constant is passed.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Firmware part a checksum is asked for: StaticSoftware sends FF88090600, any other
 * (DynamicConfiguration) FF88090700 (LandiCommandHelper.getFirmwareChecksumCommand).
 */
public enum FirmwareChecksumType {
    StaticSoftware,
    DynamicConfiguration
}
