/*
 * getDeviceType compares names without regard to case and returns the first match in declaration
 * order, so the order of the constants decides any tie.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Reader models. getDeviceType maps the hardware type of a ReadVersion reply (its first 16 bytes,
 * trimmed) to the model: the hardware type is the constant's name, except that an RP45 answers
 * "RP45" whatever its links (USBAutoDetectDeviceManager tells RP45USB by its missing Bluetooth
 * address).
 */
public enum DeviceType {
    G4x,
    MOBY3000,
    MOBY5500,
    MOBY6500,
    MOBY8500,
    MOBY9500,
    RP350x,
    RP450c,
    RP45BT,
    RP45USB,
    RP750x,
    UNKNOWN;

    public static DeviceType getDeviceType(String hardwareType) {
        // A null hardware type gives UNKNOWN rather than throwing.
        if (hardwareType == null) return UNKNOWN;
        String type = hardwareType.trim();
        // RP45 is checked before the loop because no constant has that name; here it always maps
        // to the Bluetooth model.
        if (type.equalsIgnoreCase("RP45")) return RP45BT;
        for (DeviceType deviceType : values()) {
            // Skipping RP45BT, RP45USB and UNKNOWN means a reply that literally reads RP45USB
            // gives UNKNOWN, while " rp350x " trims and matches RP350x.
            if (deviceType != UNKNOWN && deviceType != RP45BT && deviceType != RP45USB
                    && deviceType.name().equalsIgnoreCase(type)) {
                return deviceType;
            }
        }
        return UNKNOWN;
    }
}
