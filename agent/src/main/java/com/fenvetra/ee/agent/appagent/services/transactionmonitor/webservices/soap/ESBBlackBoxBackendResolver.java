/*
 * Resolves the backend of an exit call as one fixed ESB backend, whatever the invoked object,
 * method or arguments. identifyBackendHost stamps the ESB name on the exit call and then passes
 * the same call data to the inherited findBackendInfo, with ESB as its last argument. The
 * protected overrides return constant values: the ESB display name, the ESB exit point type and a
 * single identifying property. The lookups that would use runtime values, input arrays or cache
 * keys return null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.soap;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.BackendIdentityHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint.CustomCurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.HashMap;
import java.util.Map;

public class ESBBlackBoxBackendResolver extends AFastBackendResolver
{
    /**
     * Used as the backend name, the display name, the identifying property value and the argument
     * to findBackendInfo, so changing it renames the backend in all of those places at once.
     */
    private static final String ESB = "ESB";
    /**
     * Key of the only identifying property this resolver produces.
     */
    private static final String TYPE = "Backend Type";

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.CONFIG.ESBBlackBoxBackendResolver");

    /**
     * Returns null instead of input names; the trace message is built only when trace logging is
     * on, so the normal path costs a single level check.
     */
    public String[] getInputArray()
    {
        if (logger.isTraceEnabled())
        {
            logger.trace(" Get input array is not supported for this backend resolver.");
        }
        return null;
    }

    /**
     * Returns null for every identity option, since nothing is taken from the call at runtime.
     */
    public String getRuntimeValue(BackendIdentityHelper.AgentBackendIdentityOption bio, CurrentExitCall exitCall, Object invokedObject)
    {
        if (logger.isTraceEnabled())
        {
            logger.trace(" Get runtime value is not supported for this backend resolver.");
        }
        return null;
    }

    /**
     * Returns null, so no per-call cache key comes from this resolver.
     */
    public String getOldFashionedCacheKey(CurrentExitCall exitCall, Object invokedObject)
    {
        if (logger.isTraceEnabled())
        {
            logger.trace(" Get runtime old fashioned key is not supported for this backend resolver.");
        }
        return null;
    }

    /**
     * exitCall is cast to CustomCurrentExitCall without a check, so callers must pass that subtype
     * or a ClassCastException is thrown before the inherited lookup runs.
     */
    public void identifyBackendHost(Object invokedObject, String className, String methodName, Object[] paramValues,
                                    Throwable thrownException, Object returnValue, IRequestDataStore exitCallTracker,
                                    CurrentExitCall exitCall)
    {
        ((CustomCurrentExitCall)exitCall).setBackendName(ESB);
        // The name is set first, so the exit call already carries it while findBackendInfo runs.
        super.findBackendInfo(invokedObject, className, methodName, paramValues, thrownException, returnValue, exitCall, ESB);
    }

    protected String generateDisplayName(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, CurrentExitCall exitCall, Map<String, String> identifyingProperties, Map<String, String> metaData)
    {
        return ESB;
    }

    protected TransactionExitPointType getExitPointType()
    {
        return TransactionExitPointType.ESB;
    }

    @Override
    protected Map<String, String> generateIdentifyingProperties(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, CurrentExitCall exitCall) throws Exception
    {
        // A new map is built on each call with one entry, Backend Type -> ESB, so every ESB call
        // has the same identity.
        Map<String, String> identifyingProperties = new HashMap<String, String>();
        identifyingProperties.put(TYPE, ESB);

        return identifyingProperties;
    }
}
