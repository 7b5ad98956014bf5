/*
 * Sets up and inspects a connected reader outside of transactions: status and identity queries,
 * device control, EMV application and key tables, data object lists, provisioning, security keys,
 * firmware, logs and VAS merchants. Nearly every command returns void, so its outcome can reach
 * the caller only through the handler passed in. A few members return a value directly instead
 * (activateDevice, getAvailableDevices, getScheduledReboots), and some take no handler at all, so
 * nothing about them is reported back. Related commands come as overloads that add or insert
 * parameters rather than taking option objects.
 */
package com.valnetia.roamreaderunifiedapi;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.ApplicationSelectionOption;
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
import com.valnetia.roamreaderunifiedapi.constants.PaddingType;
import com.valnetia.roamreaderunifiedapi.constants.PairingBluetoothMode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.VasMode;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.PublicKey;
import com.valnetia.roamreaderunifiedapi.data.RebootTime;

import java.io.IOException;
import java.util.List;
import java.util.Set;

/**
 * The reader's information, settings, keys, firmware and logs. Each command answers its
 * DeviceResponseHandler.
 */
public interface ConfigurationManager {

    /**
     * Returns a boxed Boolean, so a caller that tests the result in a condition unboxes it, and a
     * null result would throw NullPointerException there.
     */
    Boolean activateDevice(Device device);

    List<Device> getAvailableDevices();

    /**
     * Takes no handler and returns void, so the caller gets no confirmation. Integer is boxed, so
     * null compiles here.
     */
    void setCommandTimeout(Integer timeout);

    // Reader information

    void readVersion(DeviceResponseHandler responseHandler);

    void readVersionExt(DeviceResponseHandler responseHandler);

    void getDeviceCapabilities(DeviceResponseHandler responseHandler);

    void readDeviceInfo(DeviceResponseHandler responseHandler);

    void readModuleVersion(DeviceResponseHandler responseHandler);

    void readKeyMappingInfo(DeviceResponseHandler responseHandler);

    void readCertificateFilesVersion(DeviceResponseHandler responseHandler);

    void getFirmwareVersion(FirmwareComponentType firmwareComponentType, DeviceResponseHandler responseHandler);

    void getFirmwareChecksumInfo(FirmwareChecksumType checksumType, DeviceResponseHandler responseHandler);

    void getBatteryStatus(DeviceResponseHandler responseHandler);

    void getBatteryLevelWithChargingStatus(DeviceResponseHandler responseHandler);

    void getBatteryInfo(DeviceResponseHandler responseHandler);

    void getDeviceStatistics(DeviceResponseHandler responseHandler);

    void getSystemCounter(DeviceResponseHandler responseHandler);

    void getLastErrorCode(DeviceResponseHandler responseHandler);

    void getRKIErrorCode(DeviceResponseHandler responseHandler);

    void retrieveKSN(DeviceResponseHandler responseHandler);

    /**
     * Same query as the one-argument form, but naming a key location index; the shorter form names
     * none.
     */
    void retrieveKSN(Integer keyLocationIndex, DeviceResponseHandler responseHandler);

    void launchEchoCommand(DeviceResponseHandler responseHandler);

    // Device control

    void resetDevice(DeviceResponseHandler responseHandler);

    void turnOffDevice(DeviceResponseHandler responseHandler);

    void generateBeep(DeviceResponseHandler responseHandler);

    /**
     * All four arguments share the type LEDMode and are matched by position in the order blue,
     * yellow, green, red, so a swapped pair compiles and drives the wrong LED.
     */
    void ledControl(LEDMode blue, LEDMode yellow, LEDMode green, LEDMode red, DeviceResponseHandler responseHandler);

    void enableiAP(Boolean enable, DeviceResponseHandler responseHandler);

    void bluetoothPairing(PairingBluetoothMode pairingBluetoothMode, String pairingCode, DeviceResponseHandler responseHandler);

    void sendRawcommand(String rawCommand, DeviceResponseHandler responseHandler);

    void changeSystemLanguage(LanguageCode languageCode, DeviceResponseHandler responseHandler);

