/*
 * Turns custom-call definitions into bytecode transformation rules on the supplied BCI engine. The
 * constructor registers CustomCallInterceptor and AsyncCustomCallInterceptor in
 * InterceptorClassRegistryBoot under their class names. applyRules then walks the definitions,
 * builds a class-and-method filter for each match type, and registers a TransformationRule that
 * ties the filter to the sync or the async interceptor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.custom;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassAnnotationFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchInterfaceFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchSuperClassNameFilter;
import com.fenvetra.ee.agent.util.io.Console;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.List;

public class CustomCallRuleApplier {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.CustomCallRuleApplier");

    /**
     * The engine whose transformation rule engine receives every rule built here.
     */
    private IBCIEngineService bciEngine;

    /**
     * Binding happens here, before applyRules registers any rule that names these interceptor
     * classes.
     */
    public CustomCallRuleApplier(IBCIEngineService bciEngine){
        this.bciEngine = bciEngine;
        InterceptorClassRegistryBoot.bindClass(CustomCallInterceptor.class.getName(), CustomCallInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(AsyncCustomCallInterceptor.class.getName(), AsyncCustomCallInterceptor.class);
    }


    /**
     * Definitions are applied in list order. A definition with a null match type makes the enum
     * switch throw NullPointerException, and the definitions after it are not applied.
     */
    public void applyRules(List<CustomCallMarkerData> customCalls) {
        for(CustomCallMarkerData customCall : customCalls) {
            applyInterceptor(customCall);
        }
    }

    /**
     * Each match type selects the filter that interprets className, and the method name is always
     * matched with EQUALS, so a definition for "send" does not instrument "sendAll". A match type
     * not listed in the switch registers no rule and logs nothing beyond the debug line.
     */
    private void applyInterceptor(CustomCallMarkerData matchRule){
        POJOMatchType matchType = matchRule.getMatchType();
        String className = matchRule.getClassName();
        String methodName = matchRule.getMethodName();

        if (logger.isDebugEnabled()) {
            logger.debug("applying interceptor for match type [" + matchType + "]");
        }

        switch (matchType)
        {
            case MATCHES_CLASS:
                MatchClassNameFilter matchClassNameFilter = new MatchClassNameFilter(className, new
                        StringMatchBoot(StringMatchBootType.EQUALS, methodName));
                // Only the class-name rule is also printed to the console.
                Console.out().println("Class Name Rule for -" + className + "-method name" + methodName);
                addRule(matchClassNameFilter, matchRule.isAsync());
                break;
            case IMPLEMENTS_INTERFACE:
                MatchInterfaceFilter matchIntfFilter = new MatchInterfaceFilter(className, new
                        StringMatchBoot(StringMatchBootType.EQUALS, methodName));
                addRule(matchIntfFilter, matchRule.isAsync());
                break;
            case INHERITS_FROM_CLASS:
                MatchSuperClassNameFilter matchSuperClassNameFilter = new MatchSuperClassNameFilter(className, new
                        StringMatchBoot(StringMatchBootType.EQUALS, methodName));
                addRule(matchSuperClassNameFilter, matchRule.isAsync());
                break;
            case HAS_CLASS_ANNOTATION:
                MatchClassAnnotationFilter matchClassAnnotationFilter = new MatchClassAnnotationFilter(className, new
                        StringMatchBoot(StringMatchBootType.EQUALS, methodName));
                addRule(matchClassAnnotationFilter, matchRule.isAsync());
                break;
        }
    }

    /**
     * Registration errors are logged and swallowed rule by rule, so one failing rule does not stop
     * the rest. The async flag alone decides which interceptor class the rule carries.
     */
    private void addRule(ClassMethodFilter classMethodFilter, boolean async) {
        if(async){
            TransformationRule rule = new TransformationRule(classMethodFilter, AsyncCustomCallInterceptor.class);
            try {
                bciEngine.geTransformationRuleEngine().registerTransformationRule(rule);
            } catch (Throwable e) {
                logger.warn("Error adding async Custom Call", e);
            }
        } else{
            TransformationRule rule = new TransformationRule(classMethodFilter, CustomCallInterceptor.class);
            try {
                bciEngine.geTransformationRuleEngine().registerTransformationRule(rule);
            } catch (Throwable e) {
                logger.warn("Error adding Custom Call", e);
            }

        }
    }
}
