/*
 * Resolves the backend of an Infinispan exit call from the remote address that InfinispanExitCall
 * reads from the invoked method's first argument. identifyBackendHost passes that address to the
 * inherited findBackendInfo. The same string is used as the display name and as the only
 * identifying property, "address", and the exit point type is CUSTOM. identifyBackendHost,
 * generateDisplayName and generateIdentifyingProperties each cast the exit call to
 * InfinispanExitCall, so they accept only exit calls of that type, such as those built by
 * InfinispanExitInterceptor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.grid.infinispan;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.BackendIdentityHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.HashMap;
import java.util.Map;

/**
 * Infinispan backend resolver.
 * Backend is a host that handles the current command.
 */
public class InfinispanBackendResolver extends AFastBackendResolver
{
    /**
     * This logger is passed into getAddress, so the debug line about a missing address is written
     * to this resolver's log.
     */
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra..InfinispanBackendResolver");


    /**
     * Resolves the backend from the address of the exit call.
     */
    @Override
    public void identifyBackendHost(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, IRequestDataStore exitCallTracker, CurrentExitCall exitCall)
    {
        InfinispanExitCall cec = (InfinispanExitCall) exitCall;
        // getAddress keeps a non-null result on the exit call, so the repeated lookups here and in
        // the generate methods run the reflection only once.
        findBackendInfo(invokedObject, className, methodName, paramValues, thrownException, returnValue, exitCall, cec.getAddress(logger));
    }

    @Override
    public String[] getInputArray()
    {
        // The input array, cache key and runtime value are all null, so the backend's identity
        // here comes only from the address property.
        return null;
    }

    @Override
    public String getOldFashionedCacheKey(CurrentExitCall exitCall, Object invokedObject)
    {
        return null;
    }

    @Override
    protected String generateDisplayName(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, CurrentExitCall exitCall, Map<String, String> identifyingProperties, Map<String, String> metaData)
    {
        InfinispanExitCall cec = (InfinispanExitCall) exitCall;
        return cec.getAddress(logger);
    }

    @Override
    protected TransactionExitPointType getExitPointType()
    {
        return TransactionExitPointType.CUSTOM;
    }

    @Override
    protected Map<String, String> generateIdentifyingProperties(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, CurrentExitCall exitCall)
            throws Exception
    {
        InfinispanExitCall cec = (InfinispanExitCall)exitCall;
        Map<String, String> keyVsValue = new HashMap<String, String>();
        // If no address could be read, null is stored under "address", which HashMap permits.
        keyVsValue.put("address",cec.getAddress(logger));
        return keyVsValue;
    }

    @Override
    public String getRuntimeValue(BackendIdentityHelper.AgentBackendIdentityOption bio, CurrentExitCall exitCall, Object invokedObject)
    {
        return null;
    }
}
