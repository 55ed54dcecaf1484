package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.metrics.UnresolvedComponentUtil;

/**
 * This class resolves the component ID in a backend call
 * from the information supplied in the exit call or the
 * HostInfo object.
 */
public class ComponentResolver {

    /**
     * Converts a backend call id to a component id
     * @param exitCall the exit call to resolve
     */
    public static void resolveComponentID(CurrentExitCall exitCall) {
        // An exit call that already has a component ID is left alone. Without a backend call ID,
        // the component ID stays null.
        if( exitCall == null ||
                exitCall.getComponentID() != null )
            return;

        if( exitCall.getBackendCallID() != null ) {
            final String generatedComponentID = UnresolvedComponentUtil.generateBackendCallInfo(exitCall.getBackendCallID());
            exitCall.setComponentID(generatedComponentID);
        }
    }

    /**
     * Converts a backend call id to a component id
     * @param hostInfo the hostinfo object to resolve
     */
    public static String resolveComponentID(HostInfo hostInfo) {
        // An explicit component ID takes precedence. If there is neither a component ID nor a
        // backend call ID, the result is null.
        if( hostInfo == null)
            return null;
        String id = hostInfo.getComponentID();

        if( id != null)
            return id;

        if( hostInfo.getBackendCallID() != null) {
            return UnresolvedComponentUtil.generateBackendCallInfo(hostInfo.getBackendCallID());
        } else {
            return null;
        }
    }
}
