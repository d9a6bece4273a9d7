/*
 * Classifies a device by testing its serial number against regular expressions in declaration
 * order, and supplies a display label through toString.
 */
package de.lanbera.airiddriverandroid;

import android.support.annotation.NonNull;

import java.util.regex.Pattern;

public enum DeviceType {
    GoID("GoID", "^00\\d{8}?$"),
    AirIDMini("AirID Mini", "^7\\d{9}?$"),
    AirIDMicro("AirID Micro", "^8\\d{9}?$"),
    AirIDClassic("AirID", "^\\d{10}?$"),
    Unknown("Unknown", ".*"),
    ;

    private final @NonNull Pattern pattern;
    private final @NonNull String label;

    DeviceType(@NonNull String label, @NonNull String pattern) {
        this.label = label;
        this.pattern = Pattern.compile(pattern);
    }

    public static @NonNull DeviceType fromSerial(@NonNull String serial) {
        // Order matters here. "0012345678" matches both GoID and the ten-digit AirID pattern, and
        // GoID wins because it comes first. Unknown matches any string.
        for (DeviceType type : DeviceType.values()) {
            if (type.pattern.matcher(serial).matches()) {
                return type;
            }
        }

        return DeviceType.Unknown;
    }

    @Override
    public @NonNull String toString() {
        return this.label;
    }
}
