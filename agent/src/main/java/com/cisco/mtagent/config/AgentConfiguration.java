package com.cisco.mtagent.config;

import com.cisco.mtagent.boot.Controller;
import com.cisco.mtagent.boot.instrumentation.MethodEntryAndExit;
import com.cisco.mtagent.boot.logging.Logger;
import com.cisco.mtagent.boot.reflection.ReflectionChainUtils;
import com.cisco.mtagent.boot.registry.MethodHandlerRegistry;
import com.cisco.mtagent.boot.registry.TenantRegistry;
import com.cisco.mtagent.boot.registry.TenantRegistry.AgentTenant;
import com.cisco.mtagent.boot.utils.BootUtils;
import com.cisco.mtagent.boot.utils.JMXUtils;
import com.cisco.mtagent.core.AgentPicoContainer;
import com.cisco.mtagent.instrumentation.InstrumentMethod;
import com.cisco.mtagent.instrumentation.InstrumentationRule;
import com.cisco.mtagent.utils.GeneralUtils;
import com.cisco.mtagent.utils.YAMLUtils;

import java.io.File;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;
import lombok.Setter;

/**
 * This class represents a configuration for the agent.
 * The agent configuration is stored in a YAML file and encapsulated both a set of tenant declarations and instrumentation enhancement rules.
 *
 * It also controls the loading of a new configuration, the preloading of boot classes and the
 * boot delegation settings for OSGI and JBoss.
 *
 */
public class AgentConfiguration {

    public static final String OSGI_BOOT_DELEGATION_PROPERTY = "org.osgi.framework.bootdelegation";
    public static final String JBOSS_BOOT_DELEGATION_PROPERTY = "jboss.modules.system.pkgs";
    private static final String APM_AGENT_BOOT_DELEGATION = "com.fenvetra.*";
    public static final String MTAGENT_BOOT_DELEGATE_TO_PACKAGE = "com.cisco.*,com.fenvetra.*";
    public static final String MTAGENT_BOOT_DELEGATE_TO_PACKAGE_JBOSS = "org.jboss.byteman,com.cisco,com.fenvetra";
    public static final String IS_JBOSS_ENV = "JBOSS_HOME";
    public static final String AGENT_INTERNAL_TENANT = "MT-Agent-Internal-Tenant";

    private final Map<String, InstrumentationRule> ruleIdHash = new ConcurrentHashMap<>();
    private final GeneralUtils generalUtils;
    private final YAMLUtils yamlUtils;
    @Getter
    private List<InstrumentationRule> instrumentationRuleList;
    private String launchedFrom;
    @Getter
    private String[] excludeTransformClasses;
    @Getter
    private String[] excludeOsgiBootDelegationSet; // Param for when not to use the OSGI boot delegation
    @Getter
    private String[] excludeTransformClassLoaderName;
    @Getter
    @Setter
    private String[] excludeTransformThreadName;

    @Getter
    private boolean trackReviewedClasses;
    @Getter
    private boolean useInitialTransform;
    @Getter
    private boolean useAnonymousClassTransform;
    @Getter
    private int classReviewIntervalSec;
    @Getter
    private int ctClassCacheClearSeconds;

    @Getter
    private String currentMultiTenantAgentGlobalConfigurationFile;

    // For Processing of Agent Global Configuration
    @Getter
    private String sslProtocol;

    // Misc Agent Settings
    @Getter
    private String version;

    // Logging Settings
    @Getter
    private int initialMaxLogSize;
    @Getter
    private int maxLogSize;
    @Getter
    private int maxLogs;
    @Getter
    private int maxLogBackups;
    @Getter
    private int maxLogMsgsPerSecond;
    @Getter
    private int maxLoggingQueueSize;
    @Getter
    private boolean showDecryptedFiles;
    @Getter
    private boolean useLocking;
    private final TenantRegistry tenantRegistry;
    private final MethodHandlerRegistry methodHandlerRegistry;
    private final BootUtils bootUtils;
    private final ReflectionChainUtils reflectionChainUtils;
    private final Logger logger;
    private final Controller controller;

