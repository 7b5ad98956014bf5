/*
 * Declares the card-level operations a device manager offers. Every call is asynchronous and
 * returns nothing; the reply comes later as a Parameter-keyed map through the
 * DeviceResponseHandler passed in, with progress messages reported through the same handler.
 * sendCommand is the general form and takes its inputs as a map keyed by Parameter, while the
 * other methods are fixed commands. stopWaitingForMagneticCardSwipe and cancelLastCommand take no
 * handler, so nothing answers them directly.
 */
package com.valnetia.roamreaderunifiedapi;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.APDUResponseType;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.MacAlgorithm;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.PaymentInterface;
import com.valnetia.roamreaderunifiedapi.constants.ScreenIndex;
import com.valnetia.roamreaderunifiedapi.constants.SmartCardType;

import java.util.Map;

/**
 * Card transactions and the card-level commands around them. Each command answers its
 * DeviceResponseHandler.
 */
public interface TransactionManager {

    void sendCommand(Map<Parameter, Object> commandData, DeviceResponseHandler responseHandler);

    void waitForMagneticCardSwipe(DeviceResponseHandler responseHandler);

    void stopWaitingForMagneticCardSwipe();

    void cancelLastCommand();

    /**
     * Same as the overload below but without naming a payment interface; the timeout is a boxed
     * Integer, so a caller can pass null.
     */
    void waitForCardRemoval(Integer cardRemovalTimeout, DeviceResponseHandler responseHandler);

    void waitForCardRemoval(Integer cardRemovalTimeout, PaymentInterface paymentInterface, DeviceResponseHandler responseHandler);

    void waitForInsertion(Integer insertionTimeout, PaymentInterface paymentInterface, DeviceResponseHandler responseHandler);

    void getCardInsertionStatus(DeviceResponseHandler deviceResponseHandler);

    /**
     * The card type narrows which slot the status is asked for, next to the overload above that
     * asks without one.
     */
    void getCardInsertionStatus(SmartCardType cardType, DeviceResponseHandler deviceResponseHandler);

    void getCardPresenceInRFFieldStatus(DeviceResponseHandler deviceResponseHandler);

    void powerUpCard(PaymentInterface paymentInterface, DeviceResponseHandler responseHandler);

    void powerDownCard(PaymentInterface paymentInterface, DeviceResponseHandler responseHandler);

    /**
     * The APDU response type picks a clear or an encrypted answer, and page is a boxed Integer
     * passed with the payment interface the APDU goes to.
     */
    void exchangeAPDU(APDUResponseType apduResponseType, PaymentInterface paymentInterface, Integer page, DeviceResponseHandler responseHandler);

    void readMifareUltraLight(DeviceResponseHandler deviceResponseHandler);

    void displayPredefinedScreen(ScreenIndex screenIndex, LanguageCode languageCode, DeviceResponseHandler responseHandler);

    void computeMacWithMasterSessionEncryption(MacAlgorithm algorithm, String keyLocator, String macData, DeviceResponseHandler responseHandler);

    /**
     * The extra arguments describe an encrypted PAN inside macData: a flag saying whether it is
     * there, its offset and its length.
     */
    void computeMacWithMasterSessionEncryption(MacAlgorithm algorithm, String keyLocator, Boolean isEncryptedPANIncludedInMacData, Integer encryptedPANOffset, Integer encryptedPANLength, String macData, DeviceResponseHandler responseHandler);

    void verifyMacWithMasterSessionEncryption(MacAlgorithm algorithm, String keyLocator, String mac, String macInputData, DeviceResponseHandler responseHandler);

    /**
     * Each Boolean chooses whether a swipe, a chip insertion or a key press may interrupt the VAS
     * session in dual mode, and timeout bounds the wait.
     */
    void startVas(Integer timeout, Boolean canMagneticSwipeEventThatInteruptVASInDualMode, Boolean canChipCardInsertedEventThatInteruptVASInDualMode, Boolean canKeyPressEventThatInteruptVASInDualMode, DeviceResponseHandler responseHandler);
}
