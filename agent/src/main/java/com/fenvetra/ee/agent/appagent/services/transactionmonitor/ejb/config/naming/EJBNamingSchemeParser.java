/*
 * Injectable singleton that turns a naming-scheme type string into a scheme object by delegating
 * to EJBNamingSchemeMappings.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.ejb.config.naming;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.INamingScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml.INamingSchemeParser;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class EJBNamingSchemeParser implements INamingSchemeParser {

    @Inject
    public EJBNamingSchemeParser() {
    }


    @Override
    public INamingScheme parseNamingScheme(String namingSchemeType) {
        // This returns the shared mapped instance, or null when the mappings hold none for the
        // string.
        return EJBNamingSchemeMappings.getNamingScheme(namingSchemeType);
    }
}
