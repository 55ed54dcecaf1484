/*
 * Loads custom interceptor transformation rules from a config file or from a Node Property string
 * and installs them with the bytecode engine as one full set, replacing the previous set. init
 * must run first: it resolves the config directory and file name and registers for file changes.
 * After that, file changes, file deletion and Node Property updates each trigger a rebuild.
 * isConfigFromNodeProperty and customMatchRulesFromNodeProperty record which source was used last,
 * and parseFile passes both to the parser. While applying, each rule's generic configuration
 * context is converted into the context its interceptor needs.
 */
package com.fenvetra.ee.agent.appagent.kernel.custom.interceptors;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.java9.IJava9Util;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigFileChangeListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.custom.interceptors.ICustomInterceptorConfigParser;
import com.fenvetra.ee.agent.appagent.services.bciengine.custom.interceptors.config.CustomMatchRuleParser;
import com.fenvetra.ee.agent.appagent.services.bciengine.custom.interceptors.config.CustomRuleConfigurationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ATransformationRuleContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.retransformation.BCIFixerService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.DebugInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.config.EUMJspParseConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors.EUMJspServiceMarkerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config.POJOPauseClockInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.transaction.TurboPOJOIdentifier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.transaction.TurboPOJOIdentifierContext;
import com.fenvetra.ee.agent.resolver.CustomRuleResolver;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;

import java.io.File;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Applies custom interceptor rules, read either from the custom interceptors
 * config file or from a Node Property.
 *
 * @see ICustomInterceptorConfigParser
 * @see EUMJspParseConfig
 */