    public AgentConfiguration(GeneralUtils generalUtils, YAMLUtils yamlUtils, TenantRegistry tenantRegistry, MethodHandlerRegistry methodHandlerRegistry, BootUtils bootUtils,
        ReflectionChainUtils reflectionChainUtils, Logger logger, Controller controller) {

        this.generalUtils = generalUtils;
        this.yamlUtils = yamlUtils;
        this.tenantRegistry = tenantRegistry;
        this.methodHandlerRegistry = methodHandlerRegistry;
        this.bootUtils = bootUtils;
        this.reflectionChainUtils = reflectionChainUtils;
        this.logger = logger;
        this.controller = controller;

    }


    /**
     * Configures the agent.
     *
     * The first stage of the configuration is to pull in the top level agent
     * configuration from the configuration file and then decide what to do
     * with it. By the end of the first stage of the configuration all the
     * Tenants as configured are created.
     *
     * The second stage of the configuration is then tenant level configuration.
     * Here, each tenant's configuration is loaded and their instrumentation configured.
     *
     * @param launchedFrom the local directory (for the MTAgent)
     * @param configFile the configuration file name, relative to launchedFrom
     * @param isFromDynamicService is the service loader launching this?
     * @throws Exception
     */
    public void configureAgent(final String launchedFrom, final String configFile, final boolean isFromDynamicService) throws Exception {

        StringBuilder decryptedBuffer = new StringBuilder();

        try {

            logger.log("Configuring the Multi Tenant Agent from config file: " + configFile);
            this.launchedFrom = launchedFrom;
            instrumentationRuleList = new ArrayList<>();

            // Read the node property config file.
            currentMultiTenantAgentGlobalConfigurationFile = launchedFrom+File.separator+configFile;
            final String configString = generalUtils.readFromFile(currentMultiTenantAgentGlobalConfigurationFile);
            logger.log(false, "Reading Multi-Tenant Agent configuration file " + currentMultiTenantAgentGlobalConfigurationFile + ":\n" +
                    configString + "\n");

            // configuration is a LinkedHashMap<String, Object>
            Object configObject = yamlUtils.parseYamlFile(currentMultiTenantAgentGlobalConfigurationFile, decryptedBuffer);

            // Handle misc agent settings
            LinkedHashMap agentMiscSettingsConfigHash = (LinkedHashMap) yamlUtils.getYamlEntry(configObject, new String[]{"agent-misc-settings"}, false);
            if (agentMiscSettingsConfigHash != null){
                sslProtocol = BootUtils.getPropertyOrEnv("multi.tenant.agent.tls.protocol");
                // A system property or environment value for the TLS protocol takes precedence
                // over the sslProtocol value in the YAML file.
                if (sslProtocol == null) sslProtocol = (String) yamlUtils.getMapValue(agentMiscSettingsConfigHash, "sslProtocol");
                version = (String) yamlUtils.getMapValue(agentMiscSettingsConfigHash, "version", "Undefined");
                controller.setAgentVersion(version);
                logger.log("Multi Tenant Agent Version found is " + version);
            }

            // Handle logging information
            LinkedHashMap agentLoggingConfigHash = (LinkedHashMap) yamlUtils.getYamlEntry(configObject, new String[]{"agent-logging"}, false);
            if (agentLoggingConfigHash != null) {

                // These casts unbox an Integer. If any of these keys is missing or is not an
                // integer, the cast throws, and the whole configuration fails through the outer
                // catch.
                initialMaxLogSize = (int) yamlUtils.getMapValue(agentLoggingConfigHash, "initialMaxLogSize");
                maxLogSize = (int) yamlUtils.getMapValue(agentLoggingConfigHash, "maxLogSize");
                maxLogs = (int) yamlUtils.getMapValue(agentLoggingConfigHash, "maxLogs");
                maxLogBackups = (int) yamlUtils.getMapValue(agentLoggingConfigHash, "maxLogBackups");
                maxLogMsgsPerSecond = (int) yamlUtils.getMapValue(agentLoggingConfigHash, "maxLogMsgsPerSecond");
                maxLoggingQueueSize = (int) yamlUtils.getMapValue(agentLoggingConfigHash, "maxLoggingQueueSize");
                showDecryptedFiles = yamlUtils.getMapValueBool(agentLoggingConfigHash, "showDecryptedFiles", false);
                useLocking = yamlUtils.getMapValueBool(agentLoggingConfigHash, "useLocking", false);

                // Now the default set of Agent masking PII patterns
                List<String> piiMaskingList = (List<String>) yamlUtils.getMapValue(agentLoggingConfigHash, "agent-masking-pii-list-default", null);
                if (piiMaskingList != null){
                    for (String pattern : piiMaskingList){
                        logger.addMaskingPIIPatternToAgentDefaultMaskingGroup("DefaultAgentConfigMaskingGroup", pattern, true);
                    }
                }

                // The decrypted text is logged only after showDecryptedFiles has been read, so it
                // appears at most once on success. The catch block also logs it when the
                // controller flag was set earlier.
                if (showDecryptedFiles)
                    logger.log("Decrypted configuration file " + configFile + "===> \n" +
                            decryptedBuffer.toString());

                controller.setShowDecryptedFiles(showDecryptedFiles);

                logger.setLoggingConfig(initialMaxLogSize, maxLogSize, maxLogs, maxLogBackups, maxLogMsgsPerSecond,
                        maxLoggingQueueSize, useLocking);
            }

            // Handle any added reflection scripts
            //
            List<LinkedHashMap> reflectList = (List<LinkedHashMap>)
                    yamlUtils.getYamlEntry(configObject, new String[]{"agent-reflection-list"}, false);
            // Scripts from any earlier configuration are dropped before the new ones are added.
            // Tenant scripts are added later in configureTenant and are not cleared here.
            reflectionChainUtils.clearScripts();

            if (reflectList != null) {

                for (LinkedHashMap map : reflectList) {
                    String name = (String) yamlUtils.getMapValue(map, "name");
                    String script = (String) yamlUtils.getMapValue(map, "script");

                    reflectionChainUtils.addScript(name, script);
                }

            }

            // If we are told to load another java agent, then do so
            //
            List<LinkedHashMap> loadList = (List<LinkedHashMap>) yamlUtils.getYamlEntry(configObject, new String[]{"load-java-agent"}, false);
            if (loadList != null){

                for (LinkedHashMap map : loadList){

                    final String condition = (String) yamlUtils.getMapValue(map, "condition", null);
                    // A load-java-agent entry whose condition is not met is skipped entirely. A
                    // missing or blank condition always loads the agent.
                    if (!isOrCondition(condition)) continue;

                    final String propS = (String) yamlUtils.getMapValue(map, "properties", "");
                    final String[] propsArray = propS.replace("-D", "").split(" ");

                    String agentJar = (String) yamlUtils.getMapValue(map, "jar", "");
                    logger.log("Will load Agent Jar: " + agentJar);

                    // The jar path is resolved against launchedFrom even when it looks absolute,
                    // and "/" is converted to the platform separator.
                    File f = new File(launchedFrom+File.separator+agentJar.replace("/", File.separator));
                    agentJar = f.getAbsolutePath();
                    logger.log("Full path to Agent Jar is: " + agentJar );
                    // A jar path that does not exist aborts the whole configuration through the
                    // outer catch, and any agents queued earlier in this loop stay queued.
                    if (!f.exists())
                        throw new Exception("Agent Jar path " + agentJar);

                    Properties agentJarProperties = new Properties();
                    for (String prop : propsArray){

                        final int index = prop.indexOf("=");
                        // Skip empty or malformed entries without a key=value form
                        if (index < 0) continue;
                        // Splits on the first "=" only, so "x=a=b" stores key x with value "a=b".
                        // An entry such as "=v" stores an empty key.
                        agentJarProperties.setProperty(prop.substring(0, index), prop.substring(index+1));
                    }

                    logger.log("Agent Jar Properties: " + agentJarProperties);
                    BootUtils.addJavaAgentToLaunch(agentJar, agentJarProperties);
                }

            }


            LinkedHashMap agentInstrumentationProperties = (LinkedHashMap) yamlUtils.getYamlEntry(configObject, new String[]{"agent-instrumentation-properties"}, false);

            //
            // By default, instrument EVERYTHING unless there is a condition that excludes the instrumentation.
            //
            boolean doInstrumentOnCondition = true;

            if (agentInstrumentationProperties != null){

                // Get whether there is a freeze condition
                //
                final String condition = (String) yamlUtils.getMapValue(agentInstrumentationProperties, "condition", null);
                // When the condition is false, only rules marked load are still processed (see
                // processInstrumentationSection). It does not stop any other settings from being
                // applied.
                doInstrumentOnCondition = isOrCondition(condition);

                // Get the classes to preload
                //
                String preloadClassesS =
                    (String) yamlUtils.getMapValue(agentInstrumentationProperties, "preloadClasses", "");
                // An empty value splits to a single empty string, so preloadBootClasses receives
                // [""] and not an empty array.
                String[] preloadClasses = preloadClassesS.split(",");
                bootUtils.preloadBootClasses(preloadClasses);

                // Is the class review watch enabled?
                //
                trackReviewedClasses =
                    yamlUtils.getMapValueBool(agentInstrumentationProperties, "trackReviewedClasses", false);

                useInitialTransform =
                    yamlUtils.getMapValueBool(agentInstrumentationProperties, "useInitialTransform", false);
                if (useInitialTransform)
                    logger.log(false, "UseInitialTransform is set...");

                boolean showJMX =
                    yamlUtils.getMapValueBool(agentInstrumentationProperties, "showJMX", false);
                if (showJMX)
                    logger.log(false, "Will show instrumentation via JMX...");
                else
                    logger.log(false, "Will NOT show instrumentation via JMX...");
                JMXUtils jmxUtils = controller.getPicoInstance(JMXUtils.class);
                jmxUtils.enableShowJMX(showJMX);

                // How often are classes reviewed?
                //
                classReviewIntervalSec =
                    (int) yamlUtils.getMapValue(agentInstrumentationProperties, "classReviewIntervalSec", 10);

                ctClassCacheClearSeconds = (int) yamlUtils.getMapValue(agentInstrumentationProperties, "ctClassCacheClearSeconds", 0);

                // If we are unit testing, set some parameters different
                //
                if (controller.isUnitTesting()){
                    classReviewIntervalSec = 2;
                }

                // What classes do we not want to check if they want transformation?
                //
                excludeTransformClasses =
                    ((String)yamlUtils.getMapValue(agentInstrumentationProperties, "noTransformClass", "")).split(",");

                // Properties whose presence prevents the OSGI boot delegation property from being set
                excludeOsgiBootDelegationSet =
                        ((String)yamlUtils.getMapValue(agentInstrumentationProperties, "noOsgiBootDelegationSet", "")).split(",");

                // What class loader names do we not want to check if they want transformation?
                //
                excludeTransformClassLoaderName =
                    ((String)yamlUtils.getMapValue(agentInstrumentationProperties, "noTransformLoaderClassName", "")).split(",");

                // What thread names do we not want to check if they want transformation?
                //
                excludeTransformThreadName =
                    ((String)yamlUtils.getMapValue(agentInstrumentationProperties, "noTransformThreadName", "")).split(",");

            }

            // The rule list is reset a second time. ruleIdHash is never cleared here, so a rule id
            // from an earlier load still counts as a duplicate, and that rule is not added back to
            // this list.
            instrumentationRuleList = new ArrayList<>();

            // If this request is coming from the dynamic service loader, the com.fenvetra boot class is used;
            // otherwise the OSGI and JBoss boot delegation properties are set
            presetForOSGIandJBoss(isFromDynamicService);

            // ONLY if the doInstrumentOnCondition allows should we instrument.
            //
            if (doInstrumentOnCondition) {
                // This uses the overload without the trailing false flag, unlike the other
                // lookups.
                List<LinkedHashMap> ruleList = (List<LinkedHashMap>) yamlUtils.getYamlEntry(configObject, new String[]{"agent-internal-handlers"});
                if (ruleList != null) {
                    // Internal handler rules are attached to a synthetic tenant that uses this
                    // class's loader. The cast assumes that loader is a URLClassLoader.
                    AgentTenant agentTenant = new TenantRegistry.AgentTenant(AGENT_INTERNAL_TENANT,
                            (URLClassLoader) this.getClass().getClassLoader());
                    processInstrumentationSection(ruleList, agentTenant, doInstrumentOnCondition);
                }
            }

            // The following parses the agent tenant controls and stores the configuration in a list in the tenant controller
            final List<AgentTenant> tenantList = tenantRegistry.createTenants(launchedFrom);
            logger.log(false, "Discovered and created " + tenantList.size() +  " Agent Tenants ");
            // Without at least one tenant, there is no point in continuing
            if (tenantList.size() == 0)
                throw new Exception("Shutting down, no tenants are defined...");

            for (AgentTenant agentTenant : tenantList){
                configureTenant(agentTenant);
            }

            logger.log("Done configuring the Multi Tenant Agent from config file...");


        } catch (Exception t) {

            if (Controller.getController().isShowDecryptedFiles())
                logger.log("Decrypted configuration file " + configFile + "===> \n" +
                        decryptedBuffer.toString());

            logger.log(false, "Error occurred in loading Multi Tenant Agent configuration: " + logger.getStackTrace(t));
            // The original exception is only logged. The rethrown exception carries no cause, so
            // callers see only this message.
            throw new Exception ("Error occurred in loading Multi Tenant Agent configuration");

        }

    }


