/*
 * Registry that links monitored objects and class names to numeric addIds. Callers record sizes
 * and instance counts, then look up the stored memory or instance info, the addId or the object's
 * presence by id; each monitoring method reports success as a boolean.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.spi;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.InstanceInfo;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MemoryInfo;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;

/**
 * Interface to default object registry stuff
 */
public interface IObjectRegistry
{
    boolean monitorSize(Object o, int size, ApplicationDiagnosticDataType type);

    boolean monitorSize(MemoryInfo memoryInfo);

    boolean reportInstanceCount(InstanceInfo instanceInfo);

    InstanceInfo getInstanceTypeForId(long addId);

    MemoryInfo getMemoryInfoForId(long addId);

    /**
     * Returns a boxed Long, so a lookup can give null rather than a number.
     */
    Long getADDIdForClassName(String className);

    Long getADDIdForObject(Object object);

    boolean isObjectPresentForId(long addId);
}
