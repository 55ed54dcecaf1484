/*
 * Builds and re-applies the bytecode instrumentation rules that treat HTTP servlets, servlet
 * filters and other HTTP server entry points as transaction starts, and registers the interceptors
 * those rules name. Calls run in the order init, then start (which receives the engine and configs
 * and creates one BCIRuleApplier per rule group plus the framework sub-appliers), then
 * bindInterceptors, then apply. Each group is rebuilt between startApplyingNewSet and
 * finishApplyingNewSet on its own applier. A property change, a new dynamic class name, a
 * filter-flag change or an async-strategy switch therefore redoes one group or the whole pass. The
 * property map, both volatile configs and the class-method exclude filter are shared across these
 * paths.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.custom.interceptors.BCIMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.CustomExclude;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.SystemExcludeOverride;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodExcludeFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchInterfaceFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchSuperClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotServiceBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.servlet3.Servlet3RuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.axon.AxonRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.broker.webmethods.BrokerRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.coldfusion.ColdFusionBootstrapServletInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AEntryPointRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AsyncInstrumentationStrategy;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.GenericTransactionMethodSplitter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.websockets.WebSocketRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.ESBRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.MuleHttpRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.correlation.MuleCorrelationRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.grid.infinispan.InfinispanConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.grid.infinispan.InfinispanRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.entry.Mule34HttpServerCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.entry.MuleHTTPServerCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty.ReactorNettyEntryRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.undertow.UndertowRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequestRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.webobjects.WebObjectsRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.IbmBpmRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.instrumentation.DynamicRulesManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jolt.JoltRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.json.JSONBindingInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut.MicronautHttpRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v3.NettyV3RuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4EntryRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.PlayConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.ScalaRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play.PlayForJavaHttpErrorCodeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play.PlayForScalaHttpErrorCodeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndPointConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IInstrumentationPropertyListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.VertxHttpRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.tibco.TibcoBWAsyncCorrelationRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.tibco.TibcoHttpEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm.WebMethodsRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2.WSO2HttpRuleApplier;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.ee.util.dtobootimpl.POJOMatchTypeBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Singleton that serves four roles through its interfaces: rule applier (apply, applyRules),
 * listener for async instrumentation strategy switches, listener for the five servlet service
 * properties, and listener for names added to the dynamic servlet and filter class lists. Every
 * role ends up calling the same rule-building methods below.
 */
@Singleton
public class ServletRuleApplier extends AEntryPointRuleApplier implements IRuleApplier, AsyncInstrumentationStrategy.Listener, IServicePropertyListener, IInstrumentationPropertyListener
{

    /**
     * Passed into every BCIRuleApplier and several sub-appliers created in start, so their log
     * output shares this logger name.
     */
    private final static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.ServletRuleApplier");

    /**
     * Filled from the service config in init and read by the filter, servlet-class, status and
     * URI-capture groups. servicePropertyChanged writes the new value here before rebuilding the
     * dependent group, so the rebuild reads the updated value.
     */
    private Map<String,String> serviceProperties;
    private IConfigManager configManager;
    /**
     * Each BCIRuleApplier field holds one independent rule group and is created in start. These
     * fields are null before start, which is what the null checks in
     * applyMethodSplittingInterceptors and addOrRemoveRulesForFilter detect.
     */
    private BCIRuleApplier uriCaptureRuleApplier;
    private BCIRuleApplier filterRuleApplier;
    private BCIRuleApplier servletClassesRuleApplier;
    private BCIRuleApplier splitRuleApplier;
    private BCIRuleApplier setStatusRuleApplier;
    private BCIRuleApplier servletRuleApplier;
    private BCIRuleApplier springMVCRuleApplier;
    private BCIRuleApplier hessianAndBurlapRuleApplier;
    private BCIRuleApplier jsonRuleApplier;
    private BCIRuleApplier frameworkRuleApplier;
    private BCIRuleApplier muleHttpReceiverRuleApplier;
    private ESBRuleApplier esbRuleApplier;
    /**
     * Final, so it is assigned on both constructor branches; it is null when no service component
     * exists, and init dereferences it, so init needs a service component present at construction.
     */
    private final PlayConfiguration playConfiguration;
    private final InfinispanConfiguration infinispanConfiguration;
    /**
     * Both come from the service component in the constructor and stay null without one; init uses
     * nettyConfiguration, start registers this object with asyncInstrumentationStrategy, and the
     * Vert.x applier receives it.
     */
    private NettyConfiguration nettyConfiguration = null;
    private AsyncInstrumentationStrategy asyncInstrumentationStrategy=null;
    private JoltRuleApplier joltRuleApplier;

    /**
     * The framework sub-appliers below are either built in start from the engine or taken from the
     * service component there. The second kind stay null when getServiceComponent returns null,
     * and bindInterceptors and applyRules call both kinds, so those paths need a service
     * component.
     */
    private InfinispanRuleApplier infinispanRuleApplier;
    private MuleCorrelationRuleApplier muleCorrelationRuleApplier;
    private ScalaRuleApplier scalaRuleApplier;
    private WebSocketRuleApplier websocketRuleApplier;
    private WebMethodsRuleApplier webMethodsRuleApplier;
    private WebObjectsRuleApplier webObjectsRuleApplier;
    private BrokerRuleApplier webMethodsBrokerRuleApplier;
    /**
     * Method lists built once at class load and reused by every rule that matches servlet request
     * methods. javax rules use this list and jakarta rules use the next one, so each namespace's
     * signatures are matched against its own classes.
     */
    private static final List<MethodInfo> servletMethods = ServletRuleConstants.getServletMethodInfos();
    private static final List<MethodInfo> jakartaServletMethods = ServletRuleConstants.getJakartaServletMethodInfos();
    /**
     * Created and initialised in init rather than in start, then handed the engine as the last
     * step of bindInterceptors.
     */
    private ServletRequestRuleApplier servletRequestRuleApplier;
    private NettyV3RuleApplier nettyV3RuleApplier;
    private NettyV4EntryRuleApplier nettyV4EntryRuleApplier;
    private MicronautHttpRuleApplier micronautHttpRuleApplier;
    private VertxHttpRuleApplier vertxHttpRuleApplier;
    private MuleHttpRuleApplier muleHttpRuleApplier;
    private TibcoBWAsyncCorrelationRuleApplier tibcoBWAsyncRuleApplier;
    private IbmBpmRuleApplier ibmBpmRuleApplier;
    private AxonRuleApplier axonRuleApplier;
    private Servlet3RuleApplier servlet3RuleApplier;
    private WSO2HttpRuleApplier wso2HttpRuleApplier;

    /**
     * Set in start; every rule-building method goes through bciEngine, and only
     * applyServletIdentificationRules uses the snapshot service.
     */
    private IBCIEngineService bciEngine;
    private ITransactionSnapshotServiceBase snapshotService;
    /**
     * Volatile, so a config replaced through the setters is visible to whichever thread next runs
     * applyRules or a property callback. Both are first set in start; serviceEndPointConfig may be
     * null, which isServiceEndPointConfigEnabled treats as disabled.
     */
    private volatile TransactionMatchPointConfig transactionMatchPointConfig;
    private volatile ServiceEndPointConfiguration serviceEndPointConfig;
    private ReactorNettyEntryRuleApplier reactorNettyEntryRuleApplier;

    private UndertowRuleApplier undertowRuleApplier;

    /**
     * Exposes only the javax method list; the jakarta list has no accessor here.
     */
    public static List<MethodInfo> getServletMethods() {
        return ServletRuleApplier.servletMethods;
    }

    /**
     * Takes the Infinispan configuration by injection and pulls the Netty, Play and async-strategy
     * objects from the service component. Field initializers, including classMethodExcludeFilter,
     * run before this body.
     */
    @Inject
    public ServletRuleApplier(final InfinispanConfiguration infinispanConfiguration)
    {
        this.infinispanConfiguration = infinispanConfiguration;

        ServiceComponent dagger = getServiceComponent();
        if (dagger != null)
        {
            nettyConfiguration = dagger.nettyConfiguration();
            this.playConfiguration = dagger.playConfiguration();
            asyncInstrumentationStrategy = dagger.asyncInstrStrategyManager();
        }else{
            // The else branch exists because a final field must be assigned on every path;
            // nettyConfiguration and asyncInstrumentationStrategy simply keep their null.
            this.playConfiguration = null;
        }

    }

