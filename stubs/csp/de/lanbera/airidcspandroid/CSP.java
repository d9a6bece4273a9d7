/*
 * Stand-in for the CSP library the app imports (de.lanbera.airidcspandroid), which can't be had
 * here. Written from the app's calls, with only the members they use. It never holds a private
 * key: the card checks the PIN, signs and decrypts; this class checks signatures and encrypts
 * with the certificate's public key itself.
 *
 * The APDUs it sends through card.getBasicChannel().transmit (ISO 7816-4):
 *   SELECT EF by file id       00 A4 02 0C 02 C0 0i     certificate i; 6A82 when there is none
 *   READ BINARY                00 B0 off off 00         256 bytes a chunk; 6282 or 6B00 at the end
 *   VERIFY                     00 20 00 81 Lc PIN       9000, 63Cx (x tries left), 6983 (blocked)
 *   VERIFY, no data            00 20 00 81              63Cx: the tries left
 *   MANAGE SECURITY ENV. SET   00 22 41 B6 03 84 01 kk  signing key kk = i + 1
 *                              00 22 41 B8 03 84 01 kk  decryption key kk = i + 1
 *   PSO COMPUTE DIG. SIGNATURE 00 2A 9E 9A Lc DigestInfo(SHA-256) 00   RSA PKCS#1 v1.5 signature
 *   PSO DECIPHER               00 2A 80 86 Lc 00 cryptogram 00        PKCS#1 v1.5 plain text
 * (Lc and Le take the extended form where the data is longer than 255 bytes.)
 */
package de.lanbera.airidcspandroid;

import android.content.Context;

import de.lanbera.airiddriverandroid.smartcardio.Card;
import de.lanbera.airiddriverandroid.smartcardio.CardException;
import de.lanbera.airiddriverandroid.smartcardio.CommandAPDU;
import de.lanbera.airiddriverandroid.smartcardio.ResponseAPDU;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;

/**
 * Certificates and private-key operations of the smart card in a reader.
 */
public class CSP {

    private static final int SW_OK = 0x9000;
    private static final int SW_FILE_NOT_FOUND = 0x6A82;
    private static final int SW_END_OF_FILE = 0x6282;
    private static final int SW_WRONG_OFFSET = 0x6B00;
    private static final int SW_PIN_BLOCKED = 0x6983;
    private static final int PIN_REFERENCE = 0x81;
    private static final int FIRST_CERTIFICATE_FILE = 0xC000;

    /**
     * DigestInfo header of a SHA-256 digest (PKCS #1), followed by the 32 digest bytes.
     */
    private static final byte[] SHA256_DIGEST_INFO = {
            0x30, 0x31, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04,
            0x02, 0x01, 0x05, 0x00, 0x04, 0x20};

    private Card card;

    /**
     * The card's certificates read so far, in the app's storage, one folder a card (its ATR).
     */
    private final File cache;

    public CSP(Card card, Context context) {
        this.card = card;
        this.cache = new File(context.getFilesDir(), "csp-cache-" + bytesToHex(card.getATR().getBytes()));
    }

    /**
     * Drops the card; later calls fail.
     */
    public void release() throws CSPException {
        if (card == null) {
            throw new CSPException("CSP already released");
        }
        card = null;
    }

    /**
     * Forgets the certificates read before, so the next calls read them from the card.
     */
    public void clearCache() {
        File[] files = cache.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        cache.delete();
    }

    public int getCertificateStoreCount() throws CSPException, CardException {
        File countFile = new File(cache, "count");
        if (countFile.exists()) {
            return Integer.parseInt(new String(read(countFile), StandardCharsets.US_ASCII));
        }
        int count = 0;
        while (selectCertificate(count)) {
            count++;
        }
        write(countFile, Integer.toString(count).getBytes(StandardCharsets.US_ASCII));
        return count;
    }

