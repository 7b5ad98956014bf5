/*
 * Builds the hex command strings the card reader accepts, one static method per operation, with no
 * shared state except the log tag. Parameterised builders mostly follow one shape: a fixed header,
 * a length field equal to half the hex data's character count (one or two bytes), the data, and a
 * closing 00. Enum values become fixed byte codes or ordinals, text is converted to hex through
 * HexUtils, and timeouts are padded, clamped or replaced. The key and certificate commands first
 * wrap their fields in a 02 … 03 frame with an LRC from HexUtils. Several builders return null for
 * unsupported input, and none depends on another having been called first.
 */
package com.valnetia.roamreaderunifiedapi.utils;

import android.text.TextUtils;

import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.constants.APDUResponseType;
import com.valnetia.roamreaderunifiedapi.constants.ApplicationSelectionOption;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.DisplayTextCharset;
import com.valnetia.roamreaderunifiedapi.constants.E2EEMode;
import com.valnetia.roamreaderunifiedapi.constants.EMVFormat;
import com.valnetia.roamreaderunifiedapi.constants.EncryptionType;
import com.valnetia.roamreaderunifiedapi.constants.EndPanEncryptionType;
import com.valnetia.roamreaderunifiedapi.constants.FirmwareChecksumType;
import com.valnetia.roamreaderunifiedapi.constants.FirmwareComponentType;
import com.valnetia.roamreaderunifiedapi.constants.KeyUsage;
import com.valnetia.roamreaderunifiedapi.constants.LEDMode;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.MSRFormat;
import com.valnetia.roamreaderunifiedapi.constants.MacAlgorithm;
import com.valnetia.roamreaderunifiedapi.constants.PaddingType;
import com.valnetia.roamreaderunifiedapi.constants.PairingBluetoothMode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.PaymentInterface;
import com.valnetia.roamreaderunifiedapi.constants.ScreenIndex;
import com.valnetia.roamreaderunifiedapi.constants.SmartCardType;
import com.valnetia.roamreaderunifiedapi.constants.VasMode;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.PublicKey;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Command Helper for Landi
 */
public class LandiCommandHelper {

    /**
     * Log tag passed to LogUtils.write by the builders that log their output: DOL configuration,
     * transaction, transaction stop and card removal.
     */
    private final static String TAG = "LandiCommandHelper";

    public static String getE2EECustomConfigCommand() {
        return "FF000B0300";
    }

    public static String getSetE2EECustomConfigCommand(E2EEMode encMode,
                                                       int BinNumber,
                                                       boolean exEncryptionFlag,
                                                       EndPanEncryptionType encPANEnd,
                                                       EncryptionType clearData,
                                                       PaddingType padding,
                                                       MSRFormat msrData,
                                                       EMVFormat emvData) {
        // The fields are joined as decimal text separated by ';', with no separator after the last
        // one. The text is converted to hex and preceded by a two-byte length. Example: BIN 123456
        // with small enum values gives "1;123456;0;2;0;1;0;0", which is 20 characters. If each
        // character becomes one byte, the length field reads 0014.
        StringBuilder sb = Helpers.NewStringBuilder("FF000B");
        StringBuilder sbData = new StringBuilder();
        // Order of the parameters, separated by ';':
        // - E2EE Mode
        // - Bank Identification Number
        // - Extended encryption flag (0 or 1)
        // - End PAN encryption dataset
        // - Clear data to encrypt
        // - Padding
        // - MSR data format split
        // - EMV data format split

        sbData.append(encMode.ordinal()).append(";");
        // encMode above and the clear-data, padding, MSR and EMV fields below use ordinal().
        // Reordering or inserting constants in those enums therefore changes the values sent. The
        // end-PAN field uses the enum's value field instead, so constant order does not affect it.
        sbData.append(BinNumber).append(";");
        sbData.append(exEncryptionFlag ? 1 : 0).append(";");
        sbData.append(encPANEnd.value).append(";");
        sbData.append(clearData.ordinal()).append(";");
        sbData.append(padding.ordinal()).append(";");
        sbData.append(msrData.ordinal()).append(";");
        sbData.append(emvData.ordinal());

        String strData = HexUtils.convertASCII2HexaDecimal(sbData.toString());
        // Two hex characters make one byte, so halving the hex length gives the byte count that
        // the four-digit length field carries.
        Integer length = strData.length() / 2;
        sb.append(String.format("%04X%s00", length, strData));
        return sb.toString();
    }

    public static String resetE2EECustomConfigCommand() {
        // The zero length is formatted as one byte, giving "FF000B010000" in every call.
        StringBuilder sb = new StringBuilder("FF000B01");
        Integer length = 0;
        sb.append(String.format("%02X00", length));
        return sb.toString();
    }

    public static String getE2EEObfuscationLevelCommand(int obfuscationLevel) {
        StringBuilder sb = new StringBuilder("FF000B02");
        StringBuilder sbTemp;
        sbTemp = new StringBuilder();
        // The level is formatted as at least two hex digits and the length byte is fixed at 1.
        // Example: level 3 gives "FF000B02010300".
        sbTemp.append(String.format("%02X", obfuscationLevel));
        Integer length = 1;
        sb.append(String.format("%02X%s00", length, sbTemp));
        return sb.toString();
    }

    /**
     * Destroy the current configuration of the device.
     *
     * @return String formatted command
     */
    public static String getDestroyDeviceConfigCommand() {
        return "FF810900000000";
    }

    /**
     * Power-off the device.
     *
     * @return String formatted command
     */
    public static String getTurnOffDeviceCommand() {
        return "FF00000100";
    }

    /**
     * Change current background picture
     *
     * @param fileName string
     * @return command string
     */
    public static String getChangeBackgroundImageCommand(String fileName) {
        // The file name is converted to hex and preceded by a one-byte length, half the hex
        // length, formatted by Helpers.Int16ToHexString. Example: a hex name of 24 characters
        // gives length 0C.
        StringBuilder sb = Helpers.NewStringBuilder("FF050004");
        String fileString = Helpers.StringToHexString(fileName);
        Helpers.AppendString(sb, Helpers.Int16ToHexString(Helpers.StringLength(fileString) / 2));
        Helpers.AppendString(sb, fileString);
        Helpers.AppendString(sb, "00");
        return Helpers.StringBuilderToString(sb);
    }

    /**
     * Get RKI error code
     *
     * @return "FF89000100"
     */
    public static String getGetRKIErrorCodeCommand() {
        return "FF89000100";
    }

    /**
     * Read module info
     *
     * @return "FF00010200"
     */
    public static String getReadModuleVersionCommand() {
        return "FF00010200";
    }

    /**
     * Get system counters
     */
    public static String getGetSystemCounterCommand() {
        return "FF88010000";
    }

    /**
     * set led mode string to led status string
     *
     * @param mode : LED mode
     * @return string
     */
    public static String LEDModeToHexString(LEDMode mode) {
        // Maps each LED mode to a fixed four-byte pattern. Any mode other than Off and Blinking
        // falls to the default pattern, so a new LEDMode constant gets that pattern unless a case
        // is added.
        switch (mode) {
            case Off:
                return "00000000";
            case Blinking:
                return "01F401F4";
            default:
                return "FFFF0000";
        }
    }

    /**
     * Control leds
     *
     * @return hex string of command
     */
    public static String getLedControlCommand(LEDMode blue, LEDMode yellow, LEDMode green, LEDMode red) {
        // The four patterns are appended in blue, yellow, green, red order after a header that
        // does not depend on the modes. The data is therefore always 16 bytes, and each pattern
        // must stay four bytes long.
        StringBuilder sb = Helpers.NewStringBuilder("FF0A010210");
        Helpers.AppendString(sb, LEDModeToHexString(blue));
        Helpers.AppendString(sb, LEDModeToHexString(yellow));
        Helpers.AppendString(sb, LEDModeToHexString(green));
        Helpers.AppendString(sb, LEDModeToHexString(red));
        Helpers.AppendString(sb, "00");
        return Helpers.StringBuilderToString(sb);
    }

    /**
     * Get battery info.
     *
     * @return "FF8800020000"
     */
    public static String getGetBatteryInfoCommand() {
        return "FF8800020000";
    }

    /**
     * Get battery status.
     *
     * @return "FF88000000"
     */
    public static String getBatteryStatusCommand() {
        return "FF88000000";
    }

    /**
     * Get device statistics
     */
    public static String getDeviceStatisticsCommand() {
        // Returns the same string as getGetSystemCounterCommand.
        return "FF88010000";
    }

    /**
     * RETRIEVES APPLICATION VERSION COMMAND
     * <p/>
     * For use with these commands: Retrieve Application Version
     * To Get the Application Version the correspondent command must be specified.
     *
     * @return String
     */
    public static String getReadVersionCommand() {
        return "FF00010000";
    }

    /**
     * Reset Reader
     * PARAM: None
     *
     * @return string
     */
    public static String getResetReaderCommand() {
        return "FF00000000";
    }

    /**
     * Read capabilities
     */
    public static String getReadCapabilitiesCommand() {
        return "FF00020000";
    }