@Singleton
public class CustomRuleApplier implements IConfigFileChangeListener
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.CustomRuleApplier");

    private static final String CUSTOM_INTERCEPTORS_RULES    = "custom-interceptors-rules";
    /**
     * Used as the property's declared default and in place of an empty value; it holds an empty
     * custom-interceptors element.
     */
    private static final String DEFAULT_CUSTOM_INTERCEPTORS_RULE = "<custom-interceptors> </custom-interceptors>";

    private final BCIRuleApplier bciRuleApplier;
    private final BCIFixerService inheritanceRulesFixer;
    private final IConfigManager configManager;
    private final CustomRuleResolver resolver;
    private final CustomRuleApplierListeners listeners;
    private final IJava9Util java9Util;
    private final DebugInterceptor debugInterceptor;

    /**
     * Set by init; parseFile and addListener join the directory and file name into one path, so
     * both stay null until init runs.
     */
    private       String           configDir;
    private       String           interceptorFile;
    /**
     * Last Node Property value that was applied; setCustomInterceptorsRules compares against it so
     * an unchanged value is not applied again.
     */
    public String customMatchRulesFromNodeProperty;
    /**
     * True after a rebuild from the Node Property and false after a file-based rebuild; it tells
     * the parser which source to read.
     */
    public boolean isConfigFromNodeProperty;

    @Inject
    public CustomRuleApplier(BCIFixerService inheritanceRulesFixer,
                             IBCIEngineService bciEngine,
                             IConfigManager configManager,
                             CustomRuleResolver resolver,
                             IJava9Util java9Util,
                             DebugInterceptor debugInterceptor)
    {
        this.inheritanceRulesFixer = inheritanceRulesFixer;
        // Every start, apply and finish sequence in this class goes through this one instance
        // built around the injected engine.
        this.bciRuleApplier = new BCIRuleApplier(logger, bciEngine);
        this.configManager = configManager;
        this.java9Util = java9Util;
        // Both interceptor instances are registered with the fast interceptor registry at
        // construction, before any rule naming them is applied; the DebugInterceptor bound here is
        // the same object parseFile uses later.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new POJOPauseClockInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(debugInterceptor);
        this.resolver = resolver;
        this.listeners = new CustomRuleApplierListeners();
        this.debugInterceptor = debugInterceptor;
    }

    /**
     * Must be called before applyAllCustomRules or any callback, because updateInterceptorFile
     * calls equals on interceptorFile, which is null until this method sets it.
     */
    public void init(Map<String, String> props)
    {
        resolver.init(props);
        this.configDir = resolver.getConfigDir();
        this.interceptorFile = resolver.getCustomInterceptorFileName();
        addListener(interceptorFile);
    }

    public void addNodePropertyListener()
    {
        // Kept separate from init, so Node Property delivery to this object begins only when the
        // caller registers it.
        configManager.registerConfigPropertyChangeListener(this);
    }

    public void applyAllCustomRules()
    {
        // File rules are applied first, then the inheritance fixer applies its own custom rules.
        applyCustomRules();
        inheritanceRulesFixer.applyCustomRules();
    }
    
    /**
     * Applies custom rules from the custom interceptors config file.
     */
    private void applyCustomRules()
    {
        // Cleared before parsing so the parser reads the file rather than the last Node Property
        // string; it also means a later identical Node Property value is applied again.
        this.isConfigFromNodeProperty = false;
        updateInterceptorFile();
        parseFile();
    }
    
    /**
     * Applies custom rules from the CUSTOM_INTERCEPTORS_RULES Node Property.
     */
    private void applyCustomRulesFromNodeProperty()
    {
        this.isConfigFromNodeProperty = true;
        parseFile();
    }
    
    /**
     * Updates the name of the custom interceptor file. If the name changed,
     * registers for changes in the new file.
     */
    private void updateInterceptorFile()
    {
        String customInterceptorFile = resolver.getCustomInterceptorFileName();
        // Only when the resolver now reports a different file name is the new file registered for
        // change events.
        if (!interceptorFile.equals(customInterceptorFile)) {
            interceptorFile = customInterceptorFile;
            addListener(customInterceptorFile);
        }
    }

    /**
     * Removes the custom rules.
     * This should be called as the custom interceptor file is being deleted.
     * @throws UnableToRetransformException 
     */
    private void removeAllRules() throws UnableToRetransformException
    {
        // An empty start and finish pair installs a set with no rules, replacing the rules from
        // the last parse.
        bciRuleApplier.startApplyingNewSet();
        bciRuleApplier.finishApplyingNewSet();
    }
    
    /**
     * Parses the custom interceptor config file, and determining which rules to apply or to remove.
     */
    private void parseFile()
    {
        // Built even when the source is the Node Property; the parser receives both the path and
        // the string and picks one by the flag.
        String filePath = configDir + File.separator + interceptorFile;

        CustomMatchRuleParser parser = new CustomMatchRuleParser(
                filePath,
                java9Util,
                customMatchRulesFromNodeProperty,
                isConfigFromNodeProperty);
        
        List<TransformationRule> rules = parser.getCustomRules();

        try {
            // Each parsed rule is applied between this call and finishApplyingNewSet, so the new
            // set is exactly the rules handled in this loop.
            bciRuleApplier.startApplyingNewSet();
            for (TransformationRule rule : rules) {
                // Debug rules get their context from the injected DebugInterceptor parsing the raw
                // configuration element, so the instance bound at construction also parses their
                // settings.
                if (rule.getInterceptor() == DebugInterceptor.class) {
                    DebugInterceptor debugInterceptorInstance = this.debugInterceptor;
                    CustomRuleConfigurationContext context =
                            (CustomRuleConfigurationContext) rule.getTransformationRuleContext();
                    rule.setTransformationRuleContext(debugInterceptorInstance.parse(context.getConfigurationElement()));
                }
                else if (rule.getInterceptor() == TurboPOJOIdentifier.class) {
                    // TurboPOJOIdentifier rules wrap the raw configuration context instead of
                    // parsing it here.
                    rule.setTransformationRuleContext(new TurboPOJOIdentifierContext((CustomRuleConfigurationContext) rule.getTransformationRuleContext()));
                }
                else
                {
                    if(rule.getInterceptor() == EUMJspServiceMarkerInterceptor.class)
                    {
                        CustomRuleConfigurationContext context =
                                (CustomRuleConfigurationContext) rule.getTransformationRuleContext();
                        // The JSP marker rule is replaced by a new rule built from its
                        // configuration element and the original filter; the replacement, not the
                        // parsed rule, is logged and applied.
                        rule = EUMJspParseConfig.parse(context.getConfigurationElement(), rule.getFilter()).createRule();
                        logger.info("Adding Jsp parser rule:" + rule);
                    }else{

                        // Fallback for the classes in CustomRuleApplierListeners: a new instance
                        // of the interceptor class parses the context, so each listed class needs
                        // a no-argument constructor and must implement
                        // ICustomInterceptorConfigParser.
                        for(Class clazz : listeners.get()) {
                            if (rule.getInterceptor() == clazz) {
                                try {
                                    ICustomInterceptorConfigParser configParser = (ICustomInterceptorConfigParser) clazz.newInstance();
                                    CustomRuleConfigurationContext context = (CustomRuleConfigurationContext) rule.getTransformationRuleContext();
                                    ATransformationRuleContext ruleContext = configParser.parse(context);
                                    rule.setTransformationRuleContext(ruleContext);
                                } catch (Throwable t) {
                                    // Any failure here, including a failed cast, is only logged,
                                    // and the rule is still applied below with its unconverted
                                    // context.
                                    logger.error("Failed to parse transformation rule context", t);
                                }
                            }
                        }
                    }
                }
                // Reached for every rule, converted or not, so no parsed rule is left out of the
                // new set.
                bciRuleApplier.applyInterceptor(rule);

            } 
            
            bciRuleApplier.finishApplyingNewSet();
        } catch (UnableToRetransformException e) {
            // A retransform failure is reported with this method's name and not rethrown, so
            // callbacks and the property setter return normally.
            e.sendError(logger, this.getClass().getSimpleName() + ".parseFile()");
        }
    }

    /**
     * Registers change listener for the custom interceptor file.
     * @param interceptorFile
     */
    private void addListener(String interceptorFile)
    {
        // The full path is registered, and onChange and onDelete receive events for that file.
        configManager.registerConfigFileChange(configDir + File.separator + interceptorFile, this);
    }
    
    @Override
    public void onChange(String filePath, long oldLastModifiedTime, long newLastModifiedTime)
    {
        // Any file change switches the source back to the file, even if the Node Property was in
        // use; the path and timestamps are not used.
        applyCustomRules();
    }

    @Override
    public void onDelete(String filePath) {
        try {
            // Deleting the file clears the custom rules instead of parsing anything.
            removeAllRules();
        } catch (UnableToRetransformException e) {
            e.sendError(logger, this.getClass().getSimpleName() + ".onDelete()");
        }
    }
    
    /**
     * Receives Node Properties for custom configuration info.
     * If the CUSTOM_INTERCEPTORS_RULE property value has not changed from
     * before, ignores the parsing operation.
     * If the CUSTOM_INTERCEPTORS_RULE property contains no data, applies custom
     * configurations from a default value.
     * 
     * @param newCustomMatchRules
     */
    @NodeProperty(key=CUSTOM_INTERCEPTORS_RULES,
                  description="apply custom interceptors rules from string containing configuration",
                  defaultValue=DEFAULT_CUSTOM_INTERCEPTORS_RULE)
    public void setCustomInterceptorsRules(String newCustomMatchRules)
    {
        // Example: value X is applied from the Node Property, and X arrives again while the flag
        // is still true, so applyRules becomes false and nothing is parsed; if a file change ran
        // in between, the flag is false and X is applied again.
        boolean applyRules = true;
        boolean lastCustomRuleConfigFromNP = this.isConfigFromNodeProperty;
        
        // An empty value is replaced by the default before the comparison, so an empty value and
        // the default count as the same value.
        if (StringOperations.isEmpty(newCustomMatchRules)) {
            newCustomMatchRules = DEFAULT_CUSTOM_INTERCEPTORS_RULE;
            logger.info("Using custom interceptors rules from default value: " +
                    DEFAULT_CUSTOM_INTERCEPTORS_RULE);
        }
        
        if (lastCustomRuleConfigFromNP) {
            if (newCustomMatchRules.equals(this.customMatchRulesFromNodeProperty)) {
                applyRules = false;
            }
        }
        
        if (applyRules) {
            logger.info("Using Node Property " + CUSTOM_INTERCEPTORS_RULES +
                    " to get custom interceptors configuration");
            // Stored before parsing because parseFile reads this field, not the method argument.
            this.customMatchRulesFromNodeProperty = newCustomMatchRules;
            applyCustomRulesFromNodeProperty();
        }

    }

}
