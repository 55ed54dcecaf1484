/*
 * Wires the agent's bytecode instrumentation together and serves as its configurable front end.
 * The constructor builds the rule engine, the ASM-based byte code transformer and an optional Java
 * 9 wrapper around that transformer. configure reads the service properties. start registers for
 * property changes, may load early rule appliers, defines the rules and registers the transformer
 * with Instrumentation. After that, servicePropertyChanged adjusts the same settings at runtime,
 * retransformation requests go to InstrumentationHandler, and class transformation runs through
 * performTransformation into TransformationManager. Shared helpers such as the class metadata
 * manager, bootstrap class manager, deferred handler and abandoned-class manager are created
 * lazily under this object's lock and then reused.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AnonymousClassDefTransformerBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.BaseMethodInterceptorDelegatorBoot;
import com.fenvetra.ee.agent.appagent.java9.IJava9Util;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentDelegateBase;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.IClassLoadListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IClassLoaderProvider;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ConfigException;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ServiceStartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ServiceStopException;
import com.fenvetra.ee.agent.appagent.services.bciengine.log.BCTLoggerUtil;
import com.fenvetra.ee.agent.appagent.services.bciengine.notification.ClassTransformationCallback;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AClassTransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IAgentEventDataHandler;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineInfoProvider;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineMetricHolder;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ITransformationRuleEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.BasicClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.RuntimeClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.bytecodeclassfilters.ALLByteCodeClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.runtimeclassfilters.ALLRuntimeClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.transformation.AnonymousClassDefTransformer;
import com.fenvetra.ee.agent.appagent.services.bciengine.transformation.java9.Java9ClassTransformerFactory;
import com.fenvetra.ee.agent.appagent.services.jmxservice.IMBeanRegistrationManager;
import com.fenvetra.ee.agent.appagent.services.management.memory.IMemoryLimitCheck;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.debug.spi.IAgentDebugEventSenderBase;
import com.fenvetra.ee.agent.util.classloader.BootStrapClassLoaderProxy;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.properties.PropertyReader;
import com.fenvetra.ee.util.spi.IAgentScheduledThreadPoolExecutor;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.system.SystemUtils;

import dagger.CustomImpl;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.management.MalformedObjectNameException;

/**
 * Singleton service that is also its own property listener. Many fields are volatile because
 * setters and property callbacks write them, while classification and transformation paths read
 * them without taking a lock.
 */
@Singleton
@CustomImpl
public class BCIEngineService implements IBCIEngineService, IServicePropertyListener {


    static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.BCIEngineService");

    /**
     * Same object as logger, typed as ILogger so it can be passed to
     * PropertyReader.getBooleanProperty in configure.
     */
    private final static ILogger iLogger = logger;

    /**
     * Used when configure runs without a batch size and when a changed batch-size value cannot be
     * parsed, so a bad value falls back to 50 rather than keeping the previous size.
     */
    private final static int DEFAULT_RETRANSFORMATION_BATCH_SIZE = 50;

    private final static String EXCLUDE_CLASSES_LOADED_FROM_CLASSLOADER_PROP_NAME_PREFIX_1 = "exclude.classes.from.class.loader.1";

    private final TransformationRuleEngine transformationRuleEngine;

    private final Instrumentation instrumentation;

    private final IConfigManager configManager;

    private final TransformationManager transformationManager;

    private final IAgentEventDataHandler agentEventHandler;

    private final IEarlyRuleApplier earlyRuleApplier;

    /**
     * The ASM transformer created in the constructor. The Java 9 wrapper, the anonymous-class
     * transformer and the class load listeners all delegate to it.
     */
    private IByteCodeTransformer byteCodeTransformer;

    /**
     * Wrapper built from byteCodeTransformer by the factory; it may be null. When it is non-null
     * it is the object registered with and removed from Instrumentation in place of
     * byteCodeTransformer.
     */
    private ClassFileTransformer java9ClassFileTransformer;

    private IServiceConfig serviceConfig;

    private IAgentServiceContext serviceContext;

    private InstrumentationHandler instrumentationHandler;

    /**
     * JSON and XML rule support stays enabled until configure or a property change reads a false
     * value.
     */
    private boolean enableJson = true;

    private boolean enableXml = true;

    private boolean enableBatchRetransformation = true;

    /**
     * Starts as CORRECT and changes only when a property value matches an enum constant name,
     * ignoring case; see parseUnreachableAction.
     */
    private volatile IBCIEngineService.UnreachableThrowableTestAction enableUnreachableThrowTest = IBCIEngineService.UnreachableThrowableTestAction.CORRECT;

    /**
     * Batch size reported by getRetransformBatchSize; configure and property changes reset it,
     * falling back to the default when a value cannot be parsed.
     */
    private int retransformBatchSize = DEFAULT_RETRANSFORMATION_BATCH_SIZE;

    /**
     * Lookahead patterns a class name must match to qualify; built from system properties in
     * getClassLookaheadFilters and null until setServiceContext has run.
     */
    private StringMatchBoot[] classLookAheadFiltersEnabled;

    /**
     * Lookahead patterns that veto a class already matched by the enabled list.
     */
    private StringMatchBoot[] classLookAheadFiltersDisabled;

    private volatile boolean disableClassVerification;

    private boolean disableEarlyRuleAppliers;

    private boolean disableInfoProviderMBean;

    private boolean disableGlassfishClassloaderSuppression;

    /**
     * Reporting caps; property changes clamp them, classes to 0..1000 and methods to 0..1000, with
     * defaults of 1000 and 300.
     */
    private volatile int maxLimitOnNoOfClassesReported = 1000;

    private volatile int maxLimitOnNoOfMethodsReported = 300;

    /**
     * Null means the system properties have not been scanned yet; shouldDumpCallStackOnLoad fills
     * it on first use.
     */
    private volatile Set<String> dumpCallStackOnLoadClassNames;

    private volatile IDeferredClassBCIHandler deferredClassBCIHandler;


    /**
     * Detail-collection flag handed to the info provider at creation and again on each change of
     * its property.
     */
    private volatile boolean infoProviderDetail;

    private volatile IClassMetaDataManager classMetaDataManager;

    /**
     * Cache pair for isGlassfish: the first flag records that detection ran, the second holds its
     * result.
     */
    private volatile boolean wasGlassfishDetermined;
    private volatile boolean isGlassfish;

    /**
     * Only whether this system property is present is used to detect the server; its value is
     * ignored.
     */
    private static final String GLASSFISH_GIVEAWAY_PROPERTY = "com.sun.aas.installRoot";

    /**
     * Class names of class loaders whose classes are excluded; null until the first exclude
     * property is seen, after which names are only added.
     */
    private volatile Set<String> excludedClassLoaderClassNames;

    private volatile BootstrapClassManager bootstrapClassManager;

    private BCIEngineInfoProvider infoProvider;

    /**
     * Raw comma-split class loader class names from configuration; null while the property has
     * never been set.
     */
    private volatile Set<String> setOfURLClassLoaderClassNamesToUseGetResourceAsStream;

    private volatile AbandonedClassBCIManager abandonedClassBCIManager;

    private volatile Set<String> setOfURLClassLoaderClassNamesToUseAvoidResourceAsStream;

    private final IBCIEngineMetricHolder agentSpecificMetricHolder;

    private final IMBeanRegistrationManager mBeanRegistrationManager;

    private final IMemoryLimitCheck memoryLimitCheck;

    private final IAgentDelegateBase agentDelegateBase;

    private volatile boolean enableMetrics;

    /**
     * True when this class itself was loaded by the bootstrap class loader, since getClassLoader
     * returns null there; engageByteCodeTransformations then skips rule definition.
     */
    private static final boolean IS_USING_BOOT_LOADER = BCIEngineService.class.getClassLoader() == null;