    // EMV configuration

    void submitAIDList(Set<ApplicationIdentifier> aidList, DeviceResponseHandler responseHandler);

    /**
     * AIDs travel as a Set, so entries equal under ApplicationIdentifier.equals collapse to one
     * before the call and their order is not defined by the interface.
     */
    void submitAIDWithTLVDataList(Set<ApplicationIdentifier> applicationIdentifiers, DeviceResponseHandler responseHandler);

    /**
     * Contactless AIDs are submitted through a separate command from the contact list above.
     */
    void submitContactlessAIDList(Set<ApplicationIdentifier> aidList, DeviceResponseHandler responseHandler);

    void clearAIDSList(DeviceResponseHandler responseHandler);

    void submitPublicKey(PublicKey key, DeviceResponseHandler responseHandler);

    /**
     * Takes the same PublicKey type as submitPublicKey; clearPublicKeys below takes no key.
     */
    void revokePublicKey(PublicKey key, DeviceResponseHandler responseHandler);

    void clearPublicKeys(DeviceResponseHandler responseHandler);

    /**
     * DOL commands take an ordered List, unlike the AID Sets, so the caller's sequence is kept and
     * repeated Parameter entries are not merged.
     */
    void setAmountDOL(List<Parameter> dolParams, DeviceResponseHandler responseHandler);

    void setOnlineDOL(List<Parameter> dolParams, DeviceResponseHandler responseHandler);

    void setResponseDOL(List<Parameter> dolParams, DeviceResponseHandler responseHandler);

    void setMagStripeDOL(List<Parameter> dolParams, DeviceResponseHandler responseHandler);

    void setContactlessOnlineDOL(List<Parameter> dolParams, DeviceResponseHandler responseHandler);

    void setContactlessResponseDOL(List<Parameter> dolParams, DeviceResponseHandler responseHandler);

    /**
     * The six setExpected*DOL methods mirror the six set*DOL commands by name but take no handler
     * and return void, so no reply comes back from them.
     */
    void setExpectedAmountDOL(List<Parameter> dolData);

    void setExpectedOnlineDOL(List<Parameter> dolData);

    void setExpectedResponseDOL(List<Parameter> dolData);

    void setExpectedMagStripeDOL(List<Parameter> dolData);

    void setExpectedContactlessOnlineDOL(List<Parameter> dolData);

    void setExpectedContactlessResponseDOL(List<Parameter> dolData);

    void setApplicationSelectionFlag(ApplicationSelectionOption applicationSelectionOption, DeviceResponseHandler deviceResponseHandler);

    /**
     * Nine Boolean flags are matched purely by position, so two swapped flags still compile. This
     * is the base form of four overloads.
     */
    void configureContactlessTransactionOptions(Boolean isCVMSupported, Boolean isAMEXSupported, Boolean enableCryptogram17, Boolean enableOnlineCryptogram, Boolean enableOnline, Boolean enableMagStripe, Boolean enableMagChip, Boolean enableQVSDC, Boolean enableMSD, DeviceResponseHandler responseHandler);

    /**
     * Adds contactlessOutcomeDisplayTime as the tenth argument.
     */
    void configureContactlessTransactionOptions(Boolean isCVMSupported, Boolean isAMEXSupported, Boolean enableCryptogram17, Boolean enableOnlineCryptogram, Boolean enableOnline, Boolean enableMagStripe, Boolean enableMagChip, Boolean enableQVSDC, Boolean enableMSD, Integer contactlessOutcomeDisplayTime, DeviceResponseHandler responseHandler);

    /**
     * Inserts the two DPAS flags before contactlessOutcomeDisplayTime, which moves it from tenth
     * to twelfth position. A call moved from the overload above must be reordered, not just
     * extended.
     */
    void configureContactlessTransactionOptions(Boolean isCVMSupported, Boolean isAMEXSupported, Boolean enableCryptogram17, Boolean enableOnlineCryptogram, Boolean enableOnline, Boolean enableMagStripe, Boolean enableMagChip, Boolean enableQVSDC, Boolean enableMSD, Boolean isDPASEmvSupported, Boolean isDPASMsrSupported, Integer contactlessOutcomeDisplayTime, DeviceResponseHandler responseHandler);

