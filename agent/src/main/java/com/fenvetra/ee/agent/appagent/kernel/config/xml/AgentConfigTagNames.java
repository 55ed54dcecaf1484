/*
 * Holds the element and attribute names used to read the agent configuration XML.
 * ConfigPropertyMap extends this class so it can use the names unqualified.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.xml;

public class AgentConfigTagNames {
    public static final String APP_AGENT_CONFIGURATION = "app-agent-configuration";
    public static final String CONFIGURATION = "configuration";
    /**
     * Container for property elements. ConfigPropertyMap looks for it both under the document root
     * and under each agent-service element.
     */
    public static final String CONFIGURATION_PROPERTIES = "configuration-properties";
    public static final String SERVICE_CONFIGURATION_PROPERTIES = "service-configuration-properties";
    /**
     * Each property element carries its data in attributes: name, value and optionally mutable.
     */
    public static final String PROPERTY = "property";
    public static final String AGENT_SERVICES = "agent-services";
    public static final String AGENT_SERVICE = "agent-service";
    /**
     * Attribute that holds a property's key, and also the service name on an agent-service
     * element.
     */
    public static final String NAME = "name";
    public static final String ENABLED = "enabled";
    public static final String MINIMUM_JAVA_VERSION = "minimum-java-version";
    public static final String SERVICE_DEPENDENCIES = "service-dependencies";
    public static final String OPTIONAL_SERVICE_DEPENDENCIES = "optional-service-dependencies";
    public static final String IMPLEMENTATION_CLASS_NAME = "implementation-class-name";
    public static final String SPI_CLASSPATH = "spi-classpath";
    public static final String SERVICE_CLASSPATH = "service-classpath";
    public static final String TYPE = "type";
    /**
     * ConfigPropertyMap stores this value as the owning service of kernel-level properties; it is
     * not used as a tag name in the code shown.
     */
    public static final String KERNEL_PROPS = "kernel-properties";
    public static final String CONTROLLER_CONNECTION_IDENTIFIER = "connection-identifier";
}