    /**
     * Unit test hook; may be overridden to return a null service component.
     */
    protected ServiceComponent getServiceComponent()
    {
        // Looked up afresh in the constructor, in start and in bindInterceptors. When a test
        // override returns null, each of those paths skips every part the injector would supply.
        return LifeCycleManager.getInjector();
    }

    /**
     * Returns the instance that applyServletRules fills and attaches to rules, not a copy.
     */
    public ClassMethodExcludeFilter getClassMethodExcludeFilter() {
        return this.classMethodExcludeFilter;
    }

    /**
     * Holds class, method name and JVM descriptor entries that servlet rules skip.
     * applyServletRules adds its entries on every run, and instrumentationPropertyChanged attaches
     * the filter only to rules for classes that have an entry.
     */
    private final ClassMethodExcludeFilter classMethodExcludeFilter = new ClassMethodExcludeFilter();

    /**
     * Must run before start, because start passes the configManager cached here to
     * WebObjectsRuleApplier. Registers for changes to the five servlet properties under the
     * TransactionMonitoringService name and lets the Infinispan, Play and Netty configurations
     * register their own properties.
     */
    public void init(IServiceConfig serviceConfig, IConfigManager configManager)
    {

        this.configManager = configManager;

        this.serviceProperties =
            serviceConfig.getConfigProperties();
        // Each name here has its own branch in servicePropertyChanged, which ignores any name
        // without a branch.
        String[] propNames = new String[] {"servlet-classes", "enable-servlet-filter",
            "servlet-filter-classes", "capture-error-urls", "capture-set-status"};

        configManager.registerConfigPropertyChangeListener("TransactionMonitoringService", propNames, this);

        // playConfiguration and nettyConfiguration are dereferenced without a null check, so init
        // relies on the service component having been present at construction.
        infinispanConfiguration.registerConfigProperties(configManager);
        playConfiguration.registerConfigProperties(configManager);
        nettyConfiguration.registerConfigProperties(configManager);

        servletRequestRuleApplier = new ServletRequestRuleApplier();
        servletRequestRuleApplier.init(serviceConfig, configManager);
    }

    /**
     * Stores the engine, the snapshot service and both configs, then builds every rule applier. It
     * must precede bindInterceptors and applyRules, which use these fields without null checks. It
     * also registers this object for async strategy switches and for three dynamic class-list
     * properties.
     */
    public void start(DynamicRulesManager dynamicRulesManager, IBCIEngineService bciEngine, ITransactionSnapshotServiceBase snapshotService,
                      TransactionMatchPointConfig defaultMatchPointConfig, ServiceEndPointConfiguration serviceEndPointConfig)

    {
        this.bciEngine = bciEngine;
        this.snapshotService = snapshotService;
        this.transactionMatchPointConfig = defaultMatchPointConfig;
        this.serviceEndPointConfig = serviceEndPointConfig;

        // A separate applier per rule group means that rebuilding one group with
        // startApplyingNewSet and finishApplyingNewSet goes through that applier only and leaves
        // the other groups' appliers untouched.
        this.uriCaptureRuleApplier = new BCIRuleApplier(this.logger, bciEngine);
        this.filterRuleApplier = new BCIRuleApplier(this.logger, bciEngine);
        this.servletClassesRuleApplier = new BCIRuleApplier(this.logger, bciEngine);
        this.splitRuleApplier = new BCIRuleApplier(this.logger, bciEngine);
        this.setStatusRuleApplier = new BCIRuleApplier(this.logger, bciEngine);
        this.servletRuleApplier = new BCIRuleApplier(this.logger, bciEngine);
        this.springMVCRuleApplier = new BCIRuleApplier(this.logger, bciEngine);
        this.hessianAndBurlapRuleApplier = new BCIRuleApplier(this.logger, bciEngine);
        this.jsonRuleApplier = new BCIRuleApplier(this.logger, bciEngine);
        this.frameworkRuleApplier = new BCIRuleApplier(this.logger, bciEngine);
        this.muleHttpReceiverRuleApplier = new BCIRuleApplier(this.logger, bciEngine);
        this.infinispanRuleApplier = new InfinispanRuleApplier(this.logger, bciEngine);
        this.websocketRuleApplier = new WebSocketRuleApplier(bciEngine);
        this.webMethodsRuleApplier = new WebMethodsRuleApplier(this.logger, bciEngine);
        this.webMethodsBrokerRuleApplier = new BrokerRuleApplier(this.logger, bciEngine);
        // This applier also receives configManager, which is one reason init has to run first.
        this.webObjectsRuleApplier = new WebObjectsRuleApplier(bciEngine, configManager);
        this.joltRuleApplier = new JoltRuleApplier(logger, bciEngine);
        this.vertxHttpRuleApplier = new VertxHttpRuleApplier(bciEngine, asyncInstrumentationStrategy);
        this.muleHttpRuleApplier = new MuleHttpRuleApplier(bciEngine);
        this.tibcoBWAsyncRuleApplier = new TibcoBWAsyncCorrelationRuleApplier(bciEngine);
        this.reactorNettyEntryRuleApplier = new ReactorNettyEntryRuleApplier(bciEngine);
        this.undertowRuleApplier = new UndertowRuleApplier(bciEngine);

        // These sub-appliers come only from the service component; without one they stay null.
        ServiceComponent dagger = getServiceComponent();
        if (dagger != null)
        {
            this.muleCorrelationRuleApplier = dagger.muleCorrelationRuleApplier();
            this.ibmBpmRuleApplier = dagger.ibmBpmRuleApplier();
            this.axonRuleApplier = dagger.axonRuleApplier();
            this.servlet3RuleApplier = dagger.getServlet3RuleApplier();
            this.scalaRuleApplier = dagger.scalaRuleApplier();
            this.micronautHttpRuleApplier = dagger.micronautHttpRuleApplier();
            this.esbRuleApplier = dagger.esbRuleApplier();
            this.nettyV3RuleApplier = dagger.nettyV3RuleApplier();
            this.nettyV4EntryRuleApplier = dagger.nettyV4EntryRuleApplier();
            this.wso2HttpRuleApplier = dagger.wso2HttpRuleApplier();
        }

        // Registers for strategy switches, which arrive through switchInstrumentationStrategy.
        asyncInstrumentationStrategy.registerListener(this);

        // Routes changes to these property names into instrumentationPropertyChanged. The rules
        // built in applyServletRules and applyFilterRules carry the first two names through
        // setDynamicProperty.
        dynamicRulesManager.addListener("dynamic-servlet-classes", this);
        dynamicRulesManager.addListener("dynamic-servlet-filter-classes", this);
        dynamicRulesManager.addListener("servlet-classes", this);
    }

