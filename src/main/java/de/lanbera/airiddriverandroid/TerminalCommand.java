/*
 * Lists the card-level commands sent to the terminal, each with a one-byte code, and wraps a
 * payload into an SCard packet carrying that code.
 */
package de.lanbera.airiddriverandroid;

import android.support.annotation.NonNull;

import de.lanbera.airiddriverandroid.protocol.Command;
import de.lanbera.airiddriverandroid.protocol.CommandFactory;
import de.lanbera.airiddriverandroid.protocol.PacketBuilder;

public enum TerminalCommand implements CommandFactory {
    Reset(0x01),
    TPDU_LS(0x02),
    TPDU_HS(0x03),
    Shutdown(0x04),
    APDU(0x05),
    ;

    private final byte code;

    TerminalCommand(int code) {
        this.code = (byte) code;
    }

    public byte getCode() {
        return code;
    }

    @Override
    public @NonNull
    PacketBuilder createPacket(@NonNull byte... data) {
        // Builds the SCard packet keyed by this constant's code and then writes the payload into
        // it; Reset and Shutdown pass an empty array.
        return Command.SCard.createPacket(getCode()).write(data);
    }
}
