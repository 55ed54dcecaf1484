/*
 * Describes the backend behind an Akka remote exit call. Each method casts the generic
 * CurrentExitCall to AkkaRemoteCurrentExitCall and reads its address, host and port.
 * identifyBackendHost hands the address to the base class's findBackendInfo. The display name is
 * the bare address, and the identifying properties are address, host and port. The exit point type
 * is always CUSTOM. The input array, legacy cache key and runtime value are all null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.BackendIdentityHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.HashMap;
import java.util.Map;

public class AkkaBackendResolver extends AFastBackendResolver
{
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.scala.AkkaBackendResolver");

    @Override
    public void identifyBackendHost(Object invokedObject, String className,
                                    String methodName, Object[] paramValues, Throwable thrownException,
                                    Object returnValue, IRequestDataStore exitCallTracker,
                                    CurrentExitCall exitCall)
    {
        // The cast throws ClassCastException if this resolver is ever handed a different kind of
        // exit call.
        AkkaRemoteCurrentExitCall cec = (AkkaRemoteCurrentExitCall) exitCall;
        findBackendInfo(invokedObject, className, methodName, paramValues, thrownException, returnValue, exitCall, cec.getAddress());
    }

    @Override
    protected TransactionExitPointType getExitPointType()
    {
        return TransactionExitPointType.CUSTOM;
    }

    @Override
    public String[] getInputArray()
    {
        // Returns null: no input array is provided for this resolver.
        return null;
    }

    @Override
    public String getOldFashionedCacheKey(CurrentExitCall exitCall,
                                          Object invokedObject)
    {
        // Returns null: no legacy cache key is produced, whatever the exit call.
        return null;
    }

    @Override
    protected String generateDisplayName(Object invokedObject, String className,
                                         String methodName, Object[] paramValues, Throwable thrownException, Object returnValue,
                                         CurrentExitCall exitCall, Map<String, String> identifyingProperties,
                                         Map<String, String> metaData)
    {
        AkkaRemoteCurrentExitCall cec = (AkkaRemoteCurrentExitCall) exitCall;
        // The display name is the address string as stored, with host and port not reformatted
        // separately.
        return cec.getAddress();
    }

    @Override
    protected Map<String, String> generateIdentifyingProperties(Object invokedObject, String className,
                                                                String methodName, Object[] paramValues, Throwable thrownException, Object returnValue,
                                                                CurrentExitCall exitCall) throws Exception
    {
        AkkaRemoteCurrentExitCall cec = (AkkaRemoteCurrentExitCall) exitCall;
        // The keys "address", "host" and "port" form the backend identity. The port is
        // stringified, so 2552 becomes "2552", while address and host are stored as-is, and a null
        // value is accepted by HashMap.
        Map<String, String> props = new HashMap<String, String>();
        props.put("address", cec.getAddress());
        props.put("host", cec.getHost());
        props.put("port", String.valueOf(cec.getPort()));
        return props;
    }

    @Override
    public String getRuntimeValue(BackendIdentityHelper.AgentBackendIdentityOption bio,
                                  CurrentExitCall exitCall, Object invokedObject)
    {
        // Returns null for every identity option: no runtime value is derived from the invoked
        // object.
        return null;
    }

}
