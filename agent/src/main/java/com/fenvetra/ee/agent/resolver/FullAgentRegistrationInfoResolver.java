/*
 * Works out the names and options an agent registers with, by reading each value from a system
 * property, an environment variable or a controller-info.xml key through
 * ControllerInfoFileSettings. run must be called first, since it fills the fields that the getters
 * then return. When a self service name provider is given, the configured names are handed to it
 * and its results replace them. The resolver and the provider are then linked in both directions.
 * The result is stored along with two flags: one says whether all three names are present, and the
 * other says whether registration cannot happen at all.
 */
package com.fenvetra.ee.agent.resolver;

import com.fenvetra.ee.util.logging.ILogger;

/**
 * Resolves application, tier and node names, the runtime directory and the registration options
 * from system properties, environment variables and controller-info.xml files (see
 * {@link ControllerInfoFileSettings} for the order). With a self service name provider the
 * configured names go through it, which fills defaults and may defer registration until the node
 * name can be found.
 */
public class FullAgentRegistrationInfoResolver implements IAgentRegistrationInfoResolver
{
    public static final String APPLICATION_NAME_PROPERTY = "appdynamics.agent.applicationName";
    public static final String TIER_NAME_PROPERTY = "appdynamics.agent.tierName";
    public static final String NODE_NAME_PROPERTY = "appdynamics.agent.nodeName";
    /**
     * Set from the "uniqueID" -javaagent argument; used when no node name is configured.
     */
    public static final String NODE_NAME_FROM_JAVAAGENT_PROPERTY = "appdynamics.agent.nodeName.from.javaagent";
    public static final String RUNTIME_DIR_PROPERTY = "appdynamics.agent.runtime.dir";
    public static final String REUSE_NODE_NAME_PROPERTY = "appdynamics.agent.reuse.nodeName";
    public static final String FORCE_REGISTRATION_PROPERTY = "appdynamics.force.agent.registration";
    public static final String AUTO_NAMING_PROPERTY = "appdynamics.agent.auto.naming";
    public static final String DATA_PIPELINE_PROPERTY = "appdynamics.agent.data.pipeline.enabled";

    public static final String APPLICATION_NAME_ENV = "APPDYNAMICS_AGENT_APPLICATION_NAME";
    public static final String TIER_NAME_ENV = "APPDYNAMICS_AGENT_TIER_NAME";
    public static final String NODE_NAME_ENV = "APPDYNAMICS_AGENT_NODE_NAME";
    public static final String RUNTIME_DIR_ENV = "APPDYNAMICS_AGENT_RUNTIME_DIR";
    public static final String REUSE_NODE_NAME_ENV = "APPDYNAMICS_JAVA_AGENT_REUSE_NODE_NAME";

    private final ILogger logger;
    private final ISelfServiceNameProvider selfServiceNameProvider;
    private final String[] controllerConfigFiles;

    /**
     * These four fields are written only by run; before run is called, the info is null and every
     * flag is false.
     */
    private AgentRegistrationInfo agentRegistrationInfo;
    private boolean dataPipelineEnabled;
    private boolean unableToRegister;
    private boolean succeeded;

    public FullAgentRegistrationInfoResolver(ILogger logger, String... controllerConfigFiles)
    {
        this(logger, null, controllerConfigFiles);
    }

    public FullAgentRegistrationInfoResolver(ILogger logger, ISelfServiceNameProvider selfServiceNameProvider,
                                             String... controllerConfigFiles)
    {
        this.logger = logger;
        this.selfServiceNameProvider = selfServiceNameProvider;
        this.controllerConfigFiles = controllerConfigFiles;
    }

    public void run()
    {
        // Reads the files listed in controllerConfigFiles and resolves from the settings they
        // give.
        run(new ControllerInfoFileSettings(logger, controllerConfigFiles));
    }