    /**
     * Appends disableIssuerScript after the display time, keeping the same order as the overload
     * above.
     */
    void configureContactlessTransactionOptions(Boolean isCVMSupported, Boolean isAMEXSupported, Boolean enableCryptogram17, Boolean enableOnlineCryptogram, Boolean enableOnline, Boolean enableMagStripe, Boolean enableMagChip, Boolean enableQVSDC, Boolean enableMSD, Boolean isDPASEmvSupported, Boolean isDPASMsrSupported, Integer contactlessOutcomeDisplayTime, Boolean disableIssuerScript, DeviceResponseHandler responseHandler);

    void enableContactless(DeviceResponseHandler responseHandler);

    void disableContactless(DeviceResponseHandler responseHandler);

    /**
     * Takes no options; the two overloads below pass them explicitly.
     */
    void setUserInterfaceOptions(DeviceResponseHandler responseHandler);

    /**
     * pinPadOptions and backlightControl are raw Byte values, and the signature gives no meaning
     * to their bits.
     */
    void setUserInterfaceOptions(Integer cardInsertionTimeout, LanguageCode merchantLanguageCode, Byte pinPadOptions, Byte backlightControl, DeviceResponseHandler responseHandler);

    /**
     * Inserts supportedLanguages and allowCardholderLanguageSelection between merchantLanguageCode
     * and pinPadOptions. Because supportedLanguages is a Set, a language passed twice counts once.
     */
    void setUserInterfaceOptions(Integer cardInsertionTimeout, LanguageCode merchantLanguageCode, Set<LanguageCode> supportedLanguages, Boolean allowCardholderLanguageSelection, Byte pinPadOptions, Byte backlightControl, DeviceResponseHandler responseHandler);

    void setEnergySaverModeTime(Integer timeInSeconds, DeviceResponseHandler responseHandler);

    void setShutDownModeTime(Integer timeInSeconds, DeviceResponseHandler responseHandler);

    void configureBeep(Boolean disableReadMagneticCardBeep, Boolean disableRemoveCardBeep, Boolean disableEMVStartTransactionBeep, DeviceResponseHandler responseHandler);

    void setFirmwareVersion(FirmwareComponentType firmwareComponentType, String version, DeviceResponseHandler responseHandler);

    // Provisioning and scheduled reboots

    void performJsonProvisioning(String jsonFilePath, DeviceResponseHandler responseHandler) throws IOException;

    /**
     * Takes the JSON content itself rather than a path, and unlike the path form it declares no
     * IOException.
     */
    void performJsonProvisioningString(String jsonString, DeviceResponseHandler responseHandler);

    /**
     * The partial variants come in the same path and string pair as the full provisioning above,
     * with only the path form declaring IOException.
     */
    void partialJsonProvisioning(String jsonFilePath, DeviceResponseHandler responseHandler) throws IOException;

    void partialJsonProvisioningString(String jsonFileString, DeviceResponseHandler responseHandler);

    /**
     * Neither reboot method involves the reader's handler. scheduleReboots returns nothing, and
     * getScheduledReboots returns its list directly.
     */
    void scheduleReboots(List<RebootTime> rebootTimes);

    List<RebootTime> getScheduledReboots();

    // Keys and security

    void loadSessionKey(Integer keyLength, KeyUsage keyUsage, String sessionKeyLocator, String masterKeyLocator, String encryptedKey, String id, DeviceResponseHandler responseHandler);

    /**
     * Drops KeyUsage and adds checkValue before id, so every String after keyLength shifts one
     * position compared with the overload above. Since all of them are Strings, a misplaced
     * argument compiles silently.
     */
    void loadSessionKey(Integer keyLength, String sessionKeyLocator, String masterKeyLocator, String encryptedKey, String checkValue, String id, DeviceResponseHandler responseHandler);

