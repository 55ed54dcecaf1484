/*
 * Treats an intercepted async custom call as a correlating exit point. When the call begins, it
 * either defers to CustomCallInterceptor or, if the monitor has downstream detection disabled,
 * propagates with a null context. Propagation looks up the custom-call marker data that matches
 * the method, takes the argument at the configured correlation index, and records a header for
 * that argument object in CustomCorrelationMap. That header is either the real one or the
 * disabling one.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.custom;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

public class AsyncCustomCallInterceptor extends CustomCallInterceptor {
    private static IADLogger logger = ADLoggerFactory
            .getLogger("com.fenvetra.tm.custom.AsyncCustomCallInterceptor");
    private static final String NAME = "com.fenvetra.AsyncCustomCallInterceptor";
    private static final String DESCRIPTION = "exit.custom.async.Call";

    /**
     * The log levels are read once when the instance is built, so a later change in level is not
     * seen by this instance.
     */
    private boolean isTrace = logger.isTraceEnabled();
    private boolean isDebug = logger.isDebugEnabled();

    @Override
    protected boolean isTransactionCorrelator() {
        return true;
    }

    @Override
    public void onMethodBeginTracked(MethodExecutionEnvironment env) {
        // isTransactionCorrelator is always true here, so the branch depends only on the monitor
        // setting; the null context makes propagateTransactionContext store the disabling header.
        if (isTransactionCorrelator() && TransactionMonitoringService.getTransactionMonitor().isDownstreamTransactionDetectionDisabled()) {
            propagateTransactionContext(env, null);
        } else {
            super.onMethodBeginTracked(env);
        }
    }

    @Override
    protected void propagateTransactionContext(MethodExecutionEnvironment env, ICurrentTransactionContext context) {
        try {
            CustomCallMarkerData customCallData = CustomCallMatcher.matchCustomCall(env);
            if (isDebug) {
                logger.debug("Matched marker data : " + customCallData);
            }
            if (customCallData != null) {
                if (isDebug) {
                    logger.debug("In AsyncCustomCallInterceptor : propagateTransaction " + "env [" + env + "]");
                }
                String correlationParamIndex = customCallData.getCorrelationParamIndex();
                // A non-numeric index throws NumberFormatException, which the Throwable handler
                // below logs as a warning.
                int index = Integer.parseInt(correlationParamIndex);

                // Bounds check: for example, index 2 needs at least 3 arguments; with fewer
                // arguments, nothing is stored and nothing is logged.
                if (env.getParamValues().length > index) {
                    Object correlationObject = env.getParamValues()[index];
                    String transactionHeader = null;
                    if (context != null) {
                        transactionHeader = TransactionCorrelator.getCorrelationHeader(context,
                                context.getCurrentExitCall());
                    } else {
                        transactionHeader = TransactionCorrelator.getDisablingCorrelationHeader();
                    }
                    // The argument object itself is the key, so the header is tied to that exact
                    // instance.
                    CustomCorrelationMap.setCorrelationHeaderForObject(correlationObject, transactionHeader);
                    if (isDebug) {
                        logger.debug("Added CORRELATION HEADER ->" + correlationObject + "-" + transactionHeader);
                    }
                }
            }
        } catch (Throwable e) {

            // Any failure in matching, parsing or header building is logged here, and the method
            // returns normally.
            logger.warn("Error correlating data", e);
        }

    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return (TransactionExitPointType.CUSTOM_ASYNC);
    }

    @Override
    public String getName() {
        return (NAME);
    }

    @Override
    public String getDescription() {
        return (DESCRIPTION);
    }

}
