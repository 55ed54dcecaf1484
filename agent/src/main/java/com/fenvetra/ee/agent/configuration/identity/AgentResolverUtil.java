package com.fenvetra.ee.agent.configuration.identity;

import com.fenvetra.ee.agent.resolver.AgentResolver;
import com.fenvetra.ee.agent.resolver.ISelfServiceNameProvider;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.system.SystemUtilsTranslateable;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the resolver that finds the controller address and the agent's registration settings.
 */
public final class AgentResolverUtil
{
    /**
     * System property turning on the resolvers that read the controller settings from the
     * virtualization platform (container or cloud environment), which can take minutes to be
     * available; XMLConfigManager then waits longer for the resolution.
     */
    public static final String VIRTUALIZATION_RESOLVERS_PROPERTY = "appdynamics.agent.virtualization.resolvers.enabled";

    private AgentResolverUtil()
    {
    }

    /** The resolver and how it is to be run. */
    public static final class AgentResolverState
    {
        private final AgentResolver agentResolver;
        private final boolean virtualizationResolversEnabled;

        /**
         * Package-private, so only getAgentResolverState builds a state.
         */
        AgentResolverState(AgentResolver agentResolver, boolean virtualizationResolversEnabled)
        {
            this.agentResolver = agentResolver;
            this.virtualizationResolversEnabled = virtualizationResolversEnabled;
        }

        public AgentResolver getAgentResolver()
        {
            return agentResolver;
        }

        public boolean isVirtualizationResolversEnabled()
        {
            return virtualizationResolversEnabled;
        }
    }

    /**
     * A resolver reading the given controller config files, most specific first (null names are
     * skipped).
     */
    public static AgentResolverState getAgentResolverState(ILogger logger, ISelfServiceNameProvider selfServiceNameProvider,
                                                           String controllerConfigFile, String globalControllerConfigFile,
                                                           String adGlobalControllerConfigFile)
    {
        // Sized for the three candidate names. Nulls are dropped, so the resolver gets only the
        // given files, in the order controller, global, then AD global. When all three are null it
        // gets an empty array.
        List<String> files = new ArrayList<String>(3);
        for (String f : new String[]{controllerConfigFile, globalControllerConfigFile, adGlobalControllerConfigFile})
        {
            if (f != null)
            {
                files.add(f);
            }
        }
        AgentResolver resolver = new AgentResolver(logger, selfServiceNameProvider, files.toArray(new String[files.size()]));
        // An unset or unparsable property counts as off.
        boolean virtualization = SystemUtilsTranslateable.getBooleanProperty(VIRTUALIZATION_RESOLVERS_PROPERTY, false);
        // The logger may be null. The debug check also avoids building the message when debug is
        // off.
        if (logger != null && logger.isDebugEnabled())
        {
            logger.debug("Controller config files " + files + ", virtualization resolvers " + (virtualization ? "on" : "off"));
        }
        return new AgentResolverState(resolver, virtualization);
    }
}
