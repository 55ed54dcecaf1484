/*
 * Resolves the backend of a webMethods broker publish call from the BrokerExitCall that BrokerExit
 * creates, so every method here that takes an exit call casts it to that type. The backend
 * identity is built from three values: the destination id read from the outgoing message, and the
 * broker host and broker name read from the transport object. The display name is the broker host
 * alone. Each value is fetched through BrokerExitCall's caching getters, so the lookups made by
 * identifyBackendHost, generateDisplayName and generateIdentifyingProperties reuse one another's
 * results.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.broker.webmethods;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.BackendIdentityHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.HashMap;
import java.util.Map;

public class BrokerBackendResolver extends AFastBackendResolver
{

    private static IADLogger logger = ADLoggerFactory.getLogger(
            "com.fenvetra.tm.webmethods..BrokerBackendResolver");


    @Override
    public void identifyBackendHost(Object invokedObject, String className,
                                    String methodName, Object[] paramValues, Throwable thrownException,
                                    Object returnValue, IRequestDataStore context, CurrentExitCall exitCall)
    {
        // The cast holds because BrokerExit.createCurrentExitCall builds only BrokerExitCall
        // instances; the destination id is handed to the inherited findBackendInfo as its final
        // argument.
        BrokerExitCall cec = (BrokerExitCall) exitCall;
        findBackendInfo(invokedObject, className, methodName, paramValues,
                thrownException, returnValue, exitCall, cec.getDestinationId(logger));
    }


    @Override
    public String[] getInputArray()
    {
        // Returns null; this resolver supplies no input array, cache key or runtime value, and
        // builds the backend only from the identifying properties below.
        return null;
    }

    @Override
    public String getOldFashionedCacheKey(CurrentExitCall exitCall, Object invokedObject) {
        return null;
    }

    @Override
    protected String generateDisplayName(Object invokedObject, String className,
                                         String methodName, Object[] paramValues, Throwable thrownException,
                                         Object returnValue, CurrentExitCall exitCall,
                                         Map<String, String> identifyingProperties,
                                         Map<String, String> metaData) {

        BrokerExitCall cec = (BrokerExitCall) exitCall;
        return cec.getBrokerHost(logger);
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM;
    }

    @Override
    protected Map<String, String> generateIdentifyingProperties(
            Object invokedObject, String className, String methodName,
            Object[] paramValues, Throwable thrownException,
            Object returnValue, CurrentExitCall exitCall)
            throws Exception {

        BrokerExitCall cec = (BrokerExitCall) exitCall;

        // Keys come from BrokerBackendIdentifyingProperties; if a getter yields null, the HashMap
        // stores that null under its key.
        Map<String, String> keyVsValue = new HashMap<String, String>();

        String key = BrokerBackendIdentifyingProperties.DESTINATION_ID.getKey();
        String value = cec.getDestinationId(logger);
        keyVsValue.put(key, value);

        String key1 = BrokerBackendIdentifyingProperties.BROKER_HOST.getKey();
        String brokerHost = cec.getBrokerHost(logger);
        keyVsValue.put(key1, brokerHost);

        String key2 = BrokerBackendIdentifyingProperties.BROKER_NAME.getKey();
        String value1 = cec.getBrokerName(logger);
        keyVsValue.put(key2, value1);

        return keyVsValue;
    }

    @Override
    public String getRuntimeValue(BackendIdentityHelper.AgentBackendIdentityOption bio,
                                  CurrentExitCall exitCall, Object invocationData) {
        return null;
    }
}
