/*
 * Describes one card reader by its type, its link, a display name, an identifier and a map of
 * extra parameters. The two factory methods build the audio jack and USB cases; other readers come
 * through the constructors. equals and hashCode use only type, link and identifier, so a HashSet
 * or HashMap keyed by Device merges repeated sightings of one reader. In a HashSet, the instance
 * added first is the one kept, with its name, params and bonded flag.
 */
package com.valnetia.roamreaderunifiedapi.data;

import android.hardware.usb.UsbDevice;

import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

/**
 * A reader found by a search or activated by the app. Two instances are equal when they have the
 * same type, link and identifier, whatever their parameters (such as the RSSI) or bonded flag, so
 * a reader found both among the bonded devices and by the live search is listed once.
 */
public class Device {
    private final DeviceType deviceType;
    private final CommunicationType connectionType;
    private final String name;
    private final String identifier;
    /**
     * Stored by reference, not copied, so changes made through getParams() or by the caller after
     * construction show in this Device.
     */
    private final Map<Parameter, Object> params;
    /**
     * Only toString reads it; it takes no part in equality or hashing.
     */
    private final boolean bonded;

    public Device(DeviceType deviceType, CommunicationType connectionType, String name, String identifier) {
        // Gets its own empty EnumMap, so on this path getParams() is never null and is shared with
        // no one.
        this(deviceType, connectionType, name, identifier, new EnumMap<Parameter, Object>(Parameter.class), false);
    }

    public Device(DeviceType deviceType, CommunicationType connectionType, String name, String identifier,
                  Map<Parameter, Object> params) {
        this(deviceType, connectionType, name, identifier, params, false);
    }

    /**
     * @param bonded true for a Bluetooth device taken from the bonded (paired) list
     */
    public Device(DeviceType deviceType, CommunicationType connectionType, String name, String identifier,
                  Map<Parameter, Object> params, boolean bonded) {
        this.deviceType = deviceType;
        this.connectionType = connectionType;
        this.name = name;
        this.identifier = identifier;
        this.params = params;
        this.bonded = bonded;
    }

    /**
     * The reader on the audio jack, named and identified "AUDIOJACK" like the one a search finds.
     */
    public static Device newAudioJackDeviceInstance(DeviceType deviceType) {
        return new Device(deviceType, CommunicationType.AudioJack, "AUDIOJACK", "AUDIOJACK");
    }

    /**
     * A USB reader: named by its device name, identified by its device id in decimal (the key a
     * USB search gives it), with the UsbDevice under Parameter.UsbDeviceInfo.
     */
    public static Device newUsbDeviceInstance(DeviceType deviceType, UsbDevice usbDevice) {
        // EnumMap keyed by Parameter, so only Parameter constants can be keys.
        Map<Parameter, Object> params = new EnumMap<>(Parameter.class);
        params.put(Parameter.UsbDeviceInfo, usbDevice);
        // The identifier is the decimal text of the device id; for example, id 1002 gives "1002".
        return new Device(deviceType, CommunicationType.Usb, usbDevice.getDeviceName(),
                Integer.toString(usbDevice.getDeviceId()), params);
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public CommunicationType getConnectionType() {
        return connectionType;
    }

    public String getName() {
        return name;
    }

    public String getIdentifier() {
        return identifier;
    }

    public Map<Parameter, Object> getParams() {
        return params;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        } else if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final Device other = (Device) o;
        // name, params and bonded are left out, so a Device carrying a newer RSSI in params still
        // equals the one stored earlier.
        return this.deviceType == other.deviceType
                && this.connectionType == other.connectionType
                && Objects.equals(this.identifier, other.identifier);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the three fields equals compares, which keeps equal devices in the same
        // hash bucket; Objects.hash accepts a null identifier.
        return Objects.hash(this.deviceType, this.connectionType, this.identifier);
    }

    @Override
    public String toString() {
        return "Device{type=" + deviceType + ", connection=" + connectionType + ", name=" + name
                + ", identifier=" + identifier + (bonded ? ", bonded" : "") + "}";
    }
}
