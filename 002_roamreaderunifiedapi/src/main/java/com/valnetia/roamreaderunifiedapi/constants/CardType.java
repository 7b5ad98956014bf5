/*
 * Three card technologies: magnetic stripe, contact EMV and contactless EMV.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Card technology a reply came from, kept under Parameter.CardType.
 */
public enum CardType {
    MagneticStripe,
    ContactEMV,
    ContactlessEMV
}
