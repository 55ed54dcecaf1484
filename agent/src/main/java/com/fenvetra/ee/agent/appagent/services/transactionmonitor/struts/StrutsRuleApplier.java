/*
 * Installs bytecode interception rules that mark Struts 1.x and Struts 2.x request handling as
 * transaction entry points. start() must run before applyRules(). start() stores the snapshot
 * service and configs, creates one BCIRuleApplier per rule group, and registers the interceptor
 * classes and instances that the rules name. applyRules() installs every group only when
 * transaction match points, service endpoints or transient business transactions are enabled. Each
 * group has its own startApplyingNewSet/finishApplyingNewSet bracket and its own catch, so a
 * retransform failure in one group is reported and the groups after it still run.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.struts;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchInterfaceFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchSuperClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotServiceBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AEntryPointRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.DispatcherServletInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.instrumentation.DynamicRulesManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndPointConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.struts.webworks.ActionInvocationInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StrutsRuleApplier extends AEntryPointRuleApplier {
    private static final IADLogger logger = ADLoggerFactory
            .getLogger("com.fenvetra.StrutsRuleApplier");
    protected static final String STRUTS_EXECUTE_ACTION_CLASS_NAME = "org.apache.struts.chain.commands.servlet.ExecuteAction";
    protected static final String STRUTS_REQUEST_PROCESSOR_CLASS_NAME = "org.apache.struts.action.RequestProcessor";
    protected static final String STRUTS_2_ACTION_INVOCATION_CLASS_NAME = "com.opensymphony.xwork2.DefaultActionInvocation";

    protected static final String STRUTS_2_DISPATCHER_CLASS_NAME = "org.apache.struts2.dispatcher.Dispatcher";

    protected static final String STRUTS_2_ACTION_PROXY_CLASS_NAME = "org.apache.struts2.impl.StrutsActionProxy";
    /**
     * Struts 2.5 and later moved StrutsActionProxy to this package, so addStrutsProxyRule targets
     * both this name and the one above.
     */
    protected static final String STRUTS_2_ACTION_PROXY_CLASS_NAME_2_5_PLUS = "org.apache.struts2.factory.StrutsActionProxy";
    /**
     * Matched as an interface, so the execute method of every class implementing Result is
     * intercepted, not one fixed class.
     */
    protected static final String STRUTS_2_RESULT_INTERFACE_NAME = "com.opensymphony.xwork2.Result";

    protected static final String STRUTS_EXECUTE_ACTION_CLASS_NAME_DESC = "Struts 1.x Execute Action";
    protected static final String STRUTS_REQUEST_PROCESSOR_CLASS_NAME_DESC = "Struts 1.x Request Processor";
    protected static final String STRUTS_2_ACTION_INVOCATION_CLASS_NAME_DESC = "Struts 2.x Action Invoker";
    /**
     * Shared method name for the Struts 1 ExecuteAction rule, the Struts 2 proxy rule and the
     * Result rule.
     */
    protected static final String EXECUTE_METHOD_NAME = "execute";
    protected static final String INVOKE_ACTION_METHOD = "invokeAction";

    protected static final String SERVICE_ACTION = "serviceAction";
    /**
     * Passed as the return type string in MethodInfo signatures for the proxy and dispatcher
     * rules.
     */
    protected static final String VOID = "void";

    protected static final String ACTION_MAPPING = "org.apache.struts2.dispatcher.mapper.ActionMapping";

    protected static final String PROCESS_ACTION_PERFORM_METHOD = "processActionPerform";

    protected static final String ACTION_FORWARD_RETURN_TYPE = "org.apache.struts.action.ActionForward";
    protected static final String ACTION_MAPPING_PARAM = "org.apache.struts.action.ActionMapping";
    protected static final String ACTION_FORM_PARAM = "org.apache.struts.action.ActionForm";
    protected static final String HTTP_SERVLET_REQUEST_PARAM = "javax.servlet.http.HttpServletRequest";
    protected static final String HTTP_SERVLET_RESPONSE_PARAM = "javax.servlet.http.HttpServletResponse";
    protected static final String SERVLET_CONTEXT = "javax.servlet.ServletContext";

    /**
     * Full Struts 1 Action signature, ActionForward execute(ActionMapping, ActionForm,
     * HttpServletRequest, HttpServletResponse), built once at class load; the static block adds
     * the parameters in that order.
     */
    protected static final MethodInfo EXECUTE_METHOD_INFO;
    static {
        EXECUTE_METHOD_INFO = new MethodInfo(EXECUTE_METHOD_NAME,
                ACTION_FORWARD_RETURN_TYPE);
        EXECUTE_METHOD_INFO.addParam(ACTION_MAPPING_PARAM);
        EXECUTE_METHOD_INFO.addParam(ACTION_FORM_PARAM);
        EXECUTE_METHOD_INFO.addParam(HTTP_SERVLET_REQUEST_PARAM);
        EXECUTE_METHOD_INFO.addParam(HTTP_SERVLET_RESPONSE_PARAM);
    }

    /**
     * Set in start() and dereferenced by addStrutsActionIdentificationRule, so applyRules() before
     * start() fails with a NullPointerException.
     */
    private ITransactionSnapshotServiceBase snapshotService;

    /**
     * Volatile because the setters can replace these configs while applyRules() reads them; a
     * replaced config takes effect on the next applyRules() call.
     */
    private volatile TransactionMatchPointConfig transactionMatchPointConfig;
    private volatile ServiceEndPointConfiguration serviceEndPointConfig;

    /**
     * One applier per rule group, so each group is opened and finished as its own set and a
     * failure in one group leaves the other groups' sets alone.
     */
    private BCIRuleApplier strutsProxyRuleApplier;
    private BCIRuleApplier strutsResultRuleApplier;

    private BCIRuleApplier strutsDispatcherRuleApplier;

    private BCIRuleApplier strutsActionRuleApplier;
    private BCIRuleApplier strutsRequestProcessorRuleApplier;

    private BCIRuleApplier struts2RuleApplier;

    /**
     * The no-argument constructor lets the Dagger factory build the instance; all working state
     * arrives later through start().
     */
    @Inject
    public StrutsRuleApplier() {
    }

    /**
     * Does nothing; the configuration this class uses arrives through start() instead.
     */
    @Override
    public void init(IServiceConfig serviceConfig, IConfigManager configManager) {
    }

    @Override
    public void start(DynamicRulesManager dynamicRulesManager, IBCIEngineService bciEngine,
                      ITransactionSnapshotServiceBase snapshotService,
                      TransactionMatchPointConfig matchPointConfig,
                      ServiceEndPointConfiguration serviceEndPointConfig) {
        this.snapshotService = snapshotService;
        this.transactionMatchPointConfig = matchPointConfig;
        this.serviceEndPointConfig = serviceEndPointConfig;
        // All six appliers share the same logger and BCI engine and differ only in the rule set
        // each one manages.
        this.strutsActionRuleApplier = new BCIRuleApplier(logger, bciEngine);
        this.struts2RuleApplier = new BCIRuleApplier(logger, bciEngine);
        this.strutsDispatcherRuleApplier = new BCIRuleApplier(logger, bciEngine);
        this.strutsProxyRuleApplier = new BCIRuleApplier(logger, bciEngine);
        this.strutsRequestProcessorRuleApplier = new BCIRuleApplier(logger, bciEngine);
        this.strutsResultRuleApplier = new BCIRuleApplier(logger, bciEngine);
        // Binds each interceptor class under its fully qualified name, which is the key that
        // TransformationRules built from these classes refer to.
        InterceptorClassRegistryBoot.bindClass(StrutsActionInterceptor.class.getName(), StrutsActionInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(ActionInvocationInterceptor.class.getName(), ActionInvocationInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(StrutsActionProxyInterceptor.class.getName(), StrutsActionProxyInterceptor.class);
        // StrutsResultInterceptor is bound as a ready-made fast-interceptor instance rather than
        // as a class.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new StrutsResultInterceptor());
        ServiceComponent dagger = LifeCycleManager.getInjector();
        // With no injector available, the dispatcher interceptor instance is not bound; start()
        // still completes normally.
        if (null != dagger) {
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.getDispatchServletInterceptor());
        }
    }

    /**
     * The same order runs on every call: Struts 1 action and request processor rules, the Struts 2
     * invocation rule, snapshot class mappings, then the Struts 2 dispatcher, proxy and result
     * rules.
     */
    @Override
    public void applyRules() {
        // transactionMatchPointConfig is dereferenced without a null check, so it must be
        // non-null; the other two checks are null-safe. Example: with match points disabled and
        // service endpoints enabled, all seven steps still run.
        if (transactionMatchPointConfig.isEnabled()
                || isServiceEndPointConfigEnabled()
                || isTransientBTConfigEnabled()) {
            applyStrutsActionRule();
            applyStrutsRequestProcessorRule();
            applyStruts2Rule();
            // Registers snapshot class mappings only; it installs no bytecode rule and has no
            // try/catch around it.
            addStrutsActionIdentificationRule();
            addStrutsDispatcherRule();
            addStrutsProxyRule();
            addStrutsResultRule();
        }
    }

    /**
     * Only swaps the config; rules already installed stay as they are until applyRules() runs
     * again.
     */
    public void setTransactionMatchPointConfig(TransactionMatchPointConfig transactionMatchPointConfig) {
        this.transactionMatchPointConfig = transactionMatchPointConfig;
    }

    public void setServiceEndPointConfig(ServiceEndPointConfiguration serviceEndPointConfig) {
        this.serviceEndPointConfig = serviceEndPointConfig;
    }

    private void addStrutsProxyRule() {
        try {
            this.strutsProxyRuleApplier.startApplyingNewSet();
            // One no-argument execute signature is shared by both filters, so both proxy package
            // names are matched on exactly the same method.
            MethodInfo proxyActionExcuteMethodInfo = new MethodInfo(EXECUTE_METHOD_NAME, VOID, new String[]{});
            MatchClassNameFilter strutsActionFilter = new MatchClassNameFilter(
                    STRUTS_2_ACTION_PROXY_CLASS_NAME, proxyActionExcuteMethodInfo);
            TransformationRule strutsActionRule = new TransformationRule(strutsActionFilter,
                    StrutsActionProxyInterceptor.class);
            this.strutsProxyRuleApplier.applyInterceptor(strutsActionRule);
            MatchClassNameFilter strutsProxyFilter25 = new MatchClassNameFilter(
                    STRUTS_2_ACTION_PROXY_CLASS_NAME_2_5_PLUS, proxyActionExcuteMethodInfo);
            TransformationRule strutsProxyRule25 = new TransformationRule(strutsProxyFilter25,
                    StrutsActionProxyInterceptor.class);
            this.strutsProxyRuleApplier.applyInterceptor(strutsProxyRule25);
            // Closes the set opened above; if applyInterceptor throws, control jumps to the catch
            // and this line is not reached.
            this.strutsProxyRuleApplier.finishApplyingNewSet();
        } catch (UnableToRetransformException e) {
            // The error is reported with the class's simple name plus the method name, so the log
            // shows which rule group failed.
            e.sendError(logger, getClass().getSimpleName()
                    + ".addStrutsProxyRule()");
        }
    }

    /**
     * The name filter here matches any method named exactly execute, whatever its parameters, on
     * classes implementing Result; the proxy rule, by contrast, pins a no-argument signature.
     */
    private void addStrutsResultRule() {
        try {
            this.strutsResultRuleApplier.startApplyingNewSet();
            MatchInterfaceFilter strutsResultFilter = new MatchInterfaceFilter(
                    STRUTS_2_RESULT_INTERFACE_NAME, new StringMatchBoot(
                    StringMatchBootType.EQUALS, EXECUTE_METHOD_NAME));
            TransformationRule strutsResultRule = new TransformationRule(strutsResultFilter,
                    StrutsResultInterceptor.class);
            this.strutsResultRuleApplier.applyInterceptor(strutsResultRule);
            this.strutsResultRuleApplier.finishApplyingNewSet();
        } catch (UnableToRetransformException e) {
            e.sendError(logger, getClass().getSimpleName()
                    + ".addStrutsResultRule()");
        }
    }

    private void addStrutsDispatcherRule() {
        try {
            this.strutsDispatcherRuleApplier.startApplyingNewSet();
            // Reuses DispatcherServletInterceptor, whose instance start() binds from the injector,
            // for Dispatcher.serviceAction(HttpServletRequest, HttpServletResponse,
            // ServletContext, ActionMapping).
            TransformationRule strutsDispatcherRule = new TransformationRule(
                    new MatchClassNameFilter(STRUTS_2_DISPATCHER_CLASS_NAME, new MethodInfo(SERVICE_ACTION, VOID,
                            new String[]{HTTP_SERVLET_REQUEST_PARAM,
                                    HTTP_SERVLET_RESPONSE_PARAM, SERVLET_CONTEXT, ACTION_MAPPING})),
                    DispatcherServletInterceptor.class);
            this.strutsDispatcherRuleApplier.applyInterceptor(strutsDispatcherRule);
            // serviceAction is matched both with and without the ServletContext parameter
            TransformationRule strutsDispatcherRulev2 = new TransformationRule(
                    new MatchClassNameFilter(STRUTS_2_DISPATCHER_CLASS_NAME, new MethodInfo(SERVICE_ACTION, VOID,
                            new String[]{HTTP_SERVLET_REQUEST_PARAM,
                                    HTTP_SERVLET_RESPONSE_PARAM, ACTION_MAPPING})),
                    DispatcherServletInterceptor.class);
            this.strutsDispatcherRuleApplier.applyInterceptor(strutsDispatcherRulev2);
            // Both serviceAction signatures go into one set, so either variant present in the
            // loaded Dispatcher is intercepted.
            this.strutsDispatcherRuleApplier.finishApplyingNewSet();
        } catch (UnableToRetransformException e) {
            e.sendError(logger, getClass().getSimpleName()
                    + ".addStrutsDispatcherRule()");
        }
    }

    /**
     * Targets the Struts 1 chain command ExecuteAction and matches any method named exactly
     * execute in that one class.
     */
    private void applyStrutsActionRule() {
        try {
            this.strutsActionRuleApplier.startApplyingNewSet();
            MatchClassNameFilter strutsActionFilter = new MatchClassNameFilter(
                    STRUTS_EXECUTE_ACTION_CLASS_NAME, new StringMatchBoot(
                    StringMatchBootType.EQUALS, EXECUTE_METHOD_NAME));
            TransformationRule strutsActionRule = new TransformationRule(strutsActionFilter,
                    StrutsActionInterceptor.class);
            this.strutsActionRuleApplier.applyInterceptor(strutsActionRule);
            this.strutsActionRuleApplier.finishApplyingNewSet();
        } catch (UnableToRetransformException e) {
            e.sendError(logger, getClass().getSimpleName()
                    + ".applyStrutsActionRule()");
        }
    }

    private void applyStrutsRequestProcessorRule() {
        try {
            this.strutsRequestProcessorRuleApplier.startApplyingNewSet();
            // The first rule covers RequestProcessor itself by exact class name; both rules in
            // this set use StrutsActionInterceptor.
            MatchClassNameFilter strutsActionFilter = new MatchClassNameFilter(
                    STRUTS_REQUEST_PROCESSOR_CLASS_NAME, new StringMatchBoot(
                    StringMatchBootType.EQUALS,
                    PROCESS_ACTION_PERFORM_METHOD));
            TransformationRule strutsActionRule = new TransformationRule(strutsActionFilter,
                    StrutsActionInterceptor.class);
            this.strutsRequestProcessorRuleApplier.applyInterceptor(strutsActionRule);
            // Custom request processors subclass org.apache.struts.action.RequestProcessor and may
            // override processActionPerform without calling super, so the subclasses are intercepted too.
            MatchSuperClassNameFilter customRequestProcessorFilter = new MatchSuperClassNameFilter(
                    STRUTS_REQUEST_PROCESSOR_CLASS_NAME, new StringMatchBoot(
                    StringMatchBootType.EQUALS,
                    PROCESS_ACTION_PERFORM_METHOD));
            TransformationRule customRequestProcessorRule = new TransformationRule(customRequestProcessorFilter,
                    StrutsActionInterceptor.class);
            this.strutsRequestProcessorRuleApplier.applyInterceptor(customRequestProcessorRule);
            this.strutsRequestProcessorRuleApplier.finishApplyingNewSet();
        } catch (UnableToRetransformException e) {
            e.sendError(logger, getClass().getSimpleName()
                    + ".applyStrutsRequestProcessorRule()");
        }
    }

    /**
     * Targets DefaultActionInvocation.invokeAction by name only, so every overload of invokeAction
     * on that class is intercepted by ActionInvocationInterceptor.
     */
    private void applyStruts2Rule() {
        try {
            this.struts2RuleApplier.startApplyingNewSet();
            MatchClassNameFilter struts2Filter = new MatchClassNameFilter(
                    STRUTS_2_ACTION_INVOCATION_CLASS_NAME, new StringMatchBoot(
                    StringMatchBootType.EQUALS, INVOKE_ACTION_METHOD));
            TransformationRule struts2Rule = new TransformationRule(struts2Filter,
                    ActionInvocationInterceptor.class);
            this.struts2RuleApplier.applyInterceptor(struts2Rule);
            this.struts2RuleApplier.finishApplyingNewSet();
        } catch (UnableToRetransformException e) {
            e.sendError(logger, getClass().getSimpleName()
                    + ".applyStruts2Rule()");
        }
    }

    /**
     * Maps each of the three entry classes to CallType.POJO with a readable description, giving
     * snapshots a label for calls through them.
     */
    private void addStrutsActionIdentificationRule() {
        snapshotService.addClassMapping(
                STRUTS_EXECUTE_ACTION_CLASS_NAME,
                CallType.POJO, STRUTS_EXECUTE_ACTION_CLASS_NAME_DESC);
        snapshotService.addClassMapping(
                STRUTS_REQUEST_PROCESSOR_CLASS_NAME,
                CallType.POJO, STRUTS_REQUEST_PROCESSOR_CLASS_NAME_DESC);
        snapshotService.addClassMapping(
                STRUTS_2_ACTION_INVOCATION_CLASS_NAME,
                CallType.POJO, STRUTS_2_ACTION_INVOCATION_CLASS_NAME_DESC);
    }

    /**
     * Returns false when start() or the setter supplied null, so a missing service endpoint config
     * counts as disabled.
     */
    private boolean isServiceEndPointConfigEnabled() {
        return null != serviceEndPointConfig
                && serviceEndPointConfig.isEnabled();
    }

}