    /**
     * GENERATES AUDIO FEEDBACK COMMAND
     * To executes a Beep Generation command the correspondent command must be specified.
     *
     * @return String
     */
    public static String getGenerateBeepCommand() {
        return "FF0A000000";
    }

    /**
     * RETRIEVING KSN COMMAND
     * For use with these commands: Retrieve KSN
     * To Retrieve the Key Serial Number, a command must be specified.
     *
     * @param keyLocationIndex
     *                    the key locator
     * @return String
     */
    public static String getRetrieveKSNCommand(Integer keyLocationIndex) {
        // The data length is fixed at 8 bytes: three zero bytes, the index as one byte, then four
        // zero bytes. A null or negative index becomes 0. Example: index 2 gives FF8500050008,
        // then 00000002, then 00000000, then 00.
        StringBuilder sb = new StringBuilder();
        sb.append("FF850005");
        Integer length = 0x0008;
        sb.append(String.format("%04X", length));
        if (keyLocationIndex == null || keyLocationIndex < 0) {
            keyLocationIndex = 0;
        }
        sb.append(String.format("000000%02X", keyLocationIndex));
        sb.append("00000000");
        sb.append("00");

        return sb.toString();
    }

    /**
     * REVOKE PUBLIC KEY COMMAND
     * For use with these commands: Revoke Public Key
     * To revoke a public key a command must be specified with the RID and CA Public Key Index.
     *
     * @return String
     */
    public static String getRevokePublicKeyCommand(PublicKey publicKey) {
        StringBuilder sb = new StringBuilder();
        StringBuilder revokeData = new StringBuilder();
        // The RID and the CA public-key index are concatenated exactly as the PublicKey getters
        // return them, so both must already be hex. The two-byte length is half the combined
        // character count. Example: a 10-character RID and a 2-character index give 0006.
        revokeData.append(publicKey.getRID()).append(publicKey.getCAPublicKeyIndex());
        sb.append("FF810300");
        Integer length = revokeData.length() / 2;
        sb.append(String.format("%04X", length));
        sb.append(revokeData);
        sb.append("00");
        return sb.toString();
    }

    /**
     * BLUETOOTH PAIRING COMMAND
     * To enable the Bluetooth pairing the Bluetooth Pairing Mode must be specified as a parameter
     * of the command.
     *
     * @param mode        Bluetooth pairing mode
     * @param codePintStr user code PIN
     *
     * @return String
     */
    public static String getBluetoothPairingCommand(PairingBluetoothMode mode, String codePintStr) {
        StringBuilder sb = new StringBuilder();
        sb.append("FF8806");
        Integer pairingMode = mode.value;
        sb.append(String.format("%02X", pairingMode));
        if (mode.codePinManagement) {
            // The tail depends on the mode and the PIN. With PIN management and a non-empty PIN,
            // "0501" precedes the PIN's hex. With management but a null or empty PIN, "0100" is
            // sent. Without management, a single 00 follows the mode byte. Every form then gets
            // the closing 00.
            if (codePintStr != null && codePintStr.length() > 0) {
                sb.append("0501");
                sb.append(HexUtils.convertASCII2HexaDecimal(codePintStr));
            } else {
                sb.append("0100");
            }
        } else {
            sb.append("00");
        }
        sb.append("00");

        return sb.toString();
    }


    public static String getConfigureDOLListCommand(Command command, List<Parameter> tagInfos) {
        StringBuilder result = new StringBuilder();
        StringBuilder dolData = new StringBuilder();
        result.append("FF8107");

        // Null entries are skipped. Each entry is its tag hex followed by a one-byte maximum
        // length. Any maximum above 255 is written as FF, so 300 becomes FF while 200 becomes C8.
        for (Parameter tagInfo : tagInfos) {
            if (tagInfo != null) {
                dolData.append(tagInfo.getTagString());
                if (tagInfo.getMaxLength() > 255) {
                    dolData.append("FF");
                } else {
                    Integer maxLength = tagInfo.getMaxLength();
                    dolData.append(String.format("%02X", maxLength));
                }
            }
        }

        // The selector byte is chosen after the tag loop, so an unsupported command still walks
        // the whole list before returning null. Callers must handle the null.
        switch (command) {
            case ConfigureAmountDOLData:
                result.append("00"); // Amount DOL
                break;
            case ConfigureOnlineDOLData:
                result.append("01"); // Online DOL
                break;
            case ConfigureResponseDOLData:
                result.append("02"); // Response DOL
                break;
            case ConfigureContactlessResponseDOLData:
                result.append("03"); // Contactless Response DOL
                break;
            case ConfigureContactlessOnlineDOLData:
                result.append("04"); // Contactless Online DOL
                break;
            case ConfigureMagStripeDOL:
                result.append("05");
                break;
            default:
                return null;
        }

        // The two-byte length covers all tag/length pairs. Example: three entries with 4-character
        // tags take 3 × 3 = 9 bytes, written 0009.
        Integer dolLength = dolData.length() / 2;
        result.append(String.format("%04X", dolLength));
        result.append(dolData);
        result.append("00");
        LogUtils.write(TAG, "getConfigureDOLListCommand::" + result.toString());
        return result.toString();
    }

    public static String getClearAIDsListCommand() {
        return "FF810100000000";
    }

    public static String getSubmitAIDListCommand(Command commandId, List<ApplicationIdentifier> aidList) {
        StringBuilder aidcommand = new StringBuilder();
        StringBuilder aidCommandLength = new StringBuilder();
        aidcommand.append("FF8100");
        // Contactless lists use selector 02 and TLV-data lists use 03. Every other command uses
        // 00.
        if (commandId == Command.SubmitContactlessAIDsList) {
            aidcommand.append("02");
        } else if (commandId == Command.SubmitAIDsWithTLVDataList) {
            aidcommand.append("03");
        } else {
            aidcommand.append("00");
        }

        // The entry count goes first as one byte. The two-byte length covers that count byte plus
        // every formatted AID. Example: two entries of 20 and 24 hex characters give (2 + 20 + 24)
        // / 2 = 23, written 0017. A null list throws at size().
        Integer aidListSize = aidList.size();
        aidCommandLength.append(String.format("%02X", aidListSize));
        for (ApplicationIdentifier aidInfo : aidList) {
            aidCommandLength.append(aidInfo.getFormattedString());
        }

        Integer length = aidCommandLength.length() / 2;
        aidcommand.append(String.format("%04X", length));
        aidcommand.append(aidCommandLength);
        aidcommand.append("00");

        return aidcommand.toString();
    }

    public static String getClearPubliKeysCommand() {
        return "FF810400000000";
    }

    /**
     * Submit Public Key List: Submit one public key at a time to the device
     *
     * @param publicKey
     * @return String to submit
     */
    public static String getSubmitPublicKeyListCommand(PublicKey publicKey) {
        StringBuilder keyCommandDict = new StringBuilder();
        // One key goes in each command. The key's formatted string from PublicKey is sent
        // unchanged behind a two-byte length.
        String keyHexString = publicKey.getFormattedString();
        keyCommandDict.append("FF810200");
        Integer length = keyHexString.length() / 2;
        keyCommandDict.append(String.format("%04X", length));
        keyCommandDict.append(keyHexString);
        keyCommandDict.append("00");
        return keyCommandDict.toString();
    }

    public static String getLoadSessionKeyCommand(int keyType, String keyLocator,
                                                  String masterKeyLocator, String keyData,
                                                  String cv, String ksn) {
        // Keeps the cv argument and sets the usage to KeyUsage.Unknown, which makes the usage flag
        // 00.
        return getLoadSessionKeyCommand(keyType, KeyUsage.Unknown, keyLocator, masterKeyLocator, keyData, cv, ksn);
    }

    public static String getLoadSessionKeyCommand(int keyType, KeyUsage keyUsage, String keyLocator,
                                                  String masterKeyLocator, String keyData,
                                                  String ksn) {
        // Passes an empty cv, which reaches the payload only when keyType is non-zero.
        return getLoadSessionKeyCommand(keyType, keyUsage, keyLocator, masterKeyLocator, keyData, "", ksn);
    }

    public static String getLoadSessionKeyCommand(int keyType, KeyUsage keyUsage, String keyLocator,
                                                  String masterKeyLocator, String keyData,
                                                  String cv, String ksn) {
        StringBuilder commandDict = new StringBuilder();
        commandDict.append("FF8701");
        // The flag is 00 only for KeyUsage.Unknown and 01 for every other usage. The ordinal of
        // keyUsage follows as one byte, so reordering KeyUsage changes the value sent.
        String usageFlag = "00";
        if (keyUsage == KeyUsage.Unknown) {
            usageFlag = "00";
        } else {
            usageFlag = "01";
        }
        // TextUtils.isEmpty treats null and "" alike, so both fall back to a four-byte zero KSN.
        if (TextUtils.isEmpty(ksn)) {
            ksn = "00000000";
        }
        // The payload order is: key locator, usage flag, usage ordinal, two zero bytes, master key
        // locator, four zero bytes, key data, cv (left out when keyType is 0), then KSN. Every
        // string part must already be hex.
        String strData = String.format("%s%s%02X0000%s00000000%s%s%s", keyLocator,
                usageFlag, keyUsage.ordinal(),
                masterKeyLocator, keyData,
                keyType == 0 ? "" : cv,
                ksn);
        Integer keyUsageInt = keyType;
        Integer length = strData.length() / 2;

        // keyType is written as one byte before the two-byte length, so it sits in the header
        // rather than in the counted payload.
        commandDict.append(String.format("%02X%04X%s00", keyUsageInt, length, strData));

        return commandDict.toString();
    }