    void selectE2EKey(Integer keyLocationIndex, DeviceResponseHandler responseHandler);

    void getE2EEConfig(DeviceResponseHandler responseHandler);

    /**
     * nBin and extensiveFlag are primitives and cannot be null, unlike most parameters in this
     * interface.
     */
    void setE2EECustomConfig(E2EEMode e2EEMode, int nBin, boolean extensiveFlag, EndPanEncryptionType endPanEncryptionType, EncryptionType encryptionType, PaddingType paddingType, MSRFormat msrFormat, EMVFormat emvFormat, DeviceResponseHandler responseHandler);

    void resetE2EECustomConfig(DeviceResponseHandler responseHandler);

    /**
     * Takes a primitive int, so a level is always supplied; no range is fixed by the signature.
     */
    void setE2EEObfuscationLevel(int obfuscationLevel, DeviceResponseHandler responseHandler);

    void destroyDeviceConfig(DeviceResponseHandler responseHandler);

    void deleteRsaOaepPublicKey(String keyName, DeviceResponseHandler responseHandler);

    void selectRsaOaepPublicKey(String keyName, DeviceResponseHandler responseHandler);

    /**
     * Three String arguments are matched by position, so keyFile and signature can be swapped
     * without a compile error.
     */
    void updateRsaOaepPublicKeyDynamically(String keyName, String keyFile, String signature, DeviceResponseHandler responseHandler);

    void enableRkiMode(DeviceResponseHandler responseHandler);

    void triggerRki(String deviceGroupName, DeviceResponseHandler responseHandler);

    // Firmware

    void updateFirmware(String filePath, DeviceResponseHandler responseHandler);

    /**
     * Adds retryCount to the plain updateFirmware form.
     */
    void updateFirmware(String filePath, Integer retryCount, DeviceResponseHandler responseHandler);

    /**
     * Takes no handler and returns void, so the caller learns nothing of whether an update was
     * running or stopped.
     */
    void cancelFirmwareUpdate();

    void enableFirmwareUpdateMode(DeviceResponseHandler responseHandler);

    // Logs

    void startLogRecord(DeviceResponseHandler deviceResponseHandler);

    /**
     * Adds transactionLogsOnly to the form above.
     */
    void startLogRecord(Boolean transactionLogsOnly, DeviceResponseHandler deviceResponseHandler);

    void stopLogRecord(DeviceResponseHandler responseHandler);

    /**
     * Log recording over USB has its own start and stop pair, separate from startLogRecord and
     * stopLogRecord.
     */
    void startLogRecordViaUSB(DeviceResponseHandler responseHandler);

    void stopLogRecordViaUSB(DeviceResponseHandler responseHandler);

    void retrieveLog(DeviceResponseHandler responseHandler);

    void deleteLog(DeviceResponseHandler responseHandler);

    void resetLog(DeviceResponseHandler responseHandler);

    // VAS

    void getVasVersion(DeviceResponseHandler responseHandler);

    void getVasMerchantCount(DeviceResponseHandler responseHandler);

    void clearVasMerchants(DeviceResponseHandler responseHandler);

    void getVasErrorMessage(DeviceResponseHandler responseHandler);

    void getVasExchangedMessageLog(DeviceResponseHandler responseHandler);

    /**
     * Applies a VasMode with no merchant, while enableVasModeForMerchant below also names one
     * merchant by its ID.
     */
    void enableVasMode(VasMode vasMode, DeviceResponseHandler responseHandler);

    void enableVasPlseState(Boolean isEnabled, DeviceResponseHandler responseHandler);

    void getVasDataForMerchant(Integer merchantIndex, DeviceResponseHandler responseHandler);

    void enableVasModeForMerchant(VasMode vasMode, String merchantID, DeviceResponseHandler responseHandler);

    /**
     * Four positional arguments follow vasMode, three of them Strings, so a mixed-up merchant ID
     * and URL would compile.
     */
    void addVasMerchant(VasMode vasMode, String merchantId, String merchantUrl, String categoryFilter, DeviceResponseHandler responseHandler);
}
