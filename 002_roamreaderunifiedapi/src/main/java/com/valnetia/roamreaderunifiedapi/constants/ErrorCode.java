/*
 * Each constant carries a long so the SDK's own codes can sit above the 16-bit status words.
 * getEnum first maps link error numbers through an explicit switch and only then searches the
 * constants by value in declaration order. Any number the switch does not name and no constant
 * holds, negative link codes included, falls back to UnknownError.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Errors reported under Parameter.ErrorCode.
 * <p>
 * Errors the reader reports carry the status word it answers with; getValue() gives it as 4 hex
 * digits, so a raw reply plus getValue() is the reply as the reader sent it. The three prompt
 * aborts share 0xFFFF, the status word of a prompt the cardholder aborted: getEnum(0xFFFF) gives
 * the first of them, and LandiReader names the one of the prompt that was running. Errors found by
 * the SDK itself carry numbers above 0xFFFF, which no status word reaches.
 */
public enum ErrorCode {
    // Status words of the reader
    InvalidDataTransmitted(0x6700),
    InvalidParameters(0x6A80),
    ReaderTimeout(0x6401),
    PIN_BY_PASS(0x6985),
    ReaderGeneralError(0x6F00),
    CustomMenuSelectionAborted(0xFFFF),
    CollectZipCodeAborted(0xFFFF),
    TipEntryAborted(0xFFFF),

    // Found by the SDK
    UnknownError(0x10000),
    CardReaderNotConnected(0x10001),
    CommandCancelledUponReceiptOfACancelWaitCommand(0x10002),
    CommandCancelFailedUponReceiptOfACancelWaitCommand(0x10003),
    InvalidCommandResponse(0x10004),
    NOT_SUPPORTED_BY_READER(0x10005),
    ReaderNotInitialized(0x10006),
    ERROR_READING_VERSION(0x10007),
    WaitForReboot(0x10008),
    TRACK_READ_ERROR(0x10009),
    CertificateFilesVersionInfoNotAvailable(0x1000A),
    AUDIO_STREAM_INTERRUPTED(0x1000B),
    MEDIA_SERVICE_TERMINATED_OR_RESTARTED(0x1000C),
    AUDIO_PLAYED_BY_ANOTHER_APPLICATION(0x1000D),
    DEVICE_NOT_DETECTED(0x1000E),
    RepackageUNSFailed(0x1000F),
    RepackageUNSIdenticalUNSFile(0x10010),
    RepackageUNSInvalidFilePath(0x10011),
    VasBadValue(0x10012),
    VasBadLength(0x10013),
    VasParameterNotSet(0x10014),
    RsaOaepInvalidRequest(0x10015),
    RsaOaepKeyWithSameNameExists(0x10016),
    RsaOaepSignatureCheckFailed(0x10017),
    RsaOaepFileSystemFailure(0x10018),
    RsaOaepKeyNotFound(0x10019),
    RsaOaepKeyCurrentlyInUse(0x1001A),
    RsaOaepParentCertificateNotFound(0x1001B),
    RsaOaepValidationFailed(0x1001C),
    RsaOaepPrimaryKeyNotFound(0x1001D),
    RsaOaepEncyryptionKeyIdNotFound(0x1001E);

    /**
     * Held as a long; getEnum widens its int code to compare, and no constant's value is negative,
     * so a negative code can only be matched by the switch.
     */
    private final long value;

    ErrorCode(long value) {
        this.value = value;
    }

    public long getErrorCodeValue() {
        return value;
    }

    /**
     * @return the value as at least 4 upper-case hex digits (the status word for reader errors)
     */
    public String getValue() {
        // %04X pads to four digits but never truncates: 0x6700 gives 6700, while 0x10005 gives the
        // five digits 10005.
        return String.format("%04X", value);
    }

    /**
     * Maps a code to its error: the error codes of the com.landicorp links (CommunicationCallBack.onError),
     * then a reader status word. Anything else gives UnknownError.
     */
    public static ErrorCode getEnum(int code) {
        // The small positive and negative numbers are link error codes, and they are listed here
        // because no constant holds such a value, so the value search below would turn every one
        // of them into UnknownError.
        switch (code) {
            case 3:  // audio: wave not decoded
            case 6:  // audio: byte format
            case 7:  // audio: frame format
            case -1: // USB: frame start, or audio: exchange not complete
            case -3: // USB: frame length
            case -4: // USB: frame check
            case -5: // USB: frame end
            case -11: // USB: packet lost
                return InvalidCommandResponse;
            case 4:  // audio: out of memory
            case 8:  // unknown / Bluetooth sending state
            case 11: // exchange state
                return ReaderGeneralError;
            case 5:
                return ReaderTimeout;
            case 9:  // audio: writing failed
                return AUDIO_STREAM_INTERRUPTED;
            case 10: // audio: reading failed
                return MEDIA_SERVICE_TERMINATED_OR_RESTARTED;
            case 12:
                return CommandCancelledUponReceiptOfACancelWaitCommand;
            case 13:
                return CommandCancelFailedUponReceiptOfACancelWaitCommand;
            case 14:
                return DEVICE_NOT_DETECTED;
            case 15: // audio focus lost
                return AUDIO_PLAYED_BY_ANOTHER_APPLICATION;
            case -2:  // audio: device not open
            case -10: // USB: unplugged
            case 20:  // Bluetooth channel disconnected
                return CardReaderNotConnected;
            default:
                // Linear search in declaration order: 0x6A80 gives InvalidParameters, 0x10005
                // gives NOT_SUPPORTED_BY_READER, 0xFFFF gives CustomMenuSelectionAborted because
                // it is the first of the three sharing that value, and 0x1234 gives UnknownError.
                for (ErrorCode errorCode : values()) {
                    if (errorCode.value == code) return errorCode;
                }
                return UnknownError;
        }
    }
}
