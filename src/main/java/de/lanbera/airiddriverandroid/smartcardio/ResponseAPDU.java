/*
 * Keeps its own copy of a response APDU's bytes. The last two bytes are SW1 and SW2, and
 * everything before them is the data, so an empty data field is legal.
 */
package de.lanbera.airiddriverandroid.smartcardio;

import java.util.Arrays;

/**
 * A response APDU: the response data followed by the status bytes SW1 and SW2.
 */
public final class ResponseAPDU {

    private final byte[] apdu;

    public ResponseAPDU(byte[] apdu) {
        if (apdu.length < 2) {
            throw new IllegalArgumentException("Response APDU must have at least 2 bytes");
        }
        this.apdu = apdu.clone();
    }

    public byte[] getData() {
        return Arrays.copyOf(apdu, apdu.length - 2);
    }

    public int getSW1() {
        return apdu[apdu.length - 2] & 0xFF;
    }

    public int getSW2() {
        return apdu[apdu.length - 1] & 0xFF;
    }

    /**
     * SW1 is the high byte of the status word: SW1 0x90 and SW2 0x00 give 0x9000.
     */
    public int getSW() {
        return (getSW1() << 8) | getSW2();
    }

    public byte[] getBytes() {
        return apdu.clone();
    }
}
