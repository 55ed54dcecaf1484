package com.cisco.mtagent.boot.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 encoding for the agent (basic auth headers, binary content in text).
 */
public class EncodeUtils {

	public EncodeUtils() {
	}

	public String encodeToString(byte[] bytes) {
		return Base64.getEncoder().encodeToString(bytes);
	}

	public String encodeToString(String str) {
		return encodeToString(str.getBytes(StandardCharsets.UTF_8));
	}

	public byte[] decode(String encoded) {
		return Base64.getDecoder().decode(encoded.trim());
	}

	public String decodeToString(String encoded) {
		return new String(decode(encoded), StandardCharsets.UTF_8);
	}
}
