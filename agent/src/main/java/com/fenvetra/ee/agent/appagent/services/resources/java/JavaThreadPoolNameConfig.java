/*
 * Supplies the naming table for Java thread pools as a fixed array of matchers handed to
 * ResourcePoolNameConfig. Each matcher pairs a class-name pattern and a method-name pattern with a
 * readable pool name. There are sixteen matchers but only fourteen names, so several matchers can
 * yield the same name; the three run-level entries all map to the RunLevelController name. The
 * array is static and built once per class load, and every instance passes that same array to its
 * superclass.
 */
package com.fenvetra.ee.agent.appagent.services.resources.java;

import com.fenvetra.ee.agent.appagent.services.resources.common.ResourcePoolNameConfig;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class JavaThreadPoolNameConfig extends ResourcePoolNameConfig
{

    /**
     * The readable pool names below are what a matched entry reports; several are reused by more
     * than one matcher.
     */
    private static final String GLASSFISH_RUNLEVEL_CONTROLLER_NAME = "Glassfish RunLevelController executor";

    private static final String GLASSFISH_JAR_FILE_PARSER_NAME = "Glassfish Jar File Parser executor";

    private static final String GLASSFISH_GRIZZLY_LISTENER_NAME = "Glassfish Grizzly Listener executor";

    private static final String GLASSFISH_EVENTS_DISPATCHER_NAME = "Glassfish Events Dispatcher executor";

    private static final String RMI_TCP_TRANSPORT_NAME = "RMI TCP Connection Handlers executor";

    private static final String SUN_EJB_CONTAINER_NAME = "Sun EJB Container Thread Pool";

    private static final String GLASSFISH_EXTENDER_SERVICE_NAME = "Glassfish Extender Dispatcher Thread Pool";

    private static final String GLASSFISH_EE_OSGI_NAME = "Glassfish EE OSGi Bundle Thread Pool";

    private static final String JBOSS_CONNECTION_FACTORY_JNDI_MAPPER_NAME = "jboss ConnectionFactory JNDI Mapper Thread Pool";

    private static final String JBOSS_JCA_CONNECTION_VALIDATOR_NAME = "jboss JCA Connection Validator Thread Pool";

    private static final String JBOSS_JCA_CONNECTION_IDLE_REMOVER_NAME = "jboss JCA Connection Idle Remover Thread Pool";

    private static final String JBOSS_EJB_CLIENT_CONTEXT_TASKS_NAME = "jboss EJB Client Context Tasks Thread Pool";

    private static final String JBOSS_SERVICE_CONTAINER_NAME = "jboss Service Container Thread Pool";

    private static final String JBOSS_XML_MAPPER_NAME = "jboss XML Mapper Thread Pool";

    /**
     * Class names are written as regular expressions: each dot is escaped, so org\.glassfish
     * matches only a literal dot and not any character.
     */
    private static final String GLASSFISH_RUN_LEVEL_CONTROLLER_CLASS_NAME =
            "org\\.glassfish\\.hk2\\.runlevel\\.internal\\.RunLevelControllerImpl";

    /**
     * The escaped dollar matches the nested-class separator literally, so
     * CurrentTaskFuture$UpAllTheWay is matched as one name instead of the dollar acting as an end
     * anchor.
     */
    private static final String GLASSFISH_CURRENT_TASK_FUTURE_UP_ALL_CLASS_NAME =
            "org\\.glassfish\\.hk2\\.runlevel\\.internal\\.CurrentTaskFuture\\$UpAllTheWay";

    private static final String GLASSFISH_CURRENT_TASK_FUTURE_UP_ONE_CLASS_NAME =
            "org\\.glassfish\\.hk2\\.runlevel\\.internal\\.CurrentTaskFuture\\$UpOneLevel";

    private static final String GLASSFISH_PARSER_CLASS_NAME = "org\\.glassfish\\.hk2\\.classmodel\\.reflect\\.Parser";

    private static final String GLASSFISH_GRIZZLY_LISTENER_CLASS_NAME =
            "org\\.glassfish\\.grizzly\\.config\\.GenericGrizzlyListener";

    private static final String GLASSFISH_EVENTS_IMPL_CLASS_NAME =
            "org\\.glassfish\\.kernel\\.event\\.EventsImpl";

    /**
     * A nested class of the JDK RMI TCP transport, escaped the same way as the server classes
     * above.
     */
    private static final String SUN_RMI_TCP_TRANSPORT_CLASS_NAME =
            "sun\\.rmi\\.transport\\.tcp\\.TCPTransport\\$AcceptLoop";

    private static final String SUN_EJB_CONTAINER_CLASS_NAME =
            "com\\.sun\\.ejb\\.containers\\.EjbContainerUtilImpl";

    private static final String GLASSFISH_EXTENDER_MANAGER_CLASS_NAME =
            "org\\.glassfish\\.osgijavaeebase\\.ExtenderManager\\$GlassFishServerTracker";

    private static final String GLASSFISH_EE_OSGI_BUNDLE_CLASS_NAME =
            "org\\.glassfish\\.osgijavaeebase\\.JavaEEExtender\\$HybridBundleTrackerCustomizer";

    private static final String JBOSS_CONNECTION_FACTORY_JNDI_MAPPER_CLASS_NAME =
            "org\\.jboss\\.jms\\.server\\.connectionfactory\\.ConnectionFactoryJNDIMapper";

    private static final String JBOSS_SERVICE_CONTROLLER_CLASS_NAME =
            "org\\.jboss\\.msc\\.service\\.ServiceControllerImpl";

    private static final String JBOSS_EXTENSION_XML_PARSING_CLASS_NAME =
            "org\\.jboss\\.as\\.controller\\.parsing\\.ExtensionXml";

    private static final String JBOSS_JCA_CONNECTION_VALIDATOR_CLASS_NAME =
            "org\\.jboss\\.jca\\.core\\.connectionmanager\\.pool\\.validator\\.ConnectionValidator";

    private static final String JBOSS_JCA_CONNECTION_IDLE_REMOVER_CLASS_NAME =
            "org\\.jboss\\.jca\\.core\\.connectionmanager\\.pool\\.idle\\.IdleRemover";

    private static final String JBOSS_EJB_CLIENT_CONTEXT_TASKS_CLASS_NAME =
            "org\\.jboss\\.ejb\\.client\\.EJBClientContext";

    /**
     * Each entry is built from a class pattern, a method name and the pool name it yields. Method
     * names are written unescaped, and the JNDI mapper entry uses notify.* so one entry covers
     * every method whose name starts with notify.
     */
    private static final ResourcePoolNameFromCallStack[] CALL_STACK_MATCHERS = new ResourcePoolNameFromCallStack[]{
            new ResourcePoolNameFromCallStack(GLASSFISH_RUN_LEVEL_CONTROLLER_CLASS_NAME,
                                              "proceedTo", GLASSFISH_RUNLEVEL_CONTROLLER_NAME),
            new ResourcePoolNameFromCallStack(GLASSFISH_CURRENT_TASK_FUTURE_UP_ALL_CLASS_NAME,
                                              "go", GLASSFISH_RUNLEVEL_CONTROLLER_NAME),
            new ResourcePoolNameFromCallStack(GLASSFISH_CURRENT_TASK_FUTURE_UP_ONE_CLASS_NAME,
                                              "run", GLASSFISH_RUNLEVEL_CONTROLLER_NAME),
            new ResourcePoolNameFromCallStack(GLASSFISH_PARSER_CLASS_NAME,
                                              "parse", GLASSFISH_JAR_FILE_PARSER_NAME),
            new ResourcePoolNameFromCallStack(GLASSFISH_GRIZZLY_LISTENER_CLASS_NAME,
                                              "startDelayedExecutor", GLASSFISH_GRIZZLY_LISTENER_NAME),
            new ResourcePoolNameFromCallStack(GLASSFISH_EVENTS_IMPL_CLASS_NAME,
                                              "send", GLASSFISH_EVENTS_DISPATCHER_NAME),
            new ResourcePoolNameFromCallStack(SUN_RMI_TCP_TRANSPORT_CLASS_NAME,
                                              "executeAcceptLoop", RMI_TCP_TRANSPORT_NAME),
            new ResourcePoolNameFromCallStack(SUN_EJB_CONTAINER_CLASS_NAME,
                                              "addWork", SUN_EJB_CONTAINER_NAME),
            new ResourcePoolNameFromCallStack(GLASSFISH_EXTENDER_MANAGER_CLASS_NAME,
                                              "addingService", GLASSFISH_EXTENDER_SERVICE_NAME),
            new ResourcePoolNameFromCallStack(GLASSFISH_EE_OSGI_BUNDLE_CLASS_NAME,
                                              "addingBundle", GLASSFISH_EE_OSGI_NAME),
            new ResourcePoolNameFromCallStack(JBOSS_CONNECTION_FACTORY_JNDI_MAPPER_CLASS_NAME,
                                              "notify.*", JBOSS_CONNECTION_FACTORY_JNDI_MAPPER_NAME),
            new ResourcePoolNameFromCallStack(JBOSS_SERVICE_CONTROLLER_CLASS_NAME,
                                              "doExecute", JBOSS_SERVICE_CONTAINER_NAME),
            new ResourcePoolNameFromCallStack(JBOSS_EXTENSION_XML_PARSING_CLASS_NAME,
                                              "parseExtensions", JBOSS_XML_MAPPER_NAME),
            new ResourcePoolNameFromCallStack(JBOSS_JCA_CONNECTION_VALIDATOR_CLASS_NAME,
                                              "start", JBOSS_JCA_CONNECTION_VALIDATOR_NAME),
            new ResourcePoolNameFromCallStack(JBOSS_JCA_CONNECTION_IDLE_REMOVER_CLASS_NAME,
                                              "start", JBOSS_JCA_CONNECTION_IDLE_REMOVER_NAME),
            new ResourcePoolNameFromCallStack(JBOSS_EJB_CLIENT_CONTEXT_TASKS_CLASS_NAME,
                                              "registerEJBReceiver", JBOSS_EJB_CLIENT_CONTEXT_TASKS_NAME)
    };

    /**
     * A no-argument injectable constructor lets Dagger build the config with nothing to supply.
     */
    @Inject
    public JavaThreadPoolNameConfig()
    {
        // The shared static array is passed by reference, so every instance hands the superclass
        // the same matchers.
        super(CALL_STACK_MATCHERS);
    }
}
