package de.lanbera.airiddriverandroid;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

/**
 * This class represents the known states of the GID Device
 *
 * @see AirIdCardTerminal
 */
public enum CardStatus {

    /**
     * Unknown has no code, so parse returns it only when none of the other codes matches.
     */
    Unknown(null),
    Out(0x01),
    UnknownIn(0x02),
    KnownIn(0x06);

    @Nullable
    private final Byte value;

    CardStatus(@Nullable final Integer value) {
        this.value = (value != null) ? value.byteValue() : null;
    }

    /**
     * parses the byte from the response to a CardStatus
     *
     * @param value code of the CardStatus (not the same as the response!)
     * @return CardStatus
     */
    @NonNull
    public static CardStatus parse(final byte value) {
        for (CardStatus s : values()) {
            if ((s.value != null) && (s.value == value)) {
                return s;
            }
        }

        Log.e(CardStatus.class.getSimpleName(), "unknown value: " + value);
        return Unknown;
    }

    /**
     * @return true if card is inserted and known
     */
    public boolean isPresent() {
        return this == KnownIn;
    }
}
