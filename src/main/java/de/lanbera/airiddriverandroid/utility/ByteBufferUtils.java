package de.lanbera.airiddriverandroid.utility;

import android.support.annotation.NonNull;

import java.nio.ByteBuffer;

/**
 * Helper class for handling {@link ByteBuffer} content.
 */
public class ByteBufferUtils {
    /**
     * dont instantiate
     */
    private ByteBufferUtils() {
    }

    //region data

    /**
     * Gets the remaining content of the bytebuffer as byte[].
     *
     * @param buffer buffer
     * @return remaining content
     */
    @NonNull
    public static byte[] getBytes(ByteBuffer buffer) {
        // Only the bytes between position and limit are copied, and the buffer's position advances
        // to its limit.
        byte[] ret = new byte[buffer.remaining()];
        if (buffer.remaining() > 0) {
            buffer.get(ret);
        }
        return ret;
    }

    /**
     * Concatenates two byte arrays.
     *
     * @param a a
     * @param b b
     * @return [a,b]
     */
    public static byte[] concat(byte[] a, byte[] b) {
        int aLen = a.length;
        int bLen = b.length;
        // Throws on null input; if aLen + bLen overflows int, the negative size makes allocation
        // fail.
        byte[] c = new byte[aLen + bLen];
        System.arraycopy(a, 0, c, 0, aLen);
        System.arraycopy(b, 0, c, aLen, bLen);
        return c;
    }

    /**
     * Gets the subarray of a given array.
     *
     * @param data   source array
     * @param offset offset in source array
     * @param length length of subarray
     * @return subarray from offset
     */
    public static byte[] subArray(byte[] data, int offset, int length) {
        // offset + length must lie within data, otherwise arraycopy throws; a length of 0 yields
        // an empty array.
        byte[] ret = new byte[length];
        System.arraycopy(data, offset, ret, 0, length);
        return ret;
    }

    //endregion
}
