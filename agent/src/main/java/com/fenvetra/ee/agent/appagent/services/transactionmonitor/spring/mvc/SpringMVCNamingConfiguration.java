/*
 * Holds the Spring MVC business-transaction naming scheme, starting from bean-id-and-method-name.
 * The constructor registers the instance with the config manager as a property-change listener.
 * The @NodeProperty annotation binds changeProperty to the spring-mvc-naming-scheme key, and
 * getNamingScheme returns the last accepted value.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.mvc;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.spring.beans.SpringBeanNamingSchemeType;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@NodePropertyListener(id = "SpringMVCNamingConfiguration")
public class SpringMVCNamingConfiguration {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.SpringMVCNamingConfiguration");

    private static final String SPRING_MVC_NAMING_SCHEME = "spring-mvc-naming-scheme";
    private static final String DEFAULT_NAMING_SCHEME = "bean-id-and-method-name";

    /**
     * Volatile, so threads that call getNamingScheme see a value written by changeProperty without
     * locking.
     */
    private volatile String NAMING_SCHEME = DEFAULT_NAMING_SCHEME;

    @Inject
    public SpringMVCNamingConfiguration(IConfigManager configManager) {
        configManager.registerConfigPropertyChangeListener(this);
    }

    @NodeProperty(key = SPRING_MVC_NAMING_SCHEME, description = "Sets the naming scheme for Spring MVC BT's based on naming schemes available in SpringBeanNamingSchemeType",
            defaultValue = DEFAULT_NAMING_SCHEME)
    public void changeProperty(String newPropertyValue) {
        // A value is accepted only if it differs from the current scheme and
        // SpringBeanNamingSchemeType.contains reports it; otherwise the previous scheme stays and
        // nothing is logged. For example, sending "bean-id-and-method-name" while it is already
        // current changes nothing.
        if(!newPropertyValue.equals(NAMING_SCHEME) && SpringBeanNamingSchemeType.contains(newPropertyValue)) {
            NAMING_SCHEME = newPropertyValue;
            logger.info("Setting "+SPRING_MVC_NAMING_SCHEME+" to " + newPropertyValue);
        }
    }

    public String getNamingScheme() {
        return NAMING_SCHEME;
    }
}
