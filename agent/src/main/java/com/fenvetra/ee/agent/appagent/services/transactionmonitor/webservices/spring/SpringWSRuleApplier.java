/*
 * Registers bytecode-instrumentation rules that attach interceptors to Spring web service and
 * Spring MVC server entry points, to RestTemplate and WebServiceTemplate client calls, and to two
 * Castor descriptor resolver methods. The constructor binds the interceptor class and fast
 * interceptor instances into the boot registries before any rule can be applied. applyRules sends
 * the server rules and then the client rules through a single BCIRuleApplier, bracketed by
 * startApplyingNewSet and finishApplyingNewSet. A retransform failure is reported through the
 * exception's own sendError and is not rethrown.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchSuperClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AWebserviceRuleApplier;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

public class SpringWSRuleApplier extends AWebserviceRuleApplier
{

    /**
     * Shared with the BCIRuleApplier and returned by getLogger, so rule-application messages and
     * applyRules errors go to the same logger name.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.SpringWSRuleApplier");
    /**
     * Built with the same engine service passed to the superclass; every rule in this class is
     * applied through this one instance.
     */
    private final BCIRuleApplier ruleApplier;

    public SpringWSRuleApplier(IBCIEngineService bciEngineService)
    {
        super(bciEngineService);
        this.ruleApplier = new BCIRuleApplier(logger, bciEngineService);
        //make sure that the interceptors have been bound to the classes...
        InterceptorClassRegistryBoot.bindClass(SpringWSInterceptor.class.getName(), SpringWSInterceptor.class);
        // The injector can be null; in that case the three injector-built interceptors are not
        // bound here, but the Castor interceptor below is still bound because it is created
        // directly.
        ServiceComponent dagger = LifeCycleManager.getInjector();
        if (dagger != null) {
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.springWebServiceClientInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.springRESTClientInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.springWSInterceptorPost2dot0());
        }
        
        // A new CastorClassDescriptorResolverInterceptor instance is bound each time this
        // constructor runs; both Castor rules in applyClientRules name this class.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new CastorClassDescriptorResolverInterceptor());

    }

    /**
     * Server rules go first, then client rules, all within one set. If any applyInterceptor call
     * throws UnableToRetransformException, the remaining rules are not applied and
     * finishApplyingNewSet is not reached.
     */
    public void applyRules()
    {
        try
        {
            this.ruleApplier.startApplyingNewSet();
            this.applyServerRules();
            this.applyClientRules();
            this.ruleApplier.finishApplyingNewSet();
        }
        catch (UnableToRetransformException e)
        {
            // The context string is the runtime simple class name plus ".applyRules()", for
            // example "SpringWSRuleApplier.applyRules()".
            e.sendError(logger, getClass().getSimpleName() + ".applyRules()");
        }

    }

    /**
     * Adds three server-side rules: invokeInternal handled by SpringWSInterceptor, and dispatch
     * and handleInternal both handled by SpringWSInterceptorPost2dot0.
     */
    private void applyServerRules()
    {
        StringMatchBoot classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, SpringWSConstants.SPRING_WS_RECIEVER);
        StringMatchBoot methodNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "invokeInternal");

        // This is the only rule here that uses MatchSuperClassNameFilter instead of
        // MatchClassNameFilter. It targets SpringWSInterceptor, the class bound by name in the
        // constructor.
        MatchSuperClassNameFilter serverFilter = new MatchSuperClassNameFilter(classNameMatcher, methodNameMatcher);
        TransformationRule springWSServerRule = new TransformationRule(serverFilter, SpringWSInterceptor.class);
        this.ruleApplier.applyInterceptor(springWSServerRule);

        //NOTE Server rule on "dispatch", intercepted by the Spring WS 2.0+ interceptor

        StringMatchBoot classNameMatcherNew = new StringMatchBoot(StringMatchBootType.EQUALS, SpringWSConstants.SPRING_WS_RECIEVER_NEW);
        // Exact-name match on SPRING_WS_RECIEVER_NEW and its dispatch method.
        StringMatchBoot methodNameMatcherNew = new StringMatchBoot(StringMatchBootType.EQUALS, "dispatch");

        MatchClassNameFilter serverFilterNew = new MatchClassNameFilter(classNameMatcherNew, methodNameMatcherNew);
        TransformationRule springWSServerRuleNew = new TransformationRule(serverFilterNew, SpringWSInterceptorPost2dot0.class);
        this.ruleApplier.applyInterceptor(springWSServerRuleNew);

        //NOTE Below code is for Spring REST

        StringMatchBoot classNameMatcherRest = new StringMatchBoot(StringMatchBootType.EQUALS, "org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter");
        StringMatchBoot methodNameMatcherRest = new StringMatchBoot(StringMatchBootType.EQUALS, "handleInternal");

        MatchClassNameFilter serverFilterRest = new MatchClassNameFilter(classNameMatcherRest, methodNameMatcherRest);
        // Spring MVC's RequestMappingHandlerAdapter.handleInternal goes to the same
        // SpringWSInterceptorPost2dot0 as the dispatch rule above, so one interceptor class serves
        // both server paths.
        TransformationRule springWSServerRuleRest = new TransformationRule(serverFilterRest, SpringWSInterceptorPost2dot0.class);
        this.ruleApplier.applyInterceptor(springWSServerRuleRest);


    }

    /**
     * Adds five client-side rules: two on the REST template, one on WebServiceTemplate, and two on
     * Castor's descriptor resolver classes.
     */
    private void applyClientRules()
    {

        //spring rest client  - rest template
        StringMatchBoot classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, SpringWSConstants.SPRING_WS_REST_TEMPLATE);
        // Only a method name is given, with no parameter list. The next rule repeats the same
        // class and interceptor for doExecute, so both method names on SPRING_WS_REST_TEMPLATE
        // reach SpringRESTClientInterceptor.
        StringMatchBoot methodNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "execute");
        MatchClassNameFilter clientFilter = new MatchClassNameFilter(classNameMatcher, methodNameMatcher);
        TransformationRule springRESTClientRule = new TransformationRule(clientFilter, SpringRESTClientInterceptor.class);
        this.ruleApplier.applyInterceptor(springRESTClientRule);

        //spring rest client  - rest template
        StringMatchBoot classNameMatcher1 = new StringMatchBoot(StringMatchBootType.EQUALS, SpringWSConstants.SPRING_WS_REST_TEMPLATE);
        StringMatchBoot methodNameMatcher1 = new StringMatchBoot(StringMatchBootType.EQUALS, "doExecute");
        MatchClassNameFilter clientFilter1 = new MatchClassNameFilter(classNameMatcher1, methodNameMatcher1);
        TransformationRule springRESTClientRule1 = new TransformationRule(clientFilter1, SpringRESTClientInterceptor.class);
        this.ruleApplier.applyInterceptor(springRESTClientRule1);

        //spring ws client - web service template.  
        StringMatchBoot wsTemplateClassMatch = new StringMatchBoot(StringMatchBootType.EQUALS, "org.springframework.ws.client.core.WebServiceTemplate");
        // Unlike the REST rules, this one pairs the method name with the parameter list
        // SPRING_WS_CLIENT_METHOD_PARAMS through MethodInfo instead of a bare name matcher.
        MethodInfo wsTemplateMethodInfo = new MethodInfo("marshalSendAndReceive", SpringWSConstants.SPRING_WS_CLIENT_METHOD_PARAMS);
        MatchClassNameFilter wsClientFilter = new MatchClassNameFilter(wsTemplateClassMatch, wsTemplateMethodInfo);

        TransformationRule springWSRule = new TransformationRule(wsClientFilter, SpringWebServiceClientInterceptor.class);
        this.ruleApplier.applyInterceptor(springWSRule);

        /*
         * Castor class descriptor resolver rules
         */

        StringMatchBoot classNameMatcher2 =
                new StringMatchBoot(StringMatchBootType.EQUALS, "org.exolab.castor.xml.util.XMLClassDescriptorResolverImpl$DescriptorCacheImpl");
        // Targets the nested DescriptorCacheImpl class, identified by its binary name with '$',
        // and its addAllDescriptors method with ADD_ALL_DESCRIPTORS_METHOD_PARAMS.
        MethodInfo methodInfo =
                new MethodInfo("addAllDescriptors",
                        SpringWSConstants.ADD_ALL_DESCRIPTORS_METHOD_PARAMS);
        MatchClassNameFilter castorClassDescriptorResolverFilter =
                new MatchClassNameFilter(classNameMatcher2, methodInfo);
        TransformationRule castorClassDescriptorResolverRule =
                new TransformationRule(castorClassDescriptorResolverFilter, CastorClassDescriptorResolverInterceptor.class);
        this.ruleApplier.applyInterceptor(castorClassDescriptorResolverRule);


        StringMatchBoot classNameMatcher3 =
                new StringMatchBoot(StringMatchBootType.EQUALS, "org.exolab.castor.xml.util.XMLClassDescriptorResolverImpl");
        // Second Castor rule, on the outer resolver's setMappingLoader; it uses the same
        // interceptor class as the addAllDescriptors rule.
        MethodInfo methodInfo1 =
                new MethodInfo("setMappingLoader",
                        SpringWSConstants.SET_MAPPING_LOADER_METHOD_PARAMS);
        MatchClassNameFilter castorClassDescriptorResolverFilter1 =
                new MatchClassNameFilter(classNameMatcher3, methodInfo1);
        TransformationRule castorClassDescriptorResolverRule1 =
                new TransformationRule(castorClassDescriptorResolverFilter1, CastorClassDescriptorResolverInterceptor.class);
        this.ruleApplier.applyInterceptor(castorClassDescriptorResolverRule1);
    }

    /**
     * Gives the superclass this class's logger.
     */
    @Override
    protected IADLogger getLogger() {
        return logger;
    }

}
