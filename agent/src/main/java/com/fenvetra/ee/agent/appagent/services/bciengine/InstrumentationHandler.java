/*
 * Gatekeeper for class retransformation. It wraps an IClassTransformation and forwards transformer
 * registration, redefinition checks, pings and retransform requests to it. Whether
 * retransformation is allowed is decided once, at construction, from the agent entry jar's
 * manifest in the install directory, and setRetransformationDisabled can change that later. Each
 * retransform method first calls isRetransformClassesSupported. When that is false it logs a
 * warning and returns false without calling the delegate. Otherwise it delegates and returns true,
 * and any UnableToRetransformException from the delegate passes through to the caller.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentEnvironment;
import com.fenvetra.ee.agent.appagent.services.bciengine.notification.ClassTransformationCallback;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AClassTransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IClassTransformation;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.lang.instrument.ClassFileTransformer;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class InstrumentationHandler {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.InstrumentationHandler");

    private boolean retransformationDisabled = false;

    private final IClassTransformation classTransformation;

    @Inject
    public InstrumentationHandler(
            final IClassTransformation classTransformation,
            final IAgentEnvironment agentEnvironment) {
        this.classTransformation = classTransformation;
        // The manifest is read before any retransform call can happen; with no install directory
        // the flag starts out true, meaning disabled.
        this.retransformationDisabled = !isRetransformationSupported(agentEnvironment);
    }


    /**
     * Both conditions must hold: the local flag is not set and the delegate reports support. The
     * flag can only veto, never grant, support.
     */
    public boolean isRetransformClassesSupported() {
        if (this.retransformationDisabled) {
            return false;
        }
        return this.classTransformation.isRetransformClassesSupported();
    }

    /**
     * Not gated by the disable flag, unlike retransform support.
     */
    public boolean isRedefineClassesSupported() {
        return this.classTransformation.isRedefineClassesSupported();
    }

    public void registerTransformer(final ClassFileTransformer byteCodeTransformer) {
        logger.info(String.format("Registering class file transformer %s",
                byteCodeTransformer.getClass().getName()));
        this.classTransformation.registerForRetransform(byteCodeTransformer);
    }

    public boolean retransformClass(final ClassTransformationCallback callback,
                                    final Class<?>... clazz)  throws UnableToRetransformException {

        if (isRetransformClassesSupported()) {
            this.classTransformation.retransformClass(callback, clazz);
        } else {
            logger.warn("Retransformation not enabled.");
            return false;
        }
        // True only means the request was handed to the delegate, not that any class actually
        // changed.
        return true;
    }

    public boolean retransformClass(final ClassTransformationCallback callback,
                                    final String... className)  throws UnableToRetransformException {

        if (isRetransformClassesSupported()) {
            this.classTransformation.retransformClass(callback, className);
        } else {
            logger.warn("Retransformation not enabled.");
            return false;
        }
        return true;
    }

    /**
     * Added and removed rule sets go to the delegate together in one call, and
     * reTransformInPremain is passed through unchanged.
     */
    public boolean retransformClassesForRule(final ClassTransformationCallback callback,
                                             final Set<AClassTransformationRule> addedRules,
                                             final Set<AClassTransformationRule> removedRules,
                                             final boolean reTransformInPremain) throws UnableToRetransformException {

        if (isRetransformClassesSupported()) {
            this.classTransformation.retransformClassesForRule(callback, addedRules,
                    removedRules, reTransformInPremain);
        } else {
            logger.warn("Retransformation not enabled.");
            return false;
        }
        return true;
    }




    private static boolean isRetransformationSupported(final IAgentEnvironment agentEnvironment) {
        final String installDirectory = agentEnvironment.getAgentInstallDir();
        final String entryJar = agentEnvironment.getJavaAgentEntryJarName();

        // Without an install directory the manifest cannot be located, so retransformation is
        // treated as unsupported.
        if (installDirectory != null){
            JavaAgentManifest man = JavaAgentManifest.parseManifest(installDirectory, entryJar);
            return man.isRetransformationSupported();
        }

        return false;
    }

    /**
     * Does not rerun the manifest check. Passing false clears the flag even when the manifest
     * lacked support, leaving the decision to the delegate alone.
     */
    public void setRetransformationDisabled(final boolean retransformationDisabled) {
        logger.info("Retransformation disabled " + retransformationDisabled);
        this.retransformationDisabled = retransformationDisabled;
    }

    public void pingForRetransform() {
        classTransformation.pingForRetransform();
    }
}