    /**
     * Null means not yet determined; isStackFramesIgnoredByJVM fills it on the first Java 7 call.
     */
    private Boolean jvmIgnoresStackFrames;

    private final IAgentScheduledThreadPoolExecutor agentScheduler;

    private boolean agentClassesTransformationEnabled;

    /**
     * Seeded from the system property at construction so it has a value before configure;
     * configure recomputes it from config and the system property.
     */
    private boolean disableClassloaderReader = StringOperations.safeParseBoolean(SystemUtils.getProperty("disable.classloader.reader"), false);

    private final IJava9Util java9Util;

    private static final String JAVA9_TRANSFORMER_FACTORY_CLASS_NAME = "com.fenvetra.ee.agent.appagent.services.bciengine.asm.Java9TransformerFactory";

    private final BootStrapClassLoaderProxy bootStrapClassLoaderProxy;

    private final IClassLoaderProvider classLoaderProvider;

    /**
     * Receives every collaborator by injection and builds the engine's own pieces. The rule engine
     * must exist before the transformer, because the transformer is created from it, and the
     * transformer must exist before the Java 9 wrapper, which wraps it.
     */
    @Inject
    public BCIEngineService(IAgentSchedulerManager agentSchedulerManager, Instrumentation instrumentation,
                            IConfigManager configManager, TranformationInfoCache tranformationIdGenerator,
                            InstrumentationHandler instrumentationHandler, IAgentEventDataHandler agentEventHandler,
                            IEarlyRuleApplier earlyRuleApplier, IBCIEngineMetricHolder metricHolder, IMBeanRegistrationManager mBeanRegistrationManager,
                            IAgentEnvironment agentEnvironment, IAgentDebugEventSenderBase debugEventSender, IMemoryLimitCheck memoryLimitCheck,
                            IAgentDelegateBase agentDelegateBase, IJava9Util java9Util,
                            Java9ClassTransformerFactory java9ClassTransformerFactory, BootStrapClassLoaderProxy bootStrapClassLoaderProxy, IClassLoaderProvider classLoaderProvider) {

        this.configManager = configManager;
        this.agentScheduler = agentSchedulerManager.getAgentGlobalScheduler();
        // TransformationManager is handed this service before construction finishes; it keeps the
        // reference for later callbacks.
        this.transformationManager = new TransformationManager(this, agentSchedulerManager, agentEnvironment);
        this.instrumentation = instrumentation;
        this.instrumentationHandler = instrumentationHandler;
        this.agentEventHandler = agentEventHandler;
        this.earlyRuleApplier = earlyRuleApplier;
        this.agentSpecificMetricHolder = metricHolder;
        this.mBeanRegistrationManager = mBeanRegistrationManager;
        this.memoryLimitCheck = memoryLimitCheck;
        this.agentDelegateBase = agentDelegateBase;
        this.bootStrapClassLoaderProxy = bootStrapClassLoaderProxy;

        // The global scheduler is given to BCTLoggerUtil before the banner lines below are printed
        // through it.
        BCTLoggerUtil.useAgentScheduler(agentScheduler);

        BCTLoggerUtil.println("#############################################################");
        BCTLoggerUtil.println("Starting ByteCodeTransformer at " + new Date());
        BCTLoggerUtil.println("#############################################################");
        BCTLoggerUtil.println("Using " + agentDelegateBase.getAgentDescription() +" Version [" + agentEnvironment.getAgentVersion() + "]");
        BCTLoggerUtil.println("Running IBM " + agentDelegateBase.getAgentDescription() + " [" + (agentEnvironment.isIBMBinary() ? "Yes" : "No") + "]");

        // create system exclude manager
        SystemExcludeManager systemExcludeManager = new SystemExcludeManager();

        // create the rule engine
        transformationRuleEngine = new TransformationRuleEngine(systemExcludeManager, agentScheduler, tranformationIdGenerator, debugEventSender);

        // create the transformer
        this.byteCodeTransformer = ASMConsumerFactory.createNewByteCodeTransformer(transformationRuleEngine, this, agentEventHandler, agentEnvironment, debugEventSender, agentScheduler, java9Util, bootStrapClassLoaderProxy);
        this.java9Util = java9Util;
        // The factory wraps the transformer assigned just above; a null result means the plain
        // transformer is registered instead.
        this.java9ClassFileTransformer = java9ClassTransformerFactory.createJava9ByteCodeTransformer(byteCodeTransformer);
        this.classLoaderProvider = classLoaderProvider;
    }

    @Override
    public String getName() {
        return "BCIEngine";
    }

    /**
     * Decides per class whether lookahead applies: the dotted name must match some enabled pattern
     * and no disabled pattern. For example, with enabled STARTSWITH "com.foo." and disabled EQUALS
     * "com.foo.Bar", "com/foo/Baz" gives true and "com/foo/Bar" gives false. The filter arrays are
     * built in setServiceContext, so this must not run before it.
     */
    @Override
    public boolean isClassLookAheadEnabledForClass(String className) {
        boolean result = false;

        // first, change / to . in classname
        className = className.replace('/', '.');

        // Stops at the first enabled match; an empty enabled array leaves the result false, and
        // then the disabled filters are not consulted.
        for (StringMatchBoot stringMatch : classLookAheadFiltersEnabled) {
            if (stringMatch.matchString(className)) {
                result = true;
                break;
            }
        }

        if (result) {
            // if result is true so far, check disabled filters
            for (StringMatchBoot stringMatch : classLookAheadFiltersDisabled) {
                if (stringMatch.matchString(className)) {
                    result = false;
                    break;
                }
            }

            if (result) {
                if (logger.isTraceEnabled()) {
                    logger.trace("Class lookahead feature being applied for class " + className);
                }
            }
        }

        return result;
    }

    /**
     * The context must be an IAgentServiceContext or the cast throws. This also creates the
     * deferred BCI handler, if it does not exist yet, for the transformer, and builds the
     * lookahead filter arrays.
     */
    @Override
    public void setServiceContext(IServiceContext serviceCtx) {
        this.serviceContext = (IAgentServiceContext) serviceCtx;
        byteCodeTransformer.setDeferredBCIHandler(getDeferredClassBCIHandler());
        getClassLookaheadFilters();
    }


