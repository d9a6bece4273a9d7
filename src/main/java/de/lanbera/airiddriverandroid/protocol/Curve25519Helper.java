package de.lanbera.airiddriverandroid.protocol;

import org.bouncycastle.math.ec.rfc7748.X25519;

/**
 * X25519 (RFC 7748) for the key exchange, handed on to Bouncy Castle.
 */
final class Curve25519Helper {

    private Curve25519Helper() {
    }

    /**
     * Clamps a random 32-byte scalar in place, as RFC 7748 decodes it.
     */
    static void clampScalar(byte[] scalar) {
        // The scalar must have at least 32 bytes or this throws. Clearing the low three bits makes
        // it a multiple of 8.
        scalar[0] &= (byte) 0xF8;
        // Bit 255 is cleared and bit 254 set.
        scalar[31] &= (byte) 0x7F;
        scalar[31] |= (byte) 0x40;
    }

    /**
     * Writes scalar times point to out; with the base point 9 this is the public key.
     */
    static void computeSharedSecret(byte[] out, byte[] scalar, byte[] point) {
        // Reads scalar and point and writes out, 32 bytes each, all from offset 0.
        X25519.scalarMult(scalar, 0, point, 0, out, 0);
    }
}
