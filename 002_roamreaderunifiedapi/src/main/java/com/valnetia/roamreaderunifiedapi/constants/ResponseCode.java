/*
 * Plain constants with no fields, so only the constant itself carries the outcome.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Outcome of a command, kept under Parameter.ResponseCode. Suspended: the reader asks for the next
 * part (JSON provisioning chunks).
 */
public enum ResponseCode {
    Success,
    Error,
    Suspended
}
