/*
 * Drives the reader's screen: backlight, clearing, text at a row and column, menus and background
 * image or color. Every method returns void.
 */
package com.valnetia.roamreaderunifiedapi;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.DisplayTextCharset;

import java.util.List;

/**
 * The reader's screen. Each command answers its DeviceResponseHandler.
 */
public interface DisplayControl {

    void enableBackLight(boolean enable, DeviceResponseHandler deviceResponseHandler);

    void clearDisplay(DeviceResponseHandler deviceResponseHandler);

    void returnToHomeScreen(DeviceResponseHandler deviceResponseHandler);

    /**
     * row and col are boxed Integers, and no range is fixed by the signature.
     */
    void writeText(Integer row, Integer col, DisplayTextCharset charset, String text, DeviceResponseHandler deviceResponseHandler);

    /**
     * Same parameters as writeText above; the two differ only by name.
     */
    void writeTextUsingCodeTable(Integer row, Integer col, DisplayTextCharset charset, String text, DeviceResponseHandler deviceResponseHandler);

    void showMenuOptions(String title, List<String> buttonTexts, DisplayTextCharset charset, DeviceResponseHandler deviceResponseHandler);

    void changeBackgroundImage(String imageName, DeviceResponseHandler deviceResponseHandler);

    void setBacklightControl(Boolean enableOnStartUp, Byte brightNessLevel, DeviceResponseHandler deviceResponseHandler);

    /**
     * The three color channels are primitive ints, so none can be null, but their range is not
     * fixed by the signature.
     */
    void changeBackgroundColor(int redColorValue, int greenColorValue, int blueColorValue, DeviceResponseHandler deviceResponseHandler);
}
