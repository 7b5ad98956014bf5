/*
 * Abstract base that every keypad implementation extends. It declares the commands as abstract
 * methods and holds one piece of state, the PIN type, which subclasses record through setPinType
 * and callers read through getPinType.
 */
package com.valnetia.roamreaderunifiedapi;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.KeyedData;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;

/**
 * The reader's keypad: PIN entry, keyed card data, zip code, tip and single key presses. Each
 * command answers its DeviceResponseHandler. The PIN type of the last PIN prompt tells how its
 * reply is read.
 */
public abstract class KeyPadControl {

    /**
     * The two values setPinType can record, one for each key scheme that the prompt method names
     * carry.
     */
    public enum PIN_TYPE {
        TDES_BLOCK_PIN,
        MASTER_SESSION_PIN
    }

    /**
     * Whether the cardholder may skip the PIN, and with which key.
     */
    public enum PinByPassOption {
        PinByPassOptionDefault,
        PinByPassOptionNotAllowed,
        PinByPassOptionAllowedRedKey,
        PinByPassOptionAllowedEnterKey
    }

    /**
     * Starts as null, Java's default for a reference field, and because it is private it changes
     * only through setPinType.
     */
    private PIN_TYPE pinType;

    /**
     * @return the type of the last PIN prompt, or null before any
     */
    public PIN_TYPE getPinType() {
        return pinType;
    }

    protected void setPinType(PIN_TYPE pinType) {
        // Stores whatever it is given, null included, and replaces any earlier value.
        this.pinType = pinType;
    }

    /**
     * The base form of the TDES prompt; the overload below adds only a PinByPassOption.
     */
    public abstract void promptPinTDESBlockWithEncryptedPAN(LanguageCode languageCode, String pinBlockFormat, String keyLocator,
                                                            String cardLast4Digits, String macData, Boolean clearOnlyLastDigitEntered,
                                                            Integer interDigitTimeout, DeviceResponseHandler deviceResponseHandler);

    public abstract void promptPinTDESBlockWithEncryptedPAN(LanguageCode languageCode, String pinBlockFormat, String keyLocator,
                                                            String cardLast4Digits, String macData, Boolean clearOnlyLastDigitEntered,
                                                            Integer interDigitTimeout, PinByPassOption pinByPassOption, DeviceResponseHandler deviceResponseHandler);

    /**
     * Unlike the TDES prompts, this one takes neither macData nor a bypass option.
     */
    public abstract void promptPinMasterSessionKeyWithEncryptedPAN(LanguageCode languageCode, String pinBlockFormat, String keyLocator,
                                                                   String cardLast4Digits, Boolean clearOnlyLastDigitEntered,
                                                                   Integer interDigitTimeout, DeviceResponseHandler deviceResponseHandler);

    /**
     * The only PIN prompt without cardLast4Digits.
     */
    public abstract void promptPinTDESBlockWithOnGuardEncryptedPAN(LanguageCode languageCode, String pinBlockFormat,
                                                                   String keyLocator, String macData, Boolean clearOnlyLastDigitEntered,
                                                                   Integer interDigitTimeout, PinByPassOption pinByPassOption, DeviceResponseHandler deviceResponseHandler);

    public abstract void collectKeyedCardData(DeviceResponseHandler deviceResponseHandler);

    /**
     * Names one KeyedData field, while the form above names none; the OnGuard pair below follows
     * the same split.
     */
    public abstract void collectKeyedCardData(KeyedData field, DeviceResponseHandler deviceResponseHandler);

    public abstract void collectKeyedCardDataOnGuard(DeviceResponseHandler deviceResponseHandler);

    public abstract void collectKeyedCardDataOnGuard(KeyedData field, DeviceResponseHandler deviceResponseHandler);

    public abstract void collectZipCode(DeviceResponseHandler deviceResponseHandler);

    public abstract void collectTipAmount(DeviceResponseHandler deviceResponseHandler);

    /**
     * timeout is a boxed Integer, so null compiles, and no unit is fixed by the signature.
     */
    public abstract void captureKeyPress(Integer timeout, DeviceResponseHandler deviceResponseHandler);
}
