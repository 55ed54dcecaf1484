/*
 * Answers backend identity lookups for Axon exit calls: it picks the value by the option's name
 * and returns the cluster name, the vendor or the connector type that AxonCurrentExitCall already
 * computed.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.axon;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.BackendIdentityHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitTypeBackendResolver;

public class AxonCurrentExitCallBackendResolver extends AGenericExitTypeBackendResolver {


    public AxonCurrentExitCallBackendResolver(AGenericExitPointDelegate genericExitPointDelegate) {
        super(genericExitPointDelegate);
    }

    @Override
    public String getRuntimeValue(BackendIdentityHelper.AgentBackendIdentityOption bio, CurrentExitCall exitCall,
            Object invokedObject) {
        // Expects the exit call to be an AxonCurrentExitCall; any other type fails here with
        // ClassCastException.
        AxonCurrentExitCall castedExitCall = (AxonCurrentExitCall) exitCall;
        // Option names are compared exactly and are case-sensitive.
        if (bio.getName().equals("Bus Cluster Name")) {
            return castedExitCall.getBusClusterName();
        }
        else if (bio.getName().equals("Vendor")) {
            return castedExitCall.getVendor();
        }
        else if (bio.getName().equals("Bus Connector Type")) {
            return castedExitCall.getBusConnectorType();
        }
        else {
            // Any option name not handled above throws, so a new identity option needs its own
            // branch here.
            throw new IllegalStateException("Invalid BackendIdentityOption received:" + bio.getName() +
                    "not supported by this backend resolver: AxonCurrentExitCallBackendResolver");
        }
    }
}
