package de.lanbera.airiddriverandroid.protocol;

/**
 * Codes written to the Indication characteristic, each with two parameter bytes.
 */
public enum IndicationCode {
    RepeatCardStatus(0x01),
    RepeatUsbCableStatus(0x02),
    RepeatEncryptionStatus(0x03),
    SetSetting(0x04),
    SaveEncryptionKey(0x05),
    PostDisconnection(0x06);

    private final byte code;

    IndicationCode(final int code) {
        // The cast keeps the low 8 bits, so a code above 0x7F would become a negative byte.
        this.code = (byte) code;
    }

    public byte getCode() {
        return code;
    }
}
