/*
 * Checks a trust manager against a one-certificate chain parsed from an embedded PEM certificate.
 * With the two-argument constructor the chain is rejected. With default validation set to FALSE
 * through the four-argument constructor, the same chain is accepted.
 */
package com.fenvetra.ee.util.httpclient;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;

class EasyX509TrustManagerTest {

	// self-signed, CN=localhost, valid until 2126
	private static final String SELF_SIGNED = "-----BEGIN CERTIFICATE-----\n"
			+ "MIIBfjCCASWgAwIBAgIURlsdL/ZO4f9miCJEjpTLax1RN+AwCgYIKoZIzj0EAwIw\n"
			+ "FDESMBAGA1UEAwwJbG9jYWxob3N0MCAXDTI2MTIxNjIzMDc0MloYDzIxMjYxMTIy\n"
			+ "MjMwNzQyWjAUMRIwEAYDVQQDDAlsb2NhbGhvc3QwWTATBgcqhkjOPQIBBggqhkjO\n"
			+ "PQMBBwNCAATCmNR3JdegyGwRRw31HGPDM+l5Bi2i8syKNoEirNCVrnABeRXnFcMr\n"
			+ "jHdpDneaYdVuranuws5x6wrfQ6gCprmdo1MwUTAdBgNVHQ4EFgQU4c3sBrbrhsXc\n"
			+ "SU5YjTMm5VeB7BowHwYDVR0jBBgwFoAU4c3sBrbrhsXcSU5YjTMm5VeB7BowDwYD\n"
			+ "VR0TAQH/BAUwAwEB/zAKBggqhkjOPQQDAgNHADBEAiAU9uhhx+3k5UYW1yUPCXip\n"
			+ "B8jmlPTtv1yYx16Bf3woNAIgVGMZfc/XQ74a1u0iCOm7J6VpmRQLZ7DMr1l/uoL5\n"
			+ "nT4=\n"
			+ "-----END CERTIFICATE-----\n";

	private static X509Certificate[] selfSignedChain() throws Exception {
		// An X.509 CertificateFactory reads the PEM text from an ASCII byte stream, and the single
		// certificate is wrapped as a chain of length one.
		return new X509Certificate[] {(X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(SELF_SIGNED.getBytes(StandardCharsets.US_ASCII)))};
	}

	@Test
	void untrustedSingleCertificateIsRejectedByDefault() throws Exception {
		// With both constructor arguments null, the manager is expected to reject this lone
		// self-signed certificate with CertificateException.
		EasyX509TrustManager trustManager = new EasyX509TrustManager(null, null);
		X509Certificate[] chain = selfSignedChain();
		assertThrows(CertificateException.class, () -> trustManager.checkServerTrusted(chain, "ECDHE_ECDSA"));
	}

	@Test
	void validationSetToFalseStillAcceptsASingleValidCertificate() throws Exception {
		// The third argument false together with FALSE for default validation lets the single
		// certificate through.
		EasyX509TrustManager trustManager = new EasyX509TrustManager(null, null, false, TrustManagerShouldDoDefaultValidation.FALSE);
		X509Certificate[] chain = selfSignedChain();
		assertDoesNotThrow(() -> trustManager.checkServerTrusted(chain, "ECDHE_ECDSA"));
	}
}