    public static String getEnergySaverModeTimeCommand(int timeout) {
        // Timeouts up to 255 use a one-byte value after length 01, and larger ones use two bytes
        // after length 02. Example: 60 gives FF88040001 3C 00, and 300 gives FF88040002 012C 00.
        if (timeout > 255) {
            return String.format("FF88040002%04X00", timeout);
        } else {
            return String.format("FF88040001%02X00", timeout);
        }
    }

    public static String getShutDownModeTimeCommand(int timeout) {
        // Splits at 255 in the same way as the energy-saver builder, with a different selector
        // byte. Example: 600 gives 0258 behind length 02.
        if (timeout > 255) {
            return String.format("FF88040102%04X00", timeout);
        } else {
            return String.format("FF88040101%02X00", timeout);
        }
    }

    /**
     * Enable/Disable Contactless Card: once disabled, you will need to enable it again to use it
     *
     * @param enable boolean
     * @return command string
     */
    public static String getEnableContactlessCommand(boolean enable) {
        StringBuilder command = new StringBuilder();
        command.append("FF8802");
        if (enable) {
            command.append("01"); // Enable
        } else {
            command.append("00"); // Disable
        }
        command.append("00");
        return command.toString();
    }

    /**
     * Read Key Mapping Info
     *
     * @return "FF870000000330303000"
     */
    public static String getReadKeyMappingInfoCommand() {
        StringBuilder commandDict = new StringBuilder();
        commandDict.append("FF8700000003303030");
        commandDict.append("00");
        return commandDict.toString();
    }

    /**
     * Read version information for the certificate files
     *
     * @return "FF88050000"
     */
    public static String getReadCertificateFilesVersionCommand() {
        StringBuilder commandDict = new StringBuilder();
        commandDict.append("FF88050000");
        return commandDict.toString();
    }

    /**
     * Enable Remote Key Injection (RKI) mode.
     *
     * @return "FF89000000"
     */
    public static String getEnableRkiModeCommand() {
        StringBuilder commandDict = new StringBuilder();
        commandDict.append("FF89000000");
        return commandDict.toString();
    }

    /**
     * Get the checksum of a specific image.
     *
     * @param type FirmwareChecksumType
     * @return "FF88090600" if staticSoftware
     * "FF88090700" otherwise
     */
    public static String getFirmwareChecksumCommand(FirmwareChecksumType type) {
        // Only StaticSoftware selects the first form; every other FirmwareChecksumType gets the
        // second.
        if (type == FirmwareChecksumType.StaticSoftware) {
            return "FF88090600";
        } else {
            return "FF88090700";
        }
    }

    /**
     * Enable firmware update.
     *
     * @return "FF89020000"
     */
    public static String getEnableFirmwareUpdateCommand() {
        return "FF89020000";
    }

    /**
     * This command enables/disables different beeps of the device.
     *
     * @param disableReadMagneticCardBeep  true/false
     * @param disableRemoveCardBeep        true/false
     * @param disableEMVStartTransactionBeep true/false
     * @return Command String
     */
    public static String getConfigureBeepCommand(Boolean disableReadMagneticCardBeep, Boolean disableRemoveCardBeep, Boolean disableEMVStartTransactionBeep) {
        String command = "FF88070001";
        // Each true flag sets one bit: read-magnetic-card sets 8, remove-card sets 4, EMV start
        // sets 2, and bit 1 is never set. All three true gives 0E; only remove-card gives 04. A
        // null Boolean throws NullPointerException when unboxed.
        Integer dataFlag = 0;
        if (disableReadMagneticCardBeep)
            dataFlag |= 8;
        if (disableRemoveCardBeep)
            dataFlag |= 4;
        if (disableEMVStartTransactionBeep)
            dataFlag |= 2;
        command += String.format("%02X", dataFlag);
        command += "00";
        return command;
    }

    /**
     * SET FIRMWARE VERSION COMMAND
     * Use this command to set a new firmware version for the firmware or one of the firmware components.
     *
     * @param component FirmwareComponentType
     * @param version   string value, padded with spaces to 10 characters when shorter.
     * @return Command String
     */
    public static String getSetFirmwareVersionCommand(FirmwareComponentType component, String version) {
        StringBuilder command = new StringBuilder();
        command.append("FF8809");
        // There is no default case, so a component outside the three adds no selector byte.
        switch (component) {
            case Overall:
                command.append("00");
                break;
            case StaticSoftware:
                command.append("01");
                break;
            case DynamicConfiguration:
                command.append("02");
                break;
        }
        String versionHex = HexUtils.convertASCII2HexaDecimal(version);
        // Versions shorter than 10 characters are declared as 10 bytes and padded with "20" once
        // per missing character, counted from version.length(). Example: "1.2.3" has 5 characters
        // and gets five pads. Versions of 10 or more characters carry their own one-byte length
        // instead. version.length() needs a non-null version.
        if (version.length() < 10) {
            command.append("0A");
            command.append(versionHex);
            Integer counter = 10 - version.length();
            for (Integer i = 0; i < counter; i++)
                command.append("20");
        } else {
            Integer length = versionHex.length() / 2;
            command.append(String.format("%02X", length));
            command.append(versionHex);
        }
        command.append("00");
        return command.toString();
    }

    /**
     * GET FIRMWARE VERSION COMMAND
     * Use this command to get a specific active firmware version - for the firmware or one of the
     * firmware components.
     *
     * @param component FirmwareComponentType
     * @return Command String
     */
    public static String getGetFirmwareVersionCommand(FirmwareComponentType component) {
        StringBuilder command = new StringBuilder();
        command.append("FF8809");
        // Uses selectors 03, 04 and 05 for the components that the set builder codes as 00, 01 and
        // 02. No payload follows, and an unlisted component adds no selector.
        switch (component) {
            case Overall:
                command.append("03");
                break;
            case StaticSoftware:
                command.append("04");
                break;
            case DynamicConfiguration:
                command.append("05");
                break;
        }
        command.append("00");
        return command.toString();
    }

    /**
     * APPLICATION SELECTION FLAG COMMAND
     * <p/>
     * For use with these commands: Application Selection
     * To Set the Application Selection Flag a command must be specified.
     */
    public static String getApplicationSelectionFlagCommand(ApplicationSelectionOption applicationSelectionOption) {
        StringBuilder commandDict = new StringBuilder();
        commandDict.append("FF8105");
        // There is no default, so an option other than External or PinPad adds no selector byte
        // before the fixed tail.
        switch (applicationSelectionOption) {
            case External:
                commandDict.append("00");
                break;
            case PinPad:
                commandDict.append("01");
                break;
        }
        commandDict.append("0000");
        commandDict.append("00");
        return commandDict.toString();
    }

    public static String getBatteryLevelWithChargingStatusCommand() {
        StringBuilder command = new StringBuilder();
        command.append("FF88000100");
        return command.toString();
    }

    /**
     * READ MAG STRIPE COMMAND
     * For use with these commands: Read Magnetic Stripe Data
     * To readMagneticStripeData a command must be specified.
     *
     * @return FF03020003 FFFF 0000
     */
    public static String getReadMagStripeCommand() {
        return "FF03020003FFFF0000";
    }

