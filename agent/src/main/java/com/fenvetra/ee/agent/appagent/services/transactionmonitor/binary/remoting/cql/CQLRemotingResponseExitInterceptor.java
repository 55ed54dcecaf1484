/*
 * Creates a Cassandra exit point when a result or error message is written to a Netty channel, but
 * only while the CQLRemotingUtil mark is set. onMethodBeginTracked clears the mark and, for a
 * matching message, hands off to the CQL base interceptor; the state it returns decides whether
 * onMethodEndTracked does anything. createCurrentExitCall builds an exit call that holds the
 * message and the channel's socket address. The snapshot details later report that host and, for
 * an ErrorMessage, the error text.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.AgentReflectionUtility;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

public class CQLRemotingResponseExitInterceptor extends ACQLExitPointInterceptor {


    /**
     * Ordinal of this interceptor's entry in the fast interceptor registry, returned by
     * getInterceptorId.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.CQLRemotingResponseExitInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.CQLRemotingResponseExitInterceptor";
    /**
     * Description key returned by getDescription.
     */
    private static final String DESC = "exit.cassandra.remoting.response";

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.thrift.cassandra.CQLRemotingResponseExitInterceptor");

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        Object result = null;
        // The mark is cleared before the message type is checked, so one mark is used up by the
        // next intercepted write even when that write carries neither a ResultMessage nor an
        // ErrorMessage.
        if (CQLRemotingUtil.isMarked()) {
            CQLRemotingUtil.unmark();
            // only a result or error message written to the channel starts the response exit point
            if (paramValues != null && paramValues[0] != null && (AgentReflectionUtility.extendsFromClass(paramValues[0].getClass(), "org.apache.cassandra.transport.messages.ResultMessage") ||
                    paramValues[0].getClass().getName().equals("org.apache.cassandra.transport.messages.ErrorMessage"))) {
                logger.debug("Exit point for response created.");
                // Whatever the base interceptor returns becomes the state passed later to
                // onMethodEndTracked.
                result = super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
            }
        }
        // Stays null when the mark was not set or the written object is not a result or error
        // message.
        return result;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        // A null state means no exit point was started in onMethodBeginTracked, so the base class
        // is given nothing to end.
        if (state != null)
            super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
    }

    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor, Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // paramValues[0] is the object passed to write, the same message that was type-checked in
        // onMethodBeginTracked.
        CQLRemotingCurrentExitCall exitCall = new CQLRemotingCurrentExitCall(this, invokedObject, paramValues[0]);
        // The socket address is read from the invoked channel when the exit call is built, so the
        // host is already known when the exit call is created.
        exitCall.readSocketAddress(invokedObject, false);
        return exitCall;
    }


    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
        return true;
    }

    @Override
    protected void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, SnapshotExitCall exitCallDetail) {
        // The mapping records the intercepted class under CallType.POJO with the label
        // "Cassandra", and it runs for every exit call passed in, not only CQL ones.
        TransactionMonitoringService.getTransactionMonitor().getSnapshotService().addClassMapping(className, CallType.POJO, "Cassandra");

        // Only a CQLRemotingCurrentExitCall carries the host, so other exit call types get no
        // properties from this method.
        if (currentExitCall instanceof CQLRemotingCurrentExitCall) {
            CQLRemotingCurrentExitCall cqlRemotingCurrentExitCall = (CQLRemotingCurrentExitCall) currentExitCall;
            NameValuePair errorMessage = null;
            // an error response is added as an extra property
            if (paramValues[0].getClass().getName().equals("org.apache.cassandra.transport.messages.ErrorMessage")) {
                errorMessage = new NameValuePair("Cassandra Error", paramValues[0].toString());
                if (logger.isDebugEnabled()) {
                    logger.debug("Cassandra error detected: " + paramValues[0]);
                }
            }

            // The host always goes at index 0 and any error at index 1. For example, an
            // ErrorMessage response gives [Host, Cassandra Error], and a ResultMessage gives
            // [Host].
            NameValuePair[] pairs;
            if (errorMessage != null) {
                pairs = new NameValuePair[2];
                pairs[1] = errorMessage;
            } else {
                pairs = new NameValuePair[1];
            }


            pairs[0] = new NameValuePair("Host", cqlRemotingCurrentExitCall.getHost());
            exitCallDetail.setProperties(pairs);
        }
    }

    @Override
    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESC;
    }

    @Override
    protected boolean isMetricsReporter() {
        return true;
    }


}
