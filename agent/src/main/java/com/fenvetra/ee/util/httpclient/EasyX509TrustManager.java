/*
 * Wraps the platform's default X.509 trust manager, built from a given keystore or from the
 * default trust store when none is given. At construction it decides whether server chains get
 * full path validation or only date checks on each certificate. A system property, read once when
 * the class loads, overrides the tri-state setting passed to the constructor. The logger is static
 * and shared by all instances. Client checks and accepted issuers are passed straight to the
 * wrapped manager.
 */
package com.fenvetra.ee.util.httpclient;

import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.logging.SysOutLogger;
import com.fenvetra.ee.util.system.SystemUtils;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class EasyX509TrustManager implements X509TrustManager
{
    private X509TrustManager standardTrustManager = null;

    /**
     * Static and replaceable: any constructor given a non-null logger swaps it for every instance.
     * It is declared before the property field so it is already set when that field's initializer
     * logs a parse error.
     */
    private static ILogger logger = new SysOutLogger(EasyX509TrustManager.class.getName());

    public static final String FORCE_DEFAULT_CERTIFICATE_VALIDATION_PROP_NAME = "appdynamics.force.default.ssl.certificate.validation";
    private static final String MINIMAL_VALIDATION_LOG_MESSAGE = "Minimal certificate chain validation performed";
    private static final String FULL_VALIDATION_MESSAGE_SEGMENT_1 = "Full certificate chain validation performed using ";
    private static final String FULL_VALIDATION_MESSAGE_SEGMENT_2 = " certificate file";
    private static final String FULL_VALIDATION_MESSAGE_DEFAULT_SEGMENT = "default";
    private static final String FULL_VALIDATION_MESSAGE_LOCAL_SEGMENT = "local";
    private static final String FAILED_VALIDATION_MESSAGE_SEGMENT_1 = "Certificate chain validation failed ";
    private static final String FAILED_VALIDATION_MESSAGE_SEGMENT_2 = " attempting validation.";

    private final KeyStore keystore;
    /**
     * Computed once, when the class is initialized, so later changes to the system property have
     * no effect.
     */
    private static final TrustManagerShouldDoDefaultValidation SHOULD_FORCE_DEFAULT_CERTIFICATE_VALIDATION_FROM_PROP = getForceDefaultCertificateValidation();
    private final TrustManagerShouldDoDefaultValidation overrideForceDefaultCertificateValidation;
    private final boolean forceDefaultCertificateValidation;

   /**
     * Reads the system property that determines {@link EasyX509TrustManager#SHOULD_FORCE_DEFAULT_CERTIFICATE_VALIDATION_FROM_PROP}
     *
     */
    private static TrustManagerShouldDoDefaultValidation getForceDefaultCertificateValidation() {
        TrustManagerShouldDoDefaultValidation returnValue = null;
        String propValue = SystemUtils.getProperty(FORCE_DEFAULT_CERTIFICATE_VALIDATION_PROP_NAME);
        if (propValue != null) {
            try {
                // The property value is upper-cased before the enum lookup. Any exception from the
                // lookup is logged and treated the same as an unset property.
                returnValue = EnumHelper.getEnum(TrustManagerShouldDoDefaultValidation.class, propValue.toUpperCase());
            } catch (Exception e) {
                logger.error(String.format("Invalid value for property %s: %s.  Exception: %s", FORCE_DEFAULT_CERTIFICATE_VALIDATION_PROP_NAME, propValue, e), e);
                returnValue = null;
            }
        }
        if (returnValue == null) {
            returnValue = TrustManagerShouldDoDefaultValidation.UNSPECIFIED;
        }
        return returnValue;
    }

    public EasyX509TrustManager(KeyStore keystore, ILogger logger) throws NoSuchAlgorithmException, KeyStoreException {
        // Passes no force flag and an UNSPECIFIED override, so only the keystore and the system
        // property decide how strict validation is.
        this(keystore, logger, false, TrustManagerShouldDoDefaultValidation.UNSPECIFIED);
    }

    private static void setLogger(ILogger logger) {
        EasyX509TrustManager.logger = logger;
    }

    public EasyX509TrustManager(KeyStore keystore, ILogger logger, boolean forceDefaultCertificateValidation, TrustManagerShouldDoDefaultValidation overrideForceDefaultCertificateValidation) throws NoSuchAlgorithmException, KeyStoreException
    {
        super();
        if (logger != null) {
            setLogger(logger);
        }
        this.keystore = keystore;
        // A value set through the system property takes precedence over the one passed in
        this.overrideForceDefaultCertificateValidation = (SHOULD_FORCE_DEFAULT_CERTIFICATE_VALIDATION_FROM_PROP != TrustManagerShouldDoDefaultValidation.UNSPECIFIED) ? SHOULD_FORCE_DEFAULT_CERTIFICATE_VALIDATION_FROM_PROP : overrideForceDefaultCertificateValidation;
        // FALSE always wins. Otherwise validation is forced by the flag, by a TRUE override or by
        // a non-null keystore. Example: flag false, override UNSPECIFIED and a keystore given
        // gives (false||false||true)&&true, which is true. Flag true with override FALSE gives
        // false.
        this.forceDefaultCertificateValidation = (forceDefaultCertificateValidation || (this.overrideForceDefaultCertificateValidation == TrustManagerShouldDoDefaultValidation.TRUE) || keystore != null) && (this.overrideForceDefaultCertificateValidation != TrustManagerShouldDoDefaultValidation.FALSE);
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null keystore makes the factory fall back to the default trust store.
        factory.init(keystore);
        TrustManager[] trustmanagers = factory.getTrustManagers();
        if (trustmanagers.length == 0) {
            throw new NoSuchAlgorithmException("no trust manager found");
        }
        // Only the first manager is used. It is cast to X509TrustManager, so a manager of another
        // type would throw ClassCastException here.
        this.standardTrustManager = (X509TrustManager)trustmanagers[0];
    }

    public void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
        standardTrustManager.checkClientTrusted(certificates, authType);
    }

    public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException
    {
        // Call either the full checkServerTrusted or just the check on validity
        try {
            if (forceDefaultCertificateValidation) {
            	standardTrustManager.checkServerTrusted(certificates, authType);
                logger.info(FULL_VALIDATION_MESSAGE_SEGMENT_1 + ((keystore == null)?FULL_VALIDATION_MESSAGE_DEFAULT_SEGMENT:FULL_VALIDATION_MESSAGE_LOCAL_SEGMENT) + FULL_VALIDATION_MESSAGE_SEGMENT_2);
            } else {
                if (certificates != null) {
                    // The check stops the certificate strings from being built when debug logging
                    // is off.
                    if (logger.isDebugEnabled()) {
                        logger.debug("Server certificate chain:");
                        for (int i = 0; i < certificates.length; i++) {
                            logger.debug("X509Certificate[" + i + "]=" + certificates[i]);
                        }
                    }
                }
                // Minimal validation happens only when the override is FALSE. For a single
                // certificate that means just its validity dates, with no issuer or chain check.
                if (certificates != null && certificates.length == 1 && overrideForceDefaultCertificateValidation == TrustManagerShouldDoDefaultValidation.FALSE) {
                    certificates[0].checkValidity();
                    logger.info(MINIMAL_VALIDATION_LOG_MESSAGE);
                } else if (overrideForceDefaultCertificateValidation == TrustManagerShouldDoDefaultValidation.FALSE) {
                    if (certificates != null) {
                        for (X509Certificate next : certificates) {
                            next.checkValidity();
                        }
                    }
                    logger.info(MINIMAL_VALIDATION_LOG_MESSAGE);
                } else {
            	    // Reached when nothing forced validation and the override is UNSPECIFIED, for
            	    // example with no keystore and no flag. The chain is still fully validated,
            	    // here against the default trust store.
            	    standardTrustManager.checkServerTrusted(certificates, authType);
                    logger.info(FULL_VALIDATION_MESSAGE_SEGMENT_1 + ((this.keystore == null)?FULL_VALIDATION_MESSAGE_DEFAULT_SEGMENT:FULL_VALIDATION_MESSAGE_LOCAL_SEGMENT) + FULL_VALIDATION_MESSAGE_SEGMENT_2);
                }
            }
        } catch (CertificateException e) {
            logger.warn(FAILED_VALIDATION_MESSAGE_SEGMENT_1 + e.toString() + FAILED_VALIDATION_MESSAGE_SEGMENT_2);
            // Rethrown after logging, so the failure still reaches the caller and the handshake is
            // rejected.
            throw e;
        }
    }

    public X509Certificate[] getAcceptedIssuers() {
        return this.standardTrustManager.getAcceptedIssuers();
    }
}
