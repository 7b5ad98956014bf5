package com.valnetia.roamreaderunifiedapi.magstripereaders;

import android.content.Context;

import com.valnetia.stubs.SwiperStandIn;

import java.util.Map;

/**
 * The swiper SDK binding the tests register for ServiceLoader: it drives the swiper SDK's stand-in
 * that the test put in standIn.
 */
public class StandInSwiperBinding implements Swiper {

    static SwiperStandIn standIn;

    private final SwiperStandIn swiper = standIn;

    @Override
    public String getApiVersion() {
        return swiper.getApiVersion();
    }

    @Override
    public void start(Context context, final Listener listener) {
        swiper.start(new SwiperStandIn.Events() {
            @Override
            public void onStarted() {
                listener.onStarted();
            }

            @Override
            public void onSwipeDecoded(Map<String, String> decodeData) {
                listener.onSwipeDecoded(decodeData);
            }

            @Override
            public void onSwipeFailed(String reason) {
                listener.onSwipeFailed(reason);
            }

            @Override
            public void onSwipeTimeout() {
                listener.onSwipeTimeout();
            }

            @Override
            public void onSwipeCancelled() {
                listener.onSwipeCancelled();
            }
        });
    }

    @Override
    public void stop() {
        swiper.stop();
    }

    @Override
    public String getVersion() {
        return swiper.getVersion();
    }

    @Override
    public String getKsn() {
        return swiper.getKsn();
    }

    @Override
    public void waitForSwipe(int timeoutInSeconds) {
        swiper.waitForSwipe(timeoutInSeconds);
    }

    @Override
    public void stopWaitingForSwipe() {
        swiper.stopWaitingForSwipe();
    }
}
