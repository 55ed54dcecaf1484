/*
 * Identifies the backend of a custom external call from the data its marker carries.
 * identifyBackendHost reads the marker's identifying properties, turns them into a cache key and
 * passes that key to findBackendInfo together with the call data. The hooks for identifying
 * properties and display name also read straight from the marker. Runtime values and old-style
 * cache keys return null. The exit point type is chosen from the marker's synchronous flag, unlike
 * the interceptor, which uses the marker's declared type.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.custom.api;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.BackendIdentityHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api.ApiTransactionDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api.CustomExternalCallDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api.CustomExternalCallMarker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.Map;

public class CustomExternalCallHostResolver extends AFastBackendResolver {
    
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.CustomCallHostResolver");
    
    /**
     * Both delegates are only used to find the current marker for getExitPointType.
     */
    private ApiTransactionDelegate apiTransactionDelegate;
    private CustomExternalCallDelegate externalCallDelegate;
    
    public CustomExternalCallHostResolver(ApiTransactionDelegate apiTransactionDelegate,
            CustomExternalCallDelegate externalCallDelegate) {
        this.apiTransactionDelegate = apiTransactionDelegate;
        this.externalCallDelegate = externalCallDelegate;
    }
    
    /**
     * This is a no-op.  Runtime values are not supported for custom backends
     */
    @Override
    public String getRuntimeValue(BackendIdentityHelper.AgentBackendIdentityOption bio, CurrentExitCall exitCall, Object invokedObject) {
        if (logger.isTraceEnabled()) {
            logger.trace(" Get runtime value is not supported for this backend resolver.");
        }
        // Null for every identity option and exit call.
        return null;
    }

    @Override
    public void identifyBackendHost(Object invokedObject, String className,
                                    String methodName, Object[] paramValues,
                                    Throwable thrownException, Object returnValue, IRequestDataStore exitCallTracker,
                                    CurrentExitCall exitCall) {
        // The invoked object must be a CustomExternalCallMarker. Its property map is the only
        // input to the cache key, so two markers with equal maps give the same key.
        Map<String, String> identifyingProperties = ((CustomExternalCallMarker) invokedObject).getIdentifyingProps();
        String identifyingName = getBackendCacheKey(identifyingProperties);
        findBackendInfo(invokedObject, className, methodName, paramValues,
                        thrownException, returnValue, exitCall, identifyingName);
    }

    @Override
    public String getOldFashionedCacheKey(CurrentExitCall exitCall, Object invokedObject) {
        //no-op
        return null;
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        // The API delegate's marker wins, and the external call delegate is consulted only when it
        // has none.
        CustomExternalCallMarker externalCallMarkerToUse = apiTransactionDelegate.getCurrentExternalCallMarker();
        if (externalCallMarkerToUse == null) {
            externalCallMarkerToUse = externalCallDelegate.getCurrentExternalCallMarker();
        }
        // A synchronous marker maps to CUSTOM and any other to CUSTOM_ASYNC; for example, a marker
        // whose isSynchronous() is false gives CUSTOM_ASYNC.
        return externalCallMarkerToUse.isSynchronous() ? TransactionExitPointType.CUSTOM : 
                                                         TransactionExitPointType.CUSTOM_ASYNC;
    }

    @Override
    protected Map<String, String> generateIdentifyingProperties(Object invokedObject,
                                                                String className,
                                                                String methodName,
                                                                Object[] paramValues,
                                                                Throwable thrownException,
                                                                Object returnValue,
                                                                CurrentExitCall exitCall) throws Exception {
        // Reads the same map as identifyBackendHost, so the backend identity and its cache key
        // come from one source.
        return ((CustomExternalCallMarker) invokedObject).getIdentifyingProps();
    }

    @Override
    protected String generateDisplayName(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, CurrentExitCall exitCall, Map<String, String> identifyingProperties, Map<String, String> metaData) {
        // The same marker value that the interceptor writes into the snapshot detail string.
        return ((CustomExternalCallMarker) invokedObject).getInvokedServiceDisplayName();
    }

}
