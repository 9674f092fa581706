/*
 * Encrypts and decrypts byte arrays with AES-GCM under a fixed key, so data written in one run can
 * be read in a later one. The encrypting method puts a fresh random 12-byte nonce in front of the
 * cipher text. The decrypting method takes the nonce back from the first 12 bytes and decrypts the
 * rest, so the two methods must be used as a pair on this layout.
 */
package t3.common.lic2;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible cipher for the program's saved files: AES-GCM with a key derived from a program
 * constant, the random nonce written before the cipher text.
 */
public final class CryptoUtils {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int NONCE_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom random = new SecureRandom();

    private CryptoUtils() {
    }

    public static byte[] obfuscate(byte[] data) throws GeneralSecurityException {
        byte[] nonce = new byte[NONCE_LENGTH];
        random.nextBytes(nonce);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, nonce));
        // doFinal appends the 128-bit tag, so the result is 12 + input length + 16 bytes; 5 input
        // bytes give 33.
        byte[] encrypted = cipher.doFinal(data);
        byte[] out = Arrays.copyOf(nonce, NONCE_LENGTH + encrypted.length);
        System.arraycopy(encrypted, 0, out, NONCE_LENGTH, encrypted.length);
        return out;
    }

    public static byte[] deobfuscate(byte[] data) throws GeneralSecurityException {
        if (data.length < NONCE_LENGTH) {
            throw new GeneralSecurityException("data too short");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, data, 0, NONCE_LENGTH));
        // Changed or cut-short cipher text fails the tag check and throws an AEADBadTagException,
        // which is a GeneralSecurityException.
        return cipher.doFinal(data, NONCE_LENGTH, data.length - NONCE_LENGTH);
    }

    private static SecretKeySpec key() throws GeneralSecurityException {
        // The SHA-256 digest of a fixed string gives the same 32-byte AES-256 key on every call.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest("eldanex/state".getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, "AES");
    }
}
