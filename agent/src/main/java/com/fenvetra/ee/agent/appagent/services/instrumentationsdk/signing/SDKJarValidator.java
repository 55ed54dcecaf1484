package com.fenvetra.ee.agent.appagent.services.instrumentationsdk.signing;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.List;
import java.util.jar.JarFile;

/**
 * Handles actual work of deciding whether or not the agent should load a particular SDK Extension jar.
 */
public class SDKJarValidator {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.instrumentation.sdk.SDKJarValidator");

    private final boolean requireSignedExtensionJars;

    public SDKJarValidator(boolean requireSignedExtensionJars) {
        this.requireSignedExtensionJars = requireSignedExtensionJars;
    }

    /**
     * The jar is valid when signing is not required, or when any certificate in the key store
     * signs it. Any exception is logged and counts as not valid.
     */
    public boolean isValid(KeyStore keyStore, JarFile jarFile) {
        boolean foundMatchingCertificate = false;

        // If the requireSignedExtensionJars is set then see if the jar is signed with a certificate which we can find
        // in the given keyStore.
        if(requireSignedExtensionJars) {
            KeyStoreHolder keyStoreHolder = new KeyStoreHolder(keyStore);
            try {
                List<Certificate> certificates = keyStoreHolder.getCertificates();
                for (Certificate certificate : certificates) {
                    // The jar is read again in full for every candidate certificate.
                    if(JarChecker.isJarSignedByCertificate(logger, jarFile, certificate)) {
                        foundMatchingCertificate = true;
                        break;
                    }
                }
            } catch (Exception e) {
                logger.error("Exception caught while attempting to validate SDK jar: " + jarFile.getName(),
                             e);
            }
        } else {
            foundMatchingCertificate = true;
        }
        return foundMatchingCertificate;
    }

    public boolean requireSDKExtensionJarValidation() {
        return this.requireSignedExtensionJars;
    }
}
