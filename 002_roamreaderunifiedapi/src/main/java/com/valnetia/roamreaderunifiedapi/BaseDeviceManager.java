/*
 * Gives every device manager an initialized flag, one choice of thread for all callbacks, and
 * ready-made error answers. Responses, progress and status all pass through runOnUiThreadIfSet.
 * Error answers are EnumMaps holding the command, ResponseCode.Error and an ErrorCode. The
 * not-supported display and keypad controls are inner classes that answer every call this way
 * through the enclosing manager. The audio jack helpers add and remove a receiver for headset plug
 * broadcasts.
 */
package com.valnetia.roamreaderunifiedapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.communicationmanager.BaseCommunicationManager;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DisplayTextCharset;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.KeyedData;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * What every device manager shares: the communication manager it sends through, and the delivery
 * of responses, progress and connection status to the app's handlers. These are posted on the main
 * looper when RoamReaderUnifiedAPI.postResponseOnUIThread() is set and the caller is on another
 * thread; otherwise the handler is called at once. A null handler gets nothing.
 */
public abstract class BaseDeviceManager implements DeviceManager {

    /**
     * Set by the constructor of every concrete manager.
     */
    protected BaseCommunicationManager communicationManager;

    /**
     * Set by initialize, cleared by release, and read through isInitialized.
     */
    private boolean initialized;

    /**
     * Marks the manager initialized and hands the application context to the communication
     * manager, which needs it to build its links.
     */
    protected boolean initialize(Context ctx) {
        initialized = true;
        // A manager whose constructor left communicationManager null still initializes, and the
        // method always returns true.
        if (communicationManager != null) {
            communicationManager.setContext(ctx.getApplicationContext());
        }
        return true;
    }

    protected boolean isInitialized() {
        return initialized;
    }

    @Override
    public boolean release() {
        // Only clears the flag, and reports true whatever state the manager was in.
        initialized = false;
        return true;
    }

