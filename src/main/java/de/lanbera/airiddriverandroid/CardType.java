package de.lanbera.airiddriverandroid;

import android.support.annotation.NonNull;
import android.util.Log;

/**
 * This class represents the known types of cards
 *
 * @see AirIdCardTerminal
 */
public enum CardType {
    Unknown(null, "Unknown"),
    Unsupported(0x00, "Unsupported"),
    CardOS_M3_0(0x01, "S. CardOS M3.0"),
    CardOS_M4_0(0x02, "S. CardOS M4.0"),
    CardOS_M4_01(0x03, "S. CardOS M4.01"),
    CardOS_M4_01A(0x04, "S. CardOS M4.01A"),
    CardOS_M4_2(0x05, "S. CardOS M4.2"),
    CardOS_M4_2B(0x06, "S. CardOS M4.2B"),
    CardOS_M4_2C(0x07, "S. CardOS M4.2C"),
    CardOS_M4_3(0x08, "S. CardOS M4.3"),
    CardOS_M4_3B(0x09, "S. CardOS M4.3B"),
    CardOS_M4_4(0x0A, "S. CardOS M4.4"),
    Sparkasse(0x0B, "Sparkasse"),
    Cyberflex_64K(0x0C, "A. Cyberflex 64K"),
    Starcos_3_0(0x0D, "Starcos 3.0"),
    Starcos_3_2(0x0E, "Starcos 3.2");

    /**
     * Unknown has no code and is never matched by parse. Unsupported is the explicit code 0x00
     * sent by the device.
     */
    private final Short value;

    private final String name;

    CardType(Integer value, @NonNull String name) {
        this.value = (value != null) ? value.shortValue() : null;
        this.name = name;
    }

    /**
     * parses the short from the response to a CardType
     *
     * @param value value of CardType (not the same as the response!)
     * @return CardType
     */
    public static CardType parse(final short value) {
        for (CardType t : values()) {
            if ((t.value != null) && (t.value == value)) {
                return t;
            }
        }
        // Unmatched codes are logged as a warning only and mapped to Unknown; no exception is
        // thrown.
        Log.w(CardType.class.getSimpleName(), "unknown value: " + value);
        return Unknown;
    }

    @Override
    public String toString() {
        return name;
    }
}
