/*
 * Resolves a MongoDB backend's identity values at runtime by reading them from the exit call: the
 * option named Host, Port or Database maps to the matching getter of MongoDBExitCall. The exit
 * call is cast to MongoDBExitCall, so any other type throws ClassCastException, and any other
 * option name throws IllegalStateException.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.BackendIdentityHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitTypeBackendResolver;

public class MongoDBExitCallBackendResolver extends AGenericExitTypeBackendResolver {
    public MongoDBExitCallBackendResolver(AGenericExitPointDelegate genericExitPointDelegate) {
        super(genericExitPointDelegate);
    }

    @Override
    public String getRuntimeValue(BackendIdentityHelper.AgentBackendIdentityOption bio, CurrentExitCall exitCall,
                                  Object invokedObject) {
        MongoDBExitCall castedExitCall = (MongoDBExitCall) exitCall;
        // Names are compared exactly and case-sensitively, and bio.getName() must not be null.
        if (bio.getName().equals("Host")) {
            return castedExitCall.getHost();
        } else if (bio.getName().equals("Port")) {
            return castedExitCall.getPort();
        } else if (bio.getName().equals("Database")) {
            return castedExitCall.getDatabaseName();
        } else {
            throw new IllegalStateException("Invalid BackendIdentityOption received:" +
                    bio.getName() + "not supported by this backend resolver: " + MongoDBExitCallBackendResolver.class.getSimpleName());
        }
    }
}
