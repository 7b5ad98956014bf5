/*
 * Plain constants without fields or methods; each names one kind of EMV reply, from contact and
 * contactless DOL replies to AID lists, magnetic data and VAS.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Kind of reply to an EMV command, kept under Parameter.ResponseType.
 */
public enum ResponseType {
    UNKNOWN,
    CONTACT_AMOUNT_DOL,
    LIST_OF_AIDS,
    MAGNETIC_CARD_DATA,
    APPLE_VAS_RESPONSE,
    CONTACT_QUICK_CHIP_RESPONSE_DOL,
    CONTACTLESS_ONLINE_DOL,
    CONTACTLESS_RESPONSE_DOL,
    CONTACT_RESPONSE_DOL,
    CONTACT_ONLINE_DOL,
    AMOUNT_DOL,
    ONLINE_DOL,
    RESPONSE_DOL,
    MAGSTRIPE_DOL
}