    public static String getTransactionCommand(DeviceType deviceType, Map<Parameter, Object> parameters) {
        // The command id is read from the same map, so callers put Parameter.Command alongside the
        // tag values. The loop below leaves Command and P2Field out of the TLV data.
        Command commandId = (Command) parameters.get(Parameter.Command);
        StringBuilder commandDict = new StringBuilder();
        StringBuilder transactionData = new StringBuilder();
        String p2Field = "00";
        LogUtils.write(TAG, String.format("input parameters for::%s::%s", commandId, parameters.keySet().toString()));
        if (parameters.containsKey(Parameter.P2Field) && parameters.get(Parameter.P2Field) != null) {
            // The P2Field value's toString() is used unchanged, so it must be two hex characters.
            // When the entry is absent or null, 00 is kept.
            p2Field = parameters.get(Parameter.P2Field).toString();
        }
        // A null command makes this switch throw NullPointerException. Any command other than the
        // five listed returns null. P2Field is used only for the two start commands; the others
        // carry a fixed 00.
        switch (commandId) {
            case EMVStartTransaction:
            case StartMagStripeTransaction:
                commandDict.append("FF8110").append(p2Field);
                break;
            case EMVTransactionData:
            case EMVContinueOnlineStartTransaction:
                commandDict.append("FF811300");
                break;
            case EMVCompleteTransaction:
                commandDict.append("FF811500");
                // For RP350x only: if the online result is "01" and no authorization code was
                // given, a fixed code is inserted. A response code of "3130" is replaced with
                // "3030". Both writes change the caller's map, which must therefore be mutable.
                // They happen before the TLV loop, so the new values are encoded.
                if (deviceType == DeviceType.RP350x) {
                    if (parameters.containsKey(Parameter.ResultofOnlineProcess) &&
                            parameters.get(Parameter.ResultofOnlineProcess).equals("01") &&
                            !parameters.containsKey(Parameter.AuthorizationCode)) {
                        parameters.put(Parameter.AuthorizationCode, "123456");
                    }
                }
                if (deviceType == DeviceType.RP350x &&
                        parameters.containsKey(Parameter.AuthorizationResponseCode) &&
                        parameters.get(Parameter.AuthorizationResponseCode).equals("3130")) {
                    parameters.put(Parameter.AuthorizationResponseCode, "3030");
                }
                break;
            default:
                return null;
        }
        // TLV order follows the map's key iteration order: an EnumMap or LinkedHashMap gives a
        // predictable order, while a HashMap does not. Each value's toString() must be hex. Its
        // length is one byte up to 255 and two bytes above. Example: "000000001000" (12
        // characters) gets length 06.
        for (Parameter tag : parameters.keySet()) {
            Object value = parameters.get(tag);
            if (tag != null && tag != Parameter.Command && tag != Parameter.P2Field && value != null) {
                transactionData.append(tag.getTagString());
                Integer tagDataLength = value.toString().length() / 2;
                if (tagDataLength > 255) {
                    transactionData.append(String.format("%04X", tagDataLength));
                } else {
                    transactionData.append(String.format("%02X", tagDataLength));
                }
                transactionData.append(value);
            }
        }

        // The outer two-byte length covers all TLVs. A map holding only Command and P2Field gives
        // 0000.
        Integer length = transactionData.length() / 2;
        commandDict.append(String.format("%04X", length));
        commandDict.append(transactionData);
        commandDict.append("00");
        LogUtils.write(TAG, "getTransactionCommand::" + commandId.toString() + "::" + commandDict.toString());
        return commandDict.toString();
    }

    public static String getEncryptedDataStatusCommand() {
        StringBuilder commandDict = new StringBuilder();
        commandDict.append("FF84000000");
        return commandDict.toString();
    }

    public static String getFinalAppSelectionCommand(Map<Parameter, Object> parameters) {
        // The AID is cast from the map and must be a hex String. If it is absent, aid.length()
        // throws NullPointerException. Example: a 14-character AID gives length 0007.
        String aid = (String) parameters.get(Parameter.ApplicationIdentifier);
        StringBuilder command = new StringBuilder();
        command.append("FF811200");
        Integer aidLegnth = aid.length() / 2;
        command.append(String.format("%04X", aidLegnth));
        command.append(aid);
        command.append("00");
        return command.toString();
    }

    public static String getTransactionStopCommand(Map<Parameter, Object> parameters) {
        StringBuilder baseCommand = new StringBuilder();
        StringBuilder tlvData = new StringBuilder();

        baseCommand.append("FF811600");


        // Only Parameter.Command is skipped here, so a P2Field entry is encoded as a TLV. A value
        // switches to a two-byte length above 127 bytes, not above 255. Example: a 300-character
        // value is 150 bytes and gets 0096, while a 200-character value gets 64.
        for (Parameter key : parameters.keySet()) {
            Object value = parameters.get(key);
            if (key != null && key != Parameter.Command && value != null) {
                tlvData.append(key.getTagString());
                int length = value.toString().length() / 2;
                if (length > 127) {
                    tlvData.append(String.format("%04X", length));
                } else {
                    tlvData.append(String.format("%02X", length));
                }
                tlvData.append(value);
            }
        }

        Integer length = tlvData.length() / 2;
        baseCommand.append(String.format("%04X", length));
        // An empty TLV set leaves length 0000, and the command ends right after it.
        if (tlvData.length() > 0) {
            baseCommand.append(tlvData);
        }
        baseCommand.append("00");
        LogUtils.write(TAG, "getTransactionStopCommand::" + baseCommand.toString());
        return baseCommand.toString();
    }

    public static String getResumeTransactionCommand() {
        return "FF811700000000";
    }

    public static String getWaitForCardRemovalCommand(int timeout, PaymentInterface paymentInterface) {
        // A zero timeout becomes 0xFFFF, written FFFF; other values go in as two bytes, so 30
        // gives 001E. Unlisted interfaces fall back to code 00, including ICC_ISO and SAM_ISO,
        // which only getPowerCardCommand codes.
        if (timeout == 0) {
            timeout = 0xFFFF;
        }
        StringBuffer command = new StringBuffer();
        command.append("FF0102");
        switch (paymentInterface) {

            case ICC:
                command.append("00");
                break;

            case SAM:
                command.append("01");
                break;

            case RF:
                command.append("02");
                break;

            case MifareRF:
                command.append("05");
                break;
            default:
                command.append("00");
                break;
        }
        command.append("02");
        command.append(String.format("%04X", timeout));
        command.append("00");
        LogUtils.write(TAG, "getWaitForCardRemovalCommand::" + command.toString());
        return command.toString();
    }

    public static String getCollectKeyedCardDataCommand() {
        return "FF84010000";
    }

    public static String getBootCommand() {
        return "F6000A8044DD5AA500FF0000001903";
    }

    public static String getKeypadCollectCommand(Command command, int timeout) {
        // Only zip code and tip amount have a prompt; other commands return null. A negative
        // timeout also returns null, but only after the prompt has been chosen.
        StringBuilder builder = new StringBuilder("FF880300");
        String message;
        switch (command) {
            case CollectZipCode:
                message = HexUtils.convertASCII2HexaDecimal("ENTER_INFO_ZIPCODE");
                break;
            case CollectTipAmount:
                message = HexUtils.convertASCII2HexaDecimal("ENTER_TIP_AMOUNT");
                break;
            default:
                return null;
        }
        if (timeout < 0) {
            return null;
        }
        // The timeout is taken in seconds, multiplied by 1000 and capped at 0xFFFF. Example: 30
        // gives 30000, written 7530; 70 gives 70000, capped to FFFF. The one-byte length adds the
        // two timeout bytes to the prompt's bytes.
        String timeoutParam = String.format("%04X", Math.min(timeout * 1000, 0xFFFF));
        Integer length = timeoutParam.length() / 2 + message.length() / 2;
        builder.append(String.format("%02X", length)).append(timeoutParam).append(message).append("00");
        return builder.toString();
    }

    public static String getCaptureKeyPressCommandWithTimeout(Integer timeout) {
        // Negative timeouts return null, and values above 65535 are clamped, so the value is
        // always four hex digits. Example: 1000 gives 03E8. A null timeout throws on unboxing.
        StringBuilder builder = new StringBuilder("FF09000002");
        if (timeout < 0) {
            return null;
        }
        if (timeout > 65535) timeout = 65535;
        builder.append(String.format("%04X", timeout)).append("00");
        return builder.toString();
    }

    public static String getReadVersionCommandExt() {
        StringBuilder commandDict = new StringBuilder();
        commandDict.append("FF000101");
        commandDict.append("00");
        return commandDict.toString();
    }

    public static String getSelectE2ECommand(Integer iniMask) {
        StringBuilder builder = new StringBuilder("FF840B0101");
        // A null mask is sent as 0, and the mask fills one byte.
        Integer id = (iniMask == null) ? 0 : iniMask;
        builder.append(String.format("%02X", id));
        builder.append("00");
        return builder.toString();
    }

    // Card commands
    public static String getCardInsertionStatusCommand(SmartCardType type) {
        StringBuilder commandDict = new StringBuilder();
        commandDict.append("FF0100");
        // The P2 byte comes from the SmartCardType itself, so a new card type needs no change
        // here.
        Integer p2 = type.getP2();
        commandDict.append(String.format("%02X", p2));
        commandDict.append("00");
        return commandDict.toString();
    }

    public static String getCardPresenceInRFFieldStatusCommand() {
        StringBuilder commandDict = new StringBuilder();
        commandDict.append("FF01000200");
        return commandDict.toString();
    }

    public static String getCustomMenuSelectionCommand(String menuText, List<String> menuOptions, DisplayTextCharset charset) {
        String command = "FF0D0100";
        StringBuilder cmdBody = new StringBuilder();
        // menuText and every option are taken as hex already, since their lengths are halved
        // without conversion. The body is: charset byte, title length, title, option count, then
        // for each option its own charset byte, length and text. Example: EMVL2, title 414243 and
        // one option 3132 give 01 03 414243 01 01 02 3132. That is 10 bytes, so the outer length
        // is 0A.
        cmdBody.append(getDisplayTextCharsetCommand(charset));
        Integer length = menuText.length() / 2;

        cmdBody.append(String.format("%02X", length));
        cmdBody.append(menuText);

        length = menuOptions.size();
        cmdBody.append(String.format("%02X", length));
        for (String option : menuOptions) {
            cmdBody.append(getDisplayTextCharsetCommand(charset));
            length = option.length() / 2;
            cmdBody.append(String.format("%02X", length));
            cmdBody.append(option);
        }
        // The outer length is one byte up to 255 and two bytes above.
        length = cmdBody.toString().length() / 2;
        if (length > 255) {
            command = command + String.format("%04X", length) + cmdBody.toString() + "00";
        } else {
            command = command + String.format("%02X", length) + cmdBody.toString() + "00";
        }
        return command;
    }



