package com.fenvetra.ee.util.reflect;

import com.fenvetra.ee.agent.util.log4j.IADLogger;

/**
 * Opens a class's module to the agent (Java 9+), so its members can be reached reflectively.
 */
public interface IJDKSpecificPermissionObtainer
{
    /**
     * Call before reflective access to the class's members, so that access is allowed.
     */
    public void getAccessToClass(Class<?> clazz);

    public void getAccessToClass(Class<?> clazz, boolean forceIfUnnamed, IADLogger logger);
}