    /**
     * Turns system properties whose keys start with the lookahead prefix into StringMatchBoot
     * patterns. A leading "!" puts the pattern in the disabled list. Any key suffix is accepted,
     * so several filters can be given under distinct keys. The arrays are replaced as a whole at
     * the end.
     */
    private void getClassLookaheadFilters() {

        List<StringMatchBoot> listOfLookaheadClassMatchesEnabled = new ArrayList<StringMatchBoot>();
        List<StringMatchBoot> listOfLookaheadClassMatchesDisabled = new ArrayList<StringMatchBoot>();

        // match class names from system property
        Properties sysProps = new Properties();
        // The loop walks a private snapshot copy rather than the live system properties.
        sysProps.putAll(System.getProperties());
        Iterator<Entry<Object, Object>> propIter = sysProps.entrySet().iterator();

        while (propIter.hasNext()) {
            Entry<Object, Object> nextProp = propIter.next();
            String key = (String) nextProp.getKey();
            String value = (String) nextProp.getValue();

            if (key.startsWith("appdynamics.bciengine.class.lookahead")) {

                // Empty values are skipped, so a property set to nothing adds no filter.
                if (value.length() < 1) {
                    continue; // invalid
                }

                boolean enabled = true;

                if (value.startsWith("!")) {
                    enabled = false;
                    // After stripping, "!*" becomes "*" and so a disabled always-match, which
                    // vetoes every class the enabled list accepts.
                    value = value.substring(1); // strip the enabling char to prepare for parsing
                }

                StringMatchBoot stringMatch;

                // Wildcards only at the ends are understood. "*" matches all, "*Dao*" is CONTAINS
                // "Dao", "*Dao" is ENDSWITH "Dao", "com.x.*" is STARTSWITH "com.x.", and anything
                // else is EQUALS. "**" has length 2, so it becomes ENDSWITH "*".
                if (value.equals("*")) {
                    // match everything
                    stringMatch = StringMatchBoot.ALWAYS_MATCH;
                }
                else if (value.length() >= 3 && value.startsWith("*") && value.endsWith("*")) {
                    stringMatch = new StringMatchBoot(StringMatchBootType.CONTAINS, value.substring(1, value.length() - 1));
                }
                else if (value.startsWith("*")) {
                    stringMatch = new StringMatchBoot(StringMatchBootType.ENDSWITH, value.substring(1));
                }
                else if (value.endsWith("*")) {
                    stringMatch = new StringMatchBoot(StringMatchBootType.STARTSWITH, value.substring(0, value.length() - 1));
                }
                else {
                    stringMatch = new StringMatchBoot(StringMatchBootType.EQUALS, value);
                }

                if (enabled) {
                    listOfLookaheadClassMatchesEnabled.add(stringMatch);
                }
                else {
                    listOfLookaheadClassMatchesDisabled.add(stringMatch);
                }
            }

        }


        // if no lookahead class matches are defined, add some default ones (e.g. for IBM JVM)
        if (listOfLookaheadClassMatchesEnabled.size() == 0 &&
                listOfLookaheadClassMatchesDisabled.size() == 0) {

            // Defaults apply only when no lookahead property was given at all. A JVM whose vendor
            // string begins with the checked three letters, ignoring case, gets lookahead for
            // every class.
            String jvmVendor = sysProps.getProperty("java.vendor");
            if (jvmVendor != null && jvmVendor.length() >= 3 &&
                    jvmVendor.substring(0, 3).equalsIgnoreCase("IBM")) {
                // IBM JVM
                listOfLookaheadClassMatchesEnabled.add(StringMatchBoot.ALWAYS_MATCH);
            }
        }

        // convert to array

        this.classLookAheadFiltersEnabled = listOfLookaheadClassMatchesEnabled.toArray(new StringMatchBoot[listOfLookaheadClassMatchesEnabled.size()]);
        // Replaced together with the enabled array; a second call rebuilds both from the current
        // system properties.
        this.classLookAheadFiltersDisabled = listOfLookaheadClassMatchesDisabled.toArray(new StringMatchBoot[listOfLookaheadClassMatchesDisabled.size()]);
    }


    /**
     * Stores the config and applies each setting, mostly through safeParseBoolean or
     * safeParseInteger with a default. Some values go straight to the rule engine, memory check or
     * interceptor delegator. Several flags are read from system properties only. Exclusions and
     * the TransformationManager are configured last.
     */
    @Override
    public void configure(IServiceConfig serviceConfig)
            throws ConfigException {

        this.serviceConfig = serviceConfig;

        // Used only for the disable-classfile-transformer lookup below, which logs through
        // iLogger.
        PropertyReader initialProperties = new PropertyReader(serviceConfig.getConfigProperties());

        enableJson = StringOperations.safeParseBoolean(serviceConfig.getConfigProperties().get("enable-json-bci-rules"), true);

        enableXml = StringOperations.safeParseBoolean(serviceConfig.getConfigProperties().get("enable-xml-bci-rules"), true);

        enableBatchRetransformation = StringOperations.safeParseBoolean(serviceConfig.getConfigProperties().get("enable-batch-retransformation"), true);

        // An unparsable batch size falls back to the default of 50.
        retransformBatchSize = StringOperations.safeParseInteger(serviceConfig.getConfigProperties().get("retransformation-batch-size"), DEFAULT_RETRANSFORMATION_BATCH_SIZE);

        boolean runInterceptorInPrivilegedAction = StringOperations.safeParseBoolean(serviceConfig.getConfigProperties().get("enable-interceptors-for-security"), false);
        // Static switch on the interceptor delegator, so it affects interceptors process-wide, not
        // just this service.
        BaseMethodInterceptorDelegatorBoot.setUsePrivilegedAction(runInterceptorInPrivilegedAction);

        memoryLimitCheck.setClassMemoryLimitCheckEnabled(StringOperations.safeParseBoolean(serviceConfig.getConfigProperties().get("enable-class-memory-check-before-retransform"), true));

        memoryLimitCheck.setMinClassMemoryInMBNeededForRetransform(StringOperations.safeParseInteger(serviceConfig.getConfigProperties().get("class-memory-available-in-mb-before-retransform"), 5));

        transformationRuleEngine.setExcludeInterceptors(StringOperations.parseCommaSeparatedString(serviceConfig.getConfigProperties().get("exclude-interceptors")));

        // The config value becomes the fallback when the system property is parsed on the next
        // line.
        this.disableClassloaderReader = StringOperations.safeParseBoolean(serviceConfig.getConfigProperties().get("disable-classloader-reader"), false);
        // System property takes precedence
        this.disableClassloaderReader = StringOperations.safeParseBoolean(SystemUtils.getProperty("disable.classloader.reader"), disableClassloaderReader);

        boolean enableNonClassTypeCheck = StringOperations.safeParseBoolean(serviceConfig.getConfigProperties().get("exclude-nonclasstype-for-transformation"), false);
        // System property takes precedence
        enableNonClassTypeCheck = StringOperations.safeParseBoolean(SystemUtils.getProperty("exclude.nonclasstype.for.transformation"), enableNonClassTypeCheck);

        // The nonclasstype setting follows the same config-then-system-property layering as the
        // classloader reader flag.
        transformationRuleEngine.setExcludeNonClassTypeForTransformation(enableNonClassTypeCheck);

        if (serviceConfig.getCustomConfig() != null) {
            transformationRuleEngine.setSystemExecludesFromConfigXML(serviceConfig.getCustomConfig());
        }

        // Either the agent delegate or the config property can disable the transformer; the config
        // cannot re-enable one the delegate disabled.
        boolean disableTrasformer = agentDelegateBase.isTranformerDisabled() ||
                initialProperties.getBooleanProperty("disable-classfile-transformer", false, iLogger);

        transformationRuleEngine.setTransformerDisabled(disableTrasformer);

        // these class loaders should use getResourceAsStream when reading
        // class information from their own repository
        String classLoadersProp = serviceConfig.getConfigProperties().get("force.use.get.resource.as.stream.class.loaders");
        // Without the property the previous set, or null, is left in place.
        if (classLoadersProp != null) {
            setOfURLClassLoaderClassNamesToUseGetResourceAsStream = parseClassLoaderClassNames(classLoadersProp);
        }

        classLoadersProp = serviceConfig.getConfigProperties().get("avoid.use.get.resource.as.stream.class.loaders");
        if (classLoadersProp != null) {
            setOfURLClassLoaderClassNamesToUseAvoidResourceAsStream = parseClassLoaderClassNames(classLoadersProp);
        }

        // read from system property
        disableEarlyRuleAppliers = StringOperations.safeParseBoolean(SystemUtils.getProperty("appdynamics.bciengine.disable.early.rule.appliers"), false);

        // read from system property
        disableInfoProviderMBean = StringOperations.safeParseBoolean(SystemUtils.getProperty("appdynamics.bciengine.disable.info.provider.mbean"), false);

        // read from system property
        disableGlassfishClassloaderSuppression = StringOperations.safeParseBoolean(SystemUtils.getProperty("appdynamics.disable.glassfish.classloader.suppression"), false);


        // Metrics default to off.
        enableMetrics = StringOperations.safeParseBoolean(serviceConfig.getConfigProperties().get("enable-bci-metrics"), false);

        // infoProvider exists only after allServicesStarted registers it. On an earlier call this
        // is skipped, and allServicesStarted applies enableMetrics itself.
        if (infoProvider != null) {
            infoProvider.enableBCIMetric(enableMetrics);
        }

        // The current value is the fallback, so a missing or unknown name keeps the previous
        // action.
        enableUnreachableThrowTest = parseUnreachableAction(serviceConfig.getConfigProperties().get("enable-unreachable-throw-test"), enableUnreachableThrowTest);

        // Adds loader names from every exclude.classes.from.class.loader.* property to the
        // existing set; nothing is removed.
        getExcludedClassLoaderClassNames(serviceConfig.getConfigProperties());

        // configure the transformation manager
        this.transformationManager.configure(serviceConfig);
    }

