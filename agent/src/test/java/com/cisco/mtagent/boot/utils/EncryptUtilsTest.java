/*
 * Tests EncryptUtils on password-based string and file encryption, key-pair signatures, and
 * compression with and without encoding.
 */
package com.cisco.mtagent.boot.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EncryptUtilsTest {

	private final EncryptUtils encryptUtils = new EncryptUtils();

	@Test
	void stringRoundTripAndWrongPasswordFails() throws Exception {
		// The encrypted text must not contain the clear value, and it decrypts back with the same
		// password.
		String encrypted = encryptUtils.encryptString("db.password=s3cret", "pw-1");
		assertFalse(encrypted.contains("s3cret"));
		assertEquals("db.password=s3cret", encryptUtils.decryptString(encrypted, "pw-1"));
		// a random salt and IV each time
		assertNotEquals(encrypted, encryptUtils.encryptString("db.password=s3cret", "pw-1"));
		// Decrypting with a different password throws a GeneralSecurityException.
		assertThrows(GeneralSecurityException.class, () -> encryptUtils.decryptString(encrypted, "pw-2"));
	}

	@Test
	void fileIsEncryptedInPlaceAndReadBackWithTheFilePassword(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("tenant.yml");
		Files.write(file, "key: value\n".getBytes(StandardCharsets.UTF_8));
		// The file is overwritten with its encrypted form, and a copy named with
		// DECRYPTED_FILE_SUFFIX is left beside it.
		encryptUtils.encryptFile(file.toString(), "file-pw", true, true);

		String content = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
		assertTrue(encryptUtils.shouldDecrypt(content));
		assertTrue(Files.exists(dir.resolve("tenant.yml" + EncryptUtils.DECRYPTED_FILE_SUFFIX)));
		// Stripping the encryption tags leaves text that decryptString reads back with the file
		// password.
		assertEquals("key: value\n", encryptUtils.decryptString(encryptUtils.stripEncryptionTags(content), "file-pw"));
		// clear content passes through, and an encrypted file cannot be encrypted twice
		assertEquals("plain: text", encryptUtils.decryptFileContent("plain: text"));
		// Encrypting the already encrypted file again throws.
		assertThrows(Exception.class, () -> encryptUtils.encryptFile(file.toString(), "file-pw", true, false));
	}

	@Test
	void signaturesAndCompression() throws Exception {
		String signature = encryptUtils.signString("payload", encryptUtils.getKeyPair());
		// The signature checks against the key pair's public key for the signed text, and fails
		// once a single character is added.
		assertTrue(encryptUtils.verifyString("payload", encryptUtils.getKeyPair().getPublic(), signature));
		assertFalse(encryptUtils.verifyString("payload!", encryptUtils.getKeyPair().getPublic(), signature));

		byte[] compressed = encryptUtils.compress("hello hello hello");
		assertTrue(encryptUtils.isCompressed(compressed));
		assertEquals("hello hello hello", encryptUtils.decompress(compressed));
		// The encoded form is text, so its US-ASCII bytes are what decodeAndDecompress reads back.
		assertEquals("abc", encryptUtils.decodeAndDecompress(encryptUtils.compressAndEncode("abc").getBytes(StandardCharsets.US_ASCII)));
	}
}