    public CSPCertificateStore getCertificateStore(int index) throws CSPException, CardException {
        File certificateFile = new File(cache, index + ".der");
        byte[] encoded;
        if (certificateFile.exists()) {
            encoded = read(certificateFile);
        } else {
            if (!selectCertificate(index)) {
                throw new CSPException("No certificate " + index + " on the card");
            }
            encoded = readBinary();
            write(certificateFile, encoded);
        }
        try {
            X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(encoded));
            return new CSPCertificateStore(certificate, index + 1);
        } catch (GeneralSecurityException e) {
            throw new CSPException("Invalid certificate " + index, e);
        }
    }

    /**
     * @return true when the card accepts the PIN, false when it refuses it or the PIN is blocked
     */
    public boolean verifyPin(CSPCertificateStore store, String pin) throws CSPException, CardException {
        ResponseAPDU response = transmit(0x20, 0x00, PIN_REFERENCE, pin.getBytes(StandardCharsets.UTF_8), 0);
        int sw = response.getSW();
        if (sw == SW_OK) {
            return true;
        } else if ((sw & 0xFFF0) == 0x63C0 || sw == SW_PIN_BLOCKED) {
            return false;
        }
        throw new CSPException(String.format("Verify PIN failed: %04X", sw));
    }

    public int getPinRetryCount(CSPCertificateStore store) throws CSPException, CardException {
        int sw = transmit(0x20, 0x00, PIN_REFERENCE, null, 0).getSW();
        if ((sw & 0xFFF0) == 0x63C0) {
            return sw & 0x0F;
        } else if (sw == SW_PIN_BLOCKED) {
            return 0;
        }
        throw new CSPException(String.format("PIN retry count failed: %04X", sw));
    }

    public boolean signInit(CSPCertificateStore store) throws CSPException, CardException {
        return setSecurityEnvironment(0xB6, store);
    }

    /**
     * @return the signature of the message's SHA-256 digest, or null when the card refuses
     */
    public byte[] signWithSha256(CSPCertificateStore store, byte[] message) throws CSPException, CardException {
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("SHA-256").digest(message);
        } catch (GeneralSecurityException e) {
            throw new CSPException("No SHA-256", e);
        }
        byte[] digestInfo = new byte[SHA256_DIGEST_INFO.length + digest.length];
        System.arraycopy(SHA256_DIGEST_INFO, 0, digestInfo, 0, SHA256_DIGEST_INFO.length);
        System.arraycopy(digest, 0, digestInfo, SHA256_DIGEST_INFO.length, digest.length);
        ResponseAPDU response = transmit(0x2A, 0x9E, 0x9A, digestInfo, 256);
        return response.getSW() == SW_OK ? response.getData() : null;
    }

    public boolean decryptInit(CSPCertificateStore store) throws CSPException, CardException {
        return setSecurityEnvironment(0xB8, store);
    }

    /**
     * @return the plain text, or null when the card refuses
     */
    public byte[] decrypt(CSPCertificateStore store, byte[] cryptogram) throws CSPException, CardException {
        byte[] data = new byte[cryptogram.length + 1];
        System.arraycopy(cryptogram, 0, data, 1, cryptogram.length);
        ResponseAPDU response = transmit(0x2A, 0x80, 0x86, data, 256);
        return response.getSW() == SW_OK ? response.getData() : null;
    }

    public static boolean verifyWithSha256(CSPCertificateStore store, byte[] message, byte[] signature)
            throws GeneralSecurityException {
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(store.getCertificate().getPublicKey());
        verifier.update(message);
        return verifier.verify(signature);
    }

    /**
     * RSA PKCS#1 v1.5 with the certificate's public key.
     */
    public static byte[] encrypt(CSPCertificateStore store, byte[] clearText) throws CSPException {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, store.getCertificate().getPublicKey());
            return cipher.doFinal(clearText);
        } catch (GeneralSecurityException e) {
            throw new CSPException("Encryption failed", e);
        }
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    private boolean setSecurityEnvironment(int template, CSPCertificateStore store) throws CSPException, CardException {
        byte[] keyReference = {(byte) 0x84, 0x01, (byte) store.getKeyReference()};
        return transmit(0x22, 0x41, template, keyReference, 0).getSW() == SW_OK;
    }

    private boolean selectCertificate(int index) throws CSPException, CardException {
        int fileId = FIRST_CERTIFICATE_FILE + index;
        int sw = transmit(0xA4, 0x02, 0x0C, new byte[]{(byte) (fileId >> 8), (byte) fileId}, 0).getSW();
        if (sw == SW_OK) {
            return true;
        } else if (sw == SW_FILE_NOT_FOUND) {
            return false;
        }
        throw new CSPException(String.format("Select certificate %d failed: %04X", index, sw));
    }

    /**
     * Reads the selected file whole, a chunk at a time.
     */
    private byte[] readBinary() throws CSPException, CardException {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        while (true) {
            int offset = content.size();
            ResponseAPDU response = transmit(0xB0, offset >> 8, offset, null, 256);
            int sw = response.getSW();
            if (sw == SW_WRONG_OFFSET && offset > 0) {
                break;
            } else if (sw != SW_OK && sw != SW_END_OF_FILE) {
                throw new CSPException(String.format("Read binary failed: %04X", sw));
            }
            byte[] data = response.getData();
            content.write(data, 0, data.length);
            if (sw == SW_END_OF_FILE || data.length < 256) {
                break;
            }
        }
        return content.toByteArray();
    }

    private ResponseAPDU transmit(int ins, int p1, int p2, byte[] data, int ne) throws CSPException, CardException {
        if (card == null) {
            throw new CSPException("CSP released");
        }
        return card.getBasicChannel().transmit(new CommandAPDU(0x00, ins, p1 & 0xFF, p2 & 0xFF, data, ne));
    }

    private static byte[] read(File file) throws CSPException {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new CSPException("Reading the cache failed", e);
        }
    }

    private static void write(File file, byte[] data) throws CSPException {
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), data);
        } catch (IOException e) {
            throw new CSPException("Writing the cache failed", e);
        }
    }
}
