/*
 * Computes SHA-256 digests and their lowercase hex form, which SecureStorage uses to name cache
 * files.
 */
package nl.ixvilor.app;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class Hashing {
    public static final char[] HEX = "0123456789abcdef".toCharArray();
    public static byte[] sha256(byte[] data) {
        try {
            // SHA-256 is required on every Java platform, so the checked exception is rethrown
            // unchecked.
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
    public static String sha256Hex(byte[] data) {
        byte[] digest = sha256(data);
        char[] out = new char[digest.length * 2];
        for (int i = 0; i < digest.length; i++) {
            // Masking maps each byte to 0 through 255. For example, byte 0xab gives 171, whose
            // high nibble 10 maps to 'a' and low nibble 11 maps to 'b'.
            int value = digest[i] & 0xff;
            out[i * 2] = HEX[value >>> 4];
            out[i * 2 + 1] = HEX[value & 0x0f];
        }
        return new String(out);
    }
}