    /**
     * Registers interceptor instances and classes so the rules built later can resolve them, lifts
     * the system exclude for both HttpServlet classes, has each sub-applier bind its own
     * interceptors, and finally starts the request rule applier. It needs start to have run first,
     * since it uses bciEngine and the sub-appliers.
     */
    public void bindInterceptors()
    {
        ServiceComponent dagger = getServiceComponent();

        // Overrides the engine's system exclude for exactly this class name (EQUALS match).
        // Because the match is exact, the javax and jakarta names need one override each.
        bciEngine.geTransformationRuleEngine()
                 .overrideSystemExclude(new SystemExcludeOverride(new StringMatchBoot(StringMatchBootType.EQUALS, "javax.servlet.http.HttpServlet")));
        bciEngine.geTransformationRuleEngine()
                 .overrideSystemExclude(new SystemExcludeOverride(new StringMatchBoot(StringMatchBootType.EQUALS, "jakarta.servlet.http.HttpServlet")));
        // Bound by class name only, with no fast instance, unlike BaseServletInterceptor, which is
        // bound both ways below.
        InterceptorClassRegistryBoot.bindClass(JettyHandlerInterceptor.class.getName(), JettyHandlerInterceptor.class);

        // These fast interceptor instances come from the service component; without one, none of
        // them are bound.
        if (dagger != null)
        {
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.getApacheHttpNioInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.servletInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.httpResponseTimeInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.httpGetInputStreamInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.servletHttpErrorCodeInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.filterInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.jRubyFilterInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.apacheHTTP4RequestDirectorDecorator());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.apacheHTTPTransactionDecorator());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.jdkHTTPTransactionDecorator());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.apacheAsyncHTTPTransactionDecorator());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.getDispatchServletInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.getTibcoHttpEntryPointInterceptor());
        }

        // A new instance is bound here whether or not a service component exists, and the same
        // class is also bound by name below, so both registries can resolve it.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new BaseServletInterceptor());

        // Class bindings for interceptors named by this class's own rules: the method splitter,
        // JSON binding, base servlet, filter and framework rules.
        InterceptorClassRegistryBoot.bindClass(GenericTransactionMethodSplitter.class.getName(), GenericTransactionMethodSplitter.class);
        InterceptorClassRegistryBoot.bindClass(JSONBindingInterceptor.class.getName(), JSONBindingInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(BaseServletInterceptor.class.getName(), BaseServletInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(FilterInterceptor.class.getName(), FilterInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(JRubyFilterInterceptor.class.getName(), JRubyFilterInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(ColdFusionBootstrapServletInterceptor.class.getName(), ColdFusionBootstrapServletInterceptor.class);
        // Each sub-applier binds its own interceptors; the ones taken from the service component
        // are null without one.
        muleCorrelationRuleApplier.bindInterceptors();
        infinispanRuleApplier.bindInterceptors();
        webMethodsBrokerRuleApplier.bindInterceptors();
        webObjectsRuleApplier.bindInterceptors();
        nettyV3RuleApplier.bindInterceptors();
        nettyV4EntryRuleApplier.bindInterceptors();
        micronautHttpRuleApplier.bindInterceptors();
        vertxHttpRuleApplier.bindInterceptors();
        muleHttpRuleApplier.bindInterceptors();

        ibmBpmRuleApplier.bindInterceptors();
        axonRuleApplier.bindEntryInterceptors();
        servlet3RuleApplier.bindInterceptors();
        reactorNettyEntryRuleApplier.bindInterceptors();
        undertowRuleApplier.bindInterceptors();
        scalaRuleApplier.bindInterceptors();
        wso2HttpRuleApplier.bindInterceptors();

        // The request rule applier created in init is handed the engine only at this last step.
        servletRequestRuleApplier.start(bciEngine);
    }

    /**
     * Entry point of the rule-applier role; the full pass is done by applyRules.
     */
    public void apply()
    {
        applyRules();
    }

    public void unapply()
    {
        //TODO: Need to unapply.
    }

    /**
     * Runs the full rule pass. The servlet-core groups are rebuilt only when the match-point
     * config, the service end point config or the inherited transient check is enabled, and the
     * rest run on every call. An UnableToRetransformException from any step that throws it skips
     * every later step of this call and is reported once below.
     */
    public void applyRules()
    {
        try
        {
            // The end point part of this log line prints null when no service end point config was
            // given.
            logger.info("Apply servlet entry point monitoring = " + transactionMatchPointConfig.isEnabled()
                        +", apply service end point config = " + ((null != serviceEndPointConfig) ? serviceEndPointConfig.isEnabled() : null));
            // Example: with the match-point config disabled but the service end point config
            // enabled, the block is still entered. However, addRulesForServletClasses inside
            // checks the match-point flag alone and builds nothing.
            if( transactionMatchPointConfig.isEnabled() || isServiceEndPointConfigEnabled()
                    || isTransientBTConfigEnabled())
            {
                applyServletRules();
                applyServletIdentificationRules();
                // Of the steps in this block, the two split steps, the filter step and the
                // servlet-class step can throw out of applyRules; the others catch and report
                // their own failures. The transient split step runs right after this one and opens
                // a new split set that repeats the regular definitions and adds the transient
                // ones.
                applyMethodSplittingInterceptors(transactionMatchPointConfig);
                applyMethodSplittingInterceptorsForTransientBT();
                // Apply custom servlet transform rules for JSONs
                applyJSONInterceptors();
                applyServletExcludes();
                addRulesForFilters();
                addRulesForServletFilterBasedFrameworks();
                addRulesForSpringMVCDispatcher();
                addRulesForHessianAndBurlap();
                addRulesForServletClasses();
            }
            // Runs even when the servlet block above is skipped.
            addRulesForMuleHTTPReceiver();
            addRulesForESB();
            // applyURICaptureRule and applyHttpErrorCodeFilter throw rather than catch, so a
            // failure in either one skips all the sub-appliers after it.
            applyURICaptureRule();
            applyHttpErrorCodeFilter();
            scalaRuleApplier.apply();
            infinispanRuleApplier.applyRules(logger);

            websocketRuleApplier.applyRules();
            webMethodsRuleApplier.applyRules();
            webObjectsRuleApplier.apply();
            joltRuleApplier.apply();
            webMethodsBrokerRuleApplier.applyRules();
            nettyV3RuleApplier.applyRules();
            nettyV4EntryRuleApplier.applyRules();
            micronautHttpRuleApplier.applyRules();
            vertxHttpRuleApplier.applyRules();
            muleHttpRuleApplier.applyRules();
            tibcoBWAsyncRuleApplier.applyRules();
            ibmBpmRuleApplier.applyRules();
            axonRuleApplier.applyEntryRules();
            servlet3RuleApplier.applyRules();
            reactorNettyEntryRuleApplier.applyRules();
            undertowRuleApplier.applyRules();
            wso2HttpRuleApplier.applyRules();

        }
        catch (UnableToRetransformException e)
        {
            // Reports the failure under this method's name; nothing applied before the failure is
            // undone here.
            e.sendError(logger, this.getClass().getSimpleName() + ".applyRules()");
        }
    }

    /**
     * Called when the async instrumentation strategy changes. The flag only selects the log
     * wording, and the whole pass in applyRules is redone.
     */
    public void switchInstrumentationStrategy(boolean isConstructorStrategy) {
        logger.info("Switching async instrumentation to "+((isConstructorStrategy)?"constructor":"executor")+" strategy");
        applyRules();
    }


    /**
     * Applies the Mule HTTP Receiver interceptors.
     */
    private void addRulesForMuleHTTPReceiver() {
        // Builds a set of its own with two rules: one on the receiver worker's processRequest
        // taking an HTTP request, and one on the transport template's routeEvent, matched by both
        // return type and parameter type. A failure is caught here, so applyRules continues.
        try{
            this.muleHttpReceiverRuleApplier.startApplyingNewSet();

            logger.info("Applying Mule HTTP Receiver rules");

            MatchClassNameFilter muleHttpFilter = new MatchClassNameFilter("org.mule.transport.http.HttpMessageReceiver$HttpWorker",
                new MethodInfo("processRequest", new String[] { "org.mule.transport.http.HttpRequest" }));

            TransformationRule muleHttpRule = new TransformationRule(muleHttpFilter, MuleHTTPServerCorrelationInterceptor.class);
            this.muleHttpReceiverRuleApplier.applyInterceptor(muleHttpRule);

            /* Rules for requests handled by the Mule 3.4 HTTP receiver. */
            ClassMethodFilter mule34HttpFilter = new MatchClassNameFilter("org.mule.transport.AbstractTransportMessageProcessTemplate",
                new MethodInfo("routeEvent", "org.mule.api.MuleEvent", new String[] { "org.mule.api.MuleEvent" }));

            TransformationRule mule34HttpRule = new TransformationRule(mule34HttpFilter, Mule34HttpServerCorrelationInterceptor.class);
            this.muleHttpReceiverRuleApplier.applyInterceptor(mule34HttpRule);
            this.muleHttpReceiverRuleApplier.finishApplyingNewSet();
        }catch (UnableToRetransformException u){
            u.sendError(logger, this.getClass().getSimpleName() + ".addRulesForMuleHTTPReceiver()");
        }
    }

    /**
     * Instruments the base service method of the two named remoting servlets by exact class name,
     * in a set of their own. A retransform failure is reported here and does not reach applyRules.
     */
    private void addRulesForHessianAndBurlap()
    {
        try
        {
            this.hessianAndBurlapRuleApplier.startApplyingNewSet();
            MatchClassNameFilter hessianServletFilter = new MatchClassNameFilter("com.caucho.hessian.server.HessianServlet",
                                                                                 ServletRuleConstants.BASE_SERVICE_METHOD_INFO);
            TransformationRule hessianServletRule = new TransformationRule(hessianServletFilter, ServletInterceptor.class);
            hessianAndBurlapRuleApplier.applyInterceptor(hessianServletRule);
            MatchClassNameFilter burlapServletFilter =
                new MatchClassNameFilter("com.caucho.burlap.server.BurlapServlet", ServletRuleConstants.BASE_SERVICE_METHOD_INFO);
            TransformationRule burlapServletRule = new TransformationRule(burlapServletFilter, ServletInterceptor.class);
            hessianAndBurlapRuleApplier.applyInterceptor(burlapServletRule);
            hessianAndBurlapRuleApplier.finishApplyingNewSet();
        }
        catch (UnableToRetransformException u)
        {
            u.sendError(logger, this.getClass().getSimpleName() + ".addRulesForHessianAndBurlap()");
        }
    }

    /**
     * Applies the HttpServlet match filter rules for javax and jakarta servlets, and interceptors
     * for the Faces servlet and other known servlet-like handlers.
     */
    protected void applyServletRules() {
        // Rebuilds the servletRuleApplier set: every subclass of the javax and jakarta HttpServlet
        // classes, plus exact-class or interface rules for other known servlet and handler
        // classes, each with the interceptor it needs.
        try {
            servletRuleApplier.startApplyingNewSet();
            // A superclass match, so servlets extending HttpServlet are caught without being
            // named. The rule is tagged with dynamic-servlet-classes, the same name start listens
            // on.
            MatchSuperClassNameFilter extendsServletMatchFilter = new MatchSuperClassNameFilter("javax.servlet.http.HttpServlet", servletMethods);
            TransformationRule extendsServletRule = new TransformationRule(extendsServletMatchFilter, ServletInterceptor.class);
            extendsServletRule.setDynamicProperty("dynamic-servlet-classes");

            // Servlet methods excluded from instrumentation
            classMethodExcludeFilter.addClassMethodPairToExclude("com.lombardisoftware.servlet.GenerateCoachNGServlet", "doGet", "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V");
            // Each entry is a class, a method name and a JVM descriptor. This descriptor means two
            // parameters, request and response, with a void return, so only that overload is
            // skipped. The entries are added again on every run of this method.
            classMethodExcludeFilter.addClassMethodPairToExclude("com.lombardisoftware.servlet.ControllerServlet", "doGet", "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V");
            classMethodExcludeFilter.addClassMethodPairToExclude("com.ibm.bpm.coachflow.servlet.CFEControllerServlet", "doPost", "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V");
            classMethodExcludeFilter.addClassMethodPairToExclude("weblogic.servlet.FutureResponseServlet", "service", "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V");
            // Attached to the javax rule after the entries above are in place.
            extendsServletRule.setExcludedClassMethodFilter(classMethodExcludeFilter);
            servletRuleApplier.applyInterceptor(extendsServletRule);

           // Jakarta
            MatchSuperClassNameFilter extendsServletMatchFilter1 = new MatchSuperClassNameFilter("jakarta.servlet.http.HttpServlet", jakartaServletMethods);
            TransformationRule extendsServletRule1 = new TransformationRule(extendsServletMatchFilter1, ServletInterceptor.class);
            extendsServletRule1.setDynamicProperty("dynamic-servlet-classes");
            servletRuleApplier.applyInterceptor(extendsServletRule1);

            // Overrides the system exclude for the Faces servlet class before its exact-class rule
            // is added.
            bciEngine.geTransformationRuleEngine()
                     .overrideSystemExclude(new SystemExcludeOverride(new StringMatchBoot(StringMatchBootType.EQUALS,
                                                                                          "javax.faces.webapp.FacesServlet")));

            MatchClassNameFilter jsfServletFilter = new MatchClassNameFilter("javax.faces.webapp.FacesServlet",
                                                                             ServletRuleConstants.BASE_SERVICE_METHOD_INFO);
            TransformationRule jsfServletRule = new TransformationRule(jsfServletFilter, ServletInterceptor.class);
            servletRuleApplier.applyInterceptor(jsfServletRule);

            // Reuses the full javax servlet method list on one exact class rather than a
            // superclass match.
            MatchClassNameFilter muleServletFilter = new MatchClassNameFilter(
                "org.mule.transport.servlet.MuleReceiverServlet", servletMethods);
            TransformationRule muleServletRule = new TransformationRule(muleServletFilter, ServletInterceptor.class);
            servletRuleApplier.applyInterceptor(muleServletRule);

            // Matches every method named service on this class by name alone, whatever its
            // parameters.
            MatchClassNameFilter wlsJSPClassMatchFilter = new MatchClassNameFilter(
                "weblogic.servlet.jsp.JspBase", new StringMatchBoot(StringMatchBootType.EQUALS, "service"));
            TransformationRule wlsJSPRule = new TransformationRule(wlsJSPClassMatchFilter, ServletInterceptor.class);
            servletRuleApplier.applyInterceptor(wlsJSPRule);

            // The three handler rules below use JettyHandlerInterceptor instead of
            // ServletInterceptor, which is why bindInterceptors binds that class by name.
            MatchClassNameFilter jettyServletFilter = new MatchClassNameFilter("org.eclipse.jetty.server.handler.ContextHandler", new StringMatchBoot(StringMatchBootType.EQUALS, "doHandle"));
            TransformationRule jettyServletRule = new TransformationRule(jettyServletFilter, JettyHandlerInterceptor.class);
            servletRuleApplier.applyInterceptor(jettyServletRule);

            MatchClassNameFilter jettyHandlerListFilter = new MatchClassNameFilter("org.eclipse.jetty.server.handler.HandlerList", new StringMatchBoot(StringMatchBootType.EQUALS, "handle"));
            TransformationRule jettyHandlerListRule = new TransformationRule(jettyHandlerListFilter, JettyHandlerInterceptor.class);
            servletRuleApplier.applyInterceptor(jettyHandlerListRule);

            MatchClassNameFilter jettyHandlerCollectionFilter = new MatchClassNameFilter("org.eclipse.jetty.server.handler.ContextHandlerCollection", new StringMatchBoot(StringMatchBootType.EQUALS, "handle"));
            TransformationRule jettyHandlerCollectionRule = new TransformationRule(jettyHandlerCollectionFilter, JettyHandlerInterceptor.class);
            servletRuleApplier.applyInterceptor(jettyHandlerCollectionRule);

            // An interface match: any class implementing this NIO handler interface has its
            // requestReceived method intercepted.
            MatchInterfaceFilter nioFilter = new MatchInterfaceFilter("org.apache.http.nio.NHttpServiceHandler", new StringMatchBoot(StringMatchBootType.EQUALS, "requestReceived"));
            TransformationRule nioRule = new TransformationRule(nioFilter, ApacheHttpNioInterceptor.class);
            servletRuleApplier.applyInterceptor(nioRule);

            // An exact-class rule on handle, whose interceptor instance is bound from the service
            // component in bindInterceptors.
            MatchClassNameFilter tibcoNioFilter = new MatchClassNameFilter("com.tibco.bw.service.binding.bwhttp.httpcomponents.BwHttpRequestHandler", new StringMatchBoot(StringMatchBootType.EQUALS, "handle"));
            TransformationRule tibcoNioRule = new TransformationRule(tibcoNioFilter, TibcoHttpEntryPointInterceptor.class);
            servletRuleApplier.applyInterceptor(tibcoNioRule);

            // Matches service only with the servlet request parameter list on the reactive adapter
            // class, so other service overloads are left alone.
            MethodInfo methodInfo = new MethodInfo("service", ServletRuleConstants.SERVLET_REQUEST_PARAMS);
            MatchClassNameFilter filter = new MatchClassNameFilter("org.springframework.http.server.reactive.ServletHttpHandlerAdapter", methodInfo);
            TransformationRule rule = new TransformationRule(filter, ServletInterceptor.class);
            servletRuleApplier.applyInterceptor(rule);

            // The set is closed only after every rule is added; a throw midway jumps to the catch
            // and skips this call.
            servletRuleApplier.finishApplyingNewSet();
        } catch (UnableToRetransformException e) {
            e.sendError(logger, this.getClass().getSimpleName() + ".applyServletRules()");
        }
    }

    /**
     * Apply rule to capture all the HTTP error code calls on internal BT.
     * @throws UnableToRetransformException
     */
    protected void applyHttpErrorCodeFilter() throws UnableToRetransformException
    {
        // Rebuilds the status group. sendError on both HttpServletResponse interfaces is always
        // intercepted, while setStatus and the framework result hooks are added only when
        // capture-set-status allows it. The method throws instead of catching, so a failure stops
        // applyRules or servicePropertyChanged at this step.
        setStatusRuleApplier.startApplyingNewSet();

        MatchInterfaceFilter sendErrorCodeFilter = new MatchInterfaceFilter("javax.servlet.http.HttpServletResponse",
                                                                            new StringMatchBoot(StringMatchBootType.EQUALS, "sendError"));
        TransformationRule errorCodeRule = new TransformationRule(sendErrorCodeFilter, ServletHttpErrorCodeInterceptor.class);
        setStatusRuleApplier.applyInterceptor(errorCodeRule);

        //Jakarta
        sendErrorCodeFilter = new MatchInterfaceFilter("jakarta.servlet.http.HttpServletResponse",
                                                       new StringMatchBoot(StringMatchBootType.EQUALS, "sendError"));
        errorCodeRule = new TransformationRule(sendErrorCodeFilter, ServletHttpErrorCodeInterceptor.class);
        setStatusRuleApplier.applyInterceptor(errorCodeRule);

        // safeParseBoolean is given true as its fallback, and servicePropertyChanged stores true
        // for an empty value. With false the set holds just the two sendError rules; otherwise it
        // holds seven.
        String captureSetStatusEnabled = this.serviceProperties.get("capture-set-status");
        if (StringOperations.safeParseBoolean(captureSetStatusEnabled, true)) {
            logger.info("Capturing HttpServletResponse.setStatus() calls");
            MatchInterfaceFilter setStatusFilter =
                new MatchInterfaceFilter("javax.servlet.http.HttpServletResponse", new StringMatchBoot(
                    StringMatchBootType.EQUALS, "setStatus"));
            TransformationRule errorCodeRule1 = new TransformationRule(setStatusFilter, ServletHttpErrorCodeInterceptor.class);
            setStatusRuleApplier.applyInterceptor(errorCodeRule1);

            MatchInterfaceFilter setStatusFilter1 =
                new MatchInterfaceFilter("jakarta.servlet.http.HttpServletResponse", new StringMatchBoot(
                    StringMatchBootType.EQUALS, "setStatus"));
            TransformationRule errorCodeRule2 = new TransformationRule(setStatusFilter1, ServletHttpErrorCodeInterceptor.class);
            setStatusRuleApplier.applyInterceptor(errorCodeRule2);

            logger.info("Applying rule to capture Play related error codes");
            // The three Play hooks share the setStatus flag, so turning that flag off drops them
            // as well.
            MatchClassNameFilter playForScalaRequestTracker =
                new MatchClassNameFilter("play.api.mvc.Action$", new StringMatchBoot(StringMatchBootType.EQUALS,
                                                                                     "invokeBlock"));

            TransformationRule playForScalaRequestTrackerRule =
                new TransformationRule(playForScalaRequestTracker, PlayForScalaHttpErrorCodeInterceptor.class);
            setStatusRuleApplier.applyInterceptor(playForScalaRequestTrackerRule);

            MatchClassNameFilter playForScalaSetStatusFilter =
                new MatchClassNameFilter("play.api.mvc.Results$Status", new StringMatchBoot(StringMatchBootType.EQUALS, "apply"));

            TransformationRule playForScalaErrorCodeRule =
                new TransformationRule(playForScalaSetStatusFilter, PlayForScalaHttpErrorCodeInterceptor.class);
            setStatusRuleApplier.applyInterceptor(playForScalaErrorCodeRule);

            MatchClassNameFilter playForJavaSetStatusFilter =
                new MatchClassNameFilter("play.core.j.JavaAction", new StringMatchBoot(StringMatchBootType.EQUALS,
                                                                                       "createResult"));

            TransformationRule playForJavaErrorCodeRule =
                new TransformationRule(playForJavaSetStatusFilter, PlayForJavaHttpErrorCodeInterceptor.class);
            setStatusRuleApplier.applyInterceptor(playForJavaErrorCodeRule);
        }
        setStatusRuleApplier.finishApplyingNewSet();
    }

    /**
     * Adds the identification rules related to the HttpServlet interfaces.
     */
    private void applyServletIdentificationRules() {
        // Registers display names and the SERVLET call type for these base classes with the
        // snapshot service. This is not part of any BCIRuleApplier set and is repeated on every
        // servlet pass.
        snapshotService.addClassMapping("javax.servlet.http.HttpServlet", CallType.SERVLET, "HTTPServlet");
        snapshotService.addClassMapping("jakarta.servlet.http.HttpServlet", CallType.SERVLET, "HTTPServlet");
        snapshotService.addClassMapping("javax.faces.webapp.FacesServlet", CallType.SERVLET, "JSFServlet");
        snapshotService.addClassMapping("org.apache.jasper.runtime.HttpJspBase", CallType.SERVLET, "JSPBaseervlet");
        snapshotService.addClassMapping("weblogic.servlet.jsp.JspBase", CallType.SERVLET, "JSPBaseServlet");
        snapshotService.addClassMapping("com.ibm.ws.jsp.runtime.HttpJspBase", CallType.SERVLET, "JSPBaseServlet");
    }

    /**
     * Applies the methods splitting interceptor onto the set of call matching points.
     *
     * @throws UnableToRetransformException
     */
    public void applyMethodSplittingInterceptors(TransactionMatchPointConfig transactionConfig) throws UnableToRetransformException {

        // The null check turns a call made before start into a no-op. Every definition's
        // match-point rule is cast to ServletMatchRule, so a config holding another rule type
        // fails here with ClassCastException.
        if (splitRuleApplier != null) {
            splitRuleApplier.startApplyingNewSet();
            for (CustomMatchPointDefinition transaction : transactionConfig.getCustomMatchPointDefinitionsAsArrayList()) {
                applySplitterInterceptor((ServletMatchRule)transaction.getMatchPointRule());
            }
            splitRuleApplier.finishApplyingNewSet();
        }
    }

    /**
     * Does nothing unless the inherited transient config exists. It reads the regular definitions
     * from the field rather than from an argument, so it reflects whichever config was last set.
     */
    public void applyMethodSplittingInterceptorsForTransientBT() throws UnableToRetransformException {
        TransactionMatchPointConfig config = getTransientBTMatchPointConfig();
        if(null != config && splitRuleApplier != null){
            // The regular config's splitting rules are kept in the same set as the transient ones.
            splitRuleApplier.startApplyingNewSet();
            for (CustomMatchPointDefinition transaction : transactionMatchPointConfig.getCustomMatchPointDefinitionsAsArrayList()) {
                applySplitterInterceptor((ServletMatchRule)transaction.getMatchPointRule());
            }
            for (CustomMatchPointDefinition transaction : config.getCustomMatchPointDefinitionsAsArrayList()) {
                applySplitterInterceptor((ServletMatchRule)transaction.getMatchPointRule());
            }
            splitRuleApplier.finishApplyingNewSet();
        }
    }


    /**
     * Applies the method splitting interceptor to the specific Method Rule
     *
     * @param servletMatchRule
     */
    private void applySplitterInterceptor(ServletMatchRule servletMatchRule) {
        // Definitions without a split config add nothing. Example: for the method name
        // process(java.lang.String), '(' is at index 7, so the rule matches process. A name
        // without '(' is kept whole, and so is one starting with '(', because its index is 0.
        if(servletMatchRule.getMethodSplitConfig() != null){
            String methodName = servletMatchRule.getMethodSplitConfig().getMethodName();
            // remove method params if present
            int idxOpen = methodName.indexOf('(');
            if (idxOpen > 0) {
                methodName = methodName.substring(0, methodName.indexOf('('));
            }

            // EQUALS on the bare method name, so every overload of that name in the class gets the
            // splitter.
            MatchClassNameFilter matchClassNameFilter = new MatchClassNameFilter(servletMatchRule.getMethodSplitConfig().getClassName(),
                                                                                 new StringMatchBoot(StringMatchBootType.EQUALS, methodName));
            TransformationRule rule = new TransformationRule(matchClassNameFilter, GenericTransactionMethodSplitter.class);
            splitRuleApplier.applyInterceptor(rule);
            // The debug line prints the configured name with its parameters, not the stripped one.
            if (logger.isDebugEnabled()) {
                logger.debug("added transaction split rule for[" + servletMatchRule.getMethodSplitConfig().getClassName()
                             + "] - method [" + servletMatchRule.getMethodSplitConfig().getMethodName() + "]");
            }
        }
    }

    /**
     * Returns before a new set is opened when the engine reports JSON rules disabled, so the
     * applier's current set is not touched.
     */
    private void applyJSONInterceptors() {
        try {
            if(bciEngine.isJSONRulesDisabled()){
                return;
            }
            jsonRuleApplier.startApplyingNewSet();
            // INLIST takes a comma-separated list; here it selects the get and getString methods
            // of the JSON object class.
            MatchClassNameFilter jsonFilter = new MatchClassNameFilter("org.json.JSONObject",
                                                                    new StringMatchBoot(StringMatchBootType.INLIST, "get, getString"));
            TransformationRule jsonRule = new TransformationRule(jsonFilter, JSONBindingInterceptor.class);
            jsonRuleApplier.applyInterceptor(jsonRule);
            jsonRuleApplier.finishApplyingNewSet();
        } catch (UnableToRetransformException u) {
            u.sendError(logger, this.getClass().getSimpleName() + ".applyJSONInterceptors()");
        }
    }

    /**
     * Applies specific servlets that we exclude from the BCI engine.
     */
    private void applyServletExcludes() {
        // Adds engine-wide custom excludes for four exact class names. These bypass the
        // BCIRuleApplier sets and are added again on every servlet pass.
        bciEngine.geTransformationRuleEngine().addCustomExclude(new CustomExclude(new StringMatchBoot(StringMatchBootType.EQUALS, "org.apache.catalina.servlets.DefaultServlet")));
        bciEngine.geTransformationRuleEngine().addCustomExclude(new CustomExclude(new StringMatchBoot(StringMatchBootType.EQUALS, "org.apache.jasper.servlet.JspServlet")));

        bciEngine.geTransformationRuleEngine().addCustomExclude(new CustomExclude(new StringMatchBoot(StringMatchBootType.EQUALS, "weblogic.servlet.FileServlet")));

        bciEngine.geTransformationRuleEngine().addCustomExclude(new CustomExclude(new StringMatchBoot(StringMatchBootType.EQUALS, "com.google.gwt.user.server.rpc.AbstractRemoteServiceServlet")));
    }

    /**
     * Applies the servlet classes rule if the rule is set on the services properties.
     *
     * @throws UnableToRetransformException
     */
    protected void addRulesForServletClasses() throws UnableToRetransformException {
        // Gated on the match-point config alone, not on the transient or end point configs. Each
        // listed name gets a javax and a jakarta rule by exact class, so two names put four rules
        // in the set.
        if(transactionMatchPointConfig.isEnabled()){
            List<String> servletClassNames = StringOperations.parseCommaSeparatedString(this.serviceProperties.get("servlet-classes"));
            this.servletClassesRuleApplier.startApplyingNewSet();
            for (String servletClassName : servletClassNames) {
                logger.info("Adding servlet rules for [" + servletClassName + "]");
                MatchClassNameFilter servFilter = new MatchClassNameFilter(servletClassName, servletMethods);
                TransformationRule servletRule = new TransformationRule(servFilter, ServletInterceptor.class);
                servletClassesRuleApplier.applyInterceptor(servletRule);
                MatchClassNameFilter servFilter1 = new MatchClassNameFilter(servletClassName, jakartaServletMethods);
                TransformationRule servletRule1 = new TransformationRule(servFilter1, ServletInterceptor.class);
                servletClassesRuleApplier.applyInterceptor(servletRule1);
            }
            servletClassesRuleApplier.finishApplyingNewSet();
        }

    }

    /**
     * Add rules for SpringMVC Dispatcher servlet
     *
     */
    private void addRulesForSpringMVCDispatcher() {
        // Four rules on the dispatcher servlet: the exact class and any subclass, each for
        // doService and for doDispatch.
        try {

            springMVCRuleApplier.startApplyingNewSet();
            logger.info("Adding SPRING MVC dispatcher rules");
            MatchClassNameFilter springMVCFilter = new MatchClassNameFilter("org.springframework.web.servlet.DispatcherServlet",
                                                                            ServletRuleConstants.DO_SERVICE_METHOD_INFO);
            TransformationRule springMVCRule = new TransformationRule(springMVCFilter, ServletInterceptor.class);
            springMVCRuleApplier.applyInterceptor(springMVCRule);
            MatchClassNameFilter springMVCFilter1 = new MatchClassNameFilter("org.springframework.web.servlet.DispatcherServlet",
                                                                             ServletRuleConstants.DO_DISPATCH_METHOD_INFO);
            TransformationRule springMVCRule1 = new TransformationRule(springMVCFilter1, ServletInterceptor.class);
            springMVCRuleApplier.applyInterceptor(springMVCRule1);

            logger.info("Adding SPRING MVC dispatcher super class rules");
            MatchSuperClassNameFilter extendsSpringMVCFilter = new MatchSuperClassNameFilter(
                "org.springframework.web.servlet.DispatcherServlet", ServletRuleConstants.DO_SERVICE_METHOD_INFO);
            TransformationRule extendsSpringMVCRule = new TransformationRule(extendsSpringMVCFilter, ServletInterceptor.class);
            springMVCRuleApplier.applyInterceptor(extendsSpringMVCRule);
            MatchSuperClassNameFilter springMVCFilter11 = new MatchSuperClassNameFilter(
                "org.springframework.web.servlet.DispatcherServlet", ServletRuleConstants.DO_DISPATCH_METHOD_INFO);
            TransformationRule springMVCRule11 = new TransformationRule(springMVCFilter11, ServletInterceptor.class);
            springMVCRuleApplier.applyInterceptor(springMVCRule11);
            springMVCRuleApplier.finishApplyingNewSet();

        } catch (UnableToRetransformException u) {
            u.sendError(logger, this.getClass().getSimpleName() + ".addRulesForSpringMVCDispatcher()");
        }
    }

    /**
     * Apply Mule ESB rules from the ESB rule applier.
     */
    private void addRulesForESB() {
        // Delegates to the ESB applier; nothing is added to any set of this class.
        this.esbRuleApplier.applyRules();
    }

    /**
     * Applies the {@link FilterInterceptor} to the servlet filter classes specified within the service
     * properties, and to all servlet filters when servlet filter interception is enabled.
     *
     * @throws UnableToRetransformException
     */
    private void addRulesForFilters() throws UnableToRetransformException {
        // Runs when the match-point config or the inherited transient check is enabled. Within one
        // set, the blanket interface rules come first and only when isServletFilterEnabled says
        // so; the configured filter classes are then always added.
        if (transactionMatchPointConfig.isEnabled() || isTransientBTConfigEnabled()) {
            filterRuleApplier.startApplyingNewSet();
            if(isServletFilterEnabled()){
                applyFilterRules();
            }
            applyFilterClassNames();
            filterRuleApplier.finishApplyingNewSet();
        }
    }

    /**
     * Returns true if servlet filter is enabled either in the service properties, the transaction definition
     * or the transient BT config.
     */
    private boolean isServletFilterEnabled() {
        // parseBoolean turns a missing key into false, so each source counts only when it holds
        // true, ignoring case. Example: the service property is absent, the transaction definition
        // says true and there is no transient config, so the result is true.
        boolean enableFilterServicePropsFlag = Boolean.parseBoolean(serviceProperties.get("enable-servlet-filter"));

        boolean enableFilterTxDefFlag = Boolean.parseBoolean((String) transactionMatchPointConfig.getDiscoveryConfig().getNamingSchemeProperties().get("enable-servlet-filter"));

        // The null check comes first, so the transient config's properties are read only when it
        // exists.
        boolean isTransientBTFilterConfigEnabled = (null != getTransientBTMatchPointConfig()) &&
                Boolean.parseBoolean((String) getTransientBTMatchPointConfig().getDiscoveryConfig().getNamingSchemeProperties().get("enable-servlet-filter"));

        return enableFilterServicePropsFlag || enableFilterTxDefFlag || isTransientBTFilterConfigEnabled;
    }

    /**
     * Applies the filter rules for configured filter classes in the properties.
     */
    private void applyFilterClassNames() {
        // Each configured filter class gets a javax and a jakarta rule by exact class name;
        // callers must already have opened a set on filterRuleApplier.
        for (String filterClassName : StringOperations.parseCommaSeparatedString(this.serviceProperties
             .get("servlet-filter-classes"))) {
            logger.info("Adding javax filter rules for [" + filterClassName + "]");
            MatchClassNameFilter servFilter = new MatchClassNameFilter(filterClassName,
                ServletRuleConstants.FILTER_METHOD_INFO);
            TransformationRule filterRule = new TransformationRule(servFilter, FilterInterceptor.class);
            filterRuleApplier.applyInterceptor(filterRule);
            logger.info("Adding jakarta filter rules for [" + filterClassName + "]");
            MatchClassNameFilter servFilter1 =
                new MatchClassNameFilter(filterClassName, ServletRuleConstants.JAKARTA_FILTER_METHOD_INFO);
            TransformationRule filterRule1 = new TransformationRule(servFilter1, FilterInterceptor.class);
            filterRuleApplier.applyInterceptor(filterRule1);
        }
    }

    /**
     * This applies the match filter for the filter interface. Registers a Rule
     * to apply the filter interceptor on those classes.
     */
    protected void applyFilterRules() {
        // Interface matches catch every filter implementation and are tagged with
        // dynamic-servlet-filter-classes. Callers open a set on filterRuleApplier first, as
        // addRulesForFilters and addOrRemoveRulesForFilter do.
        logger.info("Enabling Rules to intercept all javax servlet filters");
        MatchInterfaceFilter filterFilter = new MatchInterfaceFilter("javax.servlet.Filter",
                                                                     ServletRuleConstants.FILTER_METHOD_INFO);
        TransformationRule filterRule = new TransformationRule(filterFilter, FilterInterceptor.class);
        filterRule.setDynamicProperty("dynamic-servlet-filter-classes");
        filterRuleApplier.applyInterceptor(filterRule);
        logger.info("Enabling Rules to intercept all jakarta servlet filters");
        MatchInterfaceFilter filterFilter1 = new MatchInterfaceFilter("jakarta.servlet.Filter",
                ServletRuleConstants.JAKARTA_FILTER_METHOD_INFO);
        TransformationRule filterRule1 = new TransformationRule(filterFilter1, FilterInterceptor.class);
        filterRule1.setDynamicProperty("dynamic-servlet-filter-classes");
        filterRuleApplier.applyInterceptor(filterRule1);
    }

    /**
     * Adds or removes the servlet filter rules depending on the transaction definition and retransforms the bytes.
     * @param transactionConfig
     * @throws UnableToRetransformException
     */
    public void addOrRemoveRulesForFilter(TransactionMatchPointConfig transactionConfig) throws UnableToRetransformException {
        // Before start the applier is null and the call is ignored. Only an enabled config changes
        // anything, and the set is rebuilt from the given config's flag alone, without the service
        // property or transient checks that isServletFilterEnabled uses.
        if(filterRuleApplier == null){ // not started yet
            return;
        }
        if (transactionConfig.isEnabled()){
            boolean enableFilterTxDefFlag =
                Boolean
                    .parseBoolean((String) transactionConfig.getDiscoveryConfig().getNamingSchemeProperties().get("enable-servlet-filter"));
            if(enableFilterTxDefFlag){
                filterRuleApplier.startApplyingNewSet();
                applyFilterRules();
                applyFilterClassNames();
                filterRuleApplier.finishApplyingNewSet();
            }else{
                // The new set keeps only the listed filter classes, removing the blanket filter rules applied before.
                filterRuleApplier.startApplyingNewSet();
                applyFilterClassNames();
                filterRuleApplier.finishApplyingNewSet();
            }
        }
    }

    /**
     * Adds rules for other frameworks that use Servlet filters. BT creation does not happen like filters.
     *
     */
    private void addRulesForServletFilterBasedFrameworks() {
        // Filter-based framework entries: three use FilterInterceptor, one uses
        // JRubyFilterInterceptor, and the bootstrap servlet uses its own interceptor. They sit in
        // a set separate from the filter group, so rebuilding the filter group goes through a
        // different applier.
        try {
            frameworkRuleApplier.startApplyingNewSet();
            MatchClassNameFilter filterFilter = new MatchClassNameFilter(
                "org.apache.wicket.protocol.http.WicketFilter", ServletRuleConstants.FILTER_METHOD_INFO);
            TransformationRule filterRule = new TransformationRule(filterFilter, FilterInterceptor.class);
            frameworkRuleApplier.applyInterceptor(filterRule);

            MatchClassNameFilter filterFilter1 = new MatchClassNameFilter(
                "org.apache.tapestry5.TapestryFilter", ServletRuleConstants.FILTER_METHOD_INFO);
            TransformationRule filterRule1 = new TransformationRule(filterFilter1, FilterInterceptor.class);
            frameworkRuleApplier.applyInterceptor(filterRule1);

            MatchClassNameFilter filterFilter2 = new MatchClassNameFilter(
                "org.apache.solr.servlet.SolrDispatchFilter", ServletRuleConstants.FILTER_METHOD_INFO);
            TransformationRule filterRule2 = new TransformationRule(filterFilter2, FilterInterceptor.class);
            frameworkRuleApplier.applyInterceptor(filterRule2);

            MatchClassNameFilter filterFilter3 = new MatchClassNameFilter(
                "org.jruby.rack.RackFilter", ServletRuleConstants.FILTER_METHOD_INFO);
            TransformationRule filterRule3 = new TransformationRule(filterFilter3, JRubyFilterInterceptor.class);
            frameworkRuleApplier.applyInterceptor(filterRule3);

            MatchClassNameFilter filter = new MatchClassNameFilter("coldfusion.bootstrap.BootstrapServlet",
                ServletRuleConstants.BASE_SERVICE_METHOD_INFO);
            TransformationRule rule = new TransformationRule(filter, ColdFusionBootstrapServletInterceptor.class);
            // The only rule in this class flagged with setBCIFixerExclude.
            rule.setBCIFixerExclude();
            frameworkRuleApplier.applyInterceptor(rule);

            frameworkRuleApplier.finishApplyingNewSet();
        } catch (UnableToRetransformException e) {
            e.sendError(logger, this.getClass().getSimpleName() + ".addRulesForServletFilterBasedFrameworks()");
        }
    }

    /**
     * Applies the rules that will capture the URI and its errors, unless disabled by the <code>ServiceProperties</code>.
     *
     * @throws UnableToRetransformException
     */
    protected void applyURICaptureRule() throws UnableToRetransformException {
        // The set is opened even when capture is off, so it is then closed empty and the
        // transaction monitor's flag is set to false. Example: null keeps capture on, while any
        // value other than true (ignoring case), such as no, turns it off.
        this.uriCaptureRuleApplier.startApplyingNewSet();
        String captureErrorURLsEnabled = this.serviceProperties.get("capture-error-urls");
        if (captureErrorURLsEnabled != null && !Boolean.parseBoolean(captureErrorURLsEnabled)) {
            TransactionMonitoringService.getTransactionMonitor().setCaptureErrorURLs(false);
        } else {
            logger.info("Applying URI Capture rules");
            TransactionMonitoringService.getTransactionMonitor().setCaptureErrorURLs(true);

            // A method-match rule on service with the request parameters, using
            // BaseServletInterceptor for both namespaces.
            BCIMatchRule rule = new BCIMatchRule(POJOMatchTypeBoot.MATCHES_CLASS,
                                                 "javax.servlet.http.HttpServlet",
                                                 "service",
                                                 Arrays.asList(ServletRuleConstants.SERVLET_REQUEST_PARAMS),
                                                 BaseServletInterceptor.class);

            this.uriCaptureRuleApplier.applyInterceptor(rule);
            TransactionMonitoringService.getTransactionMonitor().setCaptureErrorURLs(true);

            rule = new BCIMatchRule(POJOMatchTypeBoot.MATCHES_CLASS,
                                    "jakarta.servlet.http.HttpServlet",
                                    "service",
                                    Arrays.asList(ServletRuleConstants.JAKARTA_SERVLET_REQUEST_PARAMS),
                                    BaseServletInterceptor.class);

            this.uriCaptureRuleApplier.applyInterceptor(rule);

        }
        this.uriCaptureRuleApplier.finishApplyingNewSet();
    }

    /**
     * Stores the new value, using a per-property default when it is empty, then rebuilds the
     * dependent group unless the agent is still in premain, in which case only the map is updated.
     * Example: an empty capture-error-urls is stored as false and turns URI capture off, while an
     * empty capture-set-status is stored as true. Other property names are logged and ignored.
     */
    public void servicePropertyChanged(String serviceName, String propertyName, String newPropertyValue)
    {
        logger.info("Applying property " + propertyName + ", " + newPropertyValue);

        try
        {
            if (propertyName.equals("servlet-classes")) {
                this.serviceProperties.put(propertyName, StringOperations.defaultIfEmpty(newPropertyValue, ""));
                if( ! AgentProperties.getInstance().isInPreMain() ) {
                    addRulesForServletClasses();
                }
            } else if (propertyName.equals("servlet-filter-classes")) {
                this.serviceProperties.put(propertyName, StringOperations.defaultIfEmpty(newPropertyValue, ""));
                if( ! AgentProperties.getInstance().isInPreMain() ) {
                    // If the rule is set while agent is running, add it immediately.
                    addRulesForFilters();
                }
            }
            else if (propertyName.equals("enable-servlet-filter")) {
                this.serviceProperties.put(propertyName, StringOperations.defaultIfEmpty(newPropertyValue, "false"));
                if( ! AgentProperties.getInstance().isInPreMain() ) {
                    addRulesForFilters();
                }
            }
            else if (propertyName.equals("capture-error-urls")) {
                this.serviceProperties.put(propertyName, StringOperations.defaultIfEmpty(newPropertyValue, "false"));
                if( ! AgentProperties.getInstance().isInPreMain() ) {
                    applyURICaptureRule();
                }
            }
            else if (propertyName.equals("capture-set-status")) {
                this.serviceProperties.put(propertyName, StringOperations.defaultIfEmpty(newPropertyValue, "true"));
                if( ! AgentProperties.getInstance().isInPreMain() ) {
                    applyHttpErrorCodeFilter();
                }
            }
        } catch (UnableToRetransformException u) {
            u.sendError(logger, this.getClass().getSimpleName() + ".servicePropertyChanged()");
        }
    }

    /**
     * Handles names added to the dynamic class lists. Each servlet name gets a javax and a jakarta
     * exact-class rule registered directly with the engine, outside any BCIRuleApplier set. Filter
     * names are handled only while isServletFilterEnabled is true; otherwise they are ignored.
     */
    public void instrumentationPropertyChanged(String propertyName, Set<String> classNames)
    {
        try
        {
            // Both namespace variants are registered for every name, and the class is
            // retransformed after each registration, so one name causes two retransformations.
            if (propertyName.equals("dynamic-servlet-classes")) {
                for (String servletClassName : classNames) {
                    logger.info("Adding servlet rule for " + servletClassName);

                    MatchClassNameFilter servFilter = new MatchClassNameFilter(servletClassName, servletMethods);
                    TransformationRule servletRule = new TransformationRule(servFilter, ServletInterceptor.class);
                    // The exclude filter is attached only when it has entries for this class, so
                    // rules for other classes carry none.
                    if( classMethodExcludeFilter.hasClassMethodExcludeFilter(servletClassName) ) {
                        servletRule.setExcludedClassMethodFilter(classMethodExcludeFilter);
                    }
                    bciEngine.geTransformationRuleEngine().registerTransformationRule(servletRule);
                    bciEngine.retransformClassNames(new String[] { servletClassName });

                    // Jakarta
                    MatchClassNameFilter servFilter1 = new MatchClassNameFilter(servletClassName, jakartaServletMethods);
                    TransformationRule servletRule1 = new TransformationRule(servFilter1, ServletInterceptor.class);
                    if( classMethodExcludeFilter.hasClassMethodExcludeFilter(servletClassName) ) {
                        servletRule1.setExcludedClassMethodFilter(classMethodExcludeFilter);
                    }
                    bciEngine.geTransformationRuleEngine().registerTransformationRule(servletRule1);
                    bciEngine.retransformClassNames(new String[] { servletClassName });
                }

            } else if (propertyName.equals("dynamic-servlet-filter-classes") && isServletFilterEnabled()) {
                // Same pattern for filters: a javax and a jakarta rule per name, each followed by
                // a retransform of that class.
                for (String filterClassName : classNames) {
                    logger.info("Adding javax servlet filter rule for:" + filterClassName);
                    MatchClassNameFilter filterFilter = new MatchClassNameFilter(filterClassName,
                        ServletRuleConstants.FILTER_METHOD_INFO);
                    TransformationRule filterRule = new TransformationRule(filterFilter, FilterInterceptor.class);
                    bciEngine.geTransformationRuleEngine().registerTransformationRule(filterRule);
                    bciEngine.retransformClassNames(new String[] { filterClassName });
                    logger.info("Adding jakarta servlet filter rule for:" + filterClassName);
                    MatchClassNameFilter filterFilter1 = new MatchClassNameFilter(filterClassName,
                        ServletRuleConstants.JAKARTA_FILTER_METHOD_INFO);
                    TransformationRule filterRule1 = new TransformationRule(filterFilter1, FilterInterceptor.class);
                    bciEngine.geTransformationRuleEngine().registerTransformationRule(filterRule1);
                    bciEngine.retransformClassNames(new String[] { filterClassName });
                }
            }
        }
        catch (UnableToRetransformException u)
        {
            u.sendError(logger, this.getClass().getSimpleName() + ".instrumentationPropertyChanged()");
        }
    }

    /**
     * Only stores the config; no rules change until applyRules or addOrRemoveRulesForFilter runs.
     */
    public void setTransactionMatchPointConfig(TransactionMatchPointConfig transactionMatchPointConfig){
        this.transactionMatchPointConfig = transactionMatchPointConfig;
    }

    /**
     * Null is accepted and counts as disabled in isServiceEndPointConfigEnabled.
     */
    public void setServiceEndPointConfig(ServiceEndPointConfiguration serviceEndPointConfig) {
        this.serviceEndPointConfig = serviceEndPointConfig;
    }

    private boolean isServiceEndPointConfigEnabled(){
        return (null!=serviceEndPointConfig && serviceEndPointConfig.isEnabled());
    }

}
