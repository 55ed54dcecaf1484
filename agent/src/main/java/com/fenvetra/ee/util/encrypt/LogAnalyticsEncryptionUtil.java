package com.fenvetra.ee.util.encrypt;

import com.fenvetra.ee.util.logging.ILogger;

import java.nio.ByteBuffer;
import java.util.Random;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * Light-weight utility for encrypting/perturbing a GUID of a log event for anonymity.  Assumes a GUID is represented with
 * two longs, and uses {@link Cipher#doFinal(byte[])} to encrypt them as a single 16-byte plaintext block, where each
 * cipher block is 16-bytes (128 bits).
 *
 */
public class LogAnalyticsEncryptionUtil {
    private final Random random = new Random();
    private final ThreadLocal<Cipher> threadCipher;

    private static final int AES_KEY_SIZE_BYTES = 16;
    private static final int AES_BLOCK_SIZE_BYTES = 16;

    private static final int SALT_SIZE_BYTES = 8;
    /** Defines the single-block functionality of the cipher for encrypting a fixed-size plaintext of 2 immediate longs */
    private static final int PLAINTEXT_SIZE_BLOCKS = 1;

    private static final int PLAINTEXT_SIZE_BYTES = AES_BLOCK_SIZE_BYTES * PLAINTEXT_SIZE_BLOCKS;
    /**
     * AES is a 128-bit block cipher
     */
    private static final String CIPHER_NAME = "AES";
    /** Used for block-size encryption as opposed to block-streaming */
    private static final String CIPHER_NAME_BLOCK_PADDING = CIPHER_NAME + "/ECB/NoPadding";

    private final byte[] aesKey;
    private final ILogger logger;
    private final SecretKeySpec secretKey;
    
    /**
     * @param key The key for encryption should be 16-bytes in length
     * @param logger the ILogger for logging
     */
    public LogAnalyticsEncryptionUtil(String key, ILogger logger) {
        this.logger = logger;
        // Pads or truncates the key to exactly 16 characters, then turns every space (padding or
        // part of the key) into 'x'. For example, "abc" becomes "abcxxxxxxxxxxxxx", and a
        // 20-character key keeps only its first 16. AES needs 16 key bytes here, so each key
        // character must encode to one byte.
        this.aesKey = String.format("%-" + AES_KEY_SIZE_BYTES + "." + AES_KEY_SIZE_BYTES + "s", key).
        										  replace(' ', 'x').getBytes();
        this.secretKey = new SecretKeySpec(aesKey, CIPHER_NAME);
        this.threadCipher = new ThreadLocal<Cipher>();
    }

    /**
     * @param guidStr the guid in UUID string form
     * @return the Base64-encoded ciphertext followed by the salt, or null if encryption failed
     */
    public String encrypt(String guidStr) {
        // Each thread gets its own Cipher, since Cipher instances are not thread-safe. If creation
        // fails, nothing is cached and creation is tried again on the next call.
        if (threadCipher.get() == null) {
            Cipher c = createCipher();
            if (c != null)
                threadCipher.set(c);
        }
        Cipher cipher = threadCipher.get();

        String newGuid = null;
        if (cipher != null) {
            // A null or malformed GUID string throws from UUID.fromString and is not caught here.
            UUID u = UUID.fromString(guidStr);
            long msb = u.getMostSignificantBits();
            long lsb = u.getLeastSignificantBits();
            long salt = random.nextLong();

            // Salting the guid
            ByteBuffer bb = ByteBuffer.allocate(PLAINTEXT_SIZE_BYTES);
            // Both halves are XORed with the same random salt, so equal GUIDs give different
            // ciphertexts. Decrypting and XORing again with the appended salt restores the GUID.
            bb.putLong(msb ^ salt);
            bb.putLong(lsb ^ salt);
            byte[] plaintext = bb.array();

            byte[] ciphertext = null;
            try {
                // The plaintext is exactly one 16-byte block, which NoPadding requires.
                ciphertext = cipher.doFinal(plaintext);
            } catch (Exception e) {
                if (logger.isDebugEnabled()) {
                    logger.debug("AES encryption failed for log guid injection", e);
                }
                // Re-initialising leaves the cached cipher usable for this thread's next call.
                reinitCipher(cipher, Cipher.ENCRYPT_MODE);
                return null;
            }
  
            byte[] encodedMessage = null;

            if (ciphertext != null) {
                // 16 ciphertext bytes plus an 8-byte salt make 24 bytes, which Base64 encodes as
                // 32 characters with no padding.
                ByteBuffer messageBuffer = ByteBuffer.allocate(PLAINTEXT_SIZE_BYTES + SALT_SIZE_BYTES);
                messageBuffer.put(ciphertext);
                messageBuffer.putLong(salt);
                encodedMessage = Base64.encodeBase64(messageBuffer.array());
            }

            if (encodedMessage != null) {
            	newGuid = new String(encodedMessage);
            }
        }
        return newGuid;
    }

    /**
     * Returns null on failure, which is logged only at debug level.
     */
    private Cipher createCipher() {
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance(CIPHER_NAME_BLOCK_PADDING);
            SecretKeySpec k = new SecretKeySpec(aesKey, CIPHER_NAME);
            cipher.init(Cipher.ENCRYPT_MODE, k);
        } catch (Exception e) {
            if (logger.isDebugEnabled()) {
                logger.debug("Creation of LogAnalyticsEncryptionUtil Cipher failed: " + e);
            }
        }

        return cipher;
    }

    private void reinitCipher(Cipher cipher, int cipherMode) {
        try {
            cipher.init(cipherMode, this.secretKey);
        } catch (Exception e) {
            if (logger.isDebugEnabled()) {
                logger.debug("LogAnalyticsEncryptionUtil: Failed to re-init cipher");
            }
        }
    }
}