    private void presetForOSGIandJBoss(boolean isFromDynamicService) throws Exception {

        logger.log("Note that the current boot delegation property is set to " + System.getProperty(OSGI_BOOT_DELEGATION_PROPERTY));

        InstrumentMethod instrumentMethod = AgentPicoContainer.getInstance(InstrumentMethod.class);

        if (isFromDynamicService) {

            // In the dynamic service case, the com.fenvetra.* boot delegation is expected to
            // come from the APM agent, so no system properties are changed here.
            logger.log("Is Dynamic Service, so relying on APM Agent setting for com.fenvetra.*, will use alternative com.fenvetra package boot class - com.fenvetra.mtagent.boot.instrumentation.MethodEntryAndExitOSGIProxy");

            instrumentMethod.setUseComSingularityMethodEntry();

        } else {
            setupForOSGIStandalone();
        }


        instrumentMethod.checkBootInstrumentationClasses();

    }


    public void setupForOSGIStandalone() {

        logger.log("Running standalone - checking BootDelegation for OSGI,etc. to see need to set properties...");

        // Checking 2 properties to see the values:
        //
        //      a) the OSGI boot delegation property, unless excluded by configuration or property
        //      b) if we are on JBoss/Wildfly package, then we set the modules system package
        String existingDelegation = null;
        if (allowOsgiBootDelegationSet() &&
            (!BootUtils.getPropertyOrEnv("multi.tenant.agent.no.osgi.boot.delegation", "false").equals("true"))) {

            existingDelegation = System.getProperty(OSGI_BOOT_DELEGATION_PROPERTY);

            // The agent packages are appended to any existing value instead of replacing it. Each
            // call appends again, so repeated calls leave duplicate entries.
            System.setProperty(OSGI_BOOT_DELEGATION_PROPERTY,
                    (existingDelegation == null ? MTAGENT_BOOT_DELEGATE_TO_PACKAGE :
                            existingDelegation + "," + MTAGENT_BOOT_DELEGATE_TO_PACKAGE));

            logger.log("Setting OSGI boot delegation property " + OSGI_BOOT_DELEGATION_PROPERTY + " to " +
                    System.getProperty(OSGI_BOOT_DELEGATION_PROPERTY));

        } else {
            logger.log("Bypassing the setting of the OSGI boot delegation property");
        }

        // Determine if the JBOSS property should be set
        final boolean allowBootDelegationForJBoss = BootUtils.getPropertyOrEnv(IS_JBOSS_ENV) != null;

        if (allowBootDelegationForJBoss) {

            existingDelegation = System.getProperty(JBOSS_BOOT_DELEGATION_PROPERTY);

            System.setProperty(JBOSS_BOOT_DELEGATION_PROPERTY,
                (existingDelegation == null ? MTAGENT_BOOT_DELEGATE_TO_PACKAGE_JBOSS :
                    existingDelegation + "," + MTAGENT_BOOT_DELEGATE_TO_PACKAGE_JBOSS));

            logger.log("Setting JBOSS boot module pkg property " + JBOSS_BOOT_DELEGATION_PROPERTY + " to " +
                System.getProperty(JBOSS_BOOT_DELEGATION_PROPERTY));
        }

    }


