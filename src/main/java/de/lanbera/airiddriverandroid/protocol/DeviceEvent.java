/*
 * Maps event code bytes from the device to named events, returning Undefined for any code not
 * listed.
 */
package de.lanbera.airiddriverandroid.protocol;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public enum DeviceEvent {
    Undefined(null),
    CardStatus(0x01),
    MobFinder(0x02),
    EncryptionSwitched(0x03),
    BatteryAlert(0x04),
    SettingChanged(0x05),
    UsbCableStatus(0x06),
    BatteryLevelChanged(0x07);

    @Nullable
    private final Byte code;

    DeviceEvent(@Nullable final Integer code) {
        this.code = (code != null) ? code.byteValue() : null;
    }

    @NonNull
    public static DeviceEvent fromCode(final byte code) {
        for (DeviceEvent value : values())
            if (value.code != null && value.code.byteValue() == code) return value;
        return Undefined;
    }
}
