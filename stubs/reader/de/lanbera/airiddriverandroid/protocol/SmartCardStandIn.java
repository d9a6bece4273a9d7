/*
 * Stand-in for the smart card in the reader (a device, which can't be had here): part of the
 * reader stand-in (ReaderStandIn). It holds three certificates with their private keys and a PIN
 * with a retry counter, and answers the ISO 7816-4 APDUs the CSP stand-in sends (see
 * stubs/csp/.../CSP.java): SELECT EF, READ BINARY, VERIFY, MANAGE SECURITY ENVIRONMENT, and PSO
 * COMPUTE DIGITAL SIGNATURE and DECIPHER, signing and decrypting with its private keys for real.
 * Compiled with the tests; the start uses it too.
 */
package de.lanbera.airiddriverandroid.protocol;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.Cipher;

public final class SmartCardStandIn {

    public static final String PIN = "1234";
    public static final int PIN_TRIES = 3;

    /** T=1 card, ten historical bytes, check byte. */
    public static final byte[] ATR = {0x3B, (byte) 0x8A, (byte) 0x80, 0x01,
            'S', 't', 'a', 'n', 'd', '-', 'i', 'n', ' ', '1', 0x7C};

    private static final long DAY = 24L * 60 * 60 * 1000;

    /** The card's files (certificates, DER) and keys, made once for all cards of a run. */
    private static byte[][] certificates;
    private static PrivateKey[] keys;

    private volatile int triesLeft = PIN_TRIES;
    private boolean verified;
    private int selected = -1;
    private int signingKey = -1;
    private int decryptionKey = -1;
    private volatile int certificateReads;
    private volatile boolean faulty;

    public SmartCardStandIn() {
        makeCertificates();
    }

    /** Subject CNs, in file order. */
    public static final String[] SUBJECTS = {"Signing Test", "Encryption Test", "Expired Test"};

