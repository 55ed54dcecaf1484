/*
 * Encrypts strings and file contents with a password, reads and writes RSA keys, signs and
 * verifies strings, and gzips text. encryptString and encryptFileContent go through encryptBytes,
 * which calls deriveKey with a fresh salt. decryptFileContent first checks for the tag, then
 * strips it and decrypts with the file password. The SecureRandom and the doEncryptFiles flag are
 * shared by all instances. The key pair belongs to one instance and is made lazily by getKeyPair.
 */
package com.cisco.mtagent.boot.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption, signing and compression for the agent and its tenants.
 *
 * Strings are encrypted with a password: the key is derived with PBKDF2 (HMAC-SHA256, a random
 * 16 byte salt) and the text is sealed with AES-GCM (a random 12 byte IV), and the result is
 * Base64 of salt | iv | ciphertext+tag. A wrong password or changed text fails the GCM tag check
 * and throws.
 *
 * Encrypted files start with the ENCRYPTED_TAG line; their password is the file password, taken
 * from the multi.tenant.agent.file.password property or environment variable.
 */
public class EncryptUtils {

	/**
	 * shouldDecrypt looks only for this prefix at the very start of the content.
	 * stripEncryptionTags removes the prefix and trims what follows.
	 */
	public static final String ENCRYPTED_TAG = "#MT-AGENT-ENCRYPTED:";
	public static final String MT_AGENT_FILE_PASSWORD_PROPERTY = "multi.tenant.agent.file.password";
	public static final String DECRYPTED_FILE_SUFFIX = ".decrypted";

	private static final String KEY_ALGORITHM = "PBKDF2WithHmacSHA256";
	private static final String CIPHER = "AES/GCM/NoPadding";
	/**
	 * These sizes fix the byte layout salt | iv | ciphertext+tag. TAG_BITS / 8 gives the 16 tag
	 * bytes at the end.
	 */
	private static final int SALT_LEN = 16;
	private static final int IV_LEN = 12;
	private static final int TAG_BITS = 128;
	private static final int KEY_BITS = 256;
	private static final int ITERATIONS = 65536;

	/**
	 * A single generator, shared by all instances, supplies every salt, every IV and the RSA key
	 * generation.
	 */
	private static final SecureRandom random = new SecureRandom();
	/**
	 * The flag is only stored and returned here. The code that reads it decides what it does.
	 */
	private static boolean doEncryptFiles;
	private KeyPair keyPair;

	public EncryptUtils() {
	}

	public static void setDoEncryptFiles(boolean inDoEncryptFiles) {
		doEncryptFiles = inDoEncryptFiles;
	}

	public static boolean isDoEncryptFiles() {
		return doEncryptFiles;
	}

	/**
	 * Paths.get that also takes "/C:/dir" style names (from URLs) on Windows.
	 */
	public Path pathsGetMethodWithWindowsCheck(String name) {
		// On Windows "/C:/dir/a.txt" becomes "C:/dir/a.txt". The length check keeps charAt(2) in
		// range. On '/' systems the name is never changed.
		if (File.separatorChar == '\\' && name.length() > 2 && name.charAt(0) == '/' && name.charAt(2) == ':') {
			name = name.substring(1);
		}
		return Paths.get(name);
	}

	// ---------------------------------------------------------------- password encryption

