/*
 * Decodes a device information block into named string attributes such as firmware, hardware,
 * serial and MAC address, and derives the device type from the serial. The input is a sequence of
 * groups, each made of a length byte followed by attributes. Each attribute holds a length byte, a
 * name length, the name, a value length and the value. If any length runs past the end of the
 * array, or a group's attributes do not add up to its declared length, parse returns null.
 */
package de.lanbera.airiddriverandroid;

import android.util.Log;

import java.util.Arrays;

public class DeviceDescriptor {
    private final static String TAG = DeviceDescriptor.class.getSimpleName();

    /**
     * These are the attribute names as they appear in the data; they are matched exactly,
     * including case.
     */
    private static final String Firmware = "Firmware";
    private static final String Hardware = "Hardware";
    private static final String Serial = "Serial";
    private static final String Address = "MAC";
    private static final String Build = "Build";
    private static final String Bootloader = "Bootloader";


    private String firmware;

    private String hardware;

    private String address;

    private String serial;

    private String build;

    private String bootloader;

    private DeviceType deviceType;

    public String getFirmware() {
        return firmware;
    }

    public String getHardware() {
        return hardware;
    }

    public String getAddress() {
        return address;
    }

    public String getSerial() {
        return serial;
    }

    public String getBuild() {
        return build;
    }

    public String getBootloader() {
        return bootloader;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }


    /**
     * A later attribute with the same name overwrites an earlier one; an empty array yields a
     * descriptor whose fields are all null.
     */
    public static DeviceDescriptor parse(byte[] data) {
        DeviceDescriptor deviceDescriptor = new DeviceDescriptor();

        int pos = 0;
        int total = data.length;

        while (pos < total) {
            if (pos + 1 > total) {
                deviceDescriptor = null;
                break;
            }

            int startDescriptor = pos;
            byte lenDescriptors = data[pos++];
            if (startDescriptor + 1 + lenDescriptors > total) {
                deviceDescriptor = null;
                break;
            }

            int startPos = pos;
            while (pos - startPos < lenDescriptors) {
                if (pos + 1 > total) {
                    return null;
                }

                int startAttribute = pos;
                // The attribute's own length byte, plus one for that byte itself, is used only for
                // this bounds check; the position then moves by the name and value lengths.
                int lenAttributes = 1 + data[pos++];
                if (startAttribute + lenAttributes > total || pos + 1 > total) {
                    return null;
                }
                // The name and the value's length byte must fit; both lengths are unsigned.
                int lenName = data[pos++] & 0xFF;
                if (pos + lenName + 1 > total) {
                    return null;
                }
                String name = new String(Arrays.copyOfRange(data, pos, pos + lenName));

                pos += lenName;
                int lenValue = data[pos++] & 0xFF;
                if (pos + lenValue > total) {
                    return null;
                }
                String value;
                // A five-byte serial becomes ten lowercase hex digits; for example 70 12 34 56 78
                // gives "7012345678", which DeviceType maps to AirID Mini. A serial of any other
                // length is read as text.
                if (name.equals(Serial) && lenValue == 5) {
                    value = "";
                    for (int i = 0; i < lenValue; i++) {
                        value += String.format("%02x", data[pos + i]);
                    }
                } else if (name.equals(Address)) {
                    value = "";
                    for (int i = lenValue - 1; i >= 0; i--) {
                        byte b = data[pos + i];
                        if (!value.isEmpty()) {
                            value += ":";
                        }
                        value += String.format("%02X", b);
                    }
                } else {
                    // Other values, like names, are decoded with the platform default charset.
                    value = new String(Arrays.copyOfRange(data, pos, pos + lenValue));
                }

                pos += lenValue;

                switch (name) {
                    case Firmware:
                        deviceDescriptor.firmware = value;
                        break;

                    case Hardware:
                        deviceDescriptor.hardware = value;
                        break;

                    case Address:
                        deviceDescriptor.address = value;
                        break;

                    case Serial:
                        deviceDescriptor.serial = value;
                        // Setting the serial also sets the device type, so both come from the same
                        // attribute.
                        deviceDescriptor.deviceType = DeviceType.fromSerial(deviceDescriptor.serial);
                        break;

                    case Build:
                        deviceDescriptor.build = value;
                        break;

                    case Bootloader:
                        deviceDescriptor.bootloader = value;
                        break;

                    default:
                        Log.w(TAG, "Unknown device descriptor '" + name + "' with value '" + value + "'");
                }
            }

            // Attributes must end exactly at the group boundary; an attribute that overruns the
            // declared group length rejects the whole block.
            if (pos - startPos != lenDescriptors) {
                return null;
            }
        }

        return deviceDescriptor;
    }
}