    public static String getDisplayTextCharsetCommand(DisplayTextCharset charset) {
        // EMVL9 maps to 09, EMVL2 to 01 and UTF8 to 08; any other charset maps to 00.
        switch (charset) {

            case EMVL9:
                return "09";
            case EMVL2:
                return "01";
            case UTF8:
                return "08";
            default:
                return "00";
        }
    }


    /**
     * The text must already be hex. The charset sits in the header. The one-byte length counts the
     * text plus two bytes for column and line, which are written column first. Example: 10 hex
     * characters of text give length 07.
     */
    public static String getWriteTextCommand(Integer line, Integer column, DisplayTextCharset charset, String text) {
        String command = "FF0500";
        command += getDisplayTextCharsetCommand(charset);
        Integer length = (text.length() / 2) + 2;
        command += String.format("%02X", length);
        command += String.format("%02X%02X", column, line);
        command += text;
        command += "00";
        return command;
    }


    public static String getWriteTextUsingCodeTableCommand(Integer line, Integer column, DisplayTextCharset charset, String text) {
        // Here the charset byte moves into the data, so the length adds three. Example: 10 hex
        // characters of text give 08.
        String command = "FF050001";
        Integer length = (text.length() / 2) + 3;
        command += String.format("%02X", length);
        command += getDisplayTextCharsetCommand(charset);
        command += String.format("%02X%02X", column, line);
        command += text;
        command += "00";
        return command;
    }

    // Logging
    public static String getStartLogRecordCommand(Boolean isBasic) {
        // Basic logging appends one 00 byte; otherwise two bytes, 01 01, are appended before the
        // closing 00.
        StringBuilder command = new StringBuilder("FF880800");
        if (isBasic) {
            command.append("00");
        } else {
            command.append("01");
            command.append("01");
        }
        command.append("00");
        return command.toString();
    }

    public static String getStopLogRecordCommand() {
        return "FF8808010000";
    }

    public static String getStartLogRecordViaUSBCommand() {
        return "FF8808060000";
    }

    public static String getStopLogRecordViaUSBCommand() {
        return "FF8808050000";
    }

    public static String getRetrieveLogCommand() {
        return "FF8808020000";
    }

    public static String getDeleteLogCommand() {
        return "FF8808030000";
    }

    public static String getResetLogCommand() {
        return "FF8808040000";
    }

    public static String getDeleteRsaOaepPublicKeyCommand(String keyLocator) {
        // The inner body is a fixed prefix, a selector byte, the key locator as hex, then 03. The
        // LRC is computed before 02 is inserted at the front, so 03 is part of the checksum input
        // and 02 is not. The size is taken after both 02 and the checksum are added.
        StringBuilder sb = new StringBuilder("39302E");
        sb.append("36");

        sb.append(HexUtils.convertASCII2HexaDecimal(keyLocator));

        sb.append("03");

        // Changing the body after this line, other than the 02 prefix and the checksum, would
        // leave the LRC stale.
        String checkSum = HexUtils.calculateLrc(sb.toString());
        sb.insert(0, "02");
        sb.append(checkSum);
        Integer size = sb.length() / 2;
        // The size is one byte here and in the select command; the update and certificate commands
        // use two bytes.
        String strSize = String.format("%02X", size);
        StringBuilder sbCommand = new StringBuilder("FF840A00");
        sbCommand.append(strSize);
        sbCommand.append(sb.toString());
        sbCommand.append("00");
        return sbCommand.toString();
    }

    public static String getSelectRsaOaepPublicKeyCommand(String keyLocator) {
        // Uses the same framing, LRC and one-byte size as the delete command, with a different
        // selector and outer header.
        StringBuilder sb = new StringBuilder("39302E");
        sb.append("37");

        sb.append(HexUtils.convertASCII2HexaDecimal(keyLocator));

        sb.append("03");

        String checkSum = HexUtils.calculateLrc(sb.toString());
        sb.insert(0, "02");
        sb.append(checkSum);
        Integer size = sb.length() / 2;
        String strSize = String.format("%02X", size);
        StringBuilder sbCommand = new StringBuilder("FF840B00");
        sbCommand.append(strSize);
        sbCommand.append(sb.toString());
        sbCommand.append("00");
        return sbCommand.toString();
    }

    /**
     * After the fixed FFFFFFFF come the public ID, exponent and modulus. Each is converted to hex,
     * and 1C separates them. The frame and LRC are built as in the delete command, and the size
     * takes two bytes.
     */
    public static String getUpdateRsaOaepPublicKeyDynamicallyCommand(String publicID, String exp, String mod) {
        StringBuilder sb = new StringBuilder("39302E");
        sb.append("35");

        sb.append("FFFFFFFF");

        sb.append(HexUtils.convertASCII2HexaDecimal(publicID));

        sb.append("1C");

        sb.append(HexUtils.convertASCII2HexaDecimal(exp));

        sb.append("1C");

        sb.append(HexUtils.convertASCII2HexaDecimal(mod));

        sb.append("03");

        String checkSum = HexUtils.calculateLrc(sb.toString());
        sb.insert(0, "02");
        sb.append(checkSum);
        Integer size = sb.length() / 2;
        String strSize = String.format("%04X", size);
        StringBuilder sbCommand = new StringBuilder("FF840900");
        sbCommand.append(strSize);
        sbCommand.append(sb.toString());
        sbCommand.append("00");
        return sbCommand.toString();
    }

    public static String getLoadIntermediateCertificateCommand(String modulus) {
        // The intermediate, P2PE issuing and validation certificate loaders share this shape and
        // differ only in the selector byte and the outer header. Each carries one converted
        // modulus inside the LRC frame, with a two-byte size.
        StringBuilder sb = new StringBuilder("39302E");
        sb.append("39");
        sb.append(HexUtils.convertASCII2HexaDecimal(modulus));
        sb.append("03");

        String checkSum = HexUtils.calculateLrc(sb.toString());
        sb.insert(0, "02");
        sb.append(checkSum);
        Integer size = sb.length() / 2;
        String strSize = String.format("%04X", size);
        StringBuilder sbCommand = new StringBuilder("FF841A00");
        sbCommand.append(strSize);
        sbCommand.append(sb.toString());
        sbCommand.append("00");
        return sbCommand.toString();
    }

    public static String getLoadP2PEIssuingCertificateCommand(String modulus) {
        StringBuilder sb = new StringBuilder("39302E");
        sb.append("61");
        sb.append(HexUtils.convertASCII2HexaDecimal(modulus));
        sb.append("03");

        String checkSum = HexUtils.calculateLrc(sb.toString());
        sb.insert(0, "02");
        sb.append(checkSum);
        Integer size = sb.length() / 2;
        String strSize = String.format("%04X", size);
        StringBuilder sbCommand = new StringBuilder("FF841B00");
        sbCommand.append(strSize);
        sbCommand.append(sb.toString());
        sbCommand.append("00");
        return sbCommand.toString();
    }

    public static String getLoadValidationPublicKeyCertificateCommand(String modulus) {
        StringBuilder sb = new StringBuilder("39302E");
        sb.append("62");
        sb.append(HexUtils.convertASCII2HexaDecimal(modulus));
        sb.append("03");

        String checkSum = HexUtils.calculateLrc(sb.toString());
        sb.insert(0, "02");
        sb.append(checkSum);
        Integer size = sb.length() / 2;
        String strSize = String.format("%04X", size);
        StringBuilder sbCommand = new StringBuilder("FF841C00");
        sbCommand.append(strSize);
        sbCommand.append(sb.toString());
        sbCommand.append("00");
        return sbCommand.toString();
    }

    public static String getLoadRsaOaepPublicKeyCertificateCommand(String publicID, String modulus) {
        // Built like the other certificate loaders, but the public ID and the modulus are
        // separated by a 1C byte inside the frame.
        StringBuilder sb = new StringBuilder("39302E");
        sb.append("63");

        sb.append(HexUtils.convertASCII2HexaDecimal(publicID));

        sb.append("1C");

        sb.append(HexUtils.convertASCII2HexaDecimal(modulus));

        sb.append("03");

        String checkSum = HexUtils.calculateLrc(sb.toString());
        sb.insert(0, "02");
        sb.append(checkSum);
        Integer size = sb.length() / 2;
        String strSize = String.format("%04X", size);
        StringBuilder sbCommand = new StringBuilder("FF841D00");
        sbCommand.append(strSize);
        sbCommand.append(sb.toString());
        sbCommand.append("00");
        return sbCommand.toString();
    }

    public static String getRequestStateInformationCommand() {
        // Uses the framing with no fields: the prefix and 03 form the LRC input, then 02 and the
        // checksum are added and a one-byte size is written.
        StringBuilder sb = new StringBuilder("35352E");
        sb.append("03");
        String checkSum = HexUtils.calculateLrc(sb.toString());
        sb.insert(0, "02");
        sb.append(checkSum);
        Integer size = sb.length() / 2;
        String strSize = String.format("%02X", size);
        StringBuilder sbCommand = new StringBuilder("FF841E00");
        sbCommand.append(strSize);
        sbCommand.append(sb.toString());
        sbCommand.append("00");
        return sbCommand.toString();
    }

