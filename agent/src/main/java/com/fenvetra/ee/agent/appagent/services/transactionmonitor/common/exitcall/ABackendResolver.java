package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.BackendIdentityHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.HostInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.Map;

/**
 * A simple {@link IBackendResolver} that resolves the display name and other
 * identifying properties of an exit call.
 */
public abstract class ABackendResolver extends AFastBackendResolver implements IBackendResolver {

    private final static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ABackendResolver");

    protected MethodExecutionEnvironment methodExecutionEnvironment;

    public abstract HostInfo identifyBackendHost(CurrentExitCall exitCall);

    public String getOldFashionedCacheKey(CurrentExitCall currentExitCall, Object invokedObject) {
        // Always returns null, so callers relying on the old cache-key path get no key from any
        // subclass of this resolver.
        logger.trace(" Get old fashioned cache key not supported for A backend resolvers");
        return null;
    }

    public void identifyBackendHost(Object invokedObject,
                                    String className,
                                    String methodName,
                                    Object[] paramValues,
                                    Throwable thrownException,
                                    Object returnValue,
                                    IRequestDataStore exitCallTracker,
                                    CurrentExitCall exitCall) {
        // Subclasses resolve through the single-argument identifyBackendHost; reaching this
        // overload always throws.
        throw new RuntimeException("This is not a fast backend resolver. Don't call this here!");
    }

    /**
     * Always reports initialized; this resolver keeps no lazy state of its own.
     */
    public boolean isInitialized() { return true; }

    public ABackendResolver() {
    }

    public ABackendResolver(MethodExecutionEnvironment methodExecutionEnvironment) {
        this.methodExecutionEnvironment = methodExecutionEnvironment;
    }

    public String getRuntimeValue(BackendIdentityHelper.AgentBackendIdentityOption bio, CurrentExitCall exitCall, Object invokedObject) {
        // Always throws; runtime identity options are not resolved by this class.
        throw new UnsupportedOperationException("getRuntimeValue should not be invoked in ABackendResolver");
    }

    /**
     * Resolves the backend of the given exit call and returns its host info, or {@code null} if it
     * cannot be resolved or its overflow backend is not registered yet.
     */
    protected HostInfo getBackendInfo(CurrentExitCall currentExitCall, String cacheableBackendInfo) {
        // An empty or null key means nothing to look up, so no host info is produced and the exit
        // call is left untouched.
        if (StringOperations.isEmpty(cacheableBackendInfo)) {
            return null;
        }
        if (currentExitCall != null) {
            // Relies on methodExecutionEnvironment being set, so the no-argument constructor
            // leaves this path unusable until the field is assigned.
            super.findBackendInfo(methodExecutionEnvironment.getInvokedObject(),
                    methodExecutionEnvironment.getClassName(),
                    methodExecutionEnvironment.getMethodName(),
                    methodExecutionEnvironment.getParamValues(),
                    methodExecutionEnvironment.getThrownException(),
                    methodExecutionEnvironment.getReturnValue(),
                    currentExitCall,
                    cacheableBackendInfo);
            // An overflow backend must swap in its overflow ID before the host info is built, so
            // the backend call ID copied below is the overflow one.
            if (currentExitCall.getExitCallInfo() != null && currentExitCall.getExitCallInfo().isOverflowBackend()) {
                if (currentExitCall.getExitCallInfo().isOverflowBackendRegistered()) {
                    currentExitCall.setBackendCallID(currentExitCall.getExitCallInfo().getOverflowBackend());
                } else {
                    // Until the overflow backend is registered there is no ID to report, so the
                    // call resolves to nothing rather than to the original backend.
                    return null;
                }
            }
            // Copies the fields after findBackendInfo has filled them in on the exit call;
            // building it earlier would capture stale values.
            HostInfo hostInfo = new HostInfo();
            hostInfo.setComponentID(currentExitCall.getComponentID());
            hostInfo.setBackendCallID(currentExitCall.getBackendCallID());
            hostInfo.setExitCallInfo(currentExitCall.getExitCallInfo());
            return hostInfo;
        } else {
            logger.error("Could not find exit call for " + cacheableBackendInfo);
            return null;
        }
    }

    protected String generateDisplayName(Object invokedObject,
                                         String className,
                                         String methodName,
                                         Object[] paramValues,
                                         Throwable thrownException,
                                         Object returnValue,
                                         CurrentExitCall exitCall,
                                         Map<String, String> identifyingProperties,
                                         Map<String, String> metaData) {
        // The call-site arguments are dropped; only the maps reach the subclass's name generator.
        return generateDisplayName(identifyingProperties, metaData);
    }

    protected Map<String, String> generateIdentifyingProperties(Object invokedObject,
                                                                String className,
                                                                String methodName,
                                                                Object[] paramValues,
                                                                Throwable thrownException,
                                                                Object returnValue,
                                                                CurrentExitCall exitCall) throws Exception {
        // Only the exit call is passed on; the invoked object and arguments are ignored.
        return generateIdentifyingProperties(exitCall);
    }

    public String[] getInputArray() {
        if (logger.isTraceEnabled()) {
            logger.trace(" Get input array not supported for this backend resolver.");
        }
        // Null signals that this resolver takes no input array.
        return null;

    }

    /**
     * Returns the type of exit point represented by this class.
     * Examples include HTTP, RMI, EJB, BCI etc.
     */
    protected abstract TransactionExitPointType getExitPointType();

    /**
     * Creates a map of strings that uniquely identify an external call.
     * The keys and values of this map are defined by each implementation of this class.
     * The combination of keys and values should uniquely identify an exit call.
     * Please see {@link #generateDisplayName(java.util.Map, java.util.Map)} for more details
     * on how the key-value pairs are used to calculate the unique identifier.
     *
     * @param exitCall the current exit call
     * @return a map of string pairs that uniquely identifies an external call
     */
    protected abstract Map<String, String> generateIdentifyingProperties(CurrentExitCall exitCall) throws Exception;

    /**
     * After coming across an exit call, this method is invoked to create the unique
     * display name of the exit call.
     * This method should use information specified via the <code>identifyingProperties</code>
     * and <code>collectedData</code> parameters to calculate the name.
     * The identifying properties and the collected data MUST be used in any deterministic
     * method that returns the same name for the same attributes at all times.
     * This includes use of hashing functions.
     *
     * @param identifyingProperties The attributes that identify an external call as specified by {@link #generateIdentifyingProperties(CurrentExitCall)}
     * @param collectedData         The data collected coming from learning the architecture of the external system.
     * @return A display name for the exit call
     */
    protected abstract String generateDisplayName(Map<String, String> identifyingProperties, Map<String, String> collectedData);


    /**
     * Strings longer than 55 characters are cut to 50, while those of 51 to 55 are kept whole; a
     * 60-character string becomes 50, a 53-character one stays 53. Null is returned as is.
     */
    public static String cropString(String string) {
        if (string != null && string.length() > 55) {
            string = string.substring(0, 50);
        }
        return string;
    }
}