    protected boolean isUiThread() {
        // A thread without a looper gets null here, so it counts as off the UI thread.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    protected void postRunnableOnUiThread(Runnable runnable) {
        // Creates a new main-looper Handler on each call. The runnable runs later, after the
        // caller returns, even when it is posted from the main thread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Runs the runnable on the main looper when responses are to be posted there and the caller is
     * on another thread; otherwise runs it at once.
     */
    void runOnUiThreadIfSet(Runnable runnable) {
        // On the main thread, or with posting turned off, the runnable runs synchronously, so a
        // handler can be called before the method that triggered it returns.
        if (RoamReaderUnifiedAPI.postResponseOnUIThread() && !isUiThread()) {
            postRunnableOnUiThread(runnable);
        } else {
            runnable.run();
        }
    }

    protected void postResponseOnUiThread(final DeviceResponseHandler handler, final Map<Parameter, Object> response) {
        // A null handler is dropped before anything is queued.
        if (handler == null) {
            return;
        }
        runOnUiThreadIfSet(new Runnable() {
            @Override
            public void run() {
                handler.onResponse(response);
            }
        });
    }

    protected void postProgressOnUiThread(final DeviceResponseHandler handler, final ProgressMessage message, final String additionalMessage) {
        // Follows the same null rule and thread choice as responses.
        if (handler == null) {
            return;
        }
        runOnUiThreadIfSet(new Runnable() {
            @Override
            public void run() {
                handler.onProgress(message, additionalMessage);
            }
        });
    }

    protected void postDeviceStatusOnUiThread(final DeviceStatusHandler handler, final boolean status, final String message) {
        // Unlike the response and progress paths, the null check happens inside the runnable, so a
        // runnable is still posted for a null handler and then does nothing.
        runOnUiThreadIfSet(new Runnable() {
            @Override
            public void run() {
                postDeviceStatusOnStatusHandler(handler, status, message);
            }
        });
    }

    /**
     * true means connected; false means disconnected when there is no message, and an error
     * carrying the message otherwise.
     */
    protected void postDeviceStatusOnStatusHandler(DeviceStatusHandler handler, boolean status, String message) {
        if (handler == null) {
            return;
        }
        // For example, status false with message timeout gives onError(timeout), while false with
        // a null message gives onDisconnected.
        if (status) {
            handler.onConnected();
        } else if (message == null) {
            handler.onDisconnected();
        } else {
            handler.onError(message);
        }
    }

    protected Map<Parameter, Object> createErrorResponseMap(Command command, ErrorCode errorCode) {
        // Builds the map without sending it, for callers that deliver it themselves.
        return errorResponseMap(command, errorCode);
    }

    /**
     * The command is passed as an Object because callers may hand on whatever a request map held
     * under Parameter.Command.
     */
    protected void notifyHandlerOfError(Object command, ErrorCode errorCode, DeviceResponseHandler handler) {
        // Posted through postResponseOnUiThread, so a null handler gets nothing.
        postResponseOnUiThread(handler, errorResponseMap(command, errorCode));
    }

    protected void sendCommandNotSupportedError(Command command, DeviceResponseHandler handler) {
        // For example, Command.ClearDisplay gives a map with Command set to ClearDisplay,
        // ResponseCode set to Error and ErrorCode set to NOT_SUPPORTED_BY_READER.
        notifyHandlerOfError(command, ErrorCode.NOT_SUPPORTED_BY_READER, handler);
    }

    private static Map<Parameter, Object> errorResponseMap(Object command, ErrorCode errorCode) {
        // The EnumMap keeps Parameter keys in declaration order, and the command value may be any
        // Object, null included.
        Map<Parameter, Object> response = new EnumMap<>(Parameter.class);
        response.put(Parameter.Command, command);
        response.put(Parameter.ResponseCode, ResponseCode.Error);
        response.put(Parameter.ErrorCode, errorCode);
        return response;
    }

    /**
     * For readers without a screen: every call is answered with NOT_SUPPORTED_BY_READER.
     */
    protected DisplayControl getNotSupportedDisplayControl() {
        // A new instance on each call; it keeps no state of its own and answers through this
        // manager.
        return new NotSupportedDisplayControl();
    }

    /**
     * For readers without a keypad: every call is answered with NOT_SUPPORTED_BY_READER, and the
     * PIN type stays null.
     */
    protected KeyPadControl getNotSupportedKeyPadControl() {
        return new NotSupportedKeyPadControl();
    }

    protected void registerAudioJackListener(Context context, BroadcastReceiver receiver) {
        // Listens for ACTION_HEADSET_PLUG only. The receiver is meant to be removed later through
        // unregisterAudioJackListener.
        context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }

    protected void unregisterAudioJackListener(Context context, BroadcastReceiver receiver) {
        // Android throws IllegalArgumentException for a receiver that is not registered, so this
        // call must follow registerAudioJackListener.
        context.unregisterReceiver(receiver);
    }

    /**
     * Inner rather than static, so its calls go through the enclosing manager's
     * sendCommandNotSupportedError and its choice of thread.
     */
    private class NotSupportedDisplayControl implements DisplayControl {

        @Override
        public void enableBackLight(boolean enable, DeviceResponseHandler deviceResponseHandler) {
            sendCommandNotSupportedError(Command.EnableBacklight, deviceResponseHandler);
        }

        @Override
        public void clearDisplay(DeviceResponseHandler deviceResponseHandler) {
            sendCommandNotSupportedError(Command.ClearDisplay, deviceResponseHandler);
        }

        @Override
        public void returnToHomeScreen(DeviceResponseHandler deviceResponseHandler) {
            sendCommandNotSupportedError(Command.ReturnToHomeScreen, deviceResponseHandler);
        }

        @Override
        public void writeText(Integer row, Integer col, DisplayTextCharset charset, String text, DeviceResponseHandler deviceResponseHandler) {
            // Both text writers report Command.DisplayText, so a response cannot tell them apart.
            sendCommandNotSupportedError(Command.DisplayText, deviceResponseHandler);
        }

        @Override
        public void writeTextUsingCodeTable(Integer row, Integer col, DisplayTextCharset charset, String text, DeviceResponseHandler deviceResponseHandler) {
            sendCommandNotSupportedError(Command.DisplayText, deviceResponseHandler);
        }

        @Override
        public void showMenuOptions(String title, List<String> buttonTexts, DisplayTextCharset charset, DeviceResponseHandler deviceResponseHandler) {
            sendCommandNotSupportedError(Command.CustomMenuSelection, deviceResponseHandler);
        }

        @Override
        public void changeBackgroundImage(String imageName, DeviceResponseHandler deviceResponseHandler) {
            sendCommandNotSupportedError(Command.ChangeBackgroundImage, deviceResponseHandler);
        }

        @Override
        public void setBacklightControl(Boolean enableOnStartUp, Byte brightNessLevel, DeviceResponseHandler deviceResponseHandler) {
            sendCommandNotSupportedError(Command.SetBacklightControl, deviceResponseHandler);
        }

        @Override
        public void changeBackgroundColor(int redColorValue, int greenColorValue, int blueColorValue, DeviceResponseHandler deviceResponseHandler) {
            sendCommandNotSupportedError(Command.ChangeBackgroundColor, deviceResponseHandler);
        }
    }

    /**
     * Only the methods below are overridden; everything else comes from KeyPadControl unchanged.
     */
    private class NotSupportedKeyPadControl extends KeyPadControl {

        @Override
        public void promptPinTDESBlockWithEncryptedPAN(LanguageCode languageCode, String pinBlockFormat, String keyLocator,
                                                       String cardLast4Digits, String macData, Boolean clearOnlyLastDigitEntered,
                                                       Integer interDigitTimeout, DeviceResponseHandler deviceResponseHandler) {
            // All four PIN prompts report Command.KeyPadControl, whatever their format, key
            // locator or bypass option.
            sendCommandNotSupportedError(Command.KeyPadControl, deviceResponseHandler);
        }

        @Override
        public void promptPinTDESBlockWithEncryptedPAN(LanguageCode languageCode, String pinBlockFormat, String keyLocator,
                                                       String cardLast4Digits, String macData, Boolean clearOnlyLastDigitEntered,
                                                       Integer interDigitTimeout, PinByPassOption pinByPassOption, DeviceResponseHandler deviceResponseHandler) {
            sendCommandNotSupportedError(Command.KeyPadControl, deviceResponseHandler);
        }

        @Override
        public void promptPinMasterSessionKeyWithEncryptedPAN(LanguageCode languageCode, String pinBlockFormat, String keyLocator,
                                                              String cardLast4Digits, Boolean clearOnlyLastDigitEntered,
                                                              Integer interDigitTimeout, DeviceResponseHandler deviceResponseHandler) {
            sendCommandNotSupportedError(Command.KeyPadControl, deviceResponseHandler);
        }

        @Override
        public void promptPinTDESBlockWithOnGuardEncryptedPAN(LanguageCode languageCode, String pinBlockFormat,
                                                              String keyLocator, String macData, Boolean clearOnlyLastDigitEntered,
                                                              Integer interDigitTimeout, PinByPassOption pinByPassOption, DeviceResponseHandler deviceResponseHandler) {
            sendCommandNotSupportedError(Command.KeyPadControl, deviceResponseHandler);
        }

        @Override
        public void collectKeyedCardData(DeviceResponseHandler deviceResponseHandler) {
            sendCommandNotSupportedError(Command.CollectKeyedCardData, deviceResponseHandler);
        }

        @Override
        public void collectKeyedCardData(KeyedData field, DeviceResponseHandler deviceResponseHandler) {
            // The requested field is ignored, and the answer matches the overload without it.
            sendCommandNotSupportedError(Command.CollectKeyedCardData, deviceResponseHandler);
        }

        @Override
        public void collectKeyedCardDataOnGuard(DeviceResponseHandler deviceResponseHandler) {
            sendCommandNotSupportedError(Command.CollectKeyedCardDataOnGuard, deviceResponseHandler);
        }

        @Override
        public void collectKeyedCardDataOnGuard(KeyedData field, DeviceResponseHandler deviceResponseHandler) {
            sendCommandNotSupportedError(Command.CollectKeyedCardDataOnGuard, deviceResponseHandler);
        }

        @Override
        public void collectZipCode(DeviceResponseHandler deviceResponseHandler) {
            sendCommandNotSupportedError(Command.CollectZipCode, deviceResponseHandler);
        }

        @Override
        public void collectTipAmount(DeviceResponseHandler deviceResponseHandler) {
            sendCommandNotSupportedError(Command.CollectTipAmount, deviceResponseHandler);
        }

        @Override
        public void captureKeyPress(Integer timeout, DeviceResponseHandler deviceResponseHandler) {
            // The timeout is ignored, and no key is waited for.
            sendCommandNotSupportedError(Command.CaptureKeyPress, deviceResponseHandler);
        }
    }
}
