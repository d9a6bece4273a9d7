package de.lanbera.airiddriverandroid.protocol;

import android.support.annotation.NonNull;

import java.util.UUID;

/**
 * Each short id becomes a full 128-bit characteristic UUID.
 */
enum CharacteristicType {
    Prepare(0x0001),
    Input(0x0002),
    Process2(0x0003),
    Output2(0x0004),
    Repeat(0x0005),
    Receive(0x0006),
    Transmit(0x0007),
    Notification(0x0008),
    Indication(0x0009);

    private final short shortUuid;

    CharacteristicType(final int shortUuid) {
        // All values fit in 16 bits, so the cast keeps them positive.
        this.shortUuid = (short) shortUuid;
    }

    @NonNull
    public UUID toUuid() {
        // expands the short id into a full UUID on the Bluetooth base UUID
        return UUID.fromString(String.format("%08X-0000-1000-8000-00805F9B34FB", shortUuid));
    }
}
