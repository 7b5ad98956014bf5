/*
 * Overall states, ICC and RF variants of inserted and removed, and Unknown as the fallback.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Card position reported by the reader (see LandiResponseParser.parseCardInsertionStatusResponse).
 */
public enum CardInsertionStatus {
    FullyInserted,
    FullyRemoved,
    ICCFullyRemoved,
    ICCFullyInserted,
    RFFullyRemoved,
    RFFullyInserted,
    Unknown
}
