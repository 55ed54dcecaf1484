package com.fenvetra.ee.agent.appagent.services.transactionmonitor.dotnet.jms;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.INamingScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml.INamingSchemeParser;

import javax.inject.Singleton;

/**
 * Helper class for XML parsing of the naming scheme for DotNetJMS message types
 */
@Singleton
public class DotNetJMSNamingSchemeParser implements INamingSchemeParser {
 
    /**
     * Parses out the naming scheme type as a string and maps it to a  naming scheme
     *
     * @param namingSchemeType the naming scheme name
     * @return The naming scheme, or null if it is not mapped
     */
    @Override
    public INamingScheme parseNamingScheme(String namingSchemeType) throws IllegalArgumentException {
        // Any exception from the mapping lookup passes straight through this method.
        return DotNetJMSNamingSchemeMappings.getNamingScheme(namingSchemeType);
    }
}