    /**
     * Returns the enum constant whose name equals the value, ignoring case, so "ignore" and
     * "IGNORE" map alike. Null or an unknown name returns previousValue.
     */
    private static IBCIEngineService.UnreachableThrowableTestAction parseUnreachableAction(String propValue, IBCIEngineService.UnreachableThrowableTestAction previousValue) {

        IBCIEngineService.UnreachableThrowableTestAction returnValue = previousValue;

        if (propValue != null) {
            for (IBCIEngineService.UnreachableThrowableTestAction nextAction : IBCIEngineService.UnreachableThrowableTestAction.values()) {
                if (nextAction.name().equalsIgnoreCase(propValue)) {

                    returnValue = nextAction;
                    break;
                }
            }
        }

        return returnValue;
    }


    /**
     * Splits on commas without trimming. "a.Loader, b.Loader" yields "a.Loader" and " b.Loader"
     * with a leading space. A value of only commas such as "," splits to an empty array and
     * returns null.
     */
    private Set<String> parseClassLoaderClassNames(String propValue) {
        Set<String> returnSet = null;
        String[] parsedClassNames = propValue.split(",");
        if (parsedClassNames.length > 0) {
            returnSet = new HashSet<String>(parsedClassNames.length);
            for (String nextClassName : parsedClassNames) {
                returnSet.add(nextClassName);
            }
        }
        return returnSet;
    }

    /**
     * Registers for runtime property changes and initialises the TransformationManager. Early rule
     * appliers are loaded only when they are not disabled and retransformation is unsupported.
     * Rules are then defined and the transformer is registered, so configure must have run first
     * because serviceConfig is read.
     */
    @Override
    public void start()
            throws ServiceStartException {

        // add listener
        String[] props = {"enable-json-bci-rules", "enable-xml-bci-rules",
                "unregister-classfile-transformer", "disable-classfile-transformer",
                "exclude-interceptors", "bci-log-config",
                "retransformation-batch-size", "enable-batch-retransformation",
                "enable-class-memory-check-before-retransform", "class-memory-available-in-mb-before-retransform",
                "print-instructions", "enable-interceptors-for-security", "disable-class-verification",
                "exclude.classes.from.class.loader.1", "bciengine-info-provider-detail",
                "force.use.get.resource.as.stream.class.loaders", "enable-bci-metrics", "enable-unreachable-throw-test",
                "bciengine-disable-retransformation"};


        // This service receives callbacks for the names listed above.
        this.configManager.registerConfigPropertyChangeListener(getName(), props, this);

        transformationManager.init(configManager);

        // load rule appliers
        // if re-transformation is supported, bypass early rule appliers

        if (!disableEarlyRuleAppliers) {

            // When retransformation is supported, classes already loaded can be reworked later, so
            // early appliers are bypassed.
            if (!isRetransformClassesSupported()) {
                loadEarlyRuleAppliers();
            } else {
                logger.info("BCI Early Rule Appliers are bypassed because retransformation is supported");
            }
        } else {
            logger.info("BCI Early Rule Appliers are bypassed because they are disabled");
        }

        // now initialize BCIEngine
        engageByteCodeTransformations();
    }


    /**
     * Defines the rules and forces transformation, then creates the BootstrapClassManager and
     * registers the transformers unless the config asks otherwise. The bootstrap manager is
     * created before registration so it exists when the first transform callback arrives.
     */
    private void engageByteCodeTransformations() {

        // define rules and force transformation unless loaded by the bootstrap class loader
        if (!IS_USING_BOOT_LOADER) {
            // Skipped when this class came from the bootstrap loader.
            BCIEngineInitializer bciEngineInitializer = new BCIEngineInitializer(this);
            bciEngineInitializer.defineRules();
            bciEngineInitializer.forceTransformation();
        }

        // create the BootstrapClassManager before the transformer is registered
        this.getBootstrapClassManager();

        // Both this flag and register-for-retransform are read once here. Only the unregister flag
        // is watched later, in servicePropertyChanged.
        boolean removeTransformer = StringOperations.safeParseBoolean(serviceConfig.getConfigProperties().get("unregister-classfile-transformer"), false);

        // one boolean to disable them all
        boolean registerForRetransform = StringOperations.safeParseBoolean(serviceConfig.getConfigProperties().get("register-for-retransform"), true);

        // Registration needs unregister false and register-for-retransform true; otherwise neither
        // transformer is registered.
        if (!removeTransformer && registerForRetransform) {
            // if transformer is\was enabled
            AnonymousClassDefTransformer anonClassTransformer = new AnonymousClassDefTransformer(byteCodeTransformer);
            // Registers the Java 9 wrapper when it exists, otherwise the plain transformer;
            // servicePropertyChanged makes the same choice when it removes or re-adds.
            instrumentationHandler.registerTransformer(java9ClassFileTransformer != null ? java9ClassFileTransformer :
                    byteCodeTransformer);
            // The anonymous-class transformer shares byteCodeTransformer and is registered through
            // the boot-side entry point rather than Instrumentation.
            AnonymousClassDefTransformerBoot.register(anonClassTransformer);
        } else {
            logger.info("Byte Code Transfomer NOT Registered");
        }

    }

    /**
     * Builds and registers the info provider MBean unless a system property disabled it. The
     * memory MXBean is initialised in both cases.
     */
    @Override
    public void allServicesStarted() {

        // Only set up the BCIEngineInfoProvider if disableInfoProviderMBean is not set.

        if (!disableInfoProviderMBean) {

            BCIEngineInfoProvider infoProvider = new BCIEngineInfoProvider(this, agentSpecificMetricHolder, logger);
            infoProvider.setDetailCollection(infoProviderDetail);
            infoProvider.enableBCIMetric(enableMetrics);
            try {
                // The field is set only after registration succeeds. On
                // MalformedObjectNameException infoProvider stays null, and later metric and
                // detail updates skip it.
                mBeanRegistrationManager.registerMBean(infoProvider, infoProvider.getObjectName());
                this.infoProvider = infoProvider;
                logger.info("BCIEngineService has created BCIEngineInfoProvider");
            } catch (MalformedObjectNameException e) {
                logger.error("BCIEngine unable to register InfoProvider", e);
            }
        }
        this.memoryLimitCheck.initializeMemoryMXBean();

    }


    @Override
    public void addClassLoadListener(IClassLoadListener classLoadListener) {
        // Listeners are held by the transformer, not by this service.
        byteCodeTransformer.addClassLoadListener(classLoadListener);
    }

    @Override
    public boolean isAgentClassesTransformationEnabled() {
        return agentClassesTransformationEnabled;
    }

    @Override
    public void setAgentClassesTransformationEnabled(boolean enable) {
        agentClassesTransformationEnabled = enable;
    }

    @Override
    public boolean isClassLoaderReaderDisabled() {
        return disableClassloaderReader;
    }