    public static String getPromptPinTDESBlockWithEncryptedPAN(LanguageCode languageCode, String desiredPinBlockFormat, String keyLocator, String panDigits, String macData, Boolean clearOnlyLastDigitEntered, Integer timeout, KeyPadControl.PinByPassOption bypassFlag) {
        // The bypass option becomes one byte through getPinByPassCommand. The payload is: language
        // code hex, block format, key locator, three zero bytes, the bypass byte, a run of zero
        // bytes, PAN digits, the clear-last-digit flag, and a two-byte timeout. It ends with
        // either a one-byte MAC length and the MAC, or two zero bytes. Example: 16 hex MAC
        // characters give MAC length 08.
        String bypassStr = getPinByPassCommand(bypassFlag);
        StringBuilder command = new StringBuilder("FF080008");
        String pin = "";

        if (!TextUtils.isEmpty(macData)) {
            pin = String.format("%s%s%s000000%s0000000000000000000000000000%s%02X%04X%02X%s",
                    languageCode.getISO689CodeInHex(),
                    desiredPinBlockFormat,
                    keyLocator,
                    bypassStr,
                    panDigits,
                    clearOnlyLastDigitEntered ? 1 : 0,
                    timeout,
                    macData.length() / 2,
                    macData);
        } else {
            pin = String.format("%s%s%s000000%s0000000000000000000000000000%s%02X%04X0000",
                    languageCode.getISO689CodeInHex(),
                    desiredPinBlockFormat,
                    keyLocator,
                    bypassStr,
                    panDigits,
                    clearOnlyLastDigitEntered ? 1 : 0,
                    timeout);
        }
        // The whole payload's byte count is written as a one-byte length, followed by the payload
        // and the closing 00.
        command.append(String.format("%02X%s00", pin.length() / 2, pin));
        return command.toString();
    }

    /******************************************************************************************************/

    /**
     * Get the VAS Version.
     * This command returns the VAS version on the device.
     *
     * @return command string
     */
    public static String getVASVersionCommand() {
        StringBuilder command = new StringBuilder();
        command.append("FF920000000000");
        return command.toString();
    }

    /**
     * Get VAS merchant count.
     * This command returns the number of merchants currently on the device.
     *
     * @return command string
     */
    public static String getVASMerchantsCountCommand() {
        StringBuilder command = new StringBuilder();
        command.append("FF920200000000");
        return command.toString();
    }

    /**
     * Clear VAS Merchant Command
     * This command is used to delete the merchants on the device.
     *
     * @return command string
     */
    public static String getClearVASMerchantsCommand() {
        StringBuilder command = new StringBuilder();
        command.append("FF920500000000");
        return command.toString();
    }

    /**
     * Get VAS error message
     *
     * @return command string
     */
    public static String getVASErrorMessageCommand() {
        StringBuilder command = new StringBuilder();
        command.append("FF920900000000");
        return command.toString();
    }

    /**
     * Activate VAS exchanged message log command
     */
    public static String getActivateVASExchangedMessageLogCommand() {
        StringBuilder command = new StringBuilder();
        command.append("FF920D00000000");
        return command.toString();
    }

    public static String getDeactivateVASExchangedMessageLogCommand() {
        StringBuilder command = new StringBuilder();
        command.append("FF920E00000000");
        return command.toString();
    }

    public static String getVASExchangedMessageLogCommand() {
        StringBuilder command = new StringBuilder();
        command.append("FF920F00000000");
        return command.toString();
    }

    /**
     * Get VAS data for the merchant at the given index
     *
     * @param index merchant index
     */
    public static String getVasDataForMerchantCommand(int index) {

        // The merchant index fills the one data byte. Example: index 3 gives FF9208000001 03 00.
        return String.format("FF9208000001%02X00", index);
    }
    /**
     * The function to transfer enable PINPAD BY PASS OPTION parameter
     *
     * @param option : parameter for PINPAD BY PASS OPTION
     * @return : BY PAS PARAMETER
     */
    public static String getPinByPassCommand(KeyPadControl.PinByPassOption option) {
        // Not-allowed maps to 31, red-key to 33 and enter-key to 32; any other option maps to 30.
        // Both TDES PIN builders use this byte.
        switch(option) {
            case PinByPassOptionNotAllowed:
                return "31";
            case PinByPassOptionAllowedRedKey:
                return "33";
            case PinByPassOptionAllowedEnterKey:
                return "32";
            default:
                return "30";
        }
    }

    public static String getPromptPinMasterSessionKeyWithEncryptedPAN(LanguageCode languageCode, String desiredPinBlockFormat,
                                                                      String sessionKeyLocator, String panDigits, Boolean clearOnlyLastDigitEntered, Integer timeout) {
        // Has the same leading fields as the TDES builder but no bypass byte and no MAC. The key
        // locator is followed only by zero bytes, then the PAN digits, the flag and the two-byte
        // timeout, with nothing after the timeout.
        StringBuilder command = new StringBuilder("FF080009");

        String pin = String.format("%s%s%s000000000000000000000000000000000000%s%02X%04X", languageCode.getISO689CodeInHex(),
                desiredPinBlockFormat, sessionKeyLocator, panDigits, clearOnlyLastDigitEntered ? 1 : 0, timeout);

        command.append(String.format("%02X%s00", pin.length() / 2, pin));
        return command.toString();
    }

    //#region -----------------------------------------PIN and GUARD------------------------------------------------------
    public static String getPromptPinTDESBlockWithOnGuardEncryptedPAN(LanguageCode languageCode, String desiredPinBlockFormat, String sessionKeyLocator, String macData, Boolean clearOnlyLastDigitEntered, Integer timeout, KeyPadControl.PinByPassOption bypassFlag, String onGuardPAN) {
        // Unlike the encrypted-PAN form, onGuardPAN follows the bypass byte directly with no zero
        // run, and the MAC length takes two bytes. Example: 16 hex MAC characters give 0008. The
        // no-MAC form ends with 0000.
        String bypassStr = getPinByPassCommand(bypassFlag);
        StringBuilder command = new StringBuilder("FF080008");

        String pin = "";
        if (!TextUtils.isEmpty(macData)) {
            pin = String.format("%s%s%s000000%s%s%02X%04X%04X%s",
                    languageCode.getISO689CodeInHex(), desiredPinBlockFormat, sessionKeyLocator,
                    bypassStr, onGuardPAN, clearOnlyLastDigitEntered ? 1 : 0, timeout, macData.length() / 2, macData);
        } else {
            pin = String.format("%s%s%s000000%s%s%02X%04X0000",
                    languageCode.getISO689CodeInHex(), desiredPinBlockFormat, sessionKeyLocator,
                    bypassStr, onGuardPAN, clearOnlyLastDigitEntered ? 1 : 0, timeout);
        }

        command.append(String.format("%02X%s00", pin.length() / 2, pin));
        return command.toString();
    }
    //#endregion

    /******************************************************************************************************/

    /**
     * Enable VAS PLSE state Command
     *
     * @param enablePlayState true/false
     * @return command string
     */
    public static String getEnableVasPlseStateCommand(Boolean enablePlayState) {

        // true gives 01 and false gives 00; a null Boolean throws on unboxing.
        return String.format("FF920A000001%02X00", enablePlayState ? 1 : 0);
    }

    /**
     * @param mode - VasMode Enum
     * @return - String to send
     */
    public static String getEnableVasModeCommand(VasMode mode) {
        StringBuilder command = new StringBuilder();
        command.append("FF9201000001");

        // The five modes map to 00 through 04. The default appends nothing, so an unmapped mode
        // drops the mode byte. The two merchant builders below repeat this mapping.
        switch (mode) {
            case VASOnly:
                command.append("00");
                break;
            case DualMode:
                command.append("01");
                break;
            case PayOnly:
                command.append("02");
                break;
            case SignUp:
                command.append("03");
                break;
            case Single:
                command.append("04");
                break;
            default:
                break;
        }

        command.append("00");
        return command.toString();
    }
    /**
     * Retrieve/Set VAS Unpredictable Number Command
     * <p/>
     * Use this command to
     * a. Retrieve the VAS Unpredictable Number from the reader
     * b. Set the VAS Unpredictable Number to the reader
     */
    public static String retrieveSetVasUnpredictableNumberCommand(String unpredictableNumber) {
        // The data length adds one for the inner one-byte length. Example: if the converted number
        // is 8 bytes, the command carries 0009, then 08, then the bytes.
        String unpredictableNumberHex = HexUtils.convertASCII2HexaDecimal(unpredictableNumber);
        int valueLength = unpredictableNumberHex.length() / 2;
        int dataLength = valueLength + 1;

        StringBuilder command = new StringBuilder();
        command.append("FF920B00");
        command.append(String.format("%04X", dataLength));

        command.append(String.format("%02X", valueLength));
        command.append(unpredictableNumberHex);
        command.append("00");

        return command.toString();
    }

