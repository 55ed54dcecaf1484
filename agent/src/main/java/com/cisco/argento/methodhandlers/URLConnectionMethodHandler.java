/*
 * Stores the intercepted object's string form in the thread context under "URL-Context" on method
 * entry. A later socket connect on the same thread reads that key and attaches it to the
 * connection event it registers. The exit hook does nothing.
 */
package com.cisco.argento.methodhandlers;

import com.cisco.argento.utils.EventUtils;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

/**
 * Handler that stores the intercepted URL connection in the thread context.
 *
 */
public class URLConnectionMethodHandler extends MTAgentTenantAPI.TenantMethodHandler
{
    private final MTAgentTenantAPI mtAgentTenantAPI;

    private final EventUtils eventUtils;

    public URLConnectionMethodHandler(final MTAgentTenantAPI mtAgentTenantAPI,
                                      final EventUtils eventUtils)
    {
        this.mtAgentTenantAPI = mtAgentTenantAPI;
        this.eventUtils = eventUtils;
    }

    public void handlerEntry(Object inst, Object[] args, String className, String method,
                             String signature, String id)
    {
        // This call runs before the settings check, so it happens even when transaction analysis
        // is disabled; its result is not kept.
        eventUtils.getTransactionSecurityEventCacheForThread();
        // Excluded from transaction analysis

        if (eventUtils.enabledBasedOnTransactionSettings() == false)
        {
            return;
        }

        // String.valueOf stores the text "null" for a null instance rather than failing.
        mtAgentTenantAPI.setThreadContext("URL-Context", String.valueOf(inst));
    }

    public void handlerExit(Object returnVal, Object inst, Object[] args, String className, String method,
                            String signature, String id)
    {

    }
}
