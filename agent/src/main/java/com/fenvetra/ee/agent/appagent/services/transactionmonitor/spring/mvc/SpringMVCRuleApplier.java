/*
 * Installs and removes bytecode transformation rules that make Spring MVC request handling a
 * transaction entry point. SpringControllerInterceptor covers handleRequest on AbstractController
 * subclasses, on Controller implementations and on dynamically named classes.
 * AnnotatedControllerInterceptor covers RequestMapping methods of Controller-annotated classes,
 * and DispatcherServletInterceptor covers doService and doDispatch on DispatcherServlet and its
 * subclasses. applyRules, update from the detection observable, and instrumentationPropertyChanged
 * all go through the one synchronized applyRulesInternal. Fields carry detection state between
 * those calls, and an enabled service-endpoint or transient BT configuration keeps the rules
 * applied even while detection is off.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.mvc;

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
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.methodfilters.HasSpecifiedAnnotationMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassAnnotationFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchInterfaceFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchSuperClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotServiceBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AEntryPointRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.EntryPointDetectionObservable;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.DispatcherServletInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.instrumentation.DynamicRulesManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndPointConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IInstrumentationPropertyListener;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * Apply rules to Spring MVC.
 */
public class SpringMVCRuleApplier extends AEntryPointRuleApplier implements IInstrumentationPropertyListener, Observer {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.snapshot.SpringMVRuleApplier");

    /**
     * The (HttpServletRequest, HttpServletResponse) parameter list shared by the doService and
     * doDispatch method infos.
     */
    private static final String[] HTTP_SERVLET_REQUEST_PARAMS = {"javax.servlet.http.HttpServletRequest", "javax.servlet.http.HttpServletResponse"};


    //spring 2.0 and 2.5 dispatcher
    public static final String SPRING_MVC_DISPATCHER_SERVLET = "org.springframework.web.servlet.DispatcherServlet";
    public static final String DO_SERVICE_METHOD = "doService";
    public static final String DO_DISPATCH_METHOD = "doDispatch";
    /**
     * Matches void doService(HttpServletRequest, HttpServletResponse); this static instance and
     * the doDispatch one are reused in every pass.
     */
    private static final MethodInfo DO_SERVICE_METHOD_INFO = new MethodInfo(DO_SERVICE_METHOD, "void", HTTP_SERVLET_REQUEST_PARAMS);
    private static final MethodInfo DO_DISPATCH_METHOD_INFO = new MethodInfo(DO_DISPATCH_METHOD, "void", HTTP_SERVLET_REQUEST_PARAMS);


    //Spring MVC 2.0 entry points
    public static final String SPRING_MVC_ABSTRACT_CONTROLLER = "org.springframework.web.servlet.mvc.AbstractController";
    public static final String SPRING_MVC_CONTROLLER_INTERFACE = "org.springframework.web.servlet.mvc.Controller";


    //Spring 2.5 MVC entry points. All methods annotated with RequestMapping
    public static final String SPRING_MVC_CONTROLLER_ANNOTATION = "org.springframework.stereotype.Controller";
    public static final String SPRING_MVC_REQUEST_METHOD_ANNOTATION = "org.springframework.web.bind.annotation.RequestMapping";


    public static final String HANDLE_REQUEST_METHOD_NAME = "handleRequest";
    public static final String HTTP_SERVLET_REQUEST_PARAM = "javax.servlet.http.HttpServletRequest";
    public static final String HTTP_SERVLET_RESPONSE_PARAM = "javax.servlet.http.HttpServletResponse";
    /**
     * Built with only a name and return type; the static block adds its two parameters.
     */
    public static final MethodInfo HANDLE_REQUEST_METHOD_INFO = new MethodInfo(HANDLE_REQUEST_METHOD_NAME, "org.springframework.web.servlet.ModelAndView");



    public static final String REQUEST_MAPPING_ANNOTATION = "org.springframework.web.bind.annotation.RequestMapping";
    /**
     * The same annotation as REQUEST_MAPPING_ANNOTATION, in JVM type-descriptor form.
     */
    public static final String REQUEST_MAPPING_ANNOTATION_DESC = "Lorg/springframework/web/bind/annotation/RequestMapping;";

