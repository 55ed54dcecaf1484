/*
 * Logs selected data from instrumented method calls when a call matches the conditions configured
 * for a rule. parse turns an XML config element into a DebugInterceptorContext holding a name, a
 * stack-trace flag, a list of "data" gatherer configs and the "match-condition" entries. At method
 * end, the context registered for the call's transformation id is fetched from the BCI engine
 * service. It is tested against the invocation, and on a match its data is written to the log at
 * info level. The begin hook does no work, so all matching and logging happens once the method has
 * returned or thrown.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.appdynamics.org.w3c.dom.Element;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ATransformationRuleContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.InstrumentationPointUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityUtil;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.thread.ThreadUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataMatchCondition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.transactiondefinition.config.xml.ParserUtilHelper;
import com.fenvetra.ee.util.collections.EqualsUtil;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.xml.XMLParseUtility;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Debug interceptor, prints data to the log
 */
@Singleton
public class DebugInterceptor extends AFastTrackedMethodInterceptor {
    /**
     * Logger name is fixed rather than derived from the class, so log configuration must target
     * "com.fenvetra.debug.DebugInterceptor" to see this output.
     */
    static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.debug.DebugInterceptor");
    /**
     * Used only at method end, to look up the rule context that parse produced for a given
     * transformation id.
     */
    private final IBCIEngineService bciEngineService;

    @Inject
    public DebugInterceptor(IBCIEngineService bciEngineService) {
        this.bciEngineService = bciEngineService;
    }

