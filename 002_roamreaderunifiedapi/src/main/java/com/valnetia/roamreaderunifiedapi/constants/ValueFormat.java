/*
 * Plain constants, three text formats and BINARY, with no value or behaviour attached.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Format of a tag value: the ALPHA* formats are read as trimmed ASCII text, BINARY stays hex.
 */
public enum ValueFormat {
    ALPHABETIC,
    ALPHANUMERIC,
    ALPHANUMERIC_SPECIALCHARACTERS,
    BINARY
}
