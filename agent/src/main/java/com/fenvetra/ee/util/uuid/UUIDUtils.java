package com.fenvetra.ee.util.uuid;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.UUID;

/**
 * Random (version 4) UUIDs as text. The random source can be set to a named SecureRandom
 * algorithm (for example a non-blocking one); an unknown name keeps the current source.
 */
public final class UUIDUtils
{
    /**
     * volatile so a source set by setNewAlgorithm is seen by every thread calling getRandomUUID.
     */
    private static volatile SecureRandom random = new SecureRandom();

    private UUIDUtils()
    {
    }

    /**
     * Uses the SecureRandom algorithm of this name from now on; when the JVM has none such the
     * current source stays and NoSuchAlgorithmException is thrown.
     */
    public static void setNewAlgorithm(String algorithm) throws NoSuchAlgorithmException
    {
        // getInstance throws before the assignment, so a failed lookup leaves the old source.
        random = SecureRandom.getInstance(algorithm);
    }

    public static String getRandomUUID()
    {
        byte[] b = new byte[16];
        random.nextBytes(b);
        // High nibble 4 marks version 4: 0xff becomes 0x4f.
        b[6] = (byte) ((b[6] & 0x0f) | 0x40);
        // Top two bits 10 mark the IETF variant: 0xff becomes 0xbf.
        b[8] = (byte) ((b[8] & 0x3f) | 0x80);
        long msb = 0;
        long lsb = 0;
        for (int i = 0; i < 8; i++)
        {
            // Bytes 0 to 7 form the high 64 bits, big-endian; & 0xff stops sign extension of
            // negative bytes.
            msb = (msb << 8) | (b[i] & 0xff);
        }
        for (int i = 8; i < 16; i++)
        {
            lsb = (lsb << 8) | (b[i] & 0xff);
        }
        return new UUID(msb, lsb).toString();
    }
}
