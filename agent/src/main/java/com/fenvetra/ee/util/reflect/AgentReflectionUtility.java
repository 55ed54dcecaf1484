package com.fenvetra.ee.util.reflect;

/**
 * The kernel's handle on the reflection helpers: the same helpers as
 * com.fenvetra.ee.agent.util.reflect.AgentReflectionUtility, plus the permission obtainer of the
 * running JVM for callers that need a module opened before reflecting.
 */
public class AgentReflectionUtility extends com.fenvetra.ee.agent.util.reflect.AgentReflectionUtility
{
    private final IJDKSpecificPermissionObtainer permissionObtainer;

    public AgentReflectionUtility(IJDKSpecificPermissionObtainer permissionObtainer)
    {
        this.permissionObtainer = permissionObtainer;
    }
}