    /**
     * No work is done on entry, and the null state returned here is never read by
     * onMethodEndTracked.
     */
    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        return null;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        // The context is looked up by transformationId and typed as DebugInterceptorContext, so it
        // must be a context built by parse below.
        DebugInterceptorContext context = CustomActivityUtil.getRuleContext(bciEngineService, transformationId, DebugInterceptorContext.class);
        try {
            if (context.matchesCondition(invokedObject, className, methodName, paramValues, thrownException, returnValue)) {
                context.dumpData(invokedObject, className, methodName, paramValues, thrownException, returnValue);
            } else {
                logger.debug("ruleContext " + context.getName() + " condition does not match");
            }
        } catch (Throwable e) {
            // Any Throwable from matching or dumping ends up here and is logged with the rule
            // name, so it does not leave the end hook and reach the instrumented code.
            logger.error("Error processing debug interceptor: " + context.getName(), e);
        }
    }

    @Override
    public int getInterceptorId() {
        // The id is the ordinal of the DebugInterceptor entry in the registry enum, so reordering
        // that enum changes the value returned here.
        return FastInterceptorClassRegistry.Id.DebugInterceptor.ordinal();
    }

    public String getName() {
        return "com.fenvetra.DebugInterceptor";
    }

    @Override
    public String getDescription() {
        return "data.Debug";
    }

    /**
     * These three flags make the engine call the end hook and hand it the parameters and the
     * return value, which both matching and dumpData read.
     */
    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    @Override
    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }

    /**
     * Example: an element with name="orders", stack-trace="true", two "data" children and one
     * "match-condition" child yields a context with two print configs and a one-entry condition
     * array. A null element yields null.
     */
    public ATransformationRuleContext parse(Element configElement) {
        if (configElement != null) {
            DebugInterceptorContext context = new DebugInterceptorContext();

            context.name = configElement.getAttribute("name");
            // false is passed as the fallback value for the stack-trace attribute, so the stack
            // summary is printed only when that attribute parses as true.
            context.threadDump = StringOperations.safeParseBoolean(configElement.getAttribute("stack-trace"), false);
            // Although the variable name says otherwise, this list holds the direct "data"
            // children. Each becomes a gatherer config named after the child's name attribute, and
            // that name labels its line in the dump.
            List<Element> customCorrelationIncomingElements = XMLParseUtility.getListOfDirectSiblingsUnderWithName(configElement, "data");
            for (Element element : customCorrelationIncomingElements) {
                MethodInvocationDataGathererConfig dataGathererConfig = ParserUtilHelper.parseMIDGC(element);
                dataGathererConfig.setName(element.getAttribute("name"));
                context.printDataConfig.add(dataGathererConfig);
            }
            List<Element> conditions = XMLParseUtility.getListOfDirectSiblingsUnderWithName(configElement, "match-condition");
            // The array is sized to the number of "match-condition" children. With none, an empty
            // array is still set on the method definition.
            MethodInvocationDataMatchCondition[] matchConditions = new MethodInvocationDataMatchCondition[conditions.size()];
            int i = 0;
            for (Element element : conditions) {
                MethodInvocationDataMatchCondition condition = new MethodInvocationDataMatchCondition();
                // Each condition pairs a string match, read from the element's attributes, with a
                // gatherer config parsed from the same element that selects which invocation data
                // the match is tested against.
                condition.setMatch(getStringMatch(element));
                condition.setMethodDataGathererConfig(ParserUtilHelper.parseMIDGC(element));
                matchConditions[i++] = condition;
            }
            context.methodDefinition.setMatchConditions(matchConditions);

            return context;
        }
        return null;
    }

    /**
     * Boolean.parseBoolean is true only for "true" in any letter case, so any other inverse value,
     * including null, gives a non-inverted match.
     */
    protected final StringMatch getStringMatch(Element ele) {
        StringMatch match = new StringMatch();
        match.setInverse(Boolean.parseBoolean(ele.getAttribute("inverse")));
        match.setExtendedMatchType(ele.getAttribute("match-type"));
        match.setExtendedMatchPattern(ele.getAttribute("match-pattern"));
        return match;
    }

    /**
     * Per-rule state, built once by parse and then read on every matching method end. As a
     * non-static inner class it can use the outer logger directly.
     */
    private class DebugInterceptorContext extends ATransformationRuleContext {
        final POJOMethodDefinition methodDefinition = new POJOMethodDefinition();
        final List<MethodInvocationDataGathererConfig> printDataConfig = new ArrayList<MethodInvocationDataGathererConfig>(1);
        private String name;
        private boolean threadDump;

        /**
         * Only methodDefinition feeds the hash while _equals compares all four fields, which still
         * gives equal contexts equal hashes.
         */
        @Override
        protected int _hashCode() {
            return methodDefinition.hashCode();
        }

        @Override
        protected boolean _equals(ATransformationRuleContext o) {
            DebugInterceptorContext other = (DebugInterceptorContext) o;
            return EqualsUtil.safeCompareObjects(methodDefinition, other.methodDefinition) &&
                    EqualsUtil.safeCompareObjects(printDataConfig, other.printDataConfig) &&
                    EqualsUtil.safeCompareStrings(name, other.name) &&
                    threadDump == other.threadDump;
        }

        /**
         * Delegates to InstrumentationPointUtil.matchMethod using the match conditions that parse
         * stored in methodDefinition.
         */
        public boolean matchesCondition(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue) {
            return InstrumentationPointUtil.matchMethod(methodDefinition, invokedObject, className, methodName, paramValues, thrownException, returnValue);
        }

        /**
         * Synchronized on this context, so two threads dumping the same rule do not interleave
         * their lines. Output from different rules can still interleave.
         */
        public synchronized void dumpData(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue){
            logger.info("********* Printing values for Debug data gatherer [" + name + "] ************");
            // The stack summary is for the current thread, which is the thread that just ran the
            // instrumented method.
            if (threadDump) logger.info("\t" + ThreadUtil.getStackSummary(Thread.currentThread()));
            for (MethodInvocationDataGathererConfig config : printDataConfig){
                // The thrown exception is not passed here, so gatherer data comes only from the
                // target object, class and method names, parameters and return value.
                String data = InstrumentationPointUtil.getDataForMethod(invokedObject, className, methodName, paramValues, returnValue, config);
                logger.info(config.getName() + " = " + data);
            }
            logger.info("****************************************************************");
        }

        public String getName() {
            return name;
        }

        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("DebugInterceptorContext");
            sb.append("{methodDefinition=").append(methodDefinition);
            sb.append(", printDataConfig=").append(printDataConfig);
            sb.append(", name='").append(name).append('\'');
            sb.append(", threadDump=").append(threadDump);
            sb.append('}');
            return sb.toString();
        }
    }
}
