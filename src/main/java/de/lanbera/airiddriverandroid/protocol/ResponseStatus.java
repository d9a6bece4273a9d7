/*
 * Maps the status byte of a device response to a named status; codes not listed map to Undefined,
 * which has no code of its own.
 */
package de.lanbera.airiddriverandroid.protocol;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public enum ResponseStatus {

    Undefined(null),
    Success(0x00),
    NoMethodSpecified(0x01),
    UnknownMethod(0x02),
    MethodFailure(0x03),
    DecryptFailure(0x04),
    EncryptFailure(0x05),
    KeyNotSet(0x06),
    IncorrectEncryptionFormat(0x07),
    EncryptedMethodNotSpecified(0x08);

    @Nullable
    private final Byte code;

    ResponseStatus(@Nullable final Integer code) {
        this.code = (code != null) ? code.byteValue() : null;
    }

    @NonNull
    public static ResponseStatus fromCode(final byte code) {
        for (ResponseStatus value : values())
            if (value.code != null && value.code.byteValue() == code) return value;
        return Undefined;
    }

}
