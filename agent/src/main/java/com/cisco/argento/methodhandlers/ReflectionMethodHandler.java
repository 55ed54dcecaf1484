package com.cisco.argento.methodhandlers;

import com.cisco.argento.core.SecurityEvent;
import com.cisco.argento.events.GenericEvent;
import com.cisco.argento.utils.EventUtils;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

@MTAgentTenantAPI.Generated
public class ReflectionMethodHandler extends MTAgentTenantAPI.TenantMethodHandler {

    private final String reentrantKey = getClass().getSimpleName();
    private final EventUtils eventUtils;
    private final MTAgentTenantAPI mtAgentTenantAPI;

    public ReflectionMethodHandler(MTAgentTenantAPI mtAgentTenantAPI, EventUtils eventUtils) {
        this.mtAgentTenantAPI = mtAgentTenantAPI;
        this.eventUtils = eventUtils;
    }

    public void handlerEntry(Object inst, Object[] args, String className, String method, String signature, String id) {
        if (!eventUtils.enabledBasedOnTransactionSettings()) {
            return;
        }
        if (eventUtils.isThreadExcluded()) {
            return;
        }
        // the tenant's own reflective reads (events turned off on this thread) are no app event
        if (eventUtils.isEventsDisabledForThread()) {
            return;
        }

        if (inst instanceof Constructor) {
            return;
        }

        AccessibleObject ao = (AccessibleObject) inst;
        if (ao.isAccessible()) {
            return;
        }
        Class objectClass = null;
        if (inst instanceof Field) {
            objectClass = ((Field) inst).getDeclaringClass();
        } else if (inst instanceof Method) {
            objectClass = ((Method) inst).getDeclaringClass();
        }

        if (objectClass != null && objectClass.getName().equals("com.sun.management.GcInfo")) {
            return;
        }

        // The event's own work (its btId and request GUID read through the agent's reflection chains)
        // calls setAccessible on this thread: those nested calls are skipped until the event is made.
        if (mtAgentTenantAPI.isOrSetReentrant(reentrantKey)) {
            return;
        }
        SecurityEvent se = eventUtils.getCurrentOrCreateNonTransactionSecurityEvent();
        if (se != null) {
            String obj = ao.toString();
            String target = (obj.endsWith(")")) ? "Method" : "Field";
            String msg = target + " " + obj + " is being accessed via reflection ";
            GenericEvent.addGenericEvent("Reflection Access", msg, null, 0L, 1);
        }
        mtAgentTenantAPI.clearReentrant(reentrantKey);
    }

    public void handlerExit(Object returnVal, Object inst, Object[] args, String className, String method, String signature, String id) {
        return;
    }
}
