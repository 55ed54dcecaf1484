/*
 * Supplies backend identity values for Vert.x message exit calls by reading them from the
 * VertxMessageCurrentExitCall that is passed in. Only the "Address" and "Address Type" identity
 * options are answered; any other option name throws IllegalStateException.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.message;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.BackendIdentityHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitTypeBackendResolver;

/**
 * Backend registration handler for Vertx-Message backends.
 */
public class VertxMessageCurrentExitCallBackendResolver extends AGenericExitTypeBackendResolver {

    public VertxMessageCurrentExitCallBackendResolver(
            AGenericExitPointDelegate genericExitPointDelegate) {
        super(genericExitPointDelegate);
    }

    @Override
    public String getRuntimeValue(BackendIdentityHelper.AgentBackendIdentityOption bio,
            CurrentExitCall exitCall, Object invokedObject) {
        // The cast throws ClassCastException for any other exit call type; the exit point delegate
        // names VertxMessageCurrentExitCall as its exit call class.
        VertxMessageCurrentExitCall castedExitCall = 
            (VertxMessageCurrentExitCall) exitCall;
        // Option names must match exactly, case included; they are the same labels the exit
        // interceptor uses for snapshot properties.
        if (bio.getName().equals("Address")) {
            return castedExitCall.getAddress();
        }
        else if (bio.getName().equals("Address Type")) {
            return castedExitCall.getAddressType();
        }
        else {
            throw new IllegalStateException("Invalid BackendIdentityOption received:" + bio.getName() + "not supported by this backend resolver: VertxMessageCurrentExitCallBackendResolver");
        }
    }
    
}
