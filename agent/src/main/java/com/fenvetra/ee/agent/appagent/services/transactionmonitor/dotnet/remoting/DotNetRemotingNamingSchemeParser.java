/*
 * Resolves a Remoting naming-scheme name by delegating to DotNetRemotingNamingSchemeMappings.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.dotnet.remoting;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.INamingScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml.INamingSchemeParser;

import javax.inject.Singleton;

@Singleton
public class DotNetRemotingNamingSchemeParser implements INamingSchemeParser {
    @Override
    public INamingScheme parseNamingScheme(String namingSchemeType) throws IllegalArgumentException {
        return DotNetRemotingNamingSchemeMappings.getNamingScheme(namingSchemeType);
    }
}