    private void configureTenant(AgentTenant agentTenant) throws Exception {

        try {

            // By default, instrument EVERYTHING unless there is a condition that excludes the instrumentation.
            //
            boolean doInstrumentOnCondition = true;

            // Read the Tenant configuration file.
            String configFile = agentTenant.getConfigFile();

            logger.log("Now loading Tenant configuration file " + configFile + " for tenant " + agentTenant.getName());
            final String configString = generalUtils.readFromFile(configFile);
            logger.log(false, "Reading Tenant " + agentTenant.getName() + " configuration file " + configFile + ":\n" +
                    configString + "\n");

            // configuration is a LinkedHashMap<String, Object>
            Object configObject = yamlUtils.parseYamlFile(configFile);

            // The tenant's exclusion lists are merged into the agent-wide arrays, so exclusions
            // build up across all tenants.
            LinkedHashMap tenantHandlerSpecificInstrumentationProperties = (LinkedHashMap) yamlUtils.getYamlEntry(configObject, new String[]{"tenant-specific-instrumentation-properties"}, false);
            if (tenantHandlerSpecificInstrumentationProperties != null) {

                // Get whether there is a freeze condition
                //
                final String condition = (String) yamlUtils.getMapValue(tenantHandlerSpecificInstrumentationProperties, "condition", null);
                // This condition applies only to this tenant's rules. It starts as true for each
                // tenant.
                doInstrumentOnCondition = isOrCondition(condition);

                // Get the classes to preload
                //
                String preloadClassesS =
                        (String) yamlUtils.getMapValue(tenantHandlerSpecificInstrumentationProperties, "preloadClasses", "");
                String[] preloadClasses = preloadClassesS.split(",");
                bootUtils.preloadBootClasses(preloadClasses);

                // Is this handler requesting a custom method handler builder?
                String customMethodHandlerInstanceBuilderClass = (String) yamlUtils.getMapValue(tenantHandlerSpecificInstrumentationProperties, "customMethodHandlerBuilderClass", null);
                if (customMethodHandlerInstanceBuilderClass != null){
                    methodHandlerRegistry.addCustomMethodHandlerInstanceBuilder(customMethodHandlerInstanceBuilderClass, agentTenant);
                }

                // What classes do we not want to check if they want transformation?
                //
                String[] tempExcludeTransformClasses =
                        ((String)yamlUtils.getMapValue(tenantHandlerSpecificInstrumentationProperties, "noTransformClass", "")).split(",");
                excludeTransformClasses = bootUtils.combineArrays(excludeTransformClasses, tempExcludeTransformClasses);

                String[] tempExcludeTransformClassLoaderName =
                        ((String)yamlUtils.getMapValue(tenantHandlerSpecificInstrumentationProperties, "noTransformLoaderClassName", "")).split(",");
                excludeTransformClassLoaderName = bootUtils.combineArrays(excludeTransformClassLoaderName, tempExcludeTransformClassLoaderName);

                // What thread names do we not want to check if they want transformation?
                //
                String[] tempExcludeTransformThreadName =
                        ((String)yamlUtils.getMapValue(tenantHandlerSpecificInstrumentationProperties, "noTransformThreadName", "")).split(",");
                excludeTransformThreadName = bootUtils.combineArrays(excludeTransformThreadName, tempExcludeTransformThreadName);

            }

            // Handle any added reflection scripts
            //
            List<LinkedHashMap> reflectList = (List<LinkedHashMap>)
                    yamlUtils.getYamlEntry(configObject, new String[]{"tenant-reflection-list"}, false);
            if (reflectList != null) {

                for (LinkedHashMap map : reflectList) {
                    String name = (String) yamlUtils.getMapValue(map, "name");
                    String script = (String) yamlUtils.getMapValue(map, "script");

                    // Tenant scripts share the global script registry with the agent scripts and
                    // with other tenants' scripts.
                    reflectionChainUtils.addScript(name, script);
                }
            }

            List<LinkedHashMap> ruleList = (List<LinkedHashMap>) yamlUtils.getYamlEntry(configObject, new String[] {"tenant-instrumentation"}, false);
            if (ruleList == null) {
                logger.logWarning(false, "There is no instrumentation defined for your Tenant " + agentTenant.getName() +
                    " , was this intentional?");
            } else {
                processInstrumentationSection(ruleList, agentTenant, doInstrumentOnCondition);
            }

        } catch (Exception t) {
            logger.log(false, "Error occurred in loading Multi Tenant Agent configuration file for " + agentTenant.getName() + ": " + logger.getStackTrace(t));
            throw new Exception ("Error occurred in loading Multi Tenant Agent configuration file for " + agentTenant.getName());
        }

    }


