package com.cisco.argento.methodhandlers;

import com.cisco.argento.utils.EventUtils;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

@MTAgentTenantAPI.Generated
public class GenericTraceMethodHandler extends MTAgentTenantAPI.TenantMethodHandler {
    private final MTAgentTenantAPI mtAgentTenantAPI;
    private final EventUtils eventUtils;
    private Map<String, AtomicInteger> methodInterceptHash = new ConcurrentHashMap<>();

    public GenericTraceMethodHandler(MTAgentTenantAPI mtAgentTenantAPI, EventUtils eventUtils) {
        this.mtAgentTenantAPI = mtAgentTenantAPI;
        this.eventUtils = eventUtils;
    }

    public void handlerEntry(Object inst, Object[] args, String className, String method, String signature, String id) {
        mtAgentTenantAPI.log(Thread.currentThread() + ": methodEntry call for " + className + ":" + method
                + ":" + signature + " stack: " + mtAgentTenantAPI.getStackTrace());
    }

    public void handlerExit(Object returnVal, Object inst, Object[] args, String className, String method, String signature, String id) {
        mtAgentTenantAPI.log(Thread.currentThread() + ": methodExit call for " + className + ":" + method
                + ":" + signature +" stack: " + mtAgentTenantAPI.getStackTrace());
    }
}
