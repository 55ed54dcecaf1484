/*
 * Builds and installs the bytecode-instrumentation rules that attach EJBInterceptor, and two
 * server-specific interceptors, to session beans and remote-invocation classes. The constructor
 * reads transformation caps from the TransactionMonitoringService properties and subscribes to
 * their changes. start() then receives the engine and configs and creates one BCIRuleApplier per
 * rule group. applyRules() rebuilds each group between startApplyingNewSet and
 * finishApplyingNewSet, adding rules only while some transaction config is enabled. Later property
 * changes swap exclude lists, adjust the shared TransformationLimiter or rebuild the custom-class
 * group, and each dynamically reported session-bean class gets its own rule plus an immediate
 * retransform.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.ejb;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationLimiter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ABasicClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ARuntimeClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.BasicClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.RuntimeClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassAnnotationFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchInterfaceFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchSuperClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodFilterGenerator;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotServiceBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AEntryPointRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.instrumentation.DynamicRulesManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.oc4j.ORMIInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndPointConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IInstrumentationPropertyListener;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Acts as the rule applier and also as the listener for service property changes
 * (servicePropertyChanged) and dynamic instrumentation properties
 * (instrumentationPropertyChanged).
 */
@Singleton
public class EJBRuleApplier extends AEntryPointRuleApplier implements EJBRules,
        IServicePropertyListener, IInstrumentationPropertyListener {

    /**
     * Service property holding extra comma-separated EJB class names, merged with ejb-classes in
     * addCustomEJBClasses; it is not among the names registered for change notification, so it is
     * read only when that method rebuilds the custom group.
     */
    public static final String CUSTOM_EJB_INTERCEPTORS = "ejb.interceptors";

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.EJBRuleApplier");

    /**
     * One business-method filter instance shared by every EJBInterceptor rule built here, so all
     * rule groups select methods within a matched class the same way.
     */
    static final AMethodFilter ejbBusinessMethodFilter = new EJBBusinessMethodFilter();

    // OC4J ORMI server classes
    static final String ORMI_RMICLIENT_CONNECTION = "com.evermind.server.rmi.RMIClientConnection";
    /**
     * Parameter types of the invokeMethod signature matched on the connection class, in
     * declaration order; addOrmiServerClasses pairs them with the return type java.lang.Object.
     */
    static final String[] INVOKE_METHOD_ARG_TYPES = new String[] {
        "com.evermind.server.rmi.RMIContext", "long", "long", "java.lang.reflect.Method", "java.lang.Object[]"
    };

    private IBCIEngineService bciEngine;
    /**
     * Live property map of TransactionMonitoringService; ejb-classes updates are written back into
     * it so that addCustomEJBClasses reads the new value.
     */
    private Map<String, String> serviceProperties;
    /**
     * One applier per rule group, all created in start(), so each group's set is started and
     * finished on its own instance.
     */
    private BCIRuleApplier ejbClassesRuleApplier;
    /**
     * Volatile because the setters can replace these configs while applyRules reads them; a
     * swapped config is seen by the next applyRules call.
     */
    private volatile TransactionMatchPointConfig matchPointConfig;
    private volatile ServiceEndPointConfiguration serviceEndPointConfig;
    private BCIRuleApplier ejb30RuleApplier;
    private BCIRuleApplier ejb20RuleApplier;
    private BCIRuleApplier weblogicRuleApplier;
    private BCIRuleApplier ormiRuleApplier;

    /**
     * Exact class names excluded from the EJB 2.x session-bean rule, held in an AtomicReference
     * shared with EJBRuntimeFilter so a property change replaces the list for later matches
     * without rebuilding the rule.
     */
    final AtomicReference<List<String>> ejbExcludeClasses = new AtomicReference<>(
            Collections.<String>emptyList());
    /**
     * Base types for the equalsOrIsAssignableFrom exclusion in EJBRuntimeFilter; starts with three
     * container wrapper and bean types and is replaced wholesale by the
     * ejb2-exclude-extending-classes property.
     */
    final AtomicReference<List<String>> ejbExcludeExtendingClasses = new AtomicReference<>(
            Arrays.asList("weblogic.ejb20.interfaces.WLEnterpriseBean",
                    "com.ibm.ejs.container.EJSWrapper", "com.ibm.ejs.container.EJSHome"));

    /**
     * Caps handed to the shared TransformationLimiter, defaulting to 500 overall and 200 per
     * package; each can be overridden at construction and again at runtime.
     */
    private volatile int maxEJBTransformedClasses = 500;
    private volatile int maxEJBTransformedClassesByPackage = 200;
    /**
     * Single limiter attached to every rule this class builds, including the dynamic per-class
     * rules, so all groups share the same caps.
     */
    private TransformationLimiter transformationLimiter;

    @Inject
    public EJBRuleApplier(
            final IConfigManager configManager) {
        serviceProperties = configManager.getServiceConfig("TransactionMonitoringService").getConfiguration().getConfigProperties();

        // The current default is passed as the fallback to safeParseInteger, so without the
        // property the cap stays at 500.
        int maxEJBTransformedClassesProperty = StringOperations.safeParseInteger(serviceProperties.get("max-ejb-transformed-classes"),
            maxEJBTransformedClasses);
        this.maxEJBTransformedClasses = maxEJBTransformedClassesProperty;
        logger.info("TMS.Configure >> [maxEJBTransformedClasses] to " + Integer.toString(maxEJBTransformedClassesProperty));

        int maxEJBTransformedClassesByPackageProperty = StringOperations.safeParseInteger(serviceProperties.get("max-ejb-transformed-classes-by-package"),
            maxEJBTransformedClassesByPackage);
        this.maxEJBTransformedClassesByPackage = maxEJBTransformedClassesByPackageProperty;
        logger.info("TMS.Configure >> [maxEJBTransformedClassesByPackage] to " + Integer.toString(maxEJBTransformedClassesByPackageProperty));

        // Created only after both caps are resolved so it starts with the configured values;
        // runtime changes adjust this same object instead of replacing it.
        transformationLimiter = new TransformationLimiter(maxEJBTransformedClasses, maxEJBTransformedClassesByPackage);

        // Only these five names trigger servicePropertyChanged; ejb.interceptors is not among
        // them.
        final String[] props = {"ejb-classes", "ejb2-exclude-class-names", "ejb2-exclude-extending-classes",
                                "max-ejb-transformed-classes", "max-ejb-transformed-classes-by-package"};
        configManager.registerConfigPropertyChangeListener("TransactionMonitoringService", props,
                this);
    }

    /**
     * Nothing to do here; setup happens in the constructor and in start().
     */
    @Override
    public void init(final IServiceConfig serviceConfig, final IConfigManager configManager) {
    }

    /**
     * Must run before applyRules, before an ejb-classes change outside premain and before
     * instrumentationPropertyChanged, since all of them use the engine, configs and appliers
     * assigned here.
     */
    @Override
    public void start(final DynamicRulesManager dynamicRulesManager,
            final IBCIEngineService bciEngine,
            final ITransactionSnapshotServiceBase snapshotService, TransactionMatchPointConfig matchPointConfig,
            ServiceEndPointConfiguration serviceEndPointConfig) {
        this.bciEngine = bciEngine;
        this.matchPointConfig = matchPointConfig;
        this.serviceEndPointConfig = serviceEndPointConfig;
        // EJBInterceptor is bound up front, whereas the two server-specific interceptors are bound
        // only inside their groups, and only when rules are enabled.
        InterceptorClassRegistryBoot.bindClass(EJBInterceptor.class.getName(), EJBInterceptor.class);

        // Listener for dynamic EJB classes
        dynamicRulesManager.addListener("dynamic-ejb-classes", this);
        // Registers the extra EJB exclusions with the engine before any group applier is created.
        EJBExcludes.addCustomExcludes(bciEngine);
        ejbClassesRuleApplier = new BCIRuleApplier(logger, this.bciEngine);
        this.ejb30RuleApplier = new BCIRuleApplier(logger, this.bciEngine);
        this.ejb20RuleApplier = new BCIRuleApplier(logger, this.bciEngine);
        this.weblogicRuleApplier = new BCIRuleApplier(logger, this.bciEngine);
        this.ormiRuleApplier = new BCIRuleApplier(logger, this.bciEngine);
    }

    /**
     * Rebuilds every group on each call: the four fixed groups always run their start/finish pair,
     * even with no rules, while the custom group is touched only when some config is enabled.
     */
    @Override public void applyRules()
    {
        boolean rulesAlive = false;
        // Any one enabled source is enough; e.g. match points disabled, endpoint config null and
        // transient config disabled give false, so the four fixed groups are finished empty and
        // the custom group is skipped.
        if ( matchPointConfig.isEnabled() || isServiceEndPointConfigEnabled() || isTransientBTConfigEnabled())
            rulesAlive = true;

        // add EJB 3.0 rules
        addEJB30Rules(rulesAlive);

        //add EJB 2.0 rules
        addEJB20Rules(rulesAlive);

        // add specific classes for Weblogic
        addWeblogicServerClass(rulesAlive);

        // add Orion classes
        addOrmiServerClasses(rulesAlive);

        // apply custom EJBs based on name
        addCustomEJBClasses();
    }

    public void setTransactionMatchPointConfig(TransactionMatchPointConfig transactionConfig) {
        this.matchPointConfig = transactionConfig;
    }

    // set the configuration for the service endpoint
    public void setServiceEndPointConfig(ServiceEndPointConfiguration serviceEndPointConfig) {
        this.serviceEndPointConfig = serviceEndPointConfig;
    }

    /**
     * Two annotation-based rules, one for classes marked javax.ejb.Stateless and one for
     * javax.ejb.Stateful, both using the shared business-method filter and limiter.
     */
    private void addEJB30Rules(boolean rulesAlive)
    {
        try
        {
            // Opened before the rulesAlive check, so a disabled group is still finished, with no
            // rules in it.
            this.ejb30RuleApplier.startApplyingNewSet();
            if (rulesAlive) {
                //ejb 3.0 session bean: stateless
                final MatchClassAnnotationFilter statelessBeanFilter = new MatchClassAnnotationFilter(
                        "javax.ejb.Stateless", ejbBusinessMethodFilter);
                TransformationRule statelessBeanRule = new TransformationRule(statelessBeanFilter,
                        EJBInterceptor.class);
                statelessBeanRule.setTransformationLimiter(transformationLimiter);
                this.ejb30RuleApplier.applyInterceptor(statelessBeanRule);

                //ejb 3.0 session bean: stateful
                final MatchClassAnnotationFilter statefulBeanFilter = new MatchClassAnnotationFilter(
                        "javax.ejb.Stateful", ejbBusinessMethodFilter);
                TransformationRule statefulBeanRule = new TransformationRule(statefulBeanFilter,
                        EJBInterceptor.class);
                statefulBeanRule.setTransformationLimiter(transformationLimiter);
                this.ejb30RuleApplier.applyInterceptor(statefulBeanRule);

            }
            // Skipped if applyInterceptor throws; the exception is reported and applyRules still
            // goes on to the next group.
            this.ejb30RuleApplier.finishApplyingNewSet();
        }
        catch (UnableToRetransformException e)
        {
            e.sendError(logger, this.getClass().getSimpleName() + ".addEJB30Rules()");
        }

    }

    /**
     * Three rules: classes implementing javax.ejb.SessionBean, plus subclasses of the stateless
     * and stateful Spring session-bean base classes.
     */
    private void addEJB20Rules(boolean rulesAlive)
    {
        try
        {
            this.ejb20RuleApplier.startApplyingNewSet();
            if (rulesAlive) {
                // add regular session beans
                final MatchInterfaceFilter sessionBeanFilter = new MatchInterfaceFilter(
                        "javax.ejb.SessionBean", new EJBClassNameFilter(),
                        ejbBusinessMethodFilter);
                // Adds the runtime-stage check that applies the exclude lists; the
                // EJBClassNameFilter passed above already drops $Proxy names at the basic-info
                // stage.
                sessionBeanFilter.setRuntimeClassFilter(new EJBRuntimeFilter(
                        ejbExcludeExtendingClasses, ejbExcludeClasses));
                TransformationRule sessionBeanRule = new TransformationRule(
                        sessionBeanFilter, EJBInterceptor.class);
                // Tags the rule with the dynamic-ejb-classes key, the same key start() uses to
                // register this class with DynamicRulesManager and that
                // instrumentationPropertyChanged handles.
                sessionBeanRule.setDynamicProperty("dynamic-ejb-classes");
                sessionBeanRule.setTransformationLimiter(transformationLimiter);
                this.ejb20RuleApplier.applyInterceptor(sessionBeanRule);

                // add support for EJB classes created from Spring
                final MatchSuperClassNameFilter springSLSBFilter = new MatchSuperClassNameFilter(
                        "org.springframework.ejb.support.AbstractStatelessSessionBean",
                        ejbBusinessMethodFilter);
                TransformationRule springSLSBRule = new TransformationRule(
                        springSLSBFilter, EJBInterceptor.class);
                springSLSBRule.setDynamicProperty("dynamic-ejb-classes");
                springSLSBRule.setTransformationLimiter(transformationLimiter);
                this.ejb20RuleApplier.applyInterceptor(springSLSBRule);

                final MatchSuperClassNameFilter springSFSBFilter = new MatchSuperClassNameFilter(
                        "org.springframework.ejb.support.AbstractStatefulSessionBean",
                        ejbBusinessMethodFilter);
                TransformationRule springSFSBRule = new TransformationRule(
                        springSFSBFilter, EJBInterceptor.class);
                springSFSBRule.setDynamicProperty("dynamic-ejb-classes");
                springSFSBRule.setTransformationLimiter(transformationLimiter);
                this.ejb20RuleApplier.applyInterceptor(springSFSBRule);
            }
            this.ejb20RuleApplier.finishApplyingNewSet();
        }
        catch (UnableToRetransformException e)
        {
            e.sendError(logger, this.getClass().getSimpleName() + ".addEJB20Rules()");
        }
    }

    /**
     * Instruments the methods named invoke in two fixed server reference classes with
     * WLSEJBInterceptor, building one rule per class name.
     */
    private void addWeblogicServerClass(boolean rulesAlive)
    {
        try
        {
            this.weblogicRuleApplier.startApplyingNewSet();
            if (rulesAlive) {
                // Bound only when this group is enabled, and before any rule that uses it is
                // applied.
                InterceptorClassRegistryBoot.bindClass(WLSEJBInterceptor.class.getName(), WLSEJBInterceptor.class);

                // Basic server refs
                for (String className: new String[] {"weblogic.rmi.internal.BasicServerRef",
                        "weblogic.rmi.internal.activation.ActivatableServerRef"}) {
                    final MatchClassNameFilter classNameFilter = new MatchClassNameFilter(
                            className, new String[] { "invoke" });
                    TransformationRule sessionBeanRule = new TransformationRule(
                            classNameFilter, WLSEJBInterceptor.class);
                    sessionBeanRule.setTransformationLimiter(transformationLimiter);
                    this.weblogicRuleApplier.applyInterceptor(sessionBeanRule);
                }

            }
            this.weblogicRuleApplier.finishApplyingNewSet();
        }
        catch (UnableToRetransformException e)
        {
            e.sendError(logger, this.getClass().getSimpleName() + ".addWeblogicServerClass()");
        }
    }

    /**
     * Matches one full signature, invokeMethod returning Object with the five
     * INVOKE_METHOD_ARG_TYPES parameters, on the client-connection class and routes it to
     * ORMIInterceptor.
     */
    private void addOrmiServerClasses(boolean rulesAlive)
    {
        try
        {
            this.ormiRuleApplier.startApplyingNewSet();
            if (rulesAlive) {
                InterceptorClassRegistryBoot.bindClass(ORMIInterceptor.class.getName(), ORMIInterceptor.class);

                MethodInfo invokeMethod = new MethodInfo("invokeMethod", "java.lang.Object",
                        INVOKE_METHOD_ARG_TYPES);

                // Converts the whole signature into the method filter instead of matching by
                // method name alone, as the server-ref group does.
                final MatchClassNameFilter classNameFilter = new MatchClassNameFilter(
                        ORMI_RMICLIENT_CONNECTION,
                        MethodFilterGenerator.convert(invokeMethod));
                TransformationRule sessionBeanRule = new TransformationRule(
                        classNameFilter, ORMIInterceptor.class);
                sessionBeanRule.setTransformationLimiter(transformationLimiter);
                this.ormiRuleApplier.applyInterceptor(sessionBeanRule);

            }

            this.ormiRuleApplier.finishApplyingNewSet();
        }
        catch (UnableToRetransformException e)
        {
            e.sendError(logger, this.getClass().getSimpleName() + ".addOrmiServerClasses()");
        }
    }

    /**
     * Builds one class-name rule per distinct name listed in ejb.interceptors or ejb-classes;
     * called from applyRules and again when ejb-classes changes.
     */
    private void addCustomEJBClasses()
    {
        // Rechecks the enablement condition itself because servicePropertyChanged also calls this
        // method, outside applyRules; when disabled it returns without opening a new set.
        if (matchPointConfig.isEnabled() || isServiceEndPointConfigEnabled() || isTransientBTConfigEnabled()) {
            try
            {
                this.ejbClassesRuleApplier.startApplyingNewSet();
                // Add rules for EJBs configured as interceptors and regular classes
                Set<String> ejbClasses = new HashSet<String>();
                // The set merges duplicates: ejb.interceptors "a.X,b.Y" with ejb-classes "b.Y"
                // yields two rules, for a.X and b.Y; HashSet iteration order is unspecified.
                ejbClasses.addAll(StringOperations
                        .parseCommaSeparatedString(serviceProperties.get(CUSTOM_EJB_INTERCEPTORS)));
                ejbClasses.addAll(StringOperations
                        .parseCommaSeparatedString(serviceProperties.get("ejb-classes")));
                for (String ejbClassName : ejbClasses) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Added rule for EJB class Name [" + ejbClassName + "]");
                    }

                    MatchClassNameFilter customEJBFilter = new MatchClassNameFilter(ejbClassName,
                            ejbBusinessMethodFilter);
                    TransformationRule ejbRule = new TransformationRule(customEJBFilter,
                            EJBInterceptor.class);
                    ejbRule.setTransformationLimiter(transformationLimiter);
                    this.ejbClassesRuleApplier.applyInterceptor(ejbRule);
                }
                this.ejbClassesRuleApplier.finishApplyingNewSet();
            }
            catch (UnableToRetransformException e)
            {
                e.sendError(logger, this.getClass().getSimpleName() + ".addCustomEJBClasses()");
            }
        }
    }

    /**
     * Handles the five property names registered in the constructor; any other name is only
     * logged.
     */
    @Override
    public void servicePropertyChanged(final String serviceName, final String propertyName,
            final String newPropertyValue) {
        logger.info("Property changed [" + propertyName + "], val [" + newPropertyValue + "]");
        if (propertyName.equals("ejb-classes")) {
            // Written into the shared map because addCustomEJBClasses reads the names from there,
            // not from the argument.
            serviceProperties.put(propertyName, newPropertyValue);
            // If not starting, configure custom interceptors for EJB now
            if (!AgentProperties.getInstance().isInPreMain()) {
                // Outside premain the custom group is rebuilt at once; during premain only the
                // stored value changes, for the next addCustomEJBClasses call.
                addCustomEJBClasses();
            }
        }
        else if (propertyName.equals("ejb2-exclude-class-names")) {
            // A null or empty parsed list keeps the current excludes, so an empty value does not
            // clear them.
            List<String> newList = StringOperations.convertToList(newPropertyValue, ",");
            if (newList != null && newList.size() > 0) {
                ejbExcludeClasses.set(newList);
                logger.info("Set EJB Exclude Classes property " + newList);
            }
        }
        else if (propertyName.equals("ejb2-exclude-extending-classes")) {
            // Same rule as above, except that a rejected value is logged here.
            List<String> newList = StringOperations.convertToList(newPropertyValue, ",");
            if (newList != null && newList.size() > 0) {
                ejbExcludeExtendingClasses.set(newList);
                logger.info("Set EJB Exclude Extending Classes property " + newList);
            }
            else {
                logger.info("Not setting EJB Exclude Extending Classes property to ["
                        + newPropertyValue + "]");
            }
        } else if (propertyName.equals("max-ejb-transformed-classes")) {
            // The current cap is the fallback for safeParseInteger; the limiter is then updated in
            // place, so rules already registered get the new cap.
            int maxEJBTransformedClasses = StringOperations.safeParseInteger(newPropertyValue, this.maxEJBTransformedClasses);
            this.maxEJBTransformedClasses = maxEJBTransformedClasses;
            logger.info("Set maxEJBTransformedClasses " + Integer.toString(maxEJBTransformedClasses));
            transformationLimiter.setMaxTransformations(this.maxEJBTransformedClasses);
        } else if (propertyName.equals("max-ejb-transformed-classes-by-package")) {
            // Same pattern for the per-package cap, applied through
            // setMaxTransformationsPerPackagePrefix.
            int maxEJBTransformedClassesByPackage = StringOperations.safeParseInteger(newPropertyValue, this.maxEJBTransformedClassesByPackage);
            this.maxEJBTransformedClassesByPackage = maxEJBTransformedClassesByPackage;
            logger.info("Set maxEJBTransformedClassesByPackage " + Integer.toString(maxEJBTransformedClassesByPackage));
            transformationLimiter.setMaxTransformationsPerPackagePrefix(this.maxEJBTransformedClassesByPackage);
        }
    }

    /**
     * For each reported class, registers a name-matching rule and retransforms that one class at
     * once; a failed retransform is reported and the loop moves on to the next class. Other
     * property names are ignored.
     */
    @Override
    public void instrumentationPropertyChanged(final String propertyName,
            final Set<String> sessionBeanClasses) {
        if (propertyName.equals("dynamic-ejb-classes")) {
            for (String sessionBeanClass : sessionBeanClasses) {
                logger.info("Adding rule for session bean: " + sessionBeanClass);
                final MatchClassNameFilter sessionBeanFilter = new MatchClassNameFilter(
                        sessionBeanClass, ejbBusinessMethodFilter);
                final TransformationRule sessionBeanRule = new TransformationRule(
                        sessionBeanFilter, EJBInterceptor.class);
                sessionBeanRule.setDynamicProperty("dynamic-ejb-classes");
                sessionBeanRule.setTransformationLimiter(transformationLimiter);
                // Goes straight to the engine's rule engine rather than through one of the group
                // appliers.
                bciEngine.geTransformationRuleEngine().registerTransformationRule(sessionBeanRule);
                try {
                    bciEngine.retransformClassNames(new String[] { sessionBeanClass });
                }
                catch (UnableToRetransformException e) {
                    e.sendError(logger, this.getClass().getSimpleName() + ".instrumentationPropertyChanged()");
                }
            }
        }
    }

    /**
     * A null endpoint config counts as disabled.
     */
    private boolean isServiceEndPointConfigEnabled()
    {
        return null != serviceEndPointConfig && serviceEndPointConfig.isEnabled();
    }

    /**
     * Basic filter that rejects any name starting with a prefix in pkgToExclude, here only $Proxy;
     * e.g. "$Proxy12" fails and "com.example.OrderBean" passes.
     */
    static class EJBClassNameFilter extends ABasicClassFilter {
        private final Set<String> pkgToExclude = new HashSet<String>();
        EJBClassNameFilter()
        {
            // Exclude dynamic proxy classes whose names start with $Proxy
            this.pkgToExclude.add("$Proxy");
        }

        public boolean matchClass(BasicClassInfo basicClassInfo) {
            return matchClassname(basicClassInfo.getClassName());
        }

        public boolean matchClassname(String clsName) {
            for (String pkgExcl : pkgToExclude) {
                if (clsName.startsWith(pkgExcl)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Every instance carries the same fixed exclusions, so all instances are equal and share
         * one hash code, keeping equals and hashCode consistent.
         */
        @Override public int hashCode() {
            return EJBClassNameFilter.class.hashCode();
        }

        @Override public boolean equals(Object o) {
            return (o != null && (o instanceof EJBClassNameFilter));
        }

        /**
         * Loads and initializes the class-info type that matchClass takes as its parameter.
         */
        @Override public void preLoadReferencedClasses() throws ClassNotFoundException {
            Class.forName(BasicClassInfo.class.getName());
        }
    };

    /**
     * Runtime check for the EJB 2.x session-bean rule, applied in order: the class must implement
     * javax.ejb.SessionBean, pass the $Proxy name filter, not appear in excludeNames, and not get
     * true from equalsOrIsAssignableFrom for any name in excludeExtendingNames; the first failed
     * step returns false.
     */
    static class EJBRuntimeFilter extends ARuntimeClassFilter {

        /**
         * The same AtomicReference objects as the outer fields, read through get() on every match,
         * so swapped lists apply to the next class checked.
         */
        private final AtomicReference<List<String>> excludeExtendingNames;
        private final AtomicReference<List<String>> excludeNames;
        private final EJBClassNameFilter classNameFilter = new EJBClassNameFilter();

        public EJBRuntimeFilter(AtomicReference<List<String>> excludeExtends,
                AtomicReference<List<String>> excludeNames) {
            this.excludeExtendingNames = excludeExtends;
            this.excludeNames = excludeNames;
        }

        @Override
        public boolean matchClass(BasicClassInfo basicClassInfo, RuntimeClassInfo runtimeClass) {
            // First, make sure that these are session beans
            if (!runtimeClass.getHelper().implementsInterface("javax.ejb.SessionBean")) {
                return false;
            }
            if (!classNameFilter.matchClassname(runtimeClass.getHelper().getClassName())) {
                return false;
            }
            if (excludeNames.get().size() > 0) {
                for (String excludeName : excludeNames.get()) {
                    if (excludeName.equals(runtimeClass.getHelper().getClassName())) {
                        return false;
                    }
                }
            }
            if (excludeExtendingNames.get().size() > 0) {
                for (String name : excludeExtendingNames.get()) {
                    if (runtimeClass.getHelper().equalsOrIsAssignableFrom(name)) {
                        return false;
                    }
                }
            }
            return true;
        }

        /**
         * Applies exactly the same checks as matchClass.
         */
        @Override
        public boolean matchClassWithHierarchy(BasicClassInfo basicClassInfo,
                RuntimeClassInfo runtimeClass) {
            return matchClass(basicClassInfo, runtimeClass);
        }

        /**
         * Loads and initializes both class-info types used as parameters of the match methods.
         */
        @Override public void preLoadReferencedClasses() throws ClassNotFoundException {
            Class.forName(BasicClassInfo.class.getName());
            Class.forName(RuntimeClassInfo.class.getName());
        }

        /**
         * AtomicReference does not override equals, so two filters are equal only when they hold
         * the very same reference objects, as filters built from one EJBRuleApplier's fields do;
         * the list contents are not compared.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            EJBRuntimeFilter that = (EJBRuntimeFilter) o;

            if (excludeExtendingNames != null ? !excludeExtendingNames.equals(that.excludeExtendingNames) : that.excludeExtendingNames != null) {
                return false;
            }
            if (excludeNames != null ? !excludeNames.equals(that.excludeNames) : that.excludeNames != null) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            // Hashes the same two references that equals compares, using their identity hash
            // codes, and combines them with the multiplier 31.
            int result = excludeExtendingNames != null ? excludeExtendingNames.hashCode() : 0;
            result = 31 * result + (excludeNames != null ? excludeNames.hashCode() : 0);
            return result;
        }
    };
}
