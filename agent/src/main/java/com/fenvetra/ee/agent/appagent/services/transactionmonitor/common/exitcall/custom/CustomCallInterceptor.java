/*
 * Instruments a configured custom method as a CUSTOM exit call that reports metrics but neither
 * correlates transactions nor propagates trace context. At snapshot time it finds the matching
 * CustomCallMarkerData through CustomCallMatcher and builds a detail string from a chosen method
 * parameter, optionally read through a getter. The backend is identified by a new
 * CustomCallResolver built for each call from the same MethodExecutionEnvironment. The matcher's
 * static configuration must be set before either path can find a match.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.custom;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.string.StringOperations;

public class CustomCallInterceptor extends ATransactionExitPointInterceptor {
    static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.CustomCallInterceptor");

    private static final String NAME = "com.fenvetra.CustomCallInterceptor";
    private static final String DESCRIPTION = "exit.custom.Call";

    /**
     * Reports false, in line with the two propagate methods below, which throw on every call.
     */
    protected boolean isTransactionCorrelator() {
        return false;
    }

    @Override
    protected boolean isHostResolverOnMethodBegin() {
        return true;
    }

    @Override
    protected void propagateTransactionContext(MethodExecutionEnvironment env, ICurrentTransactionContext context) {
        throw new UnsupportedOperationException("Does not support correlation");
    }

    @Override
    protected void propagateTraceContext(MethodExecutionEnvironment env, TraceContext traceContext) {
        throw new UnsupportedOperationException("Does not support propagation");
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM;
    }

    /**
     * Takes the detail from the parameter at the zero-based index in the marker's
     * callDetailParamIndex. For example, index "1" with getter "getUrl" calls getUrl on the second
     * argument and stores its toString. When no marker matches, the fixed text "Custom CALL" is
     * used. A null index, an index past the argument count, or a getter that returns null leaves
     * the detail unset.
     */
    @Override
    protected void addBackendCallDetailsForSnapshot(MethodExecutionEnvironment env, SnapshotExitCall exitCallDetail) {
        try {
            CustomCallMarkerData customCallData = CustomCallMatcher.matchCustomCall(env);
            if (customCallData != null) {
                String callDetail = customCallData.getCallDetailParamIndex();
                if (callDetail != null) {
                    // A non-numeric value such as a key_ style index throws NumberFormatException
                    // here, and a negative index fails on the array access; both end in the catch
                    // below.
                    int index = Integer.parseInt(callDetail);
                    if (env.getParamValues().length > index) {
                        Object detailParam = env.getParamValues()[index];
                        if (detailParam != null) {
                            if (!StringOperations.isEmpty(customCallData.getCallDetailGetter())) {
                                Object detail = ReflectionUtility.invokeSimpleGetterRecursiveWithStringParam
                                        (detailParam, new String[]{customCallData.getCallDetailGetter()});
                                if (detail != null) {
                                    exitCallDetail.setDetailString(detail.toString());
                                }
                            } else {
                                exitCallDetail.setDetailString(detailParam.toString());
                            }
                        } else {
                            exitCallDetail.setDetailString("Custom CALL");
                        }
                    }
                }
            } else {
                exitCallDetail.setDetailString("Custom CALL");
            }
        } catch (Throwable e) {
            logger.warn("Error in setting snapshot detail for custom exit call, env [" + env + "], exitCall [" + exitCallDetail + "]", e);
            // The fallback joins the method name with no separator, e.g. "Custom CALLsend".
            exitCallDetail.setDetailString("Custom CALL" + env.getMethodName());
        }
    }


    @Override
    protected IBackendResolver getBackendResolver(MethodExecutionEnvironment env, IRequestDataStore context)
    {
        // A failure while building the resolver is logged and turned into a null resolver instead
        // of being propagated.
        try {
            return new CustomCallResolver(env);
        } catch (Throwable e) {
            logger.error(e.getMessage() + env, e);
        }
        return null;
    }

    @Override
    protected boolean isMetricsReporter() {
        return true;
    }

    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    public static void main(String[] args) {

        // Parses the digits after the first dot: "methodParam.0" yields 0 and prints "Index -0".
        String text = "methodParam.0";

        String indexStr = text.substring(text.indexOf(".") + 1, text.length());
        int index = Integer.parseInt(indexStr);
        System.out.println("Index -" + index);
    }
}