    public void processInstrumentationFromString(final String instrumentationRuleText, String sectionName) throws Exception {

        StringBuilder decryptedBuffer = new StringBuilder();

        Object configObject = yamlUtils.parseYamlString(instrumentationRuleText, decryptedBuffer);

        AgentTenant agentTenant = new TenantRegistry.AgentTenant(AGENT_INTERNAL_TENANT,
                (URLClassLoader) this.getClass().getClassLoader());

        // If the section is missing, ruleList is null and processInstrumentationSection throws a
        // NullPointerException.
        List<LinkedHashMap> ruleList = (List<LinkedHashMap>) yamlUtils.getYamlEntry(configObject, new String[] {sectionName}, false);

        processInstrumentationSection(ruleList, agentTenant, true);

    }


    private void processInstrumentationSection(List<LinkedHashMap> ruleList, AgentTenant agentTenant, boolean doInstrumentOnCondition) throws Exception {

        for (LinkedHashMap map : ruleList) {

            // Stops processing partway through a list when shutdown begins. Rules added before
            // that point are kept.
            if (controller.isShutdown()) return;

            boolean loadB = yamlUtils.getMapValueBool(map, "load");
            // When the freeze condition is false, only rules with load: true go through.
            if (!doInstrumentOnCondition && !loadB) continue;

            String id = (String) yamlUtils.getMapValue(map, "id", null);
            String className = (String) yamlUtils.getMapValue(map, "class", "noclass");
            String method = (String) yamlUtils.getMapValue(map, "method", "nomethod");
            String signature = (String) yamlUtils.getMapValue(map, "signature", "*");
            // The handler key is required. A missing handler makes split throw on null.
            String[] handlers = ((String) yamlUtils.getMapValue(map, "handler")).split(",");
            String entryCode = (String) yamlUtils.getMapValue(map, "entrycode", null);
            // The code is wrapped in semicolons so it is treated as separate statements around the
            // injected call.
            if (entryCode != null)
                entryCode = ";" + entryCode + ";";
            String exitCode = (String) yamlUtils.getMapValue(map, "exitcode", null);
            if (exitCode != null)
                exitCode = ";" + exitCode + ";";
            boolean catchB = yamlUtils.getMapValueBool(map, "catch");
            boolean delegateB = yamlUtils.getMapValueBool(map, "delegate");
            String loadJar = (String) yamlUtils.getMapValue(map, "load-from", null);
            boolean proxyB = yamlUtils.getMapValueBool(map, "proxy");
            boolean entryB = yamlUtils.getMapValueBool(map, "entry", true);
            boolean exitB = yamlUtils.getMapValueBool(map, "exit", true);
            boolean interfaceB = yamlUtils.getMapValueBool(map, "interface");
            boolean activeB = yamlUtils.getMapValueBool(map, "active", true);
            boolean immediate = yamlUtils.getMapValueBool(map, "immediate", false);

            // If the rule is not active, then continue
            if (!activeB)
                continue;

            String orCondition = (String) yamlUtils.getMapValue(map, "condition", null);
            String andCondition = (String) yamlUtils.getMapValue(map, "andcondition", null);
            String excludeClassNames = (String) yamlUtils.getMapValue(map, "excludeclass", null);

            logger.log(false, "Adding rule from standard configuration file: " + map);

            addInstrumentationRule(id, agentTenant, className, excludeClassNames, method, signature,
                    handlers, orCondition, andCondition, loadB, loadJar, interfaceB, proxyB,
                    delegateB, catchB, entryB, exitB, immediate, entryCode, exitCode, null);

        }

    }