    /**
     * Retrieve/Set VAS Application Version Command
     * <p/>
     * Use this command to
     * a. Retrieve the VAS Application Version from the reader
     * b. Set the VAS Application Version to the reader
     */

    public static String retrieveSetVasApplicationVersionCommand(String applicationVersion) {
        // Same layout as the unpredictable-number command, with its own header. Example: a 5-byte
        // version gives 0006, then 05.
        String applicationVersionHex = HexUtils.convertASCII2HexaDecimal(applicationVersion);
        int valueLength = applicationVersionHex.length() / 2;
        int dataLength = valueLength + 1;

        StringBuilder command = new StringBuilder();
        command.append("FF920C00");
        command.append(String.format("%04X", dataLength));

        command.append(String.format("%02X", valueLength));
        command.append(applicationVersionHex);
        command.append("00");

        return command.toString();
    }

    public static String getEnableVasModeForMerchantCommand(VasMode mode, String merchantId)

    {
        // The two-byte length counts the merchant ID bytes plus two: the mode byte and the ID's
        // one-byte length. Example: a 32-byte ID gives 0022.
        StringBuilder command = new StringBuilder();
        command.append("FF920300");
        String merchantIdHex = HexUtils.convertASCII2HexaDecimal(merchantId);
        int length = merchantIdHex.length() / 2;
        length += 2;
        command.append(String.format("%04X", length));


        switch (mode) {
            case VASOnly:
                command.append("00");
                break;
            case DualMode:
                command.append("01");
                break;
            case PayOnly:
                command.append("02");
                break;
            case SignUp:
                command.append("03");
                break;
            case Single:
                command.append("04");
                break;
            default:
                break;
        }
        length = merchantIdHex.length() / 2;
        command.append(String.format("%02X", length));
        command.append(merchantIdHex);
        command.append("00");

        return command.toString();
    }

    public static String getAddVasMerchantCommand(VasMode mode, String merchantId, String url, String merchantData) {
        StringBuilder command = new StringBuilder();
        command.append("FF920400");
        String merchantIdHex = HexUtils.convertASCII2HexaDecimal(merchantId);
        String merchantUrlHex = HexUtils.convertASCII2HexaDecimal(url);
        String merchantDataHex = HexUtils.convertASCII2HexaDecimal(merchantData);

        // The fixed extras are the mode byte and one length byte for each of the three fields,
        // counted as 3 beside the ID and 1 beside the URL. Example: a 10-byte ID, a 20-byte URL
        // and 5 bytes of data give 10 + 3 + 20 + 1 + 5 = 39, written 0027. Each field's own length
        // is one byte.
        int length = merchantIdHex.length() / 2 + 3 + merchantUrlHex.length() / 2 + 1 + merchantDataHex.length() / 2;

        command.append(String.format("%04X", length));

        switch (mode) {
            case VASOnly:
                command.append("00");
                break;
            case DualMode:
                command.append("01");
                break;
            case PayOnly:
                command.append("02");
                break;
            case SignUp:
                command.append("03");
                break;
            case Single:
                command.append("04");
                break;
            default:
                break;
        }
        length = merchantIdHex.length() / 2;
        command.append(String.format("%02X", length));
        command.append(merchantIdHex);

        length = merchantUrlHex.length() / 2;
        command.append(String.format("%02X", length));
        command.append(merchantUrlHex);

        length = merchantDataHex.length() / 2;
        command.append(String.format("%02X", length));
        command.append(merchantDataHex);
        command.append("00");

        return command.toString();
    }

    /**
     * Start VAS
     * This command is used to start the process of getting VAS Data / or VAS + Pay from the card reader
     *
     * @param timeoutInMilliseconds                 VAS timeout
     * @param pauseOnMagneticSwipe                  Indicates if a magnetic swipe may interrupt VAS in dual mode.
     * @param pauseOnChipCardInserted               Indicates if a chip card insertion may interrupt VAS in dual mode.
     * @param pauseOnKeyPress                       Indicates if a key press may interrupt VAS in dual mode.
     * @return command string
     */
    public static String getStartVasCommand(Integer timeoutInMilliseconds, Boolean pauseOnMagneticSwipe, Boolean pauseOnChipCardInserted, Boolean pauseOnKeyPress) {
        StringBuilder command = new StringBuilder();

        // The header is fixed and is followed by a two-byte timeout in milliseconds and one option
        // byte. Example: 5000 ms gives 1388.
        command.append("FF9206000003");
        command.append(String.format("%04X", timeoutInMilliseconds));


        // The option bits are: magnetic swipe 01, chip insertion 02, key press 04. Swipe and key
        // press together give 05. Null Boolean arguments throw on unboxing.
        Integer entryOptions = 0;

        if (pauseOnMagneticSwipe) {
            entryOptions |= 0x01;
        }

        if (pauseOnChipCardInserted) {
            entryOptions |= 0x02;
        }

        if (pauseOnKeyPress) {
            entryOptions |= 0x04;
        }

        command.append(String.format("%02X", entryOptions));
        command.append("00");

        return command.toString();
    }

    public static String getWaitForInsertionCommand(Integer timeout, PaymentInterface paymentInterface) {
        StringBuilder command = new StringBuilder();
        // The interface codes match the card-removal builder, but there is no default, so an
        // unlisted interface appends no byte.
        command.append("FF0101");
        switch (paymentInterface) {

            case ICC:
                command.append("00");
                break;

            case SAM:
                command.append("01");
                break;

            case RF:
                command.append("02");
                break;

            case MifareRF:
                command.append("05");
                break;
        }

        command.append("02");
        // Positive timeouts are written as two bytes and zero becomes FFFF. A negative timeout
        // adds no timeout field at all. A null timeout throws on unboxing.
        if (timeout > 0x0000) {
            command.append(String.format("%04X", timeout));
        } else if (timeout == 0x0000) {
            command.append("FFFF");
        }
        command.append("00");
        return command.toString();
    }

    public static String getPowerCardCommand(boolean power, PaymentInterface paymentInterface) {
        StringBuilder command = new StringBuilder();
        // Power on and power off differ only in the header byte. This is the only interface switch
        // in the class that also codes ICC_ISO as 03 and SAM_ISO as 04.
        if (power) {
            command.append("FF0201");
        } else {
            command.append("FF0200");
        }
        switch (paymentInterface) {
            case ICC:
                command.append("00");
                break;
            case SAM:
                command.append("01");
                break;
            case RF:
                command.append("02");
                break;
            case MifareRF:
                command.append("05");
                break;
            case ICC_ISO:
                command.append("03");
                break;
            case SAM_ISO:
                command.append("04");
                break;
        }
        command.append("00");

        return command.toString();
    }

    public static String getAPDUExchangeCommand(APDUResponseType responseType, PaymentInterface paymentInterface, Integer page) {

        StringBuilder command = new StringBuilder();

        command.append("FFFE");
        // The response type and the interface each add one byte, and unlisted values add nothing.
        // The page number follows a fixed 0230 as one byte.
        switch (responseType) {
            case Clear:
                command.append("00");
                break;
            case RoamEncryption:
                command.append("01");
                break;
            case OnGuardEncryption:
                command.append("02");
                break;
        }

        switch (paymentInterface) {
            case ICC:
                command.append("00");
                break;
            case SAM:
                command.append("01");
                break;
            case RF:
                command.append("02");
                break;
            case MifareRF:
                command.append("05");
                break;
        }
        command.append(String.format("0230%02X00", page));
        return command.toString();
    }

    public static String getComputeMacCommand(MacAlgorithm algorithm, String keyLocator, String dataBlock) {
        // Algorithm1 selects 00 and Algorithm3 selects 01; other algorithms add nothing.
        StringBuilder baseCommand = new StringBuilder("FF8702");
        switch (algorithm) {
            case Algorithm1:
                baseCommand.append("00");
                break;
            case Algorithm3:
                baseCommand.append("01");
                break;
        }
        StringBuilder command = new StringBuilder();
        command.append(String.format("%s00000000", keyLocator));
        // Data whose length is a multiple of 16 hex characters (8 bytes), including the empty
        // string, is sent unchanged. Other data is right-padded with '0' to the next multiple of
        // 16. Example: 20 characters give 16 × (20 / 16 + 1) = 32, so twelve zeros are added; 10
        // characters pad to 16.
        if (dataBlock.length() % 16 == 0) {
            command.append(dataBlock);
        } else {
            Integer length = 16;
            if (dataBlock.length() > 16) {
                length *= ((dataBlock.length() / 16) + 1);
            }
            // The negative width left-justifies the data with spaces, and replace(' ', '0') then
            // turns those spaces into zeros.
            command.append(String.format("%" + (-1 * length) + "s", dataBlock).replace(' ', '0'));
        }
        Integer totalLength = command.length() / 2;
        baseCommand.append(String.format("%04X", totalLength));
        baseCommand.append(command.toString());
        baseCommand.append("00");
        return baseCommand.toString();
    }

