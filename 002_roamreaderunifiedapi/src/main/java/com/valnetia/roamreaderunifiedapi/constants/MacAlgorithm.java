/*
 * Chosen per call to the MAC compute and verify methods of TransactionManager.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * MAC algorithm for the master/session MAC commands; LandiCommandHelper gives each its byte
 * (Algorithm1 00, Algorithm3 01).
 */
public enum MacAlgorithm {
    Algorithm1,
    Algorithm3
}
