package com.fenvetra.ee.agent.appagent;

import java.util.Collection;

/**
 * Determines the application, tier and node names before the agent starts, for launchers that
 * need them up front.
 */
public interface IAppTierNodeDeterminer
{
    void setControllerConfigFile(String controllerConfigFile);

    /**
     * @return application, tier and node name, in that order
     */
    String[] getAppTierNode();

    boolean isCompatibleWithJavaAgent(String javaAgentVersion);

    /**
     * Throws UnsupportedOperationException for a function name this determiner does not handle.
     */
    Object executeGenericFunction(String functionName, Object... args) throws UnsupportedOperationException;

    boolean supportsBootstrapClassPath();

    /**
     * Classes to redefine with the given bytes.
     */
    Collection<ModifiedClassDefinition> getModifiedClassDefinitions();

    /**
     * True when agent versions with dots (for example 4.5.1) are understood.
     */
    boolean supportsDottedJavaAgentVersion();
}
