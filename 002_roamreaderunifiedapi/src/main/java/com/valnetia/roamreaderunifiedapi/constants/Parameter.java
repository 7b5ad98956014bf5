/*
 * Every constant ends up in the five-argument constructor: keys without a tag get an empty tag
 * string, zero lengths, BINARY format and the variable flag. The static block then indexes every
 * tagged constant by its tag string, and getEnum and getEnumFromString find constants through that
 * index. An enum constructor cannot touch the static map, so the map is filled in a static block,
 * which must stay after the BY_TAG declaration because static initializers run in textual order.
 */
package com.valnetia.roamreaderunifiedapi.constants;

import java.util.HashMap;
import java.util.Map;

/**
 * Keys of the request and reply maps. A constant with a tag is a TLV tag the reader takes or
 * answers with: its hex tag as on the wire, its value lengths in bytes and its value format.
 * Tags of three bytes are the reader's own (proprietary: their values carry a 2-byte length in
 * fixed-layout replies); the others are EMV tags. The remaining constants are keys only, with no
 * tag; Unknown stands for any tag the reader sends that no constant has.
 */
public enum Parameter {
    // EMV tags (tag, min length, max length, format, variable length)
    ApplicationIdentifier("4F", 5, 16, ValueFormat.BINARY, true),
    ApplicationLabel("50", 1, 16, ValueFormat.ALPHANUMERIC_SPECIALCHARACTERS, true),
    Track2EquivalentData("57", 0, 19, ValueFormat.BINARY, true),
    PAN("5A", 0, 10, ValueFormat.BINARY, true),
    /**
     * Among tagged constants, variableLength is false exactly where the minimum equals the
     * maximum, as for this one at 1 to 1 or AuthorizationCode at 6 to 6.
     */
    ApplicationPriorityIndicator("87", 1, 1, ValueFormat.BINARY, false),
    AuthorizationCode("89", 6, 6, ValueFormat.ALPHANUMERIC, false),
    AuthorizationResponseCode("8A", 2, 2, ValueFormat.ALPHANUMERIC, false),
    TransactionDate("9A", 3, 3, ValueFormat.BINARY, false),
    TransactionType("9C", 1, 1, ValueFormat.BINARY, false),
    CardHolderName("5F20", 2, 26, ValueFormat.ALPHANUMERIC_SPECIALCHARACTERS, true),
    CardExpDate("5F24", 3, 3, ValueFormat.BINARY, false),
    TransactionCurrencyCode("5F2A", 2, 2, ValueFormat.BINARY, false),
    ServiceCode("5F30", 2, 2, ValueFormat.BINARY, false),
    AmountAuthorized("9F02", 6, 6, ValueFormat.BINARY, false),
    AmountOther("9F03", 6, 6, ValueFormat.BINARY, false),

    // Tags of the reader
    KSN("DF8225", 10, 41, ValueFormat.ALPHANUMERIC, true),
    RoamEncryptedEMVdata("DF8226", 0, 2048, ValueFormat.BINARY, true),
    EncryptedTrack("DF8227", 0, 2048, ValueFormat.BINARY, true),
    ManuallyEnteredPAN("DF8228", 0, 19, ValueFormat.ALPHANUMERIC, true),
    ManuallyEnteredExpiryDate("DF8229", 4, 4, ValueFormat.ALPHANUMERIC, false),
    SwipedDataTrack1("DF822A", 0, 79, ValueFormat.BINARY, true),
    SwipedDataTrack2("DF822B", 0, 40, ValueFormat.BINARY, true),
    ResultofOnlineProcess("DF8230", 1, 1, ValueFormat.BINARY, false),
    RSAEncryptedDataOAEP("DF8245", 0, 2048, ValueFormat.BINARY, true),
    RSAKeyIDOAEP("DF8246", 0, 32, ValueFormat.BINARY, true),
    RSAEncryptedDataWM("DF8247", 0, 2048, ValueFormat.BINARY, true),
    RSAKeyIDWM("DF8248", 0, 32, ValueFormat.BINARY, true),
    AESKSN("DF824A", 0, 12, ValueFormat.BINARY, true),
    RoamAESEncryptedEMVdata("DF824B", 0, 2048, ValueFormat.BINARY, true),

