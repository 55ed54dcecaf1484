/*
 * Checks that a form-encoded POST built by NetworkUtils sends the body it was given, without
 * altering empty values or percent escapes.
 */
package com.cisco.mtagent.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.Test;

class NetworkUtilsTest {

	private final NetworkUtils networkUtils = new NetworkUtils(null, null, null, null, null);

	/**
	 * Builds the request with a form content type and the UTF-8 bytes of the body, then reads the
	 * entity back as text.
	 */
	private String formBody(String post) throws Exception {
		HttpPost request = (HttpPost) networkUtils.getRequestObject(false, "POST", "http://localhost/auth",
				"application/x-www-form-urlencoded; charset=utf-8", post.getBytes(StandardCharsets.UTF_8));
		return EntityUtils.toString(request.getEntity());
	}

	@Test
	void formPostKeepsAFieldWithAnEmptyValue() throws Exception {
		assertEquals("grant_type=password&scope=&username=agent", formBody("grant_type=password&scope=&username=agent"));
	}

	@Test
	void formPostSendsAnEncodedValueAsGiven() throws Exception {
		// %40, %26 and + stay as written; they are neither decoded nor encoded again.
		assertEquals("username=agent%40shop&password=p%26ss+word", formBody("username=agent%40shop&password=p%26ss+word"));
	}
}
