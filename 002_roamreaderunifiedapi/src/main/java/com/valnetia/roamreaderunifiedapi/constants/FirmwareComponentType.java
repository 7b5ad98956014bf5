/*
 * Three components: Overall plus the two parts that FirmwareChecksumType also names.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Firmware component a version is set or read for; LandiCommandHelper gives each its bytes.
 */
public enum FirmwareComponentType {
    Overall,
    StaticSoftware,
    DynamicConfiguration
}