    private IBCIEngineService bciEngine;
    /**
     * The latest detection flag, from the observable at construction or from update.
     */
    private boolean detectionEnabled;
    /**
     * The enabled flag of the last pass that got past the first check in applyRulesInternal.
     */
    private boolean stateWhenRulesWereApplied;
    /**
     * Becomes true once a pass reaches finishApplyingNewSet; it decides whether later passes start
     * a new set or modify the current one.
     */
    private boolean beanRulesApplied;
    private final BCIRuleApplier ruleApplier;
    /**
     * Names are only ever added, so each enabled pass reapplies rules for every name received so
     * far.
     */
    private final Set<String> dynamicSpringClassNames;
    /**
     * Volatile references set through the setters; setting one does not rerun applyRulesInternal,
     * and the value is read on the next pass.
     */
    private volatile ServiceEndPointConfiguration serviceEndPointConfig;
    private volatile TransactionMatchPointConfig transactionMatchPointConfig;


    static{
        // Runs at class initialisation after the field initialiser above, completing the match as
        // ModelAndView handleRequest(HttpServletRequest, HttpServletResponse).
        HANDLE_REQUEST_METHOD_INFO.addParam(HTTP_SERVLET_REQUEST_PARAM);
        HANDLE_REQUEST_METHOD_INFO.addParam(HTTP_SERVLET_RESPONSE_PARAM);
    }

    public SpringMVCRuleApplier(DynamicRulesManager dynamicRulesManager,
                                IBCIEngineService bciEngineService, EntryPointDetectionObservable observable) {

        // Must be assigned before ruleApplier is built from it below.
        this.bciEngine = bciEngineService;

        //bind the interceptors to the interceptor registry
        bindInterceptors();

        //listen for dynamically defined Spring bean classes
        dynamicRulesManager.addListener("dynamic-spring-bean-classes", this);
        ruleApplier = new BCIRuleApplier(logger, bciEngine);
        dynamicSpringClassNames = new HashSet<String>();
        observable.addObserver(this);
        // Rules are not applied here; the first pass happens on applyRules or on an observable
        // notification.
        detectionEnabled = !observable.isDetectionDisabled();

    }

    @Override
    public void init(IServiceConfig serviceConfig, IConfigManager configManager) {
    }

    @Override
    public void start(DynamicRulesManager dynamicRulesManager, IBCIEngineService bciEngine, ITransactionSnapshotServiceBase snapshotService,
                      TransactionMatchPointConfig matchPointConfig, ServiceEndPointConfiguration serviceEndPointConfig) {
    }

    @Override
    public void applyRules() {
        // Passes false for new dynamic classes, so a repeat call with unchanged detection returns
        // early unless a service-endpoint or transient BT config is enabled.
        applyRulesInternal(detectionEnabled, false);
    }

