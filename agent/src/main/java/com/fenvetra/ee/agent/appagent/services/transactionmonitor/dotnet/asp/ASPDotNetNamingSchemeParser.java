package com.fenvetra.ee.agent.appagent.services.transactionmonitor.dotnet.asp;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.INamingScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml.INamingSchemeParser;

import javax.inject.Singleton;

/**
 * Helper class for XML parsing of the naming scheme
 */
@Singleton
public class ASPDotNetNamingSchemeParser implements INamingSchemeParser {

    /**
     * Parses out the naming scheme type as a string and maps it to a  naming scheme
     *
     * @param namingSchemeType the naming scheme name
     * @return The naming scheme, or null if the naming scheme name is not supported
     */
    @Override
    public INamingScheme parseNamingScheme(String namingSchemeType) throws IllegalArgumentException {
        // An unsupported name gives null here, not the IllegalArgumentException that the signature
        // declares.
        return ASPDotNetNamingSchemeMappings.getNamingScheme(namingSchemeType);
    }
}
