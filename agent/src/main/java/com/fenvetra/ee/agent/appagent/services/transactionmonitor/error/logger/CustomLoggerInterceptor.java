/*
 * Reports errors from logger methods set up by custom rules. It takes the transformation rules
 * matched for the intercepted method and walks them in order. For each enabled rule whose
 * definition matches the call, it reads the method parameter at the rule's configured index. A
 * Throwable is reported through ALoggerExceptionInterceptor.reportExceptionError. Any other
 * non-empty value becomes a message for the shared CustomLoggerMessageInterceptor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.InstrumentationPointUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.util.collections.ArrayUtils;
import com.fenvetra.ee.util.string.StringOperations;

public class CustomLoggerInterceptor extends ALoggerInterceptor {

    private static final String NAME = "com.fenvetra.CustomLoggerInterceptor";

    private static final String DESCRIPTION = "logger.Custom Logger";

    private static final int ID = FastInterceptorClassRegistry.Id.CustomLoggerInterceptor.ordinal();

    private static final String DEFAULT_CUSTOM_LOGGER_NAME = "Custom Logger";

    /**
     * One static instance serves every call, and it is used here only for its message reporting
     * path.
     */
    private static final CustomLoggerMessageInterceptor customLoggerMessageInterceptor = new CustomLoggerMessageInterceptor();

    @Override
    protected IErrorObject onLoggerMethodBeginTracked(IBTContext btContext, String loggerName, Object invokedObject, String className, String methodName, Object[] paramValues,
                                                             int transformationId) {

        TransformationRule[] matchingTranformationRules = TransactionMonitoringService.getTransactionMonitor()
                .getBciEngine().geTransformationRuleEngine().getTransformationInfo(transformationId)
                .getMatchingTransformationRules();

        for (int i = 0; i < matchingTranformationRules.length; i++) {
            // The cast requires every rule matched for this transformation to carry a
            // CustomLoggerMatchRuleContext.
            CustomLoggerMatchRuleContext ruleContext = (CustomLoggerMatchRuleContext) matchingTranformationRules[i].getTransformationRuleContext();
            if (ruleContext == null) {
                throw new IllegalStateException("Custom rule context can never be null for custom interceptor !");
            }
            if (ruleContext.isDisable()) {
                continue;
            }

            // The first enabled rule whose definition does not match ends the search with null;
            // later rules are not tried.
            if (!InstrumentationPointUtil.matchMethod(ruleContext.getDefinition(), invokedObject, className, methodName, paramValues, null, null)) {
                return null;
            }

            int exceptionIndex = ruleContext.getMethodParamExceptionIndex();
            Object paramValue = paramValues[exceptionIndex];
            // A null argument at the configured index moves on to the next rule.
            if (paramValue == null)  continue;

            if (paramValue instanceof Throwable) {
                // The message is null, so the error context is built from the logger name without
                // any logged text.
                return ALoggerExceptionInterceptor.reportExceptionError(btContext, loggerName, (Throwable) paramValue, null);
            }

            // Otherwise report its string form as a message
            String message = ArrayUtils.arrayFriendlyToString(paramValue);
            // Empty text falls through to the next rule rather than reporting.
            if (StringOperations.isNotEmpty(message)) {
                // The text is passed in, so the message interceptor does not call its own
                // getMessage.
                return customLoggerMessageInterceptor.onLoggerMethodBeginTracked(btContext, message, loggerName, invokedObject, className, methodName, paramValues, transformationId);
            }
        }
        return null;
    }

    @Override
    protected String getLoggerName(Object invokedObject, Object[] paramValues) {
        // A constant, so the name is never empty and UNKNOWN_LOGGER is never used. The exclusion
        // list is still checked against this value.
        return DEFAULT_CUSTOM_LOGGER_NAME;
    }

    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }
}
