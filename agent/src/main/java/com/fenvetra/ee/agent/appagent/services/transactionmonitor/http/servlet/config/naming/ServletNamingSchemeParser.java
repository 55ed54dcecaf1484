/*
 * Turns a naming-scheme type string into a servlet naming scheme by delegating to
 * ServletNamingSchemeMappings. Despite the declared IllegalArgumentException, an unrecognised name
 * comes back as null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.INamingScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml.INamingSchemeParser;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ServletNamingSchemeParser implements INamingSchemeParser
{

    @Inject
    public ServletNamingSchemeParser()
    {
    }

    @Override
    public INamingScheme parseNamingScheme(String namingSchemeType) throws IllegalArgumentException
    {
        return ServletNamingSchemeMappings.getNamingScheme(namingSchemeType);
    }

}
