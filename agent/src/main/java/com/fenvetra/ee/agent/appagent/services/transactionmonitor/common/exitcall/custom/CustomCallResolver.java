/*
 * Identifies the backend of a custom exit call by the name of the matching custom-call definition.
 * identifyBackendHost matches the execution again, stores the definition in customCallData and
 * passes its name to getBackendInfo. generateIdentifyingProperties reads that stored definition,
 * so it depends on identifyBackendHost having found a match first.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.custom;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.BackendIdentityHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.HostInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ABackendResolver;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.HashMap;
import java.util.Map;

public class CustomCallResolver extends ABackendResolver {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.CustomCallResolver");

    public static final String CUSTOM_CALL_IDENTIFER = "custom-call-identifier";

    /**
     * Set only by a successful identifyBackendHost; it is null before that, and
     * generateIdentifyingProperties would then throw NullPointerException.
     */
    private CustomCallMarkerData customCallData;


    /**
     * Always returns null; this backend type reads no runtime value.
     */
    public String getRuntimeValue(BackendIdentityHelper.AgentBackendIdentityOption bio,
                                  CurrentExitCall exitCall,
                                  Object invokedObject) {

        if (logger.isTraceEnabled()) {
            logger.trace(" Get runtime value is not supported for this backend resolver.");
        }
        return null;
    }


    public CustomCallResolver(MethodExecutionEnvironment methodExecutionEnvironment){
        super(methodExecutionEnvironment);
    }


    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM;
    }

    public HostInfo identifyBackendHost(CurrentExitCall currentExitCall) {
        try {
           CustomCallMarkerData customCallData = CustomCallMatcher.matchCustomCall(methodExecutionEnvironment);
           // With no matching definition there is no host; an exception from the lookup or from
           // getBackendInfo is logged and also yields null.
           if(customCallData == null){
               return null;
           }

           this.customCallData = customCallData;
           return getBackendInfo(currentExitCall, customCallData.getName());

        } catch (Exception e) {
            logger.warn("Error resolving backend host ", e);
        }
        return null;
    }

    protected Map<String,String> generateIdentifyingProperties(CurrentExitCall exitCall) throws Exception {
       Map<String,String> identifyingProperties = new HashMap<String, String>();
        identifyingProperties.put(CUSTOM_CALL_IDENTIFER, customCallData.getName());
        return identifyingProperties;
    }


    /**
     * Uses only the identifier property, e.g. a definition named "orders" is displayed as
     * "custom-call-identifier . orders".
     */
    protected String generateDisplayName(Map<String, String> identifyingProperties, Map<String, String> metaData) {
        return  CUSTOM_CALL_IDENTIFER + " . " + identifyingProperties.get(CUSTOM_CALL_IDENTIFER);
    }
}
