/*
 * Decides whether UUIDUtils switches to the NativePRNGNonBlocking SecureRandom algorithm.
 * primeUUIDUtils first screens out Windows, then reads a system property with a default of true,
 * and only then calls setLowEntropyAlgorithm.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.system.SystemUtils;
import com.fenvetra.ee.util.uuid.UUIDUtils;

import java.security.NoSuchAlgorithmException;

/**
 * Setups the UUIDUtils to use a non-blocking PRNG algorithm
 * if allowed by system property settings
 */
public class UUIDUtilsPrimer
{
    private static final boolean DEFAULT_ENABLE_LOW_ENTROPY_MODE = true;

    private final ILogger logger;

    public UUIDUtilsPrimer(ILogger logger) {
        this.logger = logger;
    }

    public void primeUUIDUtils() {
        // Any os.name starting with Windows returns before the property is read, so on Windows the
        // property has no effect.
        if (SystemUtils.getProperty("os.name", "").startsWith("Windows")) {
            logger.info("Windows OS does not support non-blocking PRNG algorithm.");
            //No-op if Windows

            return;
        }
        String enableLowEntropyMode = SystemUtils.getProperty("appdynamics.low.entropy");
        // The constant true is passed as the fallback, so low entropy mode is attempted unless the
        // property turns it off.
        if (StringOperations.safeParseBoolean(enableLowEntropyMode, DEFAULT_ENABLE_LOW_ENTROPY_MODE)) {
            logger.info("Low Entropy Mode: Attempting to swap to non-blocking PRNG algorithm");
            setLowEntropyAlgorithm();
        } else {
            logger.info("Disabled Low Entropy Mode: Using default algorithm");
            //Option to disable usage of non-blocking
            //PRNG algorithm
        }
    }

    /**
     * Protected so that a subclass can replace the swap. A JVM without this algorithm throws
     * NoSuchAlgorithmException, which is only logged and not rethrown.
     */
    protected void setLowEntropyAlgorithm()
    {
        try {

            UUIDUtils.setNewAlgorithm("NativePRNGNonBlocking");

        } catch (NoSuchAlgorithmException e) {

            logger.error("Unable to set non-blocking algorithm", e);
            //no-op
        }
    }
}
