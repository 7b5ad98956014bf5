/*
 * Declaration order matches the listed bytes, so each constant's ordinal equals its byte.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * VAS mode; LandiCommandHelper gives each its byte (VASOnly 00, DualMode 01, PayOnly 02, SignUp 03, Single 04).
 */
public enum VasMode {
    VASOnly,
    DualMode,
    PayOnly,
    SignUp,
    Single
}
