/*
 * Maps each predefined screen to a fixed index byte, from 0x01 for Welcome up to 0x05 for
 * RemoveCard; getScreenIndex returns it unchanged as an int, never 0.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Predefined screen of the reader; getScreenIndex() is the index byte of FF050002
 * (LandiCommandHelper.displayPredefinedScreensCommand).
 */
public enum ScreenIndex {
    Welcome(0x01),
    PleaseWait(0x02),
    Approved(0x03),
    Declined(0x04),
    RemoveCard(0x05);

    private final int screenIndex;

    ScreenIndex(int screenIndex) {
        this.screenIndex = screenIndex;
    }

    public int getScreenIndex() {
        return screenIndex;
    }
}
