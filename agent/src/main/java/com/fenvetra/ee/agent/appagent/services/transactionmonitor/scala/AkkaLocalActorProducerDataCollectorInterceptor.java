/*
 * On the send side of a local actor message, when Scala instrumentation is enabled and Akka
 * metrics are on, unwraps the message from the first argument and stores a payload with the
 * dispatch time under it. The payload goes into the transaction monitor's cross-thread tracking,
 * where the consumer interceptor looks it up. Classes named in ScalaUtils.IGNORED are skipped. No
 * state is returned and no end work is done.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akka.AkkaConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akka.AkkaMetricPayload;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AkkaLocalActorProducerDataCollectorInterceptor extends AFastTrackedMethodInterceptor {

	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra." + AkkaLocalActorProducerDataCollectorInterceptor.class.getSimpleName());
	private static final String NAME = "com.fenvetra.AkkaLocalActorProducerDataCollectorInterceptor";
	private static final String DESC = "akka.local.activity.AkkaLocalActorProducerDataCollectorInterceptor";
	private static final int ID = FastInterceptorClassRegistry.Id.AkkaLocalActorProducerDataCollectorInterceptor.ordinal();

    private final TransactionMonitor txMonitor;
	private final AkkaConfiguration akkaConfiguration;

	@Inject
	public AkkaLocalActorProducerDataCollectorInterceptor(TransactionMonitoringService tms,AkkaConfiguration akkaConfiguration) {
		this.txMonitor = tms.getTransactionMonitorInstance();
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
        return DESC;
    }

	@Override
	public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
		if(!ScalaInstrumentationDisablingInterceptor.isDisabled()) {
			if(akkaConfiguration.isAkkaMetricsEnabled()) {
				// we extract the scala raw object underneath the wrapper
                Object msg = getCurrentMessage(paramValues[0]);
                // Skips messages whose fully qualified class name is in ScalaUtils.IGNORED.
                if(msg != null && !ScalaUtils.IGNORED.contains(msg.getClass().getName())) {
	                // Built with true, unlike the remote exit point's false; the consumer moves a
	                // payload only when canConsume() holds.
	                AkkaMetricPayload akkaMetricPayload = new AkkaMetricPayload(true);
                    akkaMetricPayload.setMessageDispatchTimeInMillis(System.currentTimeMillis());
                    // Keyed by the unwrapped message; the consumer looks up by its own first
                    // argument, so both must resolve to the same key for the payload to be found.
                    txMonitor.trackObjectAcrossThreadsCorrelationInfo(msg, akkaMetricPayload);
		            if (logger.isDebugEnabled()) { logger.debug("Tracking Akka Metrics for msg = " + msg); }
	            }
			}
		}
		// Always null, since nothing is carried to an end step.
		return null;
	}



	@Override
	public boolean shouldPassParamsToOnMethodBegin() {
		return true;
	}

	/**
	 * Tries a getter chain named message on the argument, without throwing or logging on failure.
	 */
	private Object getCurrentMessage(Object paramValue) {
        Object msg = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(paramValue, "message");
        if(msg == null) {
            // Falls back to the argument itself when no message can be read, so the key is never
            // null for a non-null argument.
            msg = paramValue;
        }
		return msg;
	}

    @Override
    public boolean shouldCallOnMethodEnd() {
        return false;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        //no-op
    }
}
