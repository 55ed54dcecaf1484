package com.fenvetra.ee.agent.configuration.identity;

import com.fenvetra.ee.agent.configuration.impl.ConfigException;

import java.io.InputStream;

/**
 * Reads and stores the agent's identity (controller address, ids, credentials).
 */
public interface IIdentityManager
{
    /** Reads the identity from the first of the files that exists. */
    public AgentIdentity configureInstance(String... xmlFile) throws ConfigException;

    /**
     * Reads the identity from an already opened stream rather than from a file name.
     */
    public AgentIdentity getAgentIdentity(InputStream inStream) throws ConfigException;

    public void saveAgentIdentity(AgentIdentity instanceInfo) throws ConfigException;
}
