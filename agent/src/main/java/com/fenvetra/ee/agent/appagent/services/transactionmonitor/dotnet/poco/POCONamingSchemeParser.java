/*
 * Resolves a POCO naming-scheme name by passing it unchanged to POCONamingSchemeMappings.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.dotnet.poco;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.INamingScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml.INamingSchemeParser;

import javax.inject.Singleton;

@Singleton
public class POCONamingSchemeParser implements INamingSchemeParser {
    @Override
    public INamingScheme parseNamingScheme(String namingSchemeType) throws IllegalArgumentException {
        return POCONamingSchemeMappings.getNamingScheme(namingSchemeType);
    }
}
