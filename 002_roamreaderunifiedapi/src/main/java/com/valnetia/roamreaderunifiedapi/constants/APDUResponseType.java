/*
 * Passed to TransactionManager.exchangeAPDU to pick a clear or an encrypted answer.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * How an APDU answer is returned; LandiCommandHelper gives each its byte (Clear 00, RoamEncryption
 * 01, OnGuardEncryption 02).
 */
public enum APDUResponseType {
    Clear,
    RoamEncryption,
    OnGuardEncryption
}