    public static String getComputeMacCommand(MacAlgorithm algorithm, String keyLocator, Boolean isEncryptedPAN, Integer offset, Integer length, String dataBlock) {
        // After the key locator and four zero bytes comes an encrypted-PAN flag byte. Offset and
        // length follow as one byte each only when the flag is true; otherwise two zero bytes
        // follow. The data is padded as in the basic form.
        StringBuilder baseCommand = new StringBuilder("FF8706");
        switch (algorithm) {

            case Algorithm1:
                baseCommand.append("00");
                break;
            case Algorithm3:
                baseCommand.append("01");
                break;
        }
        StringBuilder command = new StringBuilder();
        command.append(String.format("%s00000000%02X", keyLocator, isEncryptedPAN ? 0x01 : 0x00));
        if (isEncryptedPAN) {
            command.append(String.format("%02X%02X", offset, length));
        } else {
            command.append("0000");
        }
        if (dataBlock.length() % 16 == 0) {
            command.append(dataBlock);
        } else {
            Integer stringLength = 16;
            if (dataBlock.length() > 16) {
                stringLength *= ((dataBlock.length() / 16) + 1);
            }
            command.append(String.format("%" + (-1 * stringLength) + "s", dataBlock).replace(' ', '0'));
        }
        Integer totalLength = command.length() / 2;
        baseCommand.append(String.format("%04X", totalLength));
        baseCommand.append(command.toString());
        baseCommand.append("00");
        return baseCommand.toString();
    }

    public static String getVerifyMacCommand(MacAlgorithm algorithm, String keyLocator, String mac, String dataBlock) {
        StringBuilder baseCommand = new StringBuilder("FF8703");
        switch (algorithm) {
            case Algorithm1:
                baseCommand.append("00");
                break;
            case Algorithm3:
                baseCommand.append("01");
                break;
        }
        StringBuilder command = new StringBuilder();
        // The expected MAC goes right after the key locator and zero bytes, before the padded
        // data, and counts toward the two-byte length.
        command.append(String.format("%s00000000%s", keyLocator, mac));
        if (dataBlock.length() % 16 == 0) {
            command.append(dataBlock);
        } else {
            Integer length = 16;
            if (dataBlock.length() > 16) {
                length *= ((dataBlock.length() / 16) + 1);
            }
            command.append(String.format("%" + (-1 * length) + "s", dataBlock).replace(' ', '0'));
        }
        Integer totalLength = command.length() / 2;
        baseCommand.append(String.format("%04X", totalLength));
        baseCommand.append(command.toString());
        baseCommand.append("00");
        return baseCommand.toString();
    }

    public static String getChangeBackgroundColorCommand(int redComponent, int greenComponent, int blueComponent) {
        // Each colour component is one byte, in red, green, blue order. Example: 255, 128, 0 give
        // FF8000.
        StringBuilder sb = new StringBuilder("FF05000303");
        sb.append(String.format("%02X", redComponent));
        sb.append(String.format("%02X", greenComponent));
        sb.append(String.format("%02X", blueComponent));
        sb.append("00");
        return sb.toString();
    }

    public static String displayPredefinedScreensCommand(ScreenIndex index, LanguageCode code) {
        StringBuilder sb = new StringBuilder("FF050002");
        // Without a language, the length byte is 01 and only the screen index follows. With a
        // language it is 03, and the language hex follows the index.
        if (code == null) {
            sb.append(String.format("%02X", 0x01));
        } else {
            sb.append(String.format("%02X", 0x03));
        }
        sb.append(String.format("%02X", index.getScreenIndex()));
        if (code != null) {
            sb.append(code.getISO689CodeInHex());
        }
        sb.append("00");
        return sb.toString();
    }

    //
    //region Control Commands
    //
    public static String getEnableBacklightCommand(boolean enable) {
        // Enable and disable differ only in the last header byte.
        if (enable) {
            return "FF040003" + "00";
        } else {
            return "FF040002" + "00";
        }
    }

    public static String getClearDisplayCommand() {
        return "FF040004" + "00";
    }

    public static String getReturnToHomeScreenCommand() {
        return "FF0400FE0000";
    }

    public static String getSetUserInterfaceOptionsCommand() {
        return "FF81060000063A980000000100";
    }

    public static String getExtendedSetUserInterfaceOptionsCommand(Integer timeOut, LanguageCode defaultLang, Set<LanguageCode> supportedLangs, boolean allowCardholderLanguageSelection, Byte pinpadOption, Byte backlightOption) {
        // timeOut is in seconds and is multiplied by 1000, so 30 gives 7530. The
        // supported-language hex comes from LanguageCode.getSupportedLanguagesHexString, which
        // also receives the default language, while the count byte is the set's size. Byte options
        // print as two digits even when negative, because Formatter adds 256 to a negative Byte
        // for %X. The two-byte length covers all seven parts.
        StringBuilder sb = new StringBuilder("FF810601");
        StringBuilder sbCommandData = new StringBuilder();
        // {Card Insert Timeout (2 bytes) + Card Holder Default Language (3 bytes) + Number of Supported Languages (1 byte) + {Supported Languages (3 bytes)} + Card Holder Language Selection (1 byte) +
        // PIN Pad Options (1 byte) + Backlight Control (1 byte)}
        // 1. Card Insert Timeout
        sbCommandData.append(String.format("%04X", timeOut * 1000));
        // 2. Card Holder Default Language
        sbCommandData.append(defaultLang.getISO689CodeInHex());
        // 3. Number of Supported Languages (1 byte)
        sbCommandData.append(String.format("%02X", supportedLangs.size()));
        // 4. Supported Languages
        sbCommandData.append(LanguageCode.getSupportedLanguagesHexString(supportedLangs, defaultLang));
        // 5. Card Holder Language Selection flag
        sbCommandData.append(allowCardholderLanguageSelection ? "01" : "00");
        // 6. Pin Pad Options (1 byte)
        sbCommandData.append(String.format("%02X", pinpadOption));
        // 7. Backlight Control (1 byte)
        sbCommandData.append(String.format("%02X", backlightOption));
        sb.append(String.format("%04X%s00", sbCommandData.length() / 2, sbCommandData));
        return sb.toString();
    }
    //
    //endregion Control Commands
    //

    //
    //region Custom Provisioning Commands
    //
    public static String getStartJsonProvisioningCommand(int length) {
        // The total length goes in as four bytes, so the data length is always 0004. Example: 1000
        // gives 000003E8. Both JSON start builders share this layout and differ only in the last
        // header byte.
        StringBuilder sb = new StringBuilder("FF810800");
        StringBuilder sbCommandData = new StringBuilder();
        // 1. Total Length 4 bytes
        sbCommandData.append(String.format("%08X", length));
        sb.append(String.format("%04X%s00", sbCommandData.length() / 2, sbCommandData));
        return sb.toString();
    }

    public static String getStartPartialJsonProvisioningCommand(int length) {
        StringBuilder sb = new StringBuilder("FF810802");
        StringBuilder sbCommandData = new StringBuilder();
        // 1. Total Length 4 bytes
        sbCommandData.append(String.format("%08X", length));
        sb.append(String.format("%04X%s00", sbCommandData.length() / 2, sbCommandData));
        return sb.toString();
    }
    //
    //endregion Custom Provisioning Commands
    //

    //
    //region Backlight Commands
    //
    public static String getSetBacklightControlCommand(boolean initStatus, Byte brightness) {
        // There are two data bytes, the initial status as 01 or 00 and then the brightness, so the
        // length is always 02. Example: brightness 100 gives 64.
        StringBuilder sb = new StringBuilder("FF040013");
        StringBuilder sbData = new StringBuilder();
        sbData.append(initStatus ? "01" : "00");
        sbData.append(String.format("%02X", brightness));
        sb.append(String.format("%02X%s00", sbData.length() / 2, sbData));
        return sb.toString();
    }
    //
    //endregion Backlight Commands
    //

    //#region MISCELLANEOUS COMMANDS
    public static class Helpers {
        /**
         * Thin wrappers over StringBuilder and HexUtils calls, used by the background-image and
         * LED builders.
         */
        public static StringBuilder NewStringBuilder(String content) {
            return new StringBuilder(content);
        }

        public static void AppendString(StringBuilder stringBuilder, String value) {
            stringBuilder.append(value);
        }

        public static int StringLength(String value) {
            return value.length();
        }

        public static String StringBuilderToString(StringBuilder stringBuilder) {
            return stringBuilder.toString();
        }

        public static String StringToHexString(String value) {
            return HexUtils.convertASCII2HexaDecimal(value);
        }

        /**
         * Formats with %02X, which gives at least two digits, and three or more once the value
         * exceeds 255.
         */
        public static String Int16ToHexString(int value) {
            return String.format("%02X", value);
        }
    }
    //#endregion //MISCELLANEOUS COMMANDS

    public static String getEnableiAPCommand(boolean enable) {
        String mStringCommand;
        // Enable and disable differ only in the header byte.
        if (enable) {
            mStringCommand = "FF00000300";
        } else {
            mStringCommand = "FF00000200";
        }
        return mStringCommand;
    }

    /**
     * Read version information for the application
     *
     * @return "FF00010300"
     */
    public static String getReadDeviceInfoCommand() {
        return "FF00010300";
    }
}
