/*
 * Converts objects to JSON bytes and back through one Jackson mapper; getContentType names that
 * format.
 */
package com.cisco.argento.transport;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The wire format of the tenant's requests to the management service: JSON.
 */
public class ProtocolUtilities {

	public static final String CONTENT_TYPE = "application/json";

	private final ObjectMapper objectMapper;

	public ProtocolUtilities() {
		this.objectMapper = new ObjectMapper();
		// Without this, a JSON key the target class lacks would make readValue throw.
		this.objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}

	public byte[] serialize(Object object) throws Exception {
		return objectMapper.writeValueAsBytes(object);
	}

	public Object deserialize(byte[] bytes, Class<?> clazz) throws Exception {
		// Null or empty input fails here, with the target class named in the message.
		if (bytes == null || bytes.length == 0) {
			throw new IllegalArgumentException("Nothing to deserialize into " + clazz.getSimpleName());
		}
		return objectMapper.readValue(bytes, clazz);
	}

	public String getContentType() {
		return CONTENT_TYPE;
	}
}