    @Override
    public void stop()
            throws ServiceStopException {
        // Stopping is not supported; any call throws UnsupportedOperationException.
        throw new UnsupportedOperationException("");
    }

    @Override
    public ITransformationRuleEngine geTransformationRuleEngine() {
        return this.transformationRuleEngine;
    }

    @Override
    public IByteCodeTransformer getClassFileTransformer() {
        return byteCodeTransformer;
    }

    @Override
    public boolean retransformClassesForAgentMain() {
        // Returns false without scheduling when retransformation is unsupported. Otherwise every
        // currently loaded class is given to an AllClassRetransformer on the global scheduler, and
        // true is returned before any retransformation has run.
        if (this.instrumentationHandler.isRetransformClassesSupported()) {
            Class[] allClasses = instrumentation.getAllLoadedClasses();
            AllClassRetransformer retransformer = new AllClassRetransformer(allClasses, agentScheduler, this, 100);
            retransformer.scheduleToRun(0L, 5000L);
            return true;
        }
        return false;
    }


    /**
     * A class is a candidate if, for some rule without an ALL filter, either the runtime class
     * filter matches and one of its declared methods matches the method filter, or the hierarchy
     * check accepts it and one of its declared methods matches. The first match returns true; no
     * match, or no rules, returns false.
     */
    @Override
    public boolean isRetransformCandidate(Class clazz)
            throws TimeoutWaitingForLockException {


        // loop through all transformation rules,
        // check if class and method match rules
        for (AClassTransformationRule transformationRule : this.geTransformationRuleEngine().getTransformationRules()) {
            // Check only relevant rules that are not ALL filters
            ClassMethodFilter classMethodFilter = transformationRule.getFilter();
            // ALL filters are skipped, so a rule matching every class never marks anything as a
            // candidate here.
            if (classMethodFilter.getRuntimeClassFilter() instanceof ALLRuntimeClassFilter
                    || classMethodFilter.getByteCodeClassFilter() instanceof ALLByteCodeClassFilter) {
                continue;
            }

            // Class info objects are rebuilt for each rule. RuntimeClassInfo carries the lookahead
            // decision and whether hasAnnotation may be called on this class.
            BasicClassInfo basicInfo = new BasicClassInfo(clazz.getClassLoader(), clazz.getName());

            RuntimeClassInfo runtimeInfo = new RuntimeClassInfo(clazz, isClassLookAheadEnabledForClass(clazz.getName()),
                    isSafeToCallHasAnnotation(clazz), getClassMetaDataManager());

            // does runtime class match? If not, only the inheritance check below can apply
            if (classMethodFilter.getRuntimeClassFilter().matchClass(basicInfo, runtimeInfo)) {
                // class matches runtime filter

                // does method match ?
                Method[] declaredMethods = clazz.getDeclaredMethods();
                // Only methods declared by the class itself are checked; inherited methods are not
                // listed by getDeclaredMethods.
                for (Method method : declaredMethods) {
                    if (isCandidateBecauseOfMethodMatch(classMethodFilter, method)) {
                        return true;
                    }
                }
            }

            // now repeat the above for super classes / interfaces if allowed
            if (isCandidateBecauseOfInheritance(basicInfo, runtimeInfo, clazz, classMethodFilter, transformationRule)) {
                // Reached when the runtime filter failed or no declared method matched; the
                // hierarchy check gives the rule a second chance.
                return true;
            }


        }
        return false;
    }


    /**
     * Same method-filter test as in isCandidateBecauseOfInheritance, with its own debug message;
     * returns the raw match result.
     */
    private boolean isCandidateBecauseOfMethodMatch(ClassMethodFilter classMethodFilter, Method method) {
        boolean match = classMethodFilter.getMethodFilter().matchMethod(new MethodInfo(method));

        if (match && logger.isDebugEnabled()) {
            logger.debug("Method is a re-transformation candidate because of basic method match.  ClassMethodFilter: " + classMethodFilter + "Method name: " + method.getName());
        }
        return match;
    }


