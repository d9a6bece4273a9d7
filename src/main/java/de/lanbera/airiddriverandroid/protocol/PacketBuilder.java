/*
 * Collects a packet's bytes in memory, in call order: the command code, then the constructor data,
 * then anything appended through write or writeAll. toByteArray returns a newly allocated copy of
 * everything written so far.
 */
package de.lanbera.airiddriverandroid.protocol;

import android.support.annotation.NonNull;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class PacketBuilder {

    @NonNull
    private static final String TAG = PacketBuilder.class.getSimpleName();

    @NonNull
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    @NonNull
    public final Command command;

    public PacketBuilder(@NonNull final Command command, @NonNull final byte... data) {
        this.command = command;
        write(command.getCode());
        write(data);
    }

    @NonNull
    public PacketBuilder write(@NonNull final byte... data) {
        try {
            // ByteArrayOutputStream declares IOException only through OutputStream.write(byte[]).
            // Failures are logged, and the builder is still returned so calls can be chained.
            buffer.write(data);
        } catch (IOException e) {
            Log.e(TAG, "IOException", e);
        }
        return this;
    }

    @NonNull
    public PacketBuilder writeAll(@NonNull final byte[]... array) {
        for (byte[] data : array) write(data);
        return this;
    }

    @NonNull
    byte[] toByteArray() {
        return buffer.toByteArray();
    }
}
