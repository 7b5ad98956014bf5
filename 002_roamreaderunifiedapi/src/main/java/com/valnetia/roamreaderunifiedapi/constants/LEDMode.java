/*
 * Has no fields, so each constant's pattern depends only on which constant is passed.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Pattern of one LED. LandiCommandHelper.LEDModeToHexString gives each its 4 bytes: Off
 * "00000000", Blinking "01F401F4", and any other mode (On) the steady pattern "FFFF0000".
 */
public enum LEDMode {
    Off,
    Blinking,
    On
}
