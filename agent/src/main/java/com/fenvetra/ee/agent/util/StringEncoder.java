package com.fenvetra.ee.agent.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes text for storing secrets in a form that cannot be read back.
 */
public class StringEncoder
{
    /** The SHA-1 of the UTF-8 bytes, as lower-case hex; null for null. */
    public String calculateSha1(String text) throws NoSuchAlgorithmException
    {
        if (text == null)
        {
            return null;
        }
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder(digest.length * 2);
        for (byte b : digest)
        {
            // Each byte gives two hex digits, high nibble first. Masking keeps sign-extended bytes
            // in 0 to 15, and forDigit gives lower case, so byte 0x0A becomes "0a".
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