    // Keys without a tag
    APDUAnswer,
    AppleVASModuleHash,
    AppleVASModuleVersion,
    AudioConnectorIn,
    BatteryInfoCapacity,
    BatteryInfoCapacityLevel,
    BatteryInfoCycles,
    BatteryInfoPowerType,
    BatteryInfoStatus,
    BatteryInfoTemperature,
    BatteryLevel,
    BatteryOut,
    BluetoothDeviceRssi,
    BTDisconnections,
    CaptureKeyPress,
    CardInsertionStatus,
    CardSecurityCode,
    CardType,
    CertificateFilesVersionInfo,
    Command,
    CommandsProcessed,
    CompleteCharge,
    ComputedMac,
    CustomerScriptsHash,
    CustomerScriptsVersion,
    CustomMenuSelectionResponse,
    DateTimeCapabilitiesExclusiveUseState,
    DateTimeCapabilitiesLockState,
    DeviceInfo,
    DeviceLogs,
    E2EEConfig,
    E2EEModuleHash,
    E2EEModuleVersion,
    EMVTLVData,
    EncryptedIsoPinBlock,
    ErrorCode,
    ErrorDetails,
    FallbackToDip,
    FirmwareChecksum,
    FirmwareVersion,
    First6PANDigits,
    FormatID,
    ICAPDUFailures,
    ICPowerOnFailures,
    InterfaceDeviceSerialNumber,
    IsCardPresentInRFField,
    IsDeviceCharging,
    KernelModuleHash,
    KernelModuleVersion,
    KeyHit,
    KeyMappingInfo,
    Last4PANDigits,
    LastErrorCode,
    LastVasErrorMessage,
    Level1ModuleHash,
    Level1ModuleVersion,
    Level2ModuleHash,
    Level2ModuleVersion,
    ListOfApplicationIdentifiers,
    MACData,
    MAGStripeSwypes,
    MAGSwypeFailures,
    MifareUltralightLanguageCode,
    MifareUltralightText,
    MifareUltralightUUID,
    P2Field,
    PackedEncryptedTrack,
    PartialTrackData,
    PowerCycles,
    RawResponse,
    RawResponseWithResponseCode,
    RawTags,
    ReaderVersion,
    ReaderVersionInfo,
    ReaderVersionInfoExt,
    RedactedCardNumber,
    ResponseCode,
    ResponseType,
    RFActivationFailures,
    RFAPDUFailures,
    RFWUPACalls,
    SwipedDataWKPAN,
    SystemCountAPDUFailForChipCards,
    SystemCountAudioJackInsertions,
    SystemCountBadSwipes,
    SystemCountBluetoothConnectionsLost,
    SystemCountCharges,
    SystemCountChipInsertions,
    SystemCountClessActivateFail,
    SystemCountClessAPDUFail,
    SystemCountCommands,
    SystemCountCompleteCharge,
    SystemCountFallbackSwipes,
    SystemCountKeyHit,
    SystemCountOutOfBattery,
    SystemCountPowerON,
    SystemCountPowerOnFailForChipCards,
    SystemCountRFWupa,
    SystemCountTotalSwipes,
    SystemCountUSBEvent,
    TerminalCapabilities,
    TimesCharge,
    TipAmount,
    TotalDipTimes,
    Track1Data,
    Track1Status,
    Track2Data,
    Track2Status,
    Track3Data,
    UnknownTags,
    USBConnections,
    UsbDeviceInfo,
    USRBuildId,
    VasData,
    VasExchangedMessageLog,
    VasMerchantCount,
    VasResponseCodeInfo,
    VasShouldProceedWithPayment,
    VasTransactionResult,
    VasVersion,
    VerifyMacResult,
    VirtualTrack5Data,
    VirtualTrack6Data,
    VirtualTrackData,
    ZipCode,
    /**
     * getEnum returns Unknown for any tag not in the index, and getEnumFromString treats that
     * result as a failed lookup, so only the exact name "Unknown" yields it there.
     */
    Unknown;

    /**
     * Keys are the upper-case hex strings exactly as declared, and lookups upper-case their input
     * to match.
     */
    private static final Map<String, Parameter> BY_TAG = new HashMap<>();

    static {
        for (Parameter parameter : values()) {
            // Skips untagged keys, which all share the empty string and would otherwise overwrite
            // one another under a single key.
            if (!parameter.tagString.isEmpty()) BY_TAG.put(parameter.tagString, parameter);
        }
    }

    /**
     * Empty for keys without a tag; getTag, isProprietary and the static index all rely on that
     * emptiness to tell the two kinds apart.
     */
    private final String tagString;
    private final int minLength;
    private final int maxLength;
    private final ValueFormat tagValueFormat;
    private final boolean variableLength;

    Parameter() {
        // Delegating means every field is set in one constructor and stays final.
        this("", 0, 0, ValueFormat.BINARY, true);
    }

    Parameter(String tagString, int minLength, int maxLength, ValueFormat tagValueFormat, boolean variableLength) {
        this.tagString = tagString;
        this.minLength = minLength;
        this.maxLength = maxLength;
        this.tagValueFormat = tagValueFormat;
        this.variableLength = variableLength;
    }

    /**
     * @return the tag as a number, or -1 for a key without a tag
     */
    public int getTag() {
        // Parses the hex in base 16, so "5F24" gives 24356 and "DF8225" gives 14647845; every
        // declared tag fits in an int.
        return tagString.isEmpty() ? -1 : Integer.parseInt(tagString, 16);
    }

    /**
     * @return the tag as upper-case hex, empty for a key without a tag
     */
    public String getTagString() {
        return tagString;
    }

    public int getMinLength() {
        return minLength;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public ValueFormat getTagValueFormat() {
        return tagValueFormat;
    }

    public boolean isVariableLength() {
        return variableLength;
    }

    public boolean isProprietary() {
        // Six hex digits mean a three-byte tag; untagged keys have length 0 and EMV tags 2 or 4,
        // so both give false.
        return tagString.length() == 6;
    }

    /**
     * @return the constant with this tag (hex, any case), or Unknown; never null
     */
    public static Parameter getEnum(String tagHex) {
        // "df8225" is upper-cased before the lookup and so finds KSN.
        Parameter parameter = tagHex == null ? null : BY_TAG.get(tagHex.toUpperCase());
        return parameter == null ? Unknown : parameter;
    }

    /**
     * Reads a DOL entry of the provisioning JSON: a constant's name, or the hex tag of a constant.
     *
     * @throws IllegalArgumentException if neither names a constant
     */
    public static Parameter getEnumFromString(String value) {
        // First tried as an exact, case-sensitive constant name such as "PAN", and only when that
        // throws read as a tag, so "5a" also gives PAN; a null value throws NullPointerException,
        // which is not caught here.
        try {
            return valueOf(value);
        } catch (IllegalArgumentException e) {
            Parameter parameter = getEnum(value);
            // Rethrows the original exception from valueOf, so its message names the string as a
            // missing constant even though the tag lookup failed as well.
            if (parameter == Unknown) throw e;
            return parameter;
        }
    }
}
