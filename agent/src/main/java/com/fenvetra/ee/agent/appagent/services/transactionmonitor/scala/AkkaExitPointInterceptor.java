/*
 * Records a send to a remote Akka actor as a custom exit call of the current transaction. On
 * method begin it works only when Scala instrumentation is enabled and the thread has a current
 * transaction. In that case the base exit-point logic builds an AkkaRemoteCurrentExitCall from the
 * invoked actor reference through createCurrentExitCall. The message in the first argument is then
 * tagged with the transaction via ScalaUtils.trackObject and, when Akka metrics are on, paired
 * with a payload carrying the dispatch time. Snapshots list host, port, the actor path when known,
 * and a fixed type pair, while both propagation hooks are empty.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akka.AkkaConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akka.AkkaMetricPayload;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AkkaExitPointInterceptor extends AFastTransactionExitPointInterceptor {

	private static final String NAME = "com.fenvetra.AkkaExitPointInterceptor";
	private static final String DESCRIPTION = "scala.akka.remote.exitpoint";
	/**
	 * Ordinal of this interceptor's constant in the registry enum, so reordering that enum changes
	 * the id.
	 */
	private static final int ID = FastInterceptorClassRegistry.Id.AkkaExitPointInterceptor.ordinal();
	/**
	 * One shared instance, appended as the last property of every snapshot this interceptor fills.
	 */
	private static final NameValuePair EXIT_CALL_TYPE_INFO = new NameValuePair("type", "Akka remote actor exit call");
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.scala." + AkkaExitPointInterceptor.class.getSimpleName());

    private final AkkaConfiguration akkaConfiguration;

    @Inject
    public AkkaExitPointInterceptor(AkkaConfiguration akkaConfiguration) {
        this.akkaConfiguration = akkaConfiguration;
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
		return DESCRIPTION;
	}

	/**
	 * False for every transformation id; the link to the receiver is made by tagging the message
	 * in onMethodBeginTracked instead.
	 */
	@Override
	protected boolean isTransactionCorrelationOnMethodBegin(int transformationId) {
		return false;
	}

	@Override
	protected boolean isTransactionCorrelationOnMethodEnd(int transformationId) {
		return false;
	}

	@Override
	protected CurrentExitCall createCurrentExitCall(IBTContext btContext,AFastTransactionExitPointInterceptor interceptor,
					Object invokedObject, String className, String methodName, Object[] paramValues,int transformationId) {

		AkkaRemoteCurrentExitCall cec = null;
		// The exit call is built from the invoked actor reference alone; class name, method name
		// and arguments are not used.
		cec = AkkaRemoteCurrentExitCall.fromRemoteActorRef(this, invokedObject);
		return cec;
	}

	@Override
	protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
		return true;
	}

	@Override
	protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName, Object[] paramValues) {
		// No HTTP host is derived; snapshot host and port are read from the
		// AkkaRemoteCurrentExitCall instead.
		return null;
	}

	@Override
	protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName,
			Object[] paramValues, Throwable thrownException, Object returnValue, IRequestDataStore context,
			CurrentExitCall exitCall) {
		// A new resolver for each call; none of the arguments are consulted.
		return new AkkaBackendResolver();
	}

	@Override
	protected void propagateTransactionContext(Object invokedObject,
			String className, String methodName, Object[] paramValues,
			Throwable thrownException, Object returnValue,
			ICurrentTransactionContext context, int transformationId) {
	}

	@Override
	protected void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall,Object invokedObject, String className, String methodName,
			Object[] paramValues, Throwable thrownException, Object returnValue,SnapshotExitCall exitCallDetail) {

		// Relies on the exit call having been produced by createCurrentExitCall above.
		AkkaRemoteCurrentExitCall exitCall = (AkkaRemoteCurrentExitCall) currentExitCall;
		NameValuePair[] pairs;
        String actorPath = exitCall.getActorPath();
        // With a path the properties are host, port, path, type (4 entries); without one they are
        // host, port, type (3). The port is always turned into text with String.valueOf.
        if(actorPath != null) {
            pairs = new NameValuePair[4];
            pairs[0] = new NameValuePair("host", exitCall.getHost());
            pairs[1] = new NameValuePair("port", String.valueOf(exitCall.getPort()));
            pairs[2] = new NameValuePair("path", exitCall.getActorPath());
            pairs[3] = EXIT_CALL_TYPE_INFO;
        }
        else {
            pairs = new NameValuePair[3];
            pairs[0] = new NameValuePair("host", exitCall.getHost());
            pairs[1] = new NameValuePair("port", String.valueOf(exitCall.getPort()));
            pairs[2] = EXIT_CALL_TYPE_INFO;
        }
		exitCallDetail.setProperties(pairs);
	}

    @Override
    protected boolean isMetricsReporter() {
        return true;
    }

    @Override
    protected boolean isResponseTimeAndErrorReporter() {
        return true;
    }

    @Override
    protected void propagateTraceContext(Object invokedObject, Object[] paramValues, Throwable thrownException, Object returnValue, TraceContext traceContext) {
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId) {
        Object result = null;
        // When Scala instrumentation is disabled nothing is tracked and the returned state is
        // null.
        if (!ScalaInstrumentationDisablingInterceptor.isDisabled()) {
            ICurrentTransactionContext ctc = TransactionMonitoringService.getTransactionMonitor().getCurrentTransaction();
            // Without a current transaction there is nothing to attach, so no exit call starts; at
            // trace level a fresh exception records the calling stack.
            if (ctc != null) {
                result = super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
                // Reads paramValues[0] without a length or null check, so the intercepted method
                // must pass the message as its first argument.
                ScalaUtils.trackObject(paramValues[0], ctc);
                if(logger.isDebugEnabled()) {
                    logger.debug("paramvalue is :" + paramValues[0]);
                }
                if (akkaConfiguration.isAkkaMetricsEnabled()) {
                    // Built with false, whereas the local producer interceptor passes true; the
                    // consumer moves a payload only when its canConsume() holds.
                    AkkaMetricPayload akkaMetricPayload = new AkkaMetricPayload(false);
                    // The consumer later subtracts this dispatch time from its own clock to get
                    // time spent in the mailbox.
                    akkaMetricPayload.setMessageDispatchTimeInMillis(System.currentTimeMillis());
                    // txMonitor comes from the base class; the payload is keyed by the message
                    // object itself.
                    txMonitor.trackObjectAcrossThreadsCorrelationInfo(paramValues[0],akkaMetricPayload);
                }
            } else if (logger.isTraceEnabled()) {
                logger.trace("no CTC in exitpoint, cls=" + className + ", method=" + methodName + ", call chain context:", new Exception());
            }
        }
        return result;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        // End processing is delegated only while instrumentation is enabled, so if the flag
        // changes between begin and end the base end step is skipped.
        if (!ScalaInstrumentationDisablingInterceptor.isDisabled()) {
            super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
        }
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM;
    }
}
