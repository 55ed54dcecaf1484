/*
 * Resolves a WCF naming-scheme name by delegating unchanged to WCFNamingSchemeMappings.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.dotnet.wcf;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.INamingScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml.INamingSchemeParser;

import javax.inject.Singleton;

@Singleton
public class WCFNamingSchemeParser implements INamingSchemeParser {
    @Override
    public INamingScheme parseNamingScheme(String namingSchemeType) throws IllegalArgumentException {
        return WCFNamingSchemeMappings.getNamingScheme(namingSchemeType);
    }
}
