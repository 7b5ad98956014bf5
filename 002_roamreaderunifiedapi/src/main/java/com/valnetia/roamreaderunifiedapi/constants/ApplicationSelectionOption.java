/*
 * Carries no fields, so each constant's byte depends only on which constant it is.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Where the EMV application is selected; LandiCommandHelper gives each its byte (External 00, PinPad 01).
 */
public enum ApplicationSelectionOption {
    External,
    PinPad
}