    /**
     * Bind interceptor classes and the fast interceptor instance to the registries.
     */
    private void bindInterceptors() {
        //these register the interceptors to the interceptor registry
        InterceptorClassRegistryBoot.bindClass(SpringControllerInterceptor.class.getName(), SpringControllerInterceptor.class);
        // Both controller interceptors are registered under their fully qualified class names, the
        // same classes the rules below reference.
        InterceptorClassRegistryBoot.bindClass(AnnotatedControllerInterceptor.class.getName(), AnnotatedControllerInterceptor.class);
        // bind the fast interceptor singleton instance
        ServiceComponent dagger = LifeCycleManager.getInjector();
        // The fast DispatcherServlet interceptor instance is bound only when LifeCycleManager
        // already has an injector; otherwise only the class bindings above exist.
        if (dagger != null) {
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.getDispatchServletInterceptor());
        }
    }

    /**
     * Method to apply rules for Spring MVC controllers.
     */
    private synchronized void applyRulesInternal(boolean enabled, boolean newDynamicClassesDefined) {
        // Skips the pass when the flag equals the last applied one, no new dynamic classes arrive
        // while enabled, and neither config is enabled. For example, the first applyRules(true)
        // passes because the stored flag starts false, and a second applyRules(true) returns here.
        if (enabled == stateWhenRulesWereApplied && !(enabled && newDynamicClassesDefined)
                && !isServiceEndPointConfigEnabled() && !isTransientBTConfigEnabled()
        ){
            return;
        }

        // Recorded before the no-op check below, so a later call with the same flag returns at the
        // first check even if this pass does nothing.
        stateWhenRulesWereApplied = enabled;

        // When disabling with no current rules and no config enabled there is nothing to remove,
        // e.g. when detection is reported off before any rules were applied.
        if (!enabled && ruleApplier.getCurrentTransformationRules().size() == 0 &&
                !isServiceEndPointConfigEnabled() && !isTransientBTConfigEnabled()) {
            //nothing to do
            return;
        }

        try {
            // The first pass that gets here opens a new rule set; later passes call
            // startModifyingCurrentSet instead.
            if (!beanRulesApplied) {
                ruleApplier.startApplyingNewSet();
            } else {
                ruleApplier.startModifyingCurrentSet();
            }

            //if we don't apply the rules, we remove the current transformation rules
            if (!enabled && !isServiceEndPointConfigEnabled() && !isTransientBTConfigEnabled()) {
                // The current rule list is emptied before finishApplyingNewSet, so the finished
                // set carries no Spring MVC rules.
                ruleApplier.getCurrentTransformationRules().clear();
                logger.info("Removing Spring MVC rules , Spring Bean Auto Discovery is not enabled");
            } else {
                logger.info("Applying Spring MVC rules , Spring Bean Auto Discovery is enabled");
                //apply rules for spring 2.0 Web controller
                applyRulesForSpring20Controller();
                //apply rules for spring 2.5 Web controller
                applyRulesForSpring25Controller();
                //apply rules for dynamically defined Spring bean classes
                applyRulesForDynamicSpringClasses();
            }

            // Set before finishApplyingNewSet, so it stays true even when finishing throws.
            beanRulesApplied = true;
            ruleApplier.finishApplyingNewSet();
        } catch (UnableToRetransformException e) {
            // Retransformation failures are reported through sendError and not rethrown; since the
            // flag is already stored, the same flag will not retry unless a config is enabled or
            // new dynamic classes arrive.
            e.sendError(logger, this.getClass().getSimpleName() + ".applyRulesInternal()");
        }
    }

    private void applyRulesForDynamicSpringClasses() {
        for (String springClassName : dynamicSpringClassNames) {
            logger.info("Applying spring rule for:"+springClassName);
            // Each dynamic name gets an exact class-name match on handleRequest and is intercepted
            // the same way as Spring 2.0 controllers.
            MatchClassNameFilter springFilter = new MatchClassNameFilter(springClassName, HANDLE_REQUEST_METHOD_INFO);
            TransformationRule springRule = new TransformationRule(springFilter, SpringControllerInterceptor.class);
            ruleApplier.applyInterceptor(springRule);
        }
    }

    private void applyRulesForSpring25Controller() {
        HasSpecifiedAnnotationMethodFilter methodAnnotationFilter = new HasSpecifiedAnnotationMethodFilter(REQUEST_MAPPING_ANNOTATION);
        // A class must carry the Controller annotation, and within it only methods annotated with
        // RequestMapping are matched.
        MatchClassAnnotationFilter classAnnotationFilter = new MatchClassAnnotationFilter(SPRING_MVC_CONTROLLER_ANNOTATION, methodAnnotationFilter);
        TransformationRule classAnnotationRule = new TransformationRule(classAnnotationFilter, AnnotatedControllerInterceptor.class);
        ruleApplier.applyInterceptor(classAnnotationRule);

        // Dispatcher rules are added in this step, so they are present whenever the
        // annotated-controller rules are.
        applyDispatcherServletRules(ruleApplier);
    }

    /**
     * Apply rules for Spring 2.0 Controller
     */
    private void applyRulesForSpring20Controller() {
        // Matches handleRequest on classes whose superclass name is AbstractController.
        MatchSuperClassNameFilter extendsServletMatchFilter =
                new MatchSuperClassNameFilter(SPRING_MVC_ABSTRACT_CONTROLLER, HANDLE_REQUEST_METHOD_INFO);

        TransformationRule extendsServletRule =
                new TransformationRule(extendsServletMatchFilter, SpringControllerInterceptor.class);

        //this mapped to a dynamic property
        extendsServletRule.setDynamicProperty("dynamic-spring-bean-classes");
        ruleApplier.applyInterceptor(extendsServletRule);

        // Matches handleRequest on classes implementing the Controller interface.
        MatchInterfaceFilter intfFilter = new MatchInterfaceFilter(SPRING_MVC_CONTROLLER_INTERFACE, HANDLE_REQUEST_METHOD_INFO);
        TransformationRule intfRule = new TransformationRule(intfFilter, SpringControllerInterceptor.class);

        //this mapped to a dynamic property
        intfRule.setDynamicProperty("dynamic-spring-bean-classes");
        ruleApplier.applyInterceptor(intfRule);
    }

    private void applyDispatcherServletRules(BCIRuleApplier ruleApplier) {
        List<MethodInfo> servletMethods = new ArrayList<MethodInfo>(2);
        servletMethods.add(DO_SERVICE_METHOD_INFO);
        servletMethods.add(DO_DISPATCH_METHOD_INFO);
        // One filter lists both doService and doDispatch; this rule targets subclasses of
        // DispatcherServlet, and the next rule matches DispatcherServlet by its own name.
        MatchSuperClassNameFilter extendsSpringDispatcherFilter = new MatchSuperClassNameFilter(SPRING_MVC_DISPATCHER_SERVLET, servletMethods);
        TransformationRule extendsSpringDispatcherRule = new TransformationRule(extendsSpringDispatcherFilter, DispatcherServletInterceptor.class);
        ruleApplier.applyInterceptor(extendsSpringDispatcherRule);


        MatchClassNameFilter dispatcherFilter = new MatchClassNameFilter(SPRING_MVC_DISPATCHER_SERVLET, servletMethods);
        TransformationRule dispatcherRule = new TransformationRule(dispatcherFilter, DispatcherServletInterceptor.class);
        ruleApplier.applyInterceptor(dispatcherRule);
    }


    /**
     * Calls for other property names, and null or empty sets, are ignored. New names are always
     * stored, but they cause instrumentation only if the last applied flag was true or a config is
     * enabled; for example, names arriving while detection is off wait for the next enabled pass.
     */
    public synchronized void instrumentationPropertyChanged(String propertyName, Set<String> springClassNames) {
        if (propertyName.equals("dynamic-spring-bean-classes") &&
                springClassNames != null && springClassNames.size() > 0) {
            dynamicSpringClassNames.addAll(springClassNames);

            // Holds this object's monitor already, so the synchronized applyRulesInternal
            // re-enters it; the stored flag is passed so that detection state does not change.
            applyRulesInternal(stateWhenRulesWereApplied, true);
        }
    }


    /**
     * Receives notification from the observed detector whether detection is disabled.
     */
    @Override
    public void update(Observable observable, Object notifyObject) {
        // the notification object tells whether detection is disabled;
        // rules are applied or removed accordingly.
        try {
            // The notification is read as "detection disabled" and negated; a null or non-Boolean
            // argument throws and is logged below, not propagated to the observable.
            detectionEnabled = !((Boolean) notifyObject).booleanValue();
            applyRulesInternal(detectionEnabled, false);
        } catch (Throwable t) {
            logger.error(t.toString(), t);
        }
    }

    public TransactionMatchPointConfig getTransactionMatchPointConfig() {
        return transactionMatchPointConfig;
    }

    /**
     * Takes effect on the next applyRulesInternal pass; it does not by itself apply or remove
     * rules.
     */
    public void setTransactionMatchPointConfig(TransactionMatchPointConfig transactionMatchPointConfig) {
        this.transactionMatchPointConfig = transactionMatchPointConfig;
    }

    public ServiceEndPointConfiguration getServiceEndPointConfig() {
        return serviceEndPointConfig;
    }

    public void setServiceEndPointConfig(ServiceEndPointConfiguration serviceEndPointConfig) {
        this.serviceEndPointConfig = serviceEndPointConfig;
    }

    private boolean isServiceEndPointConfigEnabled() {
        // A null configuration counts as disabled.
        return null != serviceEndPointConfig && serviceEndPointConfig.isEnabled();
    }

}
