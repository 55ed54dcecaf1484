/*
 * Maps a backend identity option onto one of the three values a JoltCurrentExitCall read from the
 * Jolt remote service, so the backend can be identified by host, port or service name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jolt;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.BackendIdentityHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitTypeBackendResolver;

public class JoltCurrentExitCallBackendResolver
        extends AGenericExitTypeBackendResolver
{
  
    public JoltCurrentExitCallBackendResolver(AGenericExitPointDelegate genericExitPointDelegate)
    {
        super(genericExitPointDelegate);
    }

    @Override
    public String getRuntimeValue(BackendIdentityHelper.AgentBackendIdentityOption bio, CurrentExitCall _exitCall, Object invokedObject)
    {
        // Throws ClassCastException if the exit call passed in is not a JoltCurrentExitCall.
        JoltCurrentExitCall exitCall =  (JoltCurrentExitCall) _exitCall;

        // Option names are matched exactly, case included; the returned value may be null when the
        // exit call's reflective reads failed.
        if (bio.getName().equals("Host"))
        {
            return exitCall.getHost();
        }
        else if (bio.getName().equals("Port"))
        {
            return exitCall.getPort();
        }
        else if (bio.getName().equals("Service"))
        {
            return exitCall.getService();
        }
        else
        {
            // Any option other than Host, Port or Service is rejected instead of resolving to
            // null.
            throw new IllegalStateException("Invalid BackendIdentityOption received:" + bio.getName() + "not supported " +
                    "by this backend resolver: JoltCurrentExitCallBackendResolver");
        }

    }
}