	private SecretKey deriveKey(String password, byte[] salt) throws GeneralSecurityException {
		// A null or empty password is rejected here. As a result, encryptBytes and decryptBytes
		// both throw before any cipher work.
		if (password == null || password.isEmpty()) throw new GeneralSecurityException("No password given for encryption");
		PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, KEY_BITS);
		try {
			byte[] key = SecretKeyFactory.getInstance(KEY_ALGORITHM).generateSecret(spec).getEncoded();
			return new SecretKeySpec(key, "AES");
		} finally {
			// The finally block wipes the spec's copy of the password chars even when the key
			// factory throws.
			spec.clearPassword();
		}
	}

	public byte[] encryptBytes(byte[] plain, String password) throws Exception {
		byte[] salt = new byte[SALT_LEN];
		byte[] iv = new byte[IV_LEN];
		// A new salt and IV on each call make the same text and password give different output.
		// decryptBytes reads both back from the header.
		random.nextBytes(salt);
		random.nextBytes(iv);
		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(Cipher.ENCRYPT_MODE, deriveKey(password, salt), new GCMParameterSpec(TAG_BITS, iv));
		byte[] sealed = cipher.doFinal(plain);
		// Example: 5 plain bytes seal to 5 + 16 tag = 21 bytes, and the output is 16 + 12 + 21 =
		// 49 bytes.
		byte[] out = new byte[SALT_LEN + IV_LEN + sealed.length];
		System.arraycopy(salt, 0, out, 0, SALT_LEN);
		System.arraycopy(iv, 0, out, SALT_LEN, IV_LEN);
		System.arraycopy(sealed, 0, out, SALT_LEN + IV_LEN, sealed.length);
		return out;
	}

	public byte[] decryptBytes(byte[] encrypted, String password) throws Exception {
		// The minimum is 16 + 12 + 16 = 44 bytes, which is what an empty plain text encrypts to.
		if (encrypted.length < SALT_LEN + IV_LEN + TAG_BITS / 8) throw new GeneralSecurityException("Encrypted content is too short");
		byte[] salt = new byte[SALT_LEN];
		byte[] iv = new byte[IV_LEN];
		System.arraycopy(encrypted, 0, salt, 0, SALT_LEN);
		System.arraycopy(encrypted, SALT_LEN, iv, 0, IV_LEN);
		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(Cipher.DECRYPT_MODE, deriveKey(password, salt), new GCMParameterSpec(TAG_BITS, iv));
		// Only the bytes after salt and IV go to doFinal. doFinal checks the GCM tag before it
		// returns the plain bytes.
		return cipher.doFinal(encrypted, SALT_LEN + IV_LEN, encrypted.length - SALT_LEN - IV_LEN);
	}

	public String encryptString(String content, String password) throws Exception {
		// Example: 49 encrypted bytes become 68 Base64 characters.
		return Base64.getEncoder().encodeToString(encryptBytes(content.getBytes(StandardCharsets.UTF_8), password));
	}

	/**
	 * Throws (javax.crypto.AEADBadTagException) when the password is wrong or the text was changed.
	 */
	public String decryptString(String content, String password) throws Exception {
		// The trim lets text ending in the newline that encryptFileContent appends decode cleanly.
		return new String(decryptBytes(Base64.getDecoder().decode(content.trim()), password), StandardCharsets.UTF_8);
	}

	// ---------------------------------------------------------------- file encryption

	private String getFilePassword() throws Exception {
		// The value is looked up through BootUtils.getPropertyOrEnv. A missing or empty value
		// throws, so no decryption is tried with an empty key.
		String password = BootUtils.getPropertyOrEnv(MT_AGENT_FILE_PASSWORD_PROPERTY);
		if (password == null || password.isEmpty()) {
			throw new Exception("No file password set (property or environment " + MT_AGENT_FILE_PASSWORD_PROPERTY + ")");
		}
		return password;
	}

	public boolean shouldDecrypt(String content) {
		return content != null && content.startsWith(ENCRYPTED_TAG);
	}

	public String stripEncryptionTags(String content) {
		if (!shouldDecrypt(content)) return content;
		return content.substring(ENCRYPTED_TAG.length()).trim();
	}

	/**
	 * Content with the encrypted tag is decrypted with the file password; other content comes back
	 * as it is.
	 */
	public String decryptFileContent(String content) throws Exception {
		// Untagged content returns before getFilePassword runs, so plain files need no password
		// set.
		if (!shouldDecrypt(content)) return content;
		return decryptString(stripEncryptionTags(content), getFilePassword());
	}

	public String encryptFileContent(String content) throws Exception {
		// getFilePassword is evaluated first, so this overload throws when no password is set,
		// even for content that is already tagged.
		return encryptFileContent(content, getFilePassword());
	}

	public String encryptFileContent(String content, String password) throws Exception {
		// Tagged content is returned unchanged, which keeps it from being encrypted twice.
		if (shouldDecrypt(content)) return content;
		// The trailing newline is removed again by the trim in stripEncryptionTags.
		return ENCRYPTED_TAG + encryptString(content, password) + "\n";
	}

	/**
	 * Encrypts a file with a password. With isOverwrite the file is encrypted in place (and with
	 * keepDecrypted a clear copy is kept as name.decrypted); otherwise the encrypted copy is
	 * written to name.encrypted, which must not exist yet, and the clear file is removed unless
	 * keepDecrypted is set. A file that is already encrypted is left alone.
	 */
	public void encryptFile(String name, String password, boolean isOverwrite, boolean keepDecrypted) throws Exception {
		Path source = pathsGetMethodWithWindowsCheck(name);
		if (!Files.isRegularFile(source)) throw new Exception("File to encrypt does not exist: " + name);
		String content = new String(Files.readAllBytes(source), StandardCharsets.UTF_8);
		// The file is checked before any write, so an encrypted file is never touched.
		if (shouldDecrypt(content)) throw new Exception("File is already encrypted: " + name);
		String encrypted = encryptFileContent(content, password);

		if (isOverwrite) {
			if (keepDecrypted) {
				// The clear copy is made before the overwrite. REPLACE_EXISTING replaces an older
				// .decrypted file.
				Files.copy(source, pathsGetMethodWithWindowsCheck(name + DECRYPTED_FILE_SUFFIX), StandardCopyOption.REPLACE_EXISTING);
			}
			Files.write(source, encrypted.getBytes(StandardCharsets.UTF_8));
		} else {
			Path target = pathsGetMethodWithWindowsCheck(name + ".encrypted");
			// Refusing an existing target keeps an earlier encrypted copy from being lost.
			if (Files.exists(target)) throw new Exception("Encrypted file already exists: " + target);
			Files.write(target, encrypted.getBytes(StandardCharsets.UTF_8));
			// The source is deleted only after the write returns. If writing throws, the clear
			// file stays.
			if (!keepDecrypted) Files.delete(source);
		}
	}

	// ---------------------------------------------------------------- keys and signatures

	private byte[] readKeyBytes(String fileName) throws Exception {
		String text = new String(Files.readAllBytes(pathsGetMethodWithWindowsCheck(fileName)), StandardCharsets.US_ASCII);
		// For PEM, the armor lines and all whitespace are removed, leaving Base64 of the DER
		// bytes. Any other file is read again as raw DER.
		if (text.contains("-----BEGIN")) {
			text = text.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
			return Base64.getDecoder().decode(text);
		}
		return Files.readAllBytes(pathsGetMethodWithWindowsCheck(fileName));
	}

	public RSAPublicKey readRSAPublicKey(String fileName) throws Exception {
		// The bytes must be an X.509 SubjectPublicKeyInfo encoding.
		return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(readKeyBytes(fileName)));
	}

	public RSAPrivateKey readRSAPrivateKey(String fileName) throws Exception {
		// The bytes must be PKCS#8. A key in any other form makes generatePrivate throw.
		return (RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(readKeyBytes(fileName)));
	}

	public PublicKey readPublicKey(String fileName) throws Exception {
		return readRSAPublicKey(fileName);
	}

	public void writePublicKey(KeyPair keyPair, String fileName) throws Exception {
		// The 64-character lines and armor match what readKeyBytes strips, so readPublicKey can
		// read this file back.
		String pem = "-----BEGIN PUBLIC KEY-----\n"
				+ Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(keyPair.getPublic().getEncoded())
				+ "\n-----END PUBLIC KEY-----\n";
		Files.write(pathsGetMethodWithWindowsCheck(fileName), pem.getBytes(StandardCharsets.US_ASCII));
	}

	/**
	 * The agent's key pair (RSA 2048), made on first use and kept for the life of the JVM.
	 */
	public synchronized KeyPair getKeyPair() throws Exception {
		// Synchronization makes concurrent first calls on one instance share a single generated
		// pair.
		if (keyPair == null) {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048, random);
			keyPair = generator.generateKeyPair();
		}
		return keyPair;
	}

	public String signString(String toSign, KeyPair keyPair) throws Exception {
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(keyPair.getPrivate());
		signature.update(toSign.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(signature.sign());
	}

	public boolean verifyString(String toVerify, PublicKey pubKey, String signature) throws Exception {
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(pubKey);
		verifier.update(toVerify.getBytes(StandardCharsets.UTF_8));
		try {
			// Malformed Base64 or a malformed signature returns false instead of throwing. Errors
			// from initVerify still propagate.
			return verifier.verify(Base64.getDecoder().decode(signature));
		} catch (IllegalArgumentException | java.security.SignatureException e) {
			return false;
		}
	}

	// ---------------------------------------------------------------- compression

	public byte[] compress(byte[] bytes) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Closing the gzip stream before toByteArray writes the gzip trailer into bos.
		try (GZIPOutputStream gzip = new GZIPOutputStream(bos)) {
			gzip.write(bytes);
		}
		return bos.toByteArray();
	}

	public byte[] compress(String str) throws Exception {
		return compress(str.getBytes(StandardCharsets.UTF_8));
	}

	public String decompress(byte[] compressed) throws Exception {
		// Bytes without the gzip header are returned as UTF-8 text, so plain input passes through.
		if (!isCompressed(compressed)) return new String(compressed, StandardCharsets.UTF_8);
		try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(compressed))) {
			return new String(gzip.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	public boolean isCompressed(byte[] compressed) {
		// GZIP_MAGIC is stored little-endian, so the low byte must come first and the high byte
		// second. The length check keeps index 1 in range.
		return compressed != null && compressed.length > 1
				&& (compressed[0] == (byte) GZIPInputStream.GZIP_MAGIC) && (compressed[1] == (byte) (GZIPInputStream.GZIP_MAGIC >> 8));
	}

	public String compressAndEncode(String str) throws Exception {
		return Base64.getEncoder().encodeToString(compress(str));
	}

	public String decodeAndDecompress(byte[] bytes) throws Exception {
		// The bytes are read as ASCII Base64 text and trimmed before decoding.
		return decompress(Base64.getDecoder().decode(new String(bytes, StandardCharsets.US_ASCII).trim()));
	}
}
