/*
 * Instruments an SQS send call as an exit point. On method begin it builds an SQSCurrentExitCall
 * from the call parameters, resolves the backend through the shared SQSBackendResolver singleton,
 * and writes correlation and trace headers into the outgoing request. Subclasses choose which
 * parameter is the request (getObjectToDecorate) and how a named header is attached to it
 * (decoratePayload), so the same propagation logic serves each concrete client shape. The
 * correlation header goes under "singularityheader" and trace context under "traceparent" and
 * "tracestate", which are the attribute names MessageUtil reads on the receiving side.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.sqs;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelatorInstance;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

public abstract class ASQSSendMessageExitInterceptor
        extends AFastTransactionExitPointInterceptor {

    /**
     * One correlator per interceptor instance; it builds the header string that
     * propagateTransactionContext injects.
     */
    private final TransactionCorrelatorInstance txCorrelator = new TransactionCorrelatorInstance();

    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext,
            AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor,
            Object invokedObject, String className, String methodName,
            Object[] paramValues, int transformationId) {

        // Only paramValues is passed on, because SQSCurrentExitCall reads queueUrl from
        // paramValues[0] to derive the queue name and the snapshot detail string.
        return new SQSCurrentExitCall(paramValues, this);
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject,
                                                      String className,
                                                      String methodName,
                                                      Object[] paramValues,
                                                      Throwable thrownException,
                                                      Object returnValue,
                                                      IRequestDataStore context,
                                                      CurrentExitCall exitCall) {
        // Every call shares the singleton resolver, whose discovery configs are installed by
        // SQSExitPointDelegate.
        return SQSBackendResolver.getInstance();
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId) {
        // Correlation runs on method begin, while the request can still be changed before the
        // message is sent; end-of-method correlation is turned off.
        return true;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodEnd(int transformationId) {
        return false;
    }

    @Override
    protected void propagateTransactionContext(Object invokedObject,
            String className, String methodName, Object[] paramValues,
            Throwable thrownException, Object returnValue,
            ICurrentTransactionContext context, int transformationId) {
        String transactionHeader = txCorrelator.getCorrelationHeader(context, true);
        getLogger().debugParams("transactionHeader=[{}]", new Object[]{transactionHeader});
        try {
            // A null or empty parameter array leaves nothing to decorate, so propagation stops
            // here with only a debug note.
            if (paramValues == null) {
                getLogger().debug("paramValues is null");
                return;
            }
            if (paramValues.length == 0) {
                getLogger().debug("paramValues.length is zero");
                return;
            }

            Object sendMessageRequest = getObjectToDecorate(paramValues);

            // The header is stored under singularityheader, the name
            // MessageUtil.getCorrelationHeader looks up on the receive side.
            decoratePayload(sendMessageRequest, "singularityheader", transactionHeader);
        } catch (Throwable t) {
            getLogger().error("Error injecting correlation header", t);
        }
    }

    @Override
    protected void propagateTraceContext(Object invokedObject, Object[] paramValues, Throwable thrownException,
                                         Object returnValue, TraceContext traceContext) {
        if (paramValues != null && paramValues.length > 0) {
            Object sendMessageRequest = getObjectToDecorate(paramValues);
            // A null request from getObjectToDecorate means there is nothing to decorate, so no
            // trace headers are written.
            if (sendMessageRequest == null) {
                return;
            } else {
                try {
                    String traceparentHeader = traceContext.getTraceparent();
                    // traceparent is required: without it neither header is added. tracestate is
                    // optional and is only added after traceparent has been written.
                    if (traceparentHeader == null) {
                        return;
                    }

                    decoratePayload(sendMessageRequest, "traceparent", traceparentHeader);

                    String tracestateHeader = traceContext.getTracestate();
                    if (tracestateHeader == null) {
                        return;
                    }

                    decoratePayload(sendMessageRequest, "tracestate", tracestateHeader);
                } catch (ReflectionException e) {
                    getLogger().error("Error injecting trace context header", e);
                } catch (ClassNotFoundException e) {
                    getLogger().error("Error injecting trace context header", e);
                }
            }
        }
    }

    @Override
    protected boolean isMetricsReporter() {
        // Reporting metrics also makes host resolution run on method begin, through
        // isHostResolverOnMethodBegin below.
        return true;
    }

    /**
     * Picks the request object out of the intercepted call's parameters; propagateTraceContext
     * skips a null result.
     */
    protected abstract Object getObjectToDecorate(Object[] paramValues);

    /**
     * Attaches one named string header to the request; reflection and class lookup failures are
     * thrown to the caller, which logs them.
     */
    protected abstract void decoratePayload(Object messageRequest,
            String correlationHeaderName, String correlationHeader)
                    throws ClassNotFoundException, ReflectionException;

    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
        return isMetricsReporter();
    }

    protected abstract IADLogger getLogger();

    @Override
    protected void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall,
            Object invokedObject, String className, String methodName,
            Object[] paramValues, Throwable thrownException,
            Object returnValue, SnapshotExitCall exitCallDetail) {

        // Only SQS exit calls carry the queue URL as detail; any other exit call type leaves the
        // snapshot detail unset.
        if (currentExitCall instanceof SQSCurrentExitCall) {

            SQSCurrentExitCall sqsCallDetail = (SQSCurrentExitCall) currentExitCall;
            exitCallDetail.setDetailString(sqsCallDetail.getDetailString());
        }
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        // Reported as a CUSTOM exit point named Amazon SQS, the same subtype the resolver reports.
        return TransactionExitPointType.CUSTOM;
    }

    @Override
    protected String getExitPointName() {
        return "Amazon SQS";
    }
}
