package com.fenvetra.ee.agent.appagent.services.transactionmonitor.dotnet.webservices;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.INamingScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml.INamingSchemeParser;

import javax.inject.Singleton;

@Singleton
public class ASPDotNetWebServiceNamingSchemeParser implements INamingSchemeParser {
    /**
     * Parses the naming scheme type and returns the {@link com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.INamingScheme} instance for it.
     *
     * @param namingSchemeType The naming scheme type
     *
     * @return the {@link com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.INamingScheme} implementation if found, otherwise null
     */
    public INamingScheme parseNamingScheme(String namingSchemeType) throws IllegalArgumentException {
        // Never throws for bad input despite the declared IllegalArgumentException; the mappings
        // class turns failures into null.
        return ASPDotNetWebServiceNamingSchemeMappings.getNamingScheme(namingSchemeType);
    }
}