    /**
     * Returns null when no rule has this id.
     */
    public InstrumentationRule getInstrumentationRuleById(String id) {

        return ruleIdHash.get(id);

    }


    /**
     *
     * Removes an instrumentation rule based on its rule ID
     * This "forgets" the rule, which if you added it again the rule would be recreated
     *
     * @param id
     */
    public void removeInstrumentationRule(final String id) {

        // Removing an id that is unknown is harmless. The entry/exit info for that id is still
        // cleared.
        final InstrumentationRule instrumentationRule = ruleIdHash.get(id);
        if (instrumentationRule != null){
            // Remove from the instrumentation rule list
            instrumentationRuleList.remove(instrumentationRule);
        }

        ruleIdHash.remove(id);

        final MethodEntryAndExit methodEntryAndExit = AgentPicoContainer.getInstance(MethodEntryAndExit.class);
        methodEntryAndExit.removeInstrumentionInfoByRule(id);

    }


    /**
     * Is an Or Condition for the rule to be instrumented met from the configuration, forcing the instrumentation
     *
     * @param ruleCondition the rule Condition
     * @return true if any condition is met or there is no condition
     */
    public boolean isOrCondition(final String ruleCondition) {
        if (ruleCondition == null || ruleCondition.trim().length() == 0)
            return true;

        // The conditions are comma separated and OR-ed. "a,!b" is met when property a is set or
        // property b is unset.
        String[] conditions = ruleCondition.split(",");

        for (String conditionS : conditions) {
            String condition = conditionS.trim();
            // A leading "!" means the condition is met when the property is not set
            if (condition.startsWith("!")) {
                if (BootUtils.getPropertyOrEnv(condition.substring(1)) == null)
                    return true;
            } else if (BootUtils.getPropertyOrEnv(condition) != null) {
                return true;
            }
        }

        return false;
    }


