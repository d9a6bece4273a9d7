package de.lanbera.airiddriverandroid.smartcardio;

import java.io.Serializable;
import java.util.Arrays;

/**
 * This class implements an ATR as defined in ISO 7816-3.
 *
 */
public final class ATR implements Serializable {

  private byte[] bytes;

  /**
   * These fields are transient and not restored after deserialization, so a deserialized ATR
   * reports empty historical bytes.
   */
  private transient int historicalOffset;
  private transient int historicalLength;

  /**
   * @param bytes the ATR data
   */
  public ATR(byte[] bytes) {
    this.bytes = bytes.clone();
    parseHistory();
  }

  private void parseHistory() {
    if (bytes.length < 2) {
      return;
    }
    // Only the initial bytes 0x3B and 0x3F are parsed; for any other, the historical bytes stay
    // empty.
    if ((bytes[0] != 0x3b) && (bytes[0] != 0x3f)) {
      return;
    }
    int offset = 2;
    // The high nibble of T0 tells which interface bytes follow, and the low nibble is the count of
    // historical bytes.
    int fmt = (bytes[1] & 0xf0) >> 4;
    int lh = (bytes[1] & 0x0f);
    while (fmt != 0 && offset < bytes.length) {
      if ((fmt & 1) != 0) {
        offset++;
      }
      if ((fmt & 2) != 0) {
        offset++;
      }
      if ((fmt & 4) != 0) {
        offset++;
      }
      // Bit 8 means a TD byte follows, and its high nibble tells which interface bytes come next.
      if ((fmt & 8) != 0) {
        if (offset >= bytes.length) {
          return;
        }
        fmt = (bytes[offset] & 0xf0) >> 4;
        offset++;
      } else {
        fmt = 0;
      }
    }
    int maxoffset = offset + lh;
    // The historical bytes must end the ATR, or be followed by exactly one byte, the check byte.
    // For example, 3B 02 14 50 gives offset 2 and length 2.
    if ((maxoffset == bytes.length) || (maxoffset == bytes.length - 1)) {
      historicalOffset = offset;
      historicalLength = lh;
    }
  }

  /**
   * @return the ATR bytes
   */
  public byte[] getBytes() {
    return bytes.clone();
  }

  /**
   * @return the historical ATR bytes (may be zero-length)
   */
  public byte[] getHistoricalBytes() {
    byte[] historicalBytes = new byte[historicalLength];
    System.arraycopy(bytes, historicalOffset, historicalBytes, 0, historicalLength);
    return historicalBytes;
  }

  public String toString() {
    return "ATR: " + bytes.length + " bytes";
  }

  /**
   * Compares the specified object with this <code>ATR</code> for
   * equality. Returns <tt>true</tt> if and only if the ATR bytes are
   * equal.
   *
   * @return true if the specified object is equal to this object
   */
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof ATR)) {
      return false;
    }
    ATR other = (ATR) obj;
    return Arrays.equals(bytes, other.bytes);
  }

  /**
   * Returns the hash code value for this object, computed from the ATR bytes.
   *
   * @return a hash code value for this object
   */
  public int hashCode() {
    return Arrays.hashCode(bytes);
  }

}
