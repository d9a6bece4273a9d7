package de.lanbera.airiddriverandroid.smartcardio;

import java.io.ByteArrayOutputStream;

/**
 * A command APDU as ISO 7816-4 encodes it: header, then Lc and data when there is data, then Le
 * when a response is expected. Short lengths are used while the data fits 255 bytes and the
 * expected length 256 bytes, extended lengths otherwise.
 */
public final class CommandAPDU {

    private final byte[] apdu;

    /**
     * @param data command data, null or empty for none
     * @param ne   expected response length, 0 for none; 256 (short) or 65536 (extended) are
     *             encoded as zeros
     */
    public CommandAPDU(int cla, int ins, int p1, int p2, byte[] data, int ne) {
        int nc = data == null ? 0 : data.length;
        // An extended Lc has two bytes, so the data is at most 65535 bytes; Le up to 65536 is
        // encoded as 00 00.
        if (nc > 65535 || ne < 0 || ne > 65536) {
            throw new IllegalArgumentException("Invalid APDU lengths: nc=" + nc + ", ne=" + ne);
        }
        // If either length needs the extended form, both use it. Example: nc=300, ne=10 gives
        // header, 00 01 2C, data, 01... no: 00 01 2C, data, 00 0A.
        boolean extended = nc > 255 || ne > 256;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(cla);
        out.write(ins);
        out.write(p1);
        out.write(p2);
        if (nc > 0) {
            if (extended) {
                // The extended marker 00 comes first; write(int) keeps only the low 8 bits, so nc
                // >> 8 is the high byte and the next write the low byte.
                out.write(0);
                out.write(nc >> 8);
            }
            out.write(nc);
            out.write(data, 0, nc);
        }
        if (ne > 0) {
            if (extended) {
                // The 00 marker appears once: with data it came before Lc; without data Le is
                // written as 00 hi lo.
                if (nc == 0) {
                    out.write(0);
                }
                out.write(ne >> 8);
            }
            // Example: ne=256 in short form writes 00; ne=65536 in extended form writes 00 00,
            // since 65536 >> 8 = 256 truncates to 00.
            out.write(ne);
        }
        this.apdu = out.toByteArray();
    }

    public byte[] getBytes() {
        // A copy, so callers cannot change the encoded command.
        return apdu.clone();
    }
}