    /**
     * Is an And Condition for the rule to be instrumented met from the configuration
     *
     *
     * @param ruleCondition the rule Condition
     * @return true if all conditions are met or there is no condition
     */
    public boolean isAndCondition(final String ruleCondition) {
        if (ruleCondition == null || ruleCondition.trim().length() == 0)
            return true;

        // Comma separated and AND-ed. "a,!b" requires a to be set and b to be unset.
        String[] conditions = ruleCondition.split(",");

        for (String conditionS : conditions) {
            String condition = conditionS.trim();
            // If any condition is not met, then we return false
            if (condition.startsWith("!")) {
                if (BootUtils.getPropertyOrEnv(condition.substring(1)) != null)
                    return false;
            } else if (BootUtils.getPropertyOrEnv(condition) == null) {
                return false;
            }
        }

        return true;
    }


    public InstrumentationRule addInstrumentationRule(String id, AgentTenant agentTenant, String className,
                                                      final String excludeClassNames, String methodName, String signature,
                                                      String[] handlerNames, String orCondition, String andCondition, boolean load, String loadJar,
                                                      boolean isInterface, boolean isProxy, boolean isDelegate, boolean addCatch,
                                                      boolean addEntry, boolean addExit, boolean immediate, String entryCode, String exitCode, Object customObj) throws Exception {

        // If not enabled, don't create rule
        if (!isOrCondition(orCondition))
            return null;

        if (!isAndCondition(andCondition))
            return null;

        // Create rules
        //
        int idNumber = instrumentationRuleList.size();
        idNumber++;
        while (id == null && ruleIdHash.containsKey(Integer.toString(idNumber)))
            idNumber++;

        String ruleId = id != null ? id : Integer.toString(idNumber);
        logger.log(false, "Adding rule from a handler configuration file: id: " + ruleId + " number: " +
            idNumber + " class: " + className + " method: " + methodName + " signature: " + signature);

        InstrumentationRule rule = ruleIdHash.get(ruleId);
        if (rule == null){ // New rule
            rule = new InstrumentationRule(controller, logger, agentTenant, className,
                excludeClassNames, methodName, signature, ruleId,
                handlerNames, orCondition, andCondition, load, loadJar, isInterface, isProxy, isDelegate, addCatch,
                addEntry, addExit, immediate, entryCode, exitCode, customObj);

            instrumentationRuleList.add(rule);
            ruleIdHash.put(ruleId, rule);
        } else {
            // A rule with this ID already exists
            logger.logWarning(false, "Duplicate Rule ID in instrumentation: " + ruleId);
        }


        return rule;

    }


    private boolean allowOsgiBootDelegationSet() {

        // Any listed property or environment variable that is present blocks the OSGI delegation
        // setting. An empty entry from splitting an empty string is also looked up.
        if (getExcludeOsgiBootDelegationSet() == null)
            return true;
        for (final String propertyId : getExcludeOsgiBootDelegationSet()){

            if (BootUtils.getPropertyOrEnv(propertyId) != null)
                return false;

        }

        return true;

    }

}
