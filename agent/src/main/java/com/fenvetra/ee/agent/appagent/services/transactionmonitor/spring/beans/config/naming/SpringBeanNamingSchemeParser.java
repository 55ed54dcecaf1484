/*
 * Singleton parser, provided by Dagger, that turns a naming scheme type string into a scheme
 * through SpringBeanNamingSchemeMappings.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.beans.config.naming;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.INamingScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml.INamingSchemeParser;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SpringBeanNamingSchemeParser implements INamingSchemeParser{



    @Inject
    public SpringBeanNamingSchemeParser() {
    }

    @Override
    public INamingScheme parseNamingScheme(String namingSchemeType) throws IllegalArgumentException {

         // Returns the shared mapped instance, or null when the type has no mapping.
         return SpringBeanNamingSchemeMappings.getNamingScheme(namingSchemeType);
    }
}
