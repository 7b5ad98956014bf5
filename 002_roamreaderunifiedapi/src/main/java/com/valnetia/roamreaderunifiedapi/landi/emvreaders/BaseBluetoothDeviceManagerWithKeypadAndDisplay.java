/*
 * Adds keypad and display control to a Landi EMV reader. Each public method turns its arguments
 * into a command string, either through LandiCommandHelper or as a hex string built by hand. It
 * wraps that string in a RuaCommand bounded by the inherited mTimeout and executes it on the
 * shared communicationManager, with a ResponseCallback that wraps the caller's handler. The inner
 * classes BaseKeypadControl and BaseDisplayControl are created lazily by the two getters and reach
 * the outer reader's fields directly. Arguments that fail a local check are never sent: an error
 * map is posted on the UI thread instead.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.valnetia.roamreaderunifiedapi.BaseDeviceManager;
import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.communicationmanager.RuaCommand;
import com.valnetia.roamreaderunifiedapi.constants.ApplicationSelectionOption;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DisplayTextCharset;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.KeyedData;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.utils.LandiCommandHelper;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

abstract class BaseBluetoothDeviceManagerWithKeypadAndDisplay extends AbstractLandiEmvReader {

    /**
     * Device-side timeout passed to getKeypadCollectCommand for zip code and tip collection,
     * separate from mTimeout, which bounds the RuaCommand itself. It is private and never
     * reassigned in this class, so both collect commands always carry 60.
     */
    private int collectTimeout = 60;

    @Override
    public DisplayControl getDisplayControl() {
        // Lazily builds the controller into the inherited mDisplayControl. Only the first call
        // creates it, and later calls return the same object.
        if (mDisplayControl == null) {
            mDisplayControl = new BaseDisplayControl(this);
        }
        return mDisplayControl;
    }

    @Override
    public KeyPadControl getKeypadControl() {
        // Same lazy caching as the display getter, using the inherited mKeyPadControl.
        if (mKeyPadControl == null) {
            mKeyPadControl = new BaseKeypadControl(this);
        }
        return mKeyPadControl;
    }

    @Override
    public void setApplicationSelectionFlag(ApplicationSelectionOption option, DeviceResponseHandler deviceResponseHandler) {
        // Sent as is with no local validation, and the option is encoded entirely by the helper.
        // Unlike the keypad prompts, this does not raise canCallCancelWait.
        new RuaCommand(Command.SetApplicationSelectionFlag, LandiCommandHelper.getApplicationSelectionFlagCommand(option), mTimeout)
                .execute(communicationManager, new ResponseCallback(deviceResponseHandler));
    }

    /**
     * Keypad operations for this reader. Every method issues exactly one RuaCommand, or posts a
     * local error, and several mark the reader with canCallCancelWait before sending.
     */
    protected class BaseKeypadControl extends KeyPadControl {
        private final LandiReader reader;

        BaseKeypadControl(LandiReader reader) {
            this.reader = reader;
        }

        @Override
        public void promptPinTDESBlockWithEncryptedPAN(@NonNull LanguageCode languageCode, @NonNull String pinBlockFormat, @NonNull String keyLocator,
                                                       @NonNull String cardLast4Digits, @NonNull String macData, @NonNull Boolean clearOnlyLastDigitEntered,
                                                       @NonNull Integer interDigitTimeout, @NonNull DeviceResponseHandler deviceResponseHandler) {
            // Convenience overload that forwards every argument to the full version, adding
            // PinByPassOptionDefault as the bypass option.
            promptPinTDESBlockWithEncryptedPAN(languageCode, pinBlockFormat, keyLocator, cardLast4Digits, macData, clearOnlyLastDigitEntered, interDigitTimeout, PinByPassOption.PinByPassOptionDefault, deviceResponseHandler);
        }

        @Override
        public void promptPinTDESBlockWithEncryptedPAN(@NonNull LanguageCode languageCode, @NonNull String pinBlockFormat, @NonNull String keyLocator,
                                                       @NonNull String cardLast4Digits, @NonNull String macData, @NonNull Boolean clearOnlyLastDigitEntered,
                                                       @NonNull Integer interDigitTimeout, @NonNull PinByPassOption pinByPassOption, @NonNull DeviceResponseHandler deviceResponseHandler) {
            // Rejects an interDigitTimeout above 0xFFFF and any null or empty pinBlockFormat,
            // keyLocator or cardLast4Digits. For example, 70000 fails while 65535 passes. macData
            // is not checked here.
            if (interDigitTimeout > 0xFFFF || TextUtils.isEmpty(pinBlockFormat) || TextUtils.isEmpty(keyLocator) || TextUtils.isEmpty(cardLast4Digits)) {
                // The error reply names Command.KeyPadControl with ResponseCode.Error and
                // ErrorCode.InvalidParameters. On this path nothing is sent, and neither the PIN
                // type nor canCallCancelWait is changed.
                Map<Parameter, Object> resultMap = new EnumMap<>(Parameter.class);
                resultMap.put(Parameter.Command, Command.KeyPadControl);
                resultMap.put(Parameter.ResponseCode, ResponseCode.Error);
                resultMap.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);

                postResponseOnUiThread(deviceResponseHandler, resultMap);
            } else {
                String promptPinTDESBlockCommand = LandiCommandHelper.getPromptPinTDESBlockWithEncryptedPAN(languageCode, pinBlockFormat, keyLocator, cardLast4Digits, macData, clearOnlyLastDigitEntered, interDigitTimeout, pinByPassOption);
                // The PIN type is recorded on the reader before sending, so it is already set when
                // any response arrives.
                setPinType(KeyPadControl.PIN_TYPE.TDES_BLOCK_PIN);
                // Raised only on the valid path and before execute. A rejected call therefore
                // leaves the flag as it was.
                canCallCancelWait = true;
                new RuaCommand(Command.KeyPadControl, promptPinTDESBlockCommand, mTimeout)
                        .execute(communicationManager, new ResponseCallback(deviceResponseHandler));
            }
        }

        @Override
        public void promptPinMasterSessionKeyWithEncryptedPAN(@NonNull LanguageCode languageCode, @NonNull String pinBlockFormat, @NonNull String keyLocator,
                                                              @NonNull String cardLast4Digits, @NonNull Boolean clearOnlyLastDigitEntered,
                                                              @NonNull Integer interDigitTimeout, @NonNull DeviceResponseHandler deviceResponseHandler) {
            // This variant performs no argument checks, so empty strings or large timeouts reach
            // the helper unchanged. It tags the reader with MASTER_SESSION_PIN rather than
            // TDES_BLOCK_PIN.
            String promptPinMasterSessionKeyCommand = LandiCommandHelper.getPromptPinMasterSessionKeyWithEncryptedPAN(languageCode, pinBlockFormat, keyLocator, cardLast4Digits, clearOnlyLastDigitEntered, interDigitTimeout);
            setPinType(KeyPadControl.PIN_TYPE.MASTER_SESSION_PIN);
            new RuaCommand(Command.KeyPadControl, promptPinMasterSessionKeyCommand, mTimeout).execute(communicationManager, new ResponseCallback(deviceResponseHandler));
            canCallCancelWait = true;
        }

        @Override
        public void promptPinTDESBlockWithOnGuardEncryptedPAN(@NonNull LanguageCode languageCode, @NonNull String pinBlockFormat,
                                                              @NonNull String keyLocator, @NonNull String macData, @NonNull Boolean clearOnlyLastDigitEntered,
                                                              @NonNull Integer interDigitTimeout, @NonNull PinByPassOption pinByPassOption, @NonNull DeviceResponseHandler deviceResponseHandler) {
            // The OnGuard variant takes no cardLast4Digits. The PAN comes from the inherited
            // mOnGuardEncryptedPan, read when the command is built, so only the timeout,
            // pinBlockFormat and keyLocator are checked.
            if (interDigitTimeout > 0xFFFF || TextUtils.isEmpty(pinBlockFormat) || TextUtils.isEmpty(keyLocator)) {
                Map<Parameter, Object> resultMap = new EnumMap<>(Parameter.class);
                resultMap.put(Parameter.Command, Command.KeyPadControl);
                resultMap.put(Parameter.ResponseCode, ResponseCode.Error);
                resultMap.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);

                postResponseOnUiThread(deviceResponseHandler, resultMap);
            } else {
                String onGuardPadControlTDES = LandiCommandHelper.getPromptPinTDESBlockWithOnGuardEncryptedPAN(languageCode, pinBlockFormat, keyLocator, macData, clearOnlyLastDigitEntered, interDigitTimeout, pinByPassOption, mOnGuardEncryptedPan);
                setPinType(KeyPadControl.PIN_TYPE.TDES_BLOCK_PIN);
                canCallCancelWait = true;
                new RuaCommand(Command.KeyPadControl, onGuardPadControlTDES, mTimeout).execute(communicationManager, new ResponseCallback(deviceResponseHandler));
            }
        }

        @Override
        public void collectKeyedCardData(@NonNull DeviceResponseHandler deviceResponseHandler) {
            // The plain keyed-entry collection uses the helper's fixed command string and is
            // tagged CollectKeyedCardData.
            canCallCancelWait = true;
            new RuaCommand(Command.CollectKeyedCardData, LandiCommandHelper.getCollectKeyedCardDataCommand(), mTimeout)
                    .execute(communicationManager, new ResponseCallback(deviceResponseHandler));
        }

        @Override
        public void collectKeyedCardDataOnGuard(@NonNull DeviceResponseHandler deviceResponseHandler) {
            canCallCancelWait = true;
            // Sends the same payload as the non-OnGuard version. Only the Command tag differs, and
            // that tag is what labels the request and its response.
            new RuaCommand(Command.CollectKeyedCardDataOnGuard, LandiCommandHelper.getCollectKeyedCardDataCommand(), mTimeout)
                    .execute(communicationManager, new ResponseCallback(deviceResponseHandler));
        }

        @Override
        public void collectKeyedCardData(@NonNull KeyedData field, @NonNull DeviceResponseHandler deviceResponseHandler) {
            canCallCancelWait = true;
            // Builds the payload by hand as "FF8401", then field.key as uppercase hex padded to
            // two digits, then "00". For example, a key of 10 gives "FF8401" + "0A" + "00" =
            // "FF84010A00".
            StringBuilder sb = new StringBuilder();
            sb.append("FF8401");
            sb.append(String.format("%02X", field.key));
            sb.append("00");
            new RuaCommand(Command.CollectKeyedCardData, sb.toString(), mTimeout).execute(communicationManager, new ResponseCallback(deviceResponseHandler));
        }

        @Override
        public void collectKeyedCardDataOnGuard(@NonNull KeyedData field, @NonNull DeviceResponseHandler deviceResponseHandler) {
            canCallCancelWait = true;
            // Produces the same bytes as the single-field collectKeyedCardData. Only the
            // CollectKeyedCardDataOnGuard tag distinguishes the two.
            StringBuilder sb = new StringBuilder();
            sb.append("FF8401");
            sb.append(String.format("%02X", field.key));
            sb.append("00");
            new RuaCommand(Command.CollectKeyedCardDataOnGuard, sb.toString(), mTimeout).execute(communicationManager, new ResponseCallback(deviceResponseHandler));
        }

        @Override
        public void collectZipCode(@NonNull DeviceResponseHandler deviceResponseHandler) {
            canCallCancelWait = true;
            // The same Command value is both the RuaCommand tag and the helper's input, which
            // keeps the payload and the label consistent. collectTipAmount follows the same
            // pattern.
            Command command = Command.CollectZipCode;
            new RuaCommand(command, LandiCommandHelper.getKeypadCollectCommand(command, collectTimeout), mTimeout)
                    .execute(communicationManager, new ResponseCallback(deviceResponseHandler));
        }

        @Override
        public void collectTipAmount(@NonNull DeviceResponseHandler deviceResponseHandler) {
            canCallCancelWait = true;
            Command command = Command.CollectTipAmount;
            new RuaCommand(command, LandiCommandHelper.getKeypadCollectCommand(command, collectTimeout), mTimeout)
                    .execute(communicationManager, new ResponseCallback(deviceResponseHandler));
        }

        @Override
        public void captureKeyPress(@NonNull Integer timeout, @NonNull DeviceResponseHandler deviceResponseHandler) {
            canCallCancelWait = true;
            // The caller's timeout goes into the payload as the device's key-press wait, with no
            // range check here. mTimeout still bounds the RuaCommand separately.
            new RuaCommand(Command.CaptureKeyPress, LandiCommandHelper.getCaptureKeyPressCommandWithTimeout(timeout), mTimeout)
                    .execute(communicationManager, new ResponseCallback(deviceResponseHandler));
        }

    }

    /**
     * Display operations for this reader. Most are single pass-through commands, and the others
     * validate one argument before sending.
     */
    protected class BaseDisplayControl implements DisplayControl {
        private LandiReader reader;

        public BaseDisplayControl(LandiReader reader) { this.reader = reader; }

        @Override
        public void enableBackLight(boolean enable, @NonNull DeviceResponseHandler deviceResponseHandler) {
            // Pass-through, like clearDisplay and returnToHomeScreen below. None of these raise
            // canCallCancelWait.
            new RuaCommand(Command.EnableBacklight, LandiCommandHelper.getEnableBacklightCommand(enable), mTimeout)
                    .execute(communicationManager, new ResponseCallback(deviceResponseHandler));
        }

        @Override
        public void clearDisplay(@NonNull DeviceResponseHandler deviceResponseHandler) {
            new RuaCommand(Command.ClearDisplay, LandiCommandHelper.getClearDisplayCommand(), mTimeout)
                    .execute(communicationManager, new ResponseCallback(deviceResponseHandler));
        }

        @Override
        public void returnToHomeScreen(@NonNull DeviceResponseHandler deviceResponseHandler) {
            new RuaCommand(Command.ReturnToHomeScreen, LandiCommandHelper.getReturnToHomeScreenCommand(), mTimeout)
                    .execute(communicationManager, new ResponseCallback(deviceResponseHandler));
        }

        @Override
        public void writeText(@NonNull Integer row, @NonNull Integer col, @NonNull DisplayTextCharset charset, @NonNull String text,
                              @NonNull DeviceResponseHandler deviceResponseHandler) {
            // Text is sent only when row and col are present and the charset is not EMVL9. Any
            // other case gets an InvalidParameters error tagged DisplayText. The text itself is
            // not checked.
            if (row != null && col != null && charset != DisplayTextCharset.EMVL9) {
                new RuaCommand(Command.DisplayText, LandiCommandHelper.getWriteTextCommand(row, col, charset, text), mTimeout)
                        .execute(communicationManager, new ResponseCallback(deviceResponseHandler));
            } else {
                Map<Parameter, Object> resultMap = new EnumMap<>(Parameter.class);
                resultMap.put(Parameter.Command, Command.DisplayText);
                resultMap.put(Parameter.ResponseCode, ResponseCode.Error);
                resultMap.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);

                postResponseOnUiThread(deviceResponseHandler, resultMap);
            }
        }

        @Override
        public void writeTextUsingCodeTable(@NonNull Integer row, @NonNull Integer col, @NonNull DisplayTextCharset charset, @NonNull String text, @NonNull DeviceResponseHandler deviceResponseHandler) {
            // Applies the same acceptance rule and error reply as writeText. Only the helper that
            // encodes the text differs.
            if (row != null && col != null && charset != DisplayTextCharset.EMVL9) {
                new RuaCommand(Command.DisplayText, LandiCommandHelper.getWriteTextUsingCodeTableCommand(row, col, charset, text), mTimeout)
                        .execute(communicationManager, new ResponseCallback(deviceResponseHandler));
            } else {
                Map<Parameter, Object> resultMap = new EnumMap<>(Parameter.class);
                resultMap.put(Parameter.Command, Command.DisplayText);
                resultMap.put(Parameter.ResponseCode, ResponseCode.Error);
                resultMap.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);

                postResponseOnUiThread(deviceResponseHandler, resultMap);
            }
        }

        @Override
        public void showMenuOptions(@NonNull String title, @NonNull List<String> buttonTexts, @NonNull DisplayTextCharset charset, @NonNull DeviceResponseHandler deviceResponseHandler) {
            // An empty button list is rejected before anything is sent. The title is not checked.
            if (buttonTexts.size() == 0) {
                Map<Parameter, Object> resultMap = new EnumMap<>(Parameter.class);
                resultMap.put(Parameter.Command, Command.CustomMenuSelection);
                resultMap.put(Parameter.ResponseCode, ResponseCode.Error);
                resultMap.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);

                postResponseOnUiThread(deviceResponseHandler, resultMap);
            } else {
                // The only display method here that raises canCallCancelWait, and it does so only
                // once the menu request is valid.
                canCallCancelWait = true;
                new RuaCommand(Command.CustomMenuSelection, LandiCommandHelper.getCustomMenuSelectionCommand(title, buttonTexts, charset), mTimeout)
                        .execute(communicationManager, new ResponseCallback(deviceResponseHandler));
            }
        }

        @Override
        public void changeBackgroundImage(@NonNull String imageName, @NonNull DeviceResponseHandler deviceResponseHandler) {
            // Only a null imageName is rejected. An empty name is passed to the helper.
            if (imageName == null) {
                Map<Parameter, Object> resultMap = new EnumMap<>(Parameter.class);
                resultMap.put(Parameter.Command, Command.ChangeBackgroundImage);
                resultMap.put(Parameter.ResponseCode, ResponseCode.Error);
                resultMap.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);

                postResponseOnUiThread(deviceResponseHandler, resultMap);
            } else {
                new RuaCommand(Command.ChangeBackgroundImage, LandiCommandHelper.getChangeBackgroundImageCommand(imageName), mTimeout).execute(communicationManager, new ResponseCallback(deviceResponseHandler));
            }
        }

        @Override
        public void setBacklightControl(Boolean enableOnStartUp, Byte brightNessLevel, DeviceResponseHandler deviceResponseHandler) {
            // Accepts brightness from 0x01 to 0x64 inclusive, that is 1 to 100. For example, 50
            // passes while 0 and 101 fail. Byte is signed, so values written as 0x80 to 0xFF are
            // negative and are rejected too.
            if (brightNessLevel >= 0x01 && brightNessLevel <= 0x64) {
                new RuaCommand(Command.SetBacklightControl, LandiCommandHelper.getSetBacklightControlCommand(enableOnStartUp, brightNessLevel), mTimeout).execute(communicationManager, new ResponseCallback(deviceResponseHandler));
            } else {
                // The error reply is tagged SetBacklightControl so the caller can tell which
                // request failed.
                Map<Parameter, Object> resultMap = new EnumMap<>(Parameter.class);
                resultMap.put(Parameter.Command, Command.SetBacklightControl);
                resultMap.put(Parameter.ResponseCode, ResponseCode.Error);
                resultMap.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
                postResponseOnUiThread(deviceResponseHandler, resultMap);
            }
        }

        @Override
        public void changeBackgroundColor(int redColorValue, int greenColorValue, int blueColorValue, @NonNull DeviceResponseHandler deviceResponseHandler) {
            // The red, green and blue values are passed to the helper with no range check here.
            new RuaCommand(Command.ChangeBackgroundColor, LandiCommandHelper.getChangeBackgroundColorCommand(redColorValue, greenColorValue, blueColorValue), mTimeout).execute(communicationManager, new ResponseCallback(deviceResponseHandler));
        }


    }
}