    /**
     * Returns false at once unless the runtime filter accepts the class through its hierarchy.
     * Then it scans the class's own declared methods, not the supertypes' methods, and stops at
     * the first method-filter match.
     */
    private boolean isCandidateBecauseOfInheritance(BasicClassInfo basicInfo, RuntimeClassInfo runtimeInfo, Class clazz, ClassMethodFilter classMethodFilter, AClassTransformationRule transformationRule) {
        if (!classMethodFilter.getRuntimeClassFilter().matchClassWithHierarchy(basicInfo, runtimeInfo)) {
            return false;
        }
        boolean match = false;
        Method[] declaredMethods = clazz.getDeclaredMethods();
        for (Method method : declaredMethods) {
            if (classMethodFilter.getMethodFilter().matchMethod(new MethodInfo(method))) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Method [" + method.getName() + "] is a re-transformation candidate because of method match in inheritance.  BasicClassInfo: " + basicInfo + "RuntimeClassInfo: " + runtimeInfo.getRunTimeClass().getName()
                            + " Rule:[" + transformationRule + "]");
                }
                match = true;
                break;
            }
        }
        return match;
    }


    @Override
    public void pingForRetransformInPremain() {
        // Pinging is skipped entirely when batch retransformation is disabled.
        if (this.enableBatchRetransformation) {
            logger.info("Pinging to retransform classes by worker");
            instrumentationHandler.pingForRetransform();
        }
    }

    @Override
    public boolean retransformClass(Class<?>... clazz)
            throws UnableToRetransformException {
        // A null callback means no notification when the retransformation finishes.
        return retransformClass(null, clazz);
    }

    @Override
    public boolean retransformClass(ClassTransformationCallback callback, Class<?>... clazz)
            throws UnableToRetransformException {


        if (logger.isDebugEnabled()) {
            logger.debug("BCIEngine attempting to retransform class: [" + clazz + "] ");
        }
        // The handler decides whether retransformation proceeds; its boolean result is passed back
        // unchanged.
        return this.instrumentationHandler.retransformClass(callback, clazz);
    }

    @Override
    public boolean retransformClassNames(String... className)
            throws UnableToRetransformException {
        return retransformClassNames(null, className);
    }

    @Override
    public boolean retransformClassNames(ClassTransformationCallback callback, String... className)
            throws UnableToRetransformException {
        // Looks up classes by name in the handler; the same handler method is overloaded for Class
        // and String arguments.
        return this.instrumentationHandler.retransformClass(callback, className);
    }


    @Override
    public boolean retransformClassesForRule(Set<AClassTransformationRule> addedRules, Set<AClassTransformationRule> removedRules, boolean reTransformInPremain)
            throws UnableToRetransformException {
        return retransformClassesForRule(null, addedRules, removedRules, reTransformInPremain);
    }

    @Override
    public boolean retransformClassesForRule(ClassTransformationCallback callback, Set<AClassTransformationRule> addedRules, Set<AClassTransformationRule> removedRules, boolean reTransformInPremain)
            throws UnableToRetransformException {

        // The added and removed rule sets, and the premain flag, are passed through unchanged;
        // this service does no filtering of its own.
        return this.instrumentationHandler.retransformClassesForRule(callback, addedRules, removedRules, reTransformInPremain);
    }

    /**
     * Applies one changed property at a time by name. Unknown names are only logged. Several flags
     * fall back to their current value when unparsable, while others, such as the batch flag and
     * size, fall back to fixed defaults.
     */
    @Override
    public void servicePropertyChanged(String serviceName, String propertyName, String newPropertyValue) {
        logger.info("BCIEngine service property " + propertyName + " changed, new value " + newPropertyValue);

        if (propertyName.equals("unregister-classfile-transformer")) {
            // Unregistering removes the registered transformer. Re-enabling removes it first and
            // then registers it again through the handler.
            boolean unregister = StringOperations.safeParseBoolean(newPropertyValue, false);

            // Re-enabling removes the transformer before adding it, so it is never registered
            // twice. The transformer registered at start (the Java 9 wrapper when there is one) is
            // removed or added here, re-added the same way as at start.
            ClassFileTransformer registeredTransformer = java9ClassFileTransformer != null ? java9ClassFileTransformer :
                    byteCodeTransformer;
            // Both the instrumentation and the transformer must be present before anything is
            // added or removed.
            if ((instrumentation != null) && (byteCodeTransformer != null)) {

                if (unregister) {
                    instrumentation.removeTransformer(registeredTransformer);
                    logger.info("BCIEngine.servicePropertyChanged : removed bytecodeTransformer");
                } else {
                    instrumentation.removeTransformer(registeredTransformer);
                    instrumentationHandler.registerTransformer(registeredTransformer);
                    logger.info("BCIEngine.servicePropertyChanged : Added bytecodeTransformer");
                }
            }
        } else if (propertyName.equals("disable-classfile-transformer")) {
            boolean transformerDisabled = StringOperations.safeParseBoolean(newPropertyValue, false);
            // Only the rule engine is told; the transformer registration is left as it is.
            this.transformationRuleEngine.setTransformerDisabled(transformerDisabled);
        } else if (propertyName.equals("enable-json-bci-rules")) {
            // Unlike the batch flag below, an unparsable value keeps the current JSON and XML
            // settings.
            this.enableJson = StringOperations.safeParseBoolean(newPropertyValue, this.enableJson);
        } else if (propertyName.equals("enable-xml-bci-rules")) {
            this.enableXml = StringOperations.safeParseBoolean(newPropertyValue, this.enableXml);
        } else if (propertyName.equals("enable-batch-retransformation")) {
            this.enableBatchRetransformation = StringOperations.safeParseBoolean(newPropertyValue, true);
        } else if (propertyName.equals("retransformation-batch-size")) {
            this.retransformBatchSize = StringOperations.safeParseInteger(newPropertyValue, DEFAULT_RETRANSFORMATION_BATCH_SIZE);
        } else if (propertyName.equals("exclude-interceptors")) {
            this.transformationRuleEngine.setExcludeInterceptors(StringOperations.parseCommaSeparatedString(newPropertyValue));
        } else if (propertyName.equals("print-instructions")) {
            // The rule engine returns the class names whose printing changed, and those classes
            // are retransformed so the setting takes effect on classes already loaded.
            String[] classesToRetransform = this.transformationRuleEngine.printInstructions(StringOperations.parseCommaSeparatedString(newPropertyValue));
            if ((classesToRetransform != null) && (classesToRetransform.length > 0)) {
                logger.info("Retransforming classes for property :print-instructions[" + StringOperations.convertToDelimiterSeparateString(classesToRetransform, ", ") + "]");
                try {
                    retransformClassNames(classesToRetransform);
                } catch (UnableToRetransformException e) {
                    // A retransformation failure is reported through the exception's own sendError
                    // and does not escape the listener.
                    e.sendError(logger, this.getClass().getSimpleName() + ".servicePropertyChanged()");
                }
            }
        } else if (propertyName.equals("enable-class-memory-check-before-retransform")) {
            this.memoryLimitCheck.setClassMemoryLimitCheckEnabled(StringOperations.safeParseBoolean(newPropertyValue, true));
        } else if (propertyName.equals("class-memory-available-in-mb-before-retransform")) {
            this.memoryLimitCheck.setMinClassMemoryInMBNeededForRetransform(StringOperations.safeParseInteger(newPropertyValue, 5));
        } else if (propertyName.equals("enable-interceptors-for-security")) {
            boolean callInPrivilegedAction = StringOperations.safeParseBoolean(newPropertyValue, false);
            BaseMethodInterceptorDelegatorBoot.setUsePrivilegedAction(callInPrivilegedAction);
        } else if (propertyName.equals("disable-class-verification")) {
            this.disableClassVerification = StringOperations.safeParseBoolean(newPropertyValue, this.disableClassVerification);
        } else if (propertyName.startsWith("exclude.classes.from.class.loader.")) {
            // Any numbered suffix adds the value to the exclusion set. Changing a property never
            // removes a previously added loader name.
            defineExcludedClassLoaderClassName(newPropertyValue);
        } else if (propertyName.equals("bciengine-info-provider-detail")) {
            infoProviderDetail = StringOperations.safeParseBoolean(newPropertyValue, infoProviderDetail);
            if (infoProvider != null) {
                // Applied right away when the provider exists; otherwise allServicesStarted picks
                // up the flag.
                infoProvider.setDetailCollection(infoProviderDetail);
            }
        } else if (propertyName.equals("force.use.get.resource.as.stream.class.loaders")) {
            // The set is replaced, not merged, by the newly parsed names.
            setOfURLClassLoaderClassNamesToUseGetResourceAsStream = parseClassLoaderClassNames(newPropertyValue);
        } else if (propertyName.equals("avoid.use.get.resource.as.stream.class.loaders")) {
            setOfURLClassLoaderClassNamesToUseAvoidResourceAsStream = parseClassLoaderClassNames(newPropertyValue);
        } else if (propertyName.equals("enable-bci-metrics")) {

            this.enableMetrics = StringOperations.safeParseBoolean(newPropertyValue, this.enableMetrics);

            if (infoProvider != null) {
                infoProvider.enableBCIMetric(enableMetrics);
            }
        } else if (propertyName.equals("enable-unreachable-throw-test")) {
            // Keeps the current action when the new value names no constant.
            this.enableUnreachableThrowTest = parseUnreachableAction(newPropertyValue, enableUnreachableThrowTest);
        } else if ("classmethodservice.max.no.of.classes.reported".equals(propertyName)) {
            final int defaultValue = 1000;
            int newValue = StringOperations.safeParseInteger(newPropertyValue, defaultValue);

            // Clamped to 0..1000. For example, 5000 becomes 1000, -3 becomes 0, and an unparsable
            // value becomes 1000.
            newValue = Math.min(newValue, defaultValue);
            newValue = Math.max(newValue, 0);
            this.maxLimitOnNoOfClassesReported = newValue;
        } else if ("classmethodservice.max.no.of.methods.reported".equals(propertyName)) {
            final int defaultValue = 300;
            int newValue = StringOperations.safeParseInteger(newPropertyValue, defaultValue);

            // The upper bound is 1000 even though the default is 300. For example, 5000 becomes
            // 1000, 450 stays 450, and an unparsable value becomes 300.
            newValue = Math.min(newValue, 1000);
            newValue = Math.max(newValue, 0);
            this.maxLimitOnNoOfMethodsReported = newValue;
        } else if ("bciengine-disable-retransformation".equals(propertyName)) {
            boolean disableRetransformation = StringOperations.safeParseBoolean(newPropertyValue, false);
            // Retransformation is switched off in the handler, not here, so requests routed
            // through it are affected.
            instrumentationHandler.setRetransformationDisabled(disableRetransformation);
        }
    }

    @Override
    public boolean isJSONRulesDisabled() {
        return !this.enableJson;
    }

    @Override
    public boolean isXMLRulesDisabled() {
        return !this.enableXml;
    }

    @Override
    public boolean isEnableBatchRetransformation() {
        return this.enableBatchRetransformation;
    }

    @Override
    public int getRetransformBatchSize() {
        return this.retransformBatchSize;
    }

    /**
     * Returns the maximum number of class names to be reported.
     */
    @Override
    public int getMaxLimitOnNoOfClassesReported() {
        return maxLimitOnNoOfClassesReported;
    }

    /**
     * Returns the maximum number of method names to be reported.
     */
    @Override
    public int getMaxLimitOnNoOfMethodsReported() {
        return maxLimitOnNoOfMethodsReported;
    }

    /**
     * Takes a Map keyed by class names.  For every key that names a loaded class in the JVM, the value is
     * replaced with the corresponding java Class object.  Entries without a loaded class are left unchanged.
     */
    @Override
    public void getClassObjects(Map<String, Class> classMap) {
        // Scans every loaded class once. When several loaders define the same name, the class met
        // last in getAllLoadedClasses order overwrites earlier ones. Keys with no loaded class
        // keep their original value.
        Class[] allClasses = instrumentation.getAllLoadedClasses();
        for (Class clazz : allClasses) {
            if (classMap.containsKey(clazz.getName())) {
                classMap.put(clazz.getName(), clazz);
            }
        }
    }

    @Override
    public Instrumentation getInstrumentation() {
        return instrumentation;
    }

    /**
     *
     * @param className the fully qualified class name of a Class or Classes in the JVM.
     * @return zero or more Class objects in the JVM matching that className.
     */
    @Override
    public Set<Class> getClassesByName(String className) {
        // className must be non-null since equals is called on it. One entry is returned per class
        // object, so a name defined by two loaders yields two classes.
        Set<Class> matchedClasses = new HashSet<Class>();
        Class[] allClasses = instrumentation.getAllLoadedClasses();
        for (Class clazz : allClasses) {
            if (className.equals(clazz.getName())) {
                matchedClasses.add(clazz);
            }
        }
        return matchedClasses;
    }

    /**
     * Disables all method interceptors at once through BaseMethodInterceptorDelegatorBoot.
     */
    @Override
    public void hotDisable() {

        // The delegator switch is static, so all intercepted methods are affected; the info
        // provider is told only when it was registered.
        BaseMethodInterceptorDelegatorBoot.disable();
        if (infoProvider != null) {
            infoProvider.hotDisable();
        }
    }

    @Override
    public void hotEnable() {
        BaseMethodInterceptorDelegatorBoot.enable();
    }

    @Override
    public boolean isRetransformClassesSupported() {
        return this.instrumentationHandler.isRetransformClassesSupported();
    }

    @Override
    public boolean isRedefineClassesSupported() {
        return this.instrumentationHandler.isRedefineClassesSupported();
    }

    public boolean isDisableClassVerification() {
        return this.disableClassVerification;
    }

    @Override
    public IBCIEngineService.UnreachableThrowableTestAction isEnableUnreachableThrowTest() {
        return this.enableUnreachableThrowTest;
    }

    /**
     * Returns DO_NOT_SUPPRESS unless suppression is enabled, the class has a non-null loader, the
     * metadata manager exists, the server check passes, and the loader is a recognised AS URL
     * class loader already marked done. In that case agent classes get their own suppression
     * status.
     */
    @Override
    public IBCIEngineService.RetransformSupressionStatus shouldSuppressClassRetransform(Class<?> clazz) {
        // Default status is DO_NOT_SUPPRESS

        IBCIEngineService.RetransformSupressionStatus returnValue = IBCIEngineService.RetransformSupressionStatus.DO_NOT_SUPPRESS;

        if (disableGlassfishClassloaderSuppression) {
            // this mechanism is turned off
            return returnValue;
        }

        ClassLoader classLoader = clazz.getClassLoader();

        // getClassMetaDataManager() sets the private classMetaDataManager, which is used below
        getClassMetaDataManager();

        // Bootstrap classes have a null loader and are never suppressed here.
        if ((classLoader != null) && (this.classMetaDataManager != null) && this.isGlassfish()) {
            // This feature only runs for Glassfish.

            if (ASURLClassLoaders.isASURLClassLoader(classLoader.getClass())) {
                // suppress only once the class loader is done; AppDynamics classes get their own status

                if (this.classMetaDataManager.isDoneASURLClassLoader(classLoader)) {
                    // The status differs for agent classes, as decided by isAppDynamicsClass.
                    returnValue = (isAppDynamicsClass(clazz) ? IBCIEngineService.RetransformSupressionStatus.SUPPRESS_APPD_CLASS : IBCIEngineService.RetransformSupressionStatus.SUPPRESS_NON_APPD_CLASS);
                }
            }
        }

        return returnValue;
    }


    /**
     * This is a test to see if a java Class belongs to AppD.
     * @param clazz that needs be tested.
     * @return true if this is an AppDynamics owned class.
     */
    public static boolean isAppDynamicsClass(Class<?> clazz) {
        // Matches by the two package-name prefixes only; a null class yields false.
        if (clazz != null) {
            // Any class in the com.appdynamics or com.fenvetra package trees counts as an agent
            // class, including ones defined by the application.
            return (clazz.getName().startsWith("com.appdynamics") || (clazz.getName().startsWith("com.fenvetra")));
        }
        return false;
    }

    /**
     * @return the shared instance of IClassMetaDataManager.
     */
    @Override
    public IClassMetaDataManager getClassMetaDataManager() {
        // Double-checked creation: the volatile field is read once into a local, and only the
        // creating path takes the lock on this. Every caller then gets the same instance.
        IClassMetaDataManager classMetaDataManager = this.classMetaDataManager;
        if (classMetaDataManager == null) {
            synchronized (this) {
                if (this.classMetaDataManager == null) {
                    this.classMetaDataManager = ASMConsumerFactory.getClassMetaDataManagerInstance(this, agentScheduler, java9Util, bootStrapClassLoaderProxy);
                }
                classMetaDataManager = this.classMetaDataManager;
            }
        }
        return classMetaDataManager;
    }


    // Failure to initialize an early rule applier should not exit the agent
    private void loadEarlyRuleAppliers() {
        // init runs before start. Any Exception from either step is logged, and the engine still
        // comes up without the applier.
        try {
            // make sure an exception from an early rule does not prevent the BCI engine from coming up
            this.earlyRuleApplier.init(serviceConfig);
            this.earlyRuleApplier.start(this);
            logger.info("Early Rule Applier " + this.earlyRuleApplier + " has been activated");
        } catch (Exception e) {
            logger.error("Unable to initializer Early Rule Applier " + this.earlyRuleApplier, e);
        }
    }

    @Override
    public void replaceTransformationRules(Class<?> clazz, List<AClassTransformationRule[]> listOfRulesToReplace) {
        // Replacement happens inside the rule engine, keyed by the given class.
        this.transformationRuleEngine.replaceTransformationRules(clazz, listOfRulesToReplace);
    }


    /**
     * Reads the dump-call-stack system properties once, on first call; each property value is one
     * class name. Later changes to system properties are not seen. For example, "java/lang/String"
     * is converted to "java.lang.String" before lookup.
     */
    public boolean shouldDumpCallStackOnLoad(String className) {
        if (dumpCallStackOnLoadClassNames == null) {
            // lazy create property matches

            Set<String> classNameSet = new HashSet<String>();

            Properties copySysProps = new Properties();
            // Copies system properties so the scan walks a snapshot.
            copySysProps.putAll(SystemUtils.getSystemProperties());

            for (Entry<?, ?> nextProp : copySysProps.entrySet()) {

                String propKey = (String) nextProp.getKey();

                // class names here are fully qualified, but use . instead of /
                if (propKey.startsWith("appdynamics.bciengine.dump.call.stack.on.load")) {
                    classNameSet.add((String) nextProp.getValue());
                }
            }
            // Concurrent first calls may each build a set; the last assignment is kept.
            this.dumpCallStackOnLoadClassNames = classNameSet;
        }

        // An empty set answers false without converting the name.
        if (this.dumpCallStackOnLoadClassNames.size() > 0) {
            return this.dumpCallStackOnLoadClassNames.contains(className.replace('/', '.'));
        }
        return false;
    }

    /**
     * Entry point used by the transformers for each class file. classLoaderProvider checks the
     * class name and loader first, and then TransformationManager produces the result bytes.
     */
    public byte[] performTransformation(IByteCodeTransformer byteCodeTransformer,
										ClassLoader loader,
										String className,
										Class<?> classBeingRedefined,
										byte[] classfileBuffer,
										Object module
                                        ) {

        // The check runs before any transformation work, for every class passed in.
        classLoaderProvider.checkClass(className, loader);

        return transformationManager.performTransformation(byteCodeTransformer,
                                                           loader,
                                                           className,
                                                           classBeingRedefined,
                                                           classfileBuffer,
                                                           module);
    }

    /**
     * @param clazz the Java Class of interest.
     * @return false on Glassfish when the class loader of the class is already done, true otherwise.
     */
    @Override
    public boolean isSafeToCallHasAnnotation(Class<?> clazz) {

        // Returns false only on the detected server for a class whose non-null loader is marked
        // done in the metadata manager. Bootstrap classes, and any other environment, get true.
        boolean result = true;

        ClassLoader classLoader = clazz.getClassLoader();

        // getClassMetaDataManager() sets the private classMetaDataManager as a side effect.
        this.getClassMetaDataManager();

        if ((classLoader != null) && (this.classMetaDataManager != null)) {
            result = !(this.isGlassfish() && this.classMetaDataManager.isDoneClassLoaderPresent(classLoader));
        }

        return result;
    }

    @Override
    public boolean isGlassfish() {
        // Detection runs once and is cached, so setting the property later has no effect. Two
        // concurrent first calls may both read the property.
        if (!this.wasGlassfishDetermined) {
            this.isGlassfish = (System.getProperty(GLASSFISH_GIVEAWAY_PROPERTY) != null);
            if (this.isGlassfish) {
                logger.info("Glassfish environment detected");
            }
            this.wasGlassfishDetermined = true;
        }
        return this.isGlassfish;
    }

    @Override
    public boolean shouldClassesFromClassLoaderBeExcluded(ClassLoader classLoader) {
        // Compares the loader's exact runtime class name; subclasses of an excluded loader class
        // are not excluded. Null loaders, or no configured exclusions, give false.
        boolean result = false;
        if ((this.excludedClassLoaderClassNames != null) && (classLoader != null)) {
            result = this.excludedClassLoaderClassNames.contains(classLoader.getClass().getName());
        }
        return result;
    }

    @Override
    public void setTransformationDisabled(boolean transformationsDisabled) {
        this.transformationRuleEngine.setTransformerDisabled(transformationsDisabled);
    }

    @Override
    public IDeferredClassBCIHandler getDeferredClassBCIHandler() {
        // Quick unlocked check of the volatile field; creation is delegated to the synchronized
        // method so only one handler is built.
        if (deferredClassBCIHandler == null) {
            // if handler has not been initialized, call the synced method
            // to initialize it.
            getDeferredClassBCIHandlerSync();
        }

        return deferredClassBCIHandler;
    }


    private synchronized IDeferredClassBCIHandler getDeferredClassBCIHandlerSync() {

        if (deferredClassBCIHandler == null) {

            // The handler receives the instrumentation, this service, the memory check and the
            // scheduler.
            deferredClassBCIHandler = ASMConsumerFactory.createNewDeferredClassBCIHandler(this.instrumentation, this, this.memoryLimitCheck, agentScheduler);
        }
        return deferredClassBCIHandler;

    }

    @Override
    public void timeoutAsyncBCIForClass(String className) {
        this.transformationManager.timeoutAsyncBCIForClass(className);
    }


    @Override
    public IBCIEngineInfoProvider getInfoProvider() {
        return this.infoProvider;
    }

    /**
     * Scans every config entry and adds the values of keys with the exclude prefix, in map order.
     */
    private void getExcludedClassLoaderClassNames(Map<String, String> mapOfProperties) {
        for (Entry<String, String> nextProp : mapOfProperties.entrySet()) {
            String propName = nextProp.getKey();
            String propValue = nextProp.getValue();
            if (propName.startsWith("exclude.classes.from.class.loader.")) {
                defineExcludedClassLoaderClassName(propValue);
            }
        }
    }

    private void defineExcludedClassLoaderClassName(String className) {
        if (excludedClassLoaderClassNames == null) {
            // The set is created on the first exclusion and then mutated in place.
            excludedClassLoaderClassNames = new HashSet<String>();
        }
        excludedClassLoaderClassNames.add(className);
    }

    /**
     * @return the shared BootstrapClassManager instance.
     */
    @Override
    public BootstrapClassManager getBootstrapClassManager() {
        // Same double-checked pattern as getClassMetaDataManager; engageByteCodeTransformations
        // calls this to create the manager early.
        BootstrapClassManager bootstrapClassManager = this.bootstrapClassManager;
        if (bootstrapClassManager == null) {
            synchronized (this) {
                if (this.bootstrapClassManager == null) {
                    this.bootstrapClassManager = new BootstrapClassManager(this.instrumentation, this, agentScheduler, bootStrapClassLoaderProxy);
                }
                bootstrapClassManager = this.bootstrapClassManager;
            }
        }
        return bootstrapClassManager;
    }


    @Override
    public Set<String> getURLClassLoaderClassNamesToUseGetResourceAsStream() {
        return this.setOfURLClassLoaderClassNamesToUseGetResourceAsStream;
    }

    @Override
    public Set<String> getURLClassLoaderClassNamesToAvoidGetResourceAsStream() {
        return this.setOfURLClassLoaderClassNamesToUseAvoidResourceAsStream;
    }

    @Override
    public AbandonedClassBCIManager getAbandonedClassBCIManager() {
        // The volatile field is read again after the lock, so the returned manager is the one that
        // was stored.
        if (this.abandonedClassBCIManager == null) {
            synchronized (this) {
                if (this.abandonedClassBCIManager == null) {
                    this.abandonedClassBCIManager = new AbandonedClassBCIManager(this, agentScheduler, agentEventHandler);
                }
            }
        }
        return this.abandonedClassBCIManager;
    }

    @Override
    public boolean isStackFramesIgnoredByJVM(boolean isJava7, RuntimeMXBean runtimeMXBean) {

        // Answers false for anything but Java 7. On Java 7 the first call scans the JVM arguments
        // and caches the result for all later calls, ignoring any other RuntimeMXBean passed
        // later.
        if (!isJava7) {
            // only relevant for Java 7
            return false;
        }

        if (jvmIgnoresStackFrames == null) {
            // Set to false before the scan, so if the scan throws, the cached answer stays false
            // and the failure is only logged.
            jvmIgnoresStackFrames = false;
            try {
                jvmIgnoresStackFrames = hasSplitVerifier(runtimeMXBean);
            } catch (Throwable t) {
                logger.error(String.format("%s caught trying to obtain Java command line arguments", t));
            }
        }

        return jvmIgnoresStackFrames;
    }


    /**
     * @return true if the splitVerifier is disabled on the command line of this JVM, determined by scanning
     *          the command line arguments from RuntimeMXBean.getInputArguments().
     *          false for any other case, including the case where the command line is not available.
     */
    public static boolean hasSplitVerifier(RuntimeMXBean runtimeMXBean) {

        // Null input arguments give false.
        boolean result = false;

        List<String> commandLineArgs = runtimeMXBean.getInputArguments();


        if (commandLineArgs != null) {
            for (String nextArg : commandLineArgs) {
                // Only the exact argument counts; "-XX:+UseSplitVerifier" or different spacing
                // does not set the result.
                if (nextArg.equals("-XX:-UseSplitVerifier")) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }
}
