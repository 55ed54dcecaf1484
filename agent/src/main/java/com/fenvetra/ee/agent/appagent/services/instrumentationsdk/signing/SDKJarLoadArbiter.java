/*
 * Creates the one SDKJarValidator that decides whether SDK extension jars must be signed. The
 * injectable no-argument constructor reads that choice from a system property, and the other
 * constructor takes it directly.
 */
package com.fenvetra.ee.agent.appagent.services.instrumentationsdk.signing;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.system.SystemUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Handles the logic of deciding whether or not the agent should load a particular SDK Extension jar.
 */
@Singleton
public class SDKJarLoadArbiter {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.instrumentation.sdk.SDKJarLoadArbiter");

    private final SDKJarValidator validator;

    @Inject
    public SDKJarLoadArbiter() {
        String requireSignedExtensionJarsString = SystemUtils.getProperty("appdynamics.require.signed.sdk.extension.jars");
        // The second argument, false, is the default handed to safeParseBoolean for this property.
        boolean requireSignedExtensionJars = StringOperations.safeParseBoolean(requireSignedExtensionJarsString, false);
        // Signing is enforced and logged only when the property parses as true.
        if(requireSignedExtensionJars) {
            logger.info("System property " +
                        "appdynamics.require.signed.sdk.extension.jars" +
                        " is set to require signing of all sdk extension jars.");
        }
        this.validator = new SDKJarValidator(requireSignedExtensionJars);
    }

    public SDKJarLoadArbiter(boolean requireSignedExtensionJars) {
        this.validator = new SDKJarValidator(requireSignedExtensionJars);
    }

    public SDKJarValidator getValidator() {
        return validator;
    }
}
