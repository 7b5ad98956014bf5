package com.valnetia.roamreaderunifiedapi.magstripereaders;

import android.content.Context;

import java.util.Map;

/**
 * The audio-jack magstripe swiper as BbposCommunicationManager drives it: the calls it makes on the
 * swiper maker's SDK. An SDK binding implements it and is registered for java.util.ServiceLoader.
 */
public interface Swiper {

    String getApiVersion();

    /**
     * Starts the swiper; the listener then hears onStarted or onStartFailed, and every later event
     * until stop.
     */
    void start(Context context, Listener listener);

    void stop();

    String getVersion();

    String getKsn();

    /**
     * Waits up to the given seconds for a card swipe; the listener hears onSwipeDecoded,
     * onSwipeFailed, onSwipeTimeout or, after stopWaitingForSwipe, onSwipeCancelled.
     */
    void waitForSwipe(int timeoutInSeconds);

    void stopWaitingForSwipe();

    interface Listener {

        void onStarted();

        void onStartFailed(String reason);

        /**
         * The swiper went away (unplugged, audio taken) without stop being called.
         */
        void onStopped(String reason);

        /**
         * The decoded swipe, under the keys packedEncryptedTrack, encTrack, formatID,
         * partialTrack, track1Status, track2Status, ksn, maskedPAN, cardholderName and expiryDate.
         */
        void onSwipeDecoded(Map<String, String> decodeData);

        void onSwipeFailed(String reason);

        void onSwipeTimeout();

        void onSwipeCancelled();
    }
}
