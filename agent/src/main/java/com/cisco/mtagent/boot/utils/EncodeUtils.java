package com.cisco.mtagent.boot.utils;

import java.util.Base64;

/**
 * Base64 encoding for the agent (basic auth headers, binary content in text).
 */
public class EncodeUtils {

	public EncodeUtils() {
	}

	public String encodeToString(byte[] bytes) {
		// This uses the standard Base64 alphabet with padding and no line breaks.
		return Base64.getEncoder().encodeToString(bytes);
	}
}
