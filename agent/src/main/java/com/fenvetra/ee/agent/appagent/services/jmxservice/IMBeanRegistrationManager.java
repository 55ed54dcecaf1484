package com.fenvetra.ee.agent.appagent.services.jmxservice;

import javax.management.ObjectName;

/**
 * Registers agent MBeans with an MBean server.
 */
public interface IMBeanRegistrationManager {

    /**
     * Register mbean under objectName.
     *
     * @param mBean MBean instance
     * @param objectName object name of mbean
     */
    public void registerMBean(Object mBean, ObjectName objectName);

}
