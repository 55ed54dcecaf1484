package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.INamingScheme;

/**
 * Parses a naming scheme from its string type.
 */
public interface INamingSchemeParser
{

    /**
     * Maps the naming-scheme type string from XML to a scheme; may throw IllegalArgumentException.
     */
    public abstract INamingScheme parseNamingScheme(String namingSchemeType)
            throws IllegalArgumentException;

}
