/*
 * Installs WebObjects instrumentation and keeps the URI naming scheme in step with the
 * "webobjects-uri-construction-scheme" property. The constructor registers this object as a
 * listener for that property under TransactionMonitoringService and builds a RuleSetApplier from
 * WebObjectsRules; apply and unapply pass straight through to it. Property changes arrive at
 * servicePropertyChanged and go to setupScheme, which replaces the static namingScheme. The
 * interceptor then reads that scheme through getNamingScheme on each request.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.webobjects;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRuleApplier;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;

public class WebObjectsRuleApplier implements IRuleApplier, IServicePropertyListener {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.WebObjectsRuleApplier");

    public static final String DEFAULT_SCHEME = "applicationName:requestHandlerKey,applicationURLPrefix,uri";
    /**
     * Volatile static so that a scheme replaced on the listener's thread is seen by request
     * threads without locking. It starts from the default, so reads made before any property event
     * still get a usable scheme.
     */
    private static volatile WebObjectsURIScheme namingScheme = new WebObjectsURIScheme(DEFAULT_SCHEME);
    private final RuleSetApplier ruleSetApplier;

    public WebObjectsRuleApplier(IBCIEngineService bciEngine, IConfigManager configManager) {
        String[] propNames = new String[]{
                "webobjects-uri-construction-scheme"
        };

        configManager.registerConfigPropertyChangeListener(
                "TransactionMonitoringService",
                propNames,
                this);

        ruleSetApplier = new RuleSetApplier(logger, bciEngine,new WebObjectsRules().getRuleSet());
    }

    public void bindInterceptors() {
        // Registers the interceptor class under its fully qualified name, the same class that the
        // rules in WebObjectsRules refer to.
        InterceptorClassRegistryBoot.bindClass(WebObjectsEntryInterceptor.class.getName(),
                WebObjectsEntryInterceptor.class);
    }

    public void apply() {
        logger.info("Applying WebObject rules");
        ruleSetApplier.applyRules();
    }

    public void unapply() {
        ruleSetApplier.unapplyRules();
    }

    @NodeProperty(
            description = "Scheme for web objects transaction detection",
            key = "webobjects-uri-construction-scheme",
            defaultValue = DEFAULT_SCHEME
    )
    private void setupScheme(String newPropertyValue) {
        logger.info("Setting up new scheme for web objects transaction detection: " + newPropertyValue);
        String newNamingScheme;
        // A value rejected by isNotEmpty falls back to DEFAULT_SCHEME instead of producing a
        // scheme with no getters.
        if (StringOperations.isNotEmpty(newPropertyValue)) {

            if (logger.isDebugEnabled()) {
                logger.debug("Node property " + "webobjects-uri-construction-scheme" +
                        " changed, new value=" + newPropertyValue);
            }
            newNamingScheme = newPropertyValue;
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Value was empty: [" + newPropertyValue + "] for property " +
                        "webobjects-uri-construction-scheme" + ", reverting to default value");
            }
            newNamingScheme = DEFAULT_SCHEME;
        }

        // The comparison is exact string equality, so the same value keeps the existing object,
        // while a value differing only in spacing builds a new one.
        if (!namingScheme.getOriginalNamingScheme().equals(newNamingScheme)) {
            namingScheme = new WebObjectsURIScheme(newNamingScheme);
        }
    }

    public void servicePropertyChanged(String serviceName, String propertyName, String newPropertyValue) {
        logger.debug("Service property " + propertyName + " changed, new value=" + newPropertyValue);
        // Notifications for other properties are logged above but otherwise ignored.
        if (propertyName.equals("webobjects-uri-construction-scheme")) {
            setupScheme(newPropertyValue);
        }
    }

    public static WebObjectsURIScheme getNamingScheme() {
        return namingScheme;
    }

}