    /**
     * The keys and certificates are made fresh once per run and signed by a CA key that is then
     * dropped, so their bytes differ between runs, where a real card's stay fixed.
     */
    private static synchronized void makeCertificates() {
        if (certificates != null) {
            return;
        }
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair ca = generator.generateKeyPair();
            long now = System.currentTimeMillis();
            long[][] validity = {{now - DAY, now + 730 * DAY}, {now - DAY, now + 365 * DAY}, {now - 1095 * DAY, now - 365 * DAY}};
            int[] usage = {KeyUsage.digitalSignature | KeyUsage.nonRepudiation,
                    KeyUsage.keyEncipherment | KeyUsage.dataEncipherment,
                    KeyUsage.nonRepudiation};
            certificates = new byte[SUBJECTS.length][];
            keys = new PrivateKey[SUBJECTS.length];
            for (int i = 0; i < SUBJECTS.length; i++) {
                KeyPair pair = generator.generateKeyPair();
                JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                        new X500Name("CN=Stand-in CA,O=Stand-in"), BigInteger.valueOf(i + 1),
                        new Date(validity[i][0]), new Date(validity[i][1]),
                        new X500Name("CN=" + SUBJECTS[i] + ",O=Stand-in"), pair.getPublic());
                builder.addExtension(Extension.keyUsage, true, new KeyUsage(usage[i]));
                certificates[i] = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.getPrivate())).getEncoded();
                keys[i] = pair.getPrivate();
            }
        } catch (Exception e) {
            throw new IllegalStateException("Making the card's certificates failed", e);
        }
    }

    /** Power off or reset: the security state and selections are gone. */
    void reset() {
        verified = false;
        selected = -1;
        signingKey = -1;
        decryptionKey = -1;
    }

    public int getTriesLeft() {
        return triesLeft;
    }

    /** How many READ BINARY commands the card answered. */
    public int getCertificateReads() {
        return certificateReads;
    }

    /** A faulty card fails every read of its files. */
    public void setFaulty(boolean faulty) {
        this.faulty = faulty;
    }

    /** Answers one command APDU (short or extended lengths) with its response APDU. */
    byte[] transmit(byte[] apdu) {
        if (apdu.length < 4) {
            return sw(0x6700);
        }
        byte[] data = new byte[0];
        int ne = 0;
        if (apdu.length == 5) {
            ne = length(apdu[4] & 0xFF, 256);
        } else if (apdu.length > 5 && apdu[4] == 0 && apdu.length >= 7) {
            int n = ((apdu[5] & 0xFF) << 8) | (apdu[6] & 0xFF);
            if (apdu.length == 7) {
                ne = length(n, 65536);
            } else {
                data = Arrays.copyOfRange(apdu, 7, 7 + n);
                if (apdu.length == 9 + n) {
                    ne = length(((apdu[7 + n] & 0xFF) << 8) | (apdu[8 + n] & 0xFF), 65536);
                } else if (apdu.length != 7 + n) {
                    return sw(0x6700);
                }
            }
        } else if (apdu.length > 5) {
            int n = apdu[4] & 0xFF;
            data = Arrays.copyOfRange(apdu, 5, Math.min(apdu.length, 5 + n));
            if (apdu.length == 6 + n) {
                ne = length(apdu[5 + n] & 0xFF, 256);
            } else if (apdu.length != 5 + n) {
                return sw(0x6700);
            }
        }
        // Only class byte 00 is taken, so commands using secure messaging or command chaining,
        // which ISO 7816-4 signals in the class byte, are answered with 6E00.
        if (apdu[0] != 0x00) {
            return sw(0x6E00);
        }
        int p1 = apdu[2] & 0xFF;
        int p2 = apdu[3] & 0xFF;
        switch (apdu[1] & 0xFF) {
            case 0xA4:
                return select(p1, p2, data);
            case 0xB0:
                return readBinary((p1 << 8) | p2, ne);
            case 0x20:
                // P1 is ignored here, although ISO 7816-4 allows only 00 and FF for VERIFY.
                return verify(p2, data);
            case 0x22:
                return manageSecurityEnvironment(p1, p2, data);
            case 0x2A:
                return performSecurityOperation(p1, p2, data);
            default:
                return sw(0x6D00);
        }
    }

    private byte[] select(int p1, int p2, byte[] data) {
        if (p1 != 0x02 || data.length != 2) {
            return sw(0x6A86);
        }
        int file = (((data[0] & 0xFF) << 8) | (data[1] & 0xFF)) - 0xC000;
        if (file < 0 || file >= certificates.length) {
            return sw(0x6A82);
        }
        selected = file;
        return sw(0x9000);
    }

    private byte[] readBinary(int offset, int ne) {
        if (selected < 0) {
            return sw(0x6986);
        }
        certificateReads++;
        if (faulty) {
            return sw(0x6581);
        }
        byte[] file = certificates[selected];
        if (offset >= file.length) {
            return sw(0x6B00);
        }
        int end = Math.min(file.length, offset + ne);
        return response(Arrays.copyOfRange(file, offset, end), end - offset < ne ? 0x6282 : 0x9000);
    }

    private byte[] verify(int reference, byte[] pin) {
        if (reference != 0x81) {
            return sw(0x6A88);
        }
        if (triesLeft == 0) {
            return sw(0x6983);
        }
        if (pin.length == 0) {
            return sw(verified ? 0x9000 : 0x63C0 | triesLeft);
        }
        if (Arrays.equals(pin, PIN.getBytes())) {
            triesLeft = PIN_TRIES;
            verified = true;
            return sw(0x9000);
        }
        triesLeft--;
        verified = false;
        return sw(0x63C0 | triesLeft);
    }

    private byte[] manageSecurityEnvironment(int p1, int p2, byte[] data) {
        if (p1 != 0x41 || data.length != 3 || data[0] != (byte) 0x84 || data[1] != 0x01) {
            return sw(0x6A80);
        }
        int key = (data[2] & 0xFF) - 1;
        if (key < 0 || key >= keys.length) {
            return sw(0x6A88);
        }
        if (p2 == 0xB6) {
            signingKey = key;
        } else if (p2 == 0xB8) {
            decryptionKey = key;
        } else {
            return sw(0x6A86);
        }
        return sw(0x9000);
    }

    private byte[] performSecurityOperation(int p1, int p2, byte[] data) {
        if (!verified) {
            return sw(0x6982);
        }
        try {
            if (p1 == 0x9E && p2 == 0x9A) {
                if (signingKey < 0) {
                    return sw(0x6985);
                }
                // the data is a DigestInfo: PKCS #1 v1.5 signing pads and encrypts it as it is
                Signature signature = Signature.getInstance("NONEwithRSA");
                signature.initSign(keys[signingKey]);
                signature.update(data);
                return response(signature.sign(), 0x9000);
            } else if (p1 == 0x80 && p2 == 0x86) {
                if (decryptionKey < 0) {
                    return sw(0x6985);
                }
                if (data.length < 2 || data[0] != 0x00) {
                    return sw(0x6A80);
                }
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.DECRYPT_MODE, keys[decryptionKey]);
                return response(cipher.doFinal(data, 1, data.length - 1), 0x9000);
            }
            return sw(0x6A86);
        } catch (GeneralSecurityException e) {
            return sw(0x6A80);
        }
    }

    private static int length(int encoded, int zero) {
        return encoded == 0 ? zero : encoded;
    }

    private static byte[] sw(int sw) {
        return response(new byte[0], sw);
    }

    private static byte[] response(byte[] data, int sw) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(data, 0, data.length);
        out.write(sw >> 8);
        out.write(sw);
        return out.toByteArray();
    }
}
