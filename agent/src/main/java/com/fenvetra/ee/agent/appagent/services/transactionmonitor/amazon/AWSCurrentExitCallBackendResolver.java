/*
 * Maps agent-defined backend identity options to values from an AWS exit call. The names
 * "Endpoint", "Service" and "Vendor" each go to the matching AWSCurrentExitCall getter, and any
 * other name is rejected.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.BackendIdentityHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitTypeBackendResolver;

public class AWSCurrentExitCallBackendResolver extends AGenericExitTypeBackendResolver {

    public AWSCurrentExitCallBackendResolver(AGenericExitPointDelegate genericExitPointDelegate) {
        super(genericExitPointDelegate);
    }

    /**
     * Returns the runtime value of an agent-defined backend identity attribute.
     */
    @Override
    public String getRuntimeValue(BackendIdentityHelper.AgentBackendIdentityOption bio, CurrentExitCall exitCall, Object invokedObject) {
        // Assumes the exit call was created as AWSCurrentExitCall; any other type throws
        // ClassCastException.
        AWSCurrentExitCall castedExitCall = (AWSCurrentExitCall) exitCall;

        // Names are compared with case-sensitive equals, so "endpoint" falls through to the
        // exception.
        if (bio.getName().equals("Endpoint")) {
            return castedExitCall.getEndpoint();
        }
        else if (bio.getName().equals("Service"))
        {
            return castedExitCall.getService();
        }
        else if (bio.getName().equals("Vendor"))
        {
            return castedExitCall.getVendor();
        }
        else {
            // Fails loudly so an unsupported identity option never silently becomes a null value.
            throw new IllegalStateException("Invalid BackendIdentityOption received:" + bio.getName() + "not supported by this backend resolver: AWSCurrentExitCallBackendResolver");
        }
    }
}
