package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.BasicClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ByteCodeClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.RuntimeClassInfo;

/**
 * Receives callbacks when a class matches the filter of a ClassIdentificationRule.
 */
public interface IClassIdentificationListener {

    /**
     * Notification that there has been a successful match of a class to a filter.
     */
    public void identifiedClass(BasicClassInfo basicInfo, ClassIdentificationRule rule);

    /**
     * Notification that there has been a successful match of a class to a filter and provided the
     * additional class info required.
     */
    public void identifiedClass(BasicClassInfo basicInfo, RuntimeClassInfo runtimeInfo, ByteCodeClassInfo byteCodeInfo,
            ClassIdentificationRule rule);
}
