/*
 * Passes intercepted permission checks on to the agent's own security manager, but only when
 * transaction settings allow events.
 */
package com.cisco.argento.methodhandlers;

import com.cisco.argento.loadhandlers.SecurityManagerLoadHandler;
import com.cisco.argento.utils.EventUtils;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import java.security.Permission;

public class SecurityManagerMethodHandler extends MTAgentTenantAPI.TenantMethodHandler {
    private final MTAgentTenantAPI mtAgentTenantAPI;
    private final SecurityManagerLoadHandler securityManagerLoadHandler;
    private final EventUtils eventUtils;


    public SecurityManagerMethodHandler(MTAgentTenantAPI mtAgentTenantAPI, EventUtils eventUtils, SecurityManagerLoadHandler securityManagerMethodHandler) {
        this.mtAgentTenantAPI = mtAgentTenantAPI;
        this.securityManagerLoadHandler = securityManagerMethodHandler;
        this.eventUtils = eventUtils;
    }

    public void handlerEntry(Object inst, Object[] args, String className, String method, String signature, String id) {
        if (!eventUtils.enabledBasedOnTransactionSettings()) {
            return;
        }
        // The argument count picks the overload: one argument is a Permission alone, two are a
        // Permission and a context object; any other count performs no check.
        if (args.length == 1) {
            // Anything the agent's checkPermission throws is not caught here, so it reaches the
            // intercepted caller.
            securityManagerLoadHandler.getAgentSecurityManager().checkPermission((Permission)args[0]);
        } else if (args.length == 2) {
            securityManagerLoadHandler.getAgentSecurityManager().checkPermission((Permission)args[0], args[1]);
        }
    }

    public void handlerExit(Object returnVal, Object inst, Object[] args, String className, String method, String signature, String id) {
        return;
    }
}