    /**
     * Resolves from settings already read.
     */
    void run(ControllerInfoFileSettings settings)
    {
        // The warning is logged and resolution still goes on, so names may still come from
        // properties or environment variables; a null logger just skips the message.
        if (settings.getFilesRead().isEmpty() && logger != null)
        {
            logger.warn("No controller-info.xml found among " + describe(controllerConfigFiles)
                    + "; the agent does not start without one");
        }

        String appName = settings.get(APPLICATION_NAME_PROPERTY, APPLICATION_NAME_ENV, ControllerInfoFileSettings.APPLICATION_NAME);
        String tierName = settings.get(TIER_NAME_PROPERTY, TIER_NAME_ENV, ControllerInfoFileSettings.TIER_NAME);
        String nodeName = settings.get(NODE_NAME_PROPERTY, NODE_NAME_ENV, ControllerInfoFileSettings.NODE_NAME);
        // The javaagent property is a fallback for the node name only, looked up with no
        // environment variable and no file key.
        if (nodeName == null)
        {
            nodeName = settings.get(NODE_NAME_FROM_JAVAAGENT_PROPERTY, null, null);
        }
        // A missing or unreadable value falls back to false here, and the same applies to auto
        // naming, forced registration and the data pipeline flag.
        boolean ephemeralNode = settings.getBoolean(REUSE_NODE_NAME_PROPERTY, REUSE_NODE_NAME_ENV,
                ControllerInfoFileSettings.EPHEMERAL_NODE, false);
        boolean autoNaming = settings.getBoolean(AUTO_NAMING_PROPERTY, null, ControllerInfoFileSettings.AUTO_NAMING, false);

        boolean componentNameGenerated = false;
        // The order matters: all three setters must run before resolveNames, and the getters are
        // read only after it, so the names passed on come from the provider's results and not from
        // the configured values.
        if (selfServiceNameProvider != null)
        {
            selfServiceNameProvider.setApplicationName(appName);
            selfServiceNameProvider.setApplicationComponentName(tierName);
            selfServiceNameProvider.setApplicationComponentNodeName(nodeName);
            selfServiceNameProvider.resolveNames();
            appName = selfServiceNameProvider.getApplicationName();
            tierName = selfServiceNameProvider.getApplicationComponentName();
            nodeName = selfServiceNameProvider.getApplicationComponentNodeName();
            componentNameGenerated = selfServiceNameProvider.isComponentNameWasGenerated();
        }

        AgentRegistrationInfo info = new AgentRegistrationInfo(appName, tierName, nodeName, autoNaming, ephemeralNode);
        info.setAgentRuntimeDir(settings.get(RUNTIME_DIR_PROPERTY, RUNTIME_DIR_ENV, ControllerInfoFileSettings.AGENT_RUNTIME_DIR));
        info.setForceAgentRegistrationConfig(settings.getBoolean(FORCE_REGISTRATION_PROPERTY, null,
                ControllerInfoFileSettings.FORCE_AGENT_REGISTRATION, false));
        info.setComponentNameGenerated(componentNameGenerated);
        // The provider is given the finished info only after the runtime directory and both flags
        // have been set on it.
        if (selfServiceNameProvider != null)
        {
            info.setSelfServiceNameProvider(selfServiceNameProvider);
            selfServiceNameProvider.setAgentRegistrationInfo(info);
        }
        this.agentRegistrationInfo = info;
        this.dataPipelineEnabled = settings.getBoolean(DATA_PIPELINE_PROPERTY, null,
                ControllerInfoFileSettings.DATA_PIPELINE_ENABLED, false);

        // Registration can only be deferred when a provider exists; without one, deferred is
        // always false.
        boolean deferred = selfServiceNameProvider != null && selfServiceNameProvider.shouldRegistrationBeDeferred();
        // For example, appName "shop", tierName "web", nodeName null and autoNaming true gives
        // succeeded false but unableToRegister false; the same case with autoNaming false and no
        // deferral gives unableToRegister true, and a blank tier name always gives true.
        this.succeeded = notEmpty(appName) && notEmpty(tierName) && notEmpty(nodeName);
        // Without a node name the agent can only register when the name is to come later, from the
        // self service provider or from the controller.
        this.unableToRegister = !notEmpty(tierName) || (!notEmpty(nodeName) && !deferred && !autoNaming);
        if (logger != null)
        {
            logger.info("Agent registration info resolved: " + info + (deferred ? ", node name deferred" : ""));
        }
    }

    public boolean resolutionSucceeded()
    {
        return succeeded;
    }

    public AgentRegistrationInfo getAgentRegistrationInfo()
    {
        return agentRegistrationInfo;
    }

    public boolean isUnableToRegister()
    {
        return unableToRegister;
    }

    public boolean isDataPipelineEnabled()
    {
        return dataPipelineEnabled;
    }

    /**
     * Text made only of whitespace counts as empty, so a node name of "  " fails both checks
     * above.
     */
    private static boolean notEmpty(String s)
    {
        return s != null && s.trim().length() > 0;
    }

    /**
     * Used only for the warning message, and null entries are skipped: {"a.xml", null, "b.xml"}
     * gives "[a.xml, b.xml]". The check sb.length() > 1 puts a separator before every entry except
     * the first one appended.
     */
    private static String describe(String[] files)
    {
        if (files == null)
        {
            return "[]";
        }
        StringBuilder sb = new StringBuilder("[");
        for (String f : files)
        {
            if (f != null)
            {
                if (sb.length() > 1)
                {
                    sb.append(", ");
                }
                sb.append(f);
            }
        }
        return sb.append("]").toString();
    }
}
