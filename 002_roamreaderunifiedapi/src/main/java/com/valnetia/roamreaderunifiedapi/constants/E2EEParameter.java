/*
 * Each constant turns its raw number from the reply into a typed value through getEnumValue. For
 * most fields the number is an ordinal that indexes the matching enum; the flag becomes a Boolean,
 * the bin number stays an Integer, and the end-PAN field is matched by the value field of
 * EndPanEncryptionType rather than by position. Any number outside a field's range throws
 * IllegalArgumentException, so one bad field stops the conversion of the whole reply.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Fields of the E2EE configuration in the order the reader sends them ("mode;bin;ext;endPan;
 * clearData;padding;msr;emv"): LandiReader maps the values of the GetE2EEConfig reply onto
 * values() by position, so the order of the constants is data.
 */
public enum E2EEParameter {
    E2EEMode,
    BinNumber,
    ExtendedEncryptionFlag,
    EndPanEncryption,
    ClearDataToEncrypt,
    Padding,
    MSRFormat,
    EMVFormat;

    /**
     * Converts a number of the reply into this field's value.
     *
     * @throws IllegalArgumentException if the number is not valid for this field
     */
    public Object getEnumValue(int value) {
        switch (this) {
            case E2EEMode:
                return byOrdinal(com.valnetia.roamreaderunifiedapi.constants.E2EEMode.values(), value);
            case BinNumber:
                // The bin number passes through unchecked and is returned boxed as an Integer.
                return value;
            case ExtendedEncryptionFlag:
                // Only 0 and 1 are accepted: 1 gives true, 0 gives false and 2 throws.
                if (value != 0 && value != 1) throw new IllegalArgumentException("flag " + value);
                return value == 1;
            case EndPanEncryption:
                // Matched on the value field, so 4 gives KeepLast4Clear while 1, a valid position,
                // throws.
                for (EndPanEncryptionType type : EndPanEncryptionType.values()) {
                    if (type.value == value) return type;
                }
                throw new IllegalArgumentException("end PAN encryption " + value);
            case ClearDataToEncrypt:
                return byOrdinal(EncryptionType.values(), value);
            case Padding:
                return byOrdinal(PaddingType.values(), value);
            case MSRFormat:
                return byOrdinal(com.valnetia.roamreaderunifiedapi.constants.MSRFormat.values(), value);
            default:
                // The default branch covers EMVFormat, the last constant; a new constant added
                // without its own case would also land here.
                return byOrdinal(com.valnetia.roamreaderunifiedapi.constants.EMVFormat.values(), value);
        }
    }

    private static Object byOrdinal(Enum<?>[] values, int ordinal) {
        // Rejects a negative or too large number with IllegalArgumentException before indexing, so
        // 2 for E2EEMode throws rather than raising ArrayIndexOutOfBoundsException.
        if (ordinal < 0 || ordinal >= values.length) throw new IllegalArgumentException("value " + ordinal);
        return values[ordinal];
    }
}
