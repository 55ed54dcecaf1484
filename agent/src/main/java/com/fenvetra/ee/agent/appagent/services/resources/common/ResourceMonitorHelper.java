/*
 * Tells whether agent code shows up deeper in a call stack than the run of agent frames at its
 * top, meaning an agent frame sits below some other frame.
 */
package com.fenvetra.ee.agent.appagent.services.resources.common;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ResourceMonitorHelper {

    @Inject
    public ResourceMonitorHelper() {
    }

    /**
     * Index 0 is never examined. Starting at index 1, frames whose class name contains either
     * marker substring are skipped, and the method returns true if any later frame contains one.
     * For example, marker frames at 1 and 3 with another frame at 2 give true, while a marker
     * frame only at 1 gives false. A null array or a one-element array gives false.
     */
    public boolean isSingularityOnStack(StackTraceElement[] stackTrace)
    {
        boolean bReturn = false;
        if(null != stackTrace)
        {
            // skip the agent frames at the top of the stack
            int i=1;
            for(; i < stackTrace.length && (stackTrace[i].getClassName().contains("singularity") || stackTrace[i].getClassName().contains("appdynamics")); i++)
            {
            }

            for(; i < stackTrace.length; i++)
            {
                if(stackTrace[i].getClassName().contains("singularity") || stackTrace[i].getClassName().contains("appdynamics"))
                {
                    bReturn = true;
                    break;
                }
            }
        }

        return bReturn;
    }

}
