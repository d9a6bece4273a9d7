/*
 * Builds a packet from parameter bytes; Command implements this by putting its own code first.
 */
package de.lanbera.airiddriverandroid.protocol;

import android.support.annotation.NonNull;

public interface CommandFactory {

    @NonNull
    PacketBuilder createPacket(@NonNull final byte... params);

}
