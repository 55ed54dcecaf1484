package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.management.ObjectName;

/**
 * This is the interface that is used to get information about the server that the appDynamics agent is running in.
 * Other appDynamics classes that implement IDynamicService will be passed an instance of this interface in the
 * IDynamicService.setDynamicServiceManager method.
 */
public interface IDynamicServiceManager {
    /**
     * Domain and key pair for agent MBean object names, with ClassLoader as one value for the type
     * key.
     */
    public final static String DOMAIN_NAME = "AppDynamics";
	public final static String MBEAN_TYPE_KEY = "type";
	public final static String MBEAN_CLASSLOADER_TYPE_VALUE = "ClassLoader";
    /**
     * Property name that can override the manager's MBean name.
     */
    public final static String MBEAN_TYPE_OVERRIDE_PROP_NAME = "appdynamics.service.manager.mbean.name";


    /**
     * Register a MBean
     *
     * @param mbean       MBean instance implementation
     * @param objectName  name of mbean or null if one should created by
     *                    by the agent
     * @param dynamicService
     * @return ObjectName of registered mbean
     */
    public ObjectName registerMBean(IDynamicMBeanBase mbean, ObjectName objectName, IDynamicService dynamicService);


    /**
     * Deregister a MBean
     *
     * @param objectName  name of mbean
     */
    public void deregisterMBean(ObjectName objectName);

    /**
     * return the manager instances MBean server's domain name
     *
     * @return name of domain to query for registered mbeans, ex. Catalina, Intellij Agent, etc...
     */
    public String[] getMBeanServerDomainNames();


    /**
     * Create a logger with the given name.
     */
    public IADLogger createLogger(String s);

    /**
     * Name of the manager's own MBean.
     */
    public ObjectName getObjectName();

    /**
     * Reads a node-level property by key; the key comes from the service's own properties.
     */
    public String getNodeProperty(String servicePropertyKey);
}
