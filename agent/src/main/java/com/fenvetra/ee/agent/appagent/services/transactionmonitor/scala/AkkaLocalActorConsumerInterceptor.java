/*
 * Handles the receiving side of a message to a local actor, using the message in the first
 * argument. If the thread has no transaction, it looks up a correlation header stored for that
 * message; when one is found it sets up correlation and starts a POJO entry-point transaction
 * through a delegate. The delegate's state is wrapped so that onMethodEndTracked knows to end that
 * transaction. With Akka metrics enabled, the payload tracked for the message moves onto the
 * current transaction with its mailbox time, and at end it is removed, given a processing time and
 * reported with the actor's mailbox size.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestDataStoreMetadataType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config.POJOEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akka.AkkaConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akka.AkkaMetricPayload;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.transactionmonitor.InterceptorStateUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AkkaLocalActorConsumerInterceptor extends AFastTrackedMethodInterceptor {

    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.scala." +AkkaLocalActorConsumerInterceptor.class.getSimpleName());
    private static final int ID = FastInterceptorClassRegistry.Id.AkkaLocalActorConsumerInterceptor.ordinal();
	private static final String NAME = "com.fenvetra.AkkaLocalActorConsumerInterceptor";
	private static final String DESCRIPTION = "akka.local.activity.AkkaLocalActorConsumerInterceptor";

	private final TransactionMonitor txMonitor;
	/**
	 * Created here rather than injected; the same delegate starts the entry-point transaction on
	 * begin and ends it on end.
	 */
	private final POJOEntryPointInterceptor pojoEntryDelegate = new POJOEntryPointInterceptor();
    private final AkkaMetricsReporter akkaMetricsReporter;
    private final AkkaConfiguration akkaConfiguration;

    @Inject
    public AkkaLocalActorConsumerInterceptor(TransactionMonitoringService tms, AkkaMetricsReporter akkaMetricsReporter,
                                             AkkaConfiguration akkaConfiguration) {
        this.txMonitor = tms.getTransactionMonitorInstance();
        this.akkaMetricsReporter = akkaMetricsReporter;
        this.akkaConfiguration = akkaConfiguration;
    }

	@Override
	public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
		Object result = null;
		if (!ScalaInstrumentationDisablingInterceptor.isDisabled()) {

			// With null or empty arguments nothing happens and the state is null; end still runs
			// its metrics branch, since null is not DISABLED.
			if(paramValues != null && paramValues.length > 0 && paramValues[0] != null) {
				if(txMonitor.getCurrentTransaction() == null) {
                    String stashedHeader = ScalaUtils.lookupMappedCorrelationFor(paramValues[0], false);
					if(stashedHeader != null) {
						logger.debug("found a stashed header");
						// The result of setUpCorrelation is merged into the delegate's begin state
						// by mergeStatus, and that combined state is what the delegate gets back
						// at end.
						boolean ownsCRC = txMonitor.setUpCorrelation(stashedHeader);
						result=new POJOTransactionReturnValue( InterceptorStateUtils.mergeStatus(
												pojoEntryDelegate.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId),
												ownsCRC)  );
                        // Called after the delegate's begin; stashMetricsAtConsumer does nothing
                        // unless a current transaction exists at this point.
                        stashMetricsIfEnabled(paramValues[0]);
					}
				} else {
                    // A transaction is already running, so no entry point is started and only the
                    // metrics payload is moved.
                    stashMetricsIfEnabled(paramValues[0]);
				}
			}
		} else {
			// A marker instead of null lets end skip all work even if the disabling flag changes
			// before end runs.
			result = ScalaInstrumentationDisablingInterceptor.DISABLED;
		}
		return result;
	}

	@Override
	public void onMethodEndTracked(Object state, Object invokedObject,  String className, String methodName, Object[] paramValues,
			Throwable thrownException, Object returnValue, int transformationId) {
        if (state != ScalaInstrumentationDisablingInterceptor.DISABLED) {
            //report metrics at consumer
            if(akkaConfiguration.isAkkaMetricsEnabled()) {
                // The payload is removed rather than read, so each one is reported once.
                Object akkaMetricObj = removeStashedMetricsAtConsumer(txMonitor);
                if(akkaMetricObj != null) {
                    AkkaMetricPayload akkaMetricPayload = (AkkaMetricPayload) akkaMetricObj;
                    // Processing time is now minus the received time, e.g. received at 1,040 ms
                    // and ending at 1,100 ms gives 60 ms.
                    akkaMetricPayload.setMessageProcessingTimeInMillis(System.currentTimeMillis() - akkaMetricPayload.getMessageReceivedTimeInMillis());
                    akkaMetricsReporter.reportAkkaMetrics(invokedObject, getAkkaMailBoxSize(invokedObject),
                                                          akkaMetricPayload.getTimeInMailBoxInMillis(), akkaMetricPayload.getProcessingTimeInMillis());
                }
            }

			// Only the wrapper made in onMethodBeginTracked ends a POJO transaction; the delegate
			// is given the unwrapped state.
			if (state instanceof POJOTransactionReturnValue) {
				logger.debug("Ending POJO transaction");
				POJOTransactionReturnValue wrapper = (POJOTransactionReturnValue) state;
				pojoEntryDelegate.onMethodEndTracked(wrapper.wrappedState, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
			}
		}
	}

    private void stashMetricsIfEnabled(Object param) {
        if(akkaConfiguration.isAkkaMetricsEnabled()) {
            stashMetricsAtConsumer(txMonitor,param);
        }
    }


    private void stashMetricsAtConsumer(TransactionMonitor tm, Object trackingKey) {
        ICurrentTransactionContext ctc = tm.getCurrentTransaction();
        if (ctc != null) {
            // The cross-thread entry is taken only when canConsume() holds, and it is removed so
            // the same message is not attached twice.
            AkkaMetricPayload metricPayload = (AkkaMetricPayload) tm.lookupObjectAcrossThreadsCorrelationInfo(trackingKey);
            if(metricPayload != null && metricPayload.canConsume()) {
                tm.removeObjectAcrossThreadsCorrelationInfo(trackingKey);
                ctc.setRequestDataStoreMetadata(RequestDataStoreMetadataType.AKKA_METRICS_CONSUMER_KEY,metricPayload);
                // Time in mailbox is now minus dispatch time, e.g. dispatched at 1,000 ms and
                // consumed at 1,040 ms gives 40 ms.
                metricPayload.setTimeInMailBoxInMillis(System.currentTimeMillis() - metricPayload.getMessageDispatchTimeInMillis());
            }
        }
    }

    /**
     * Returns null when there is no current transaction or no payload under the consumer key.
     */
    private AkkaMetricPayload removeStashedMetricsAtConsumer(TransactionMonitor tm) {
        ICurrentTransactionContext ctc = tm.getCurrentTransaction();
        if (ctc != null) {
            return (AkkaMetricPayload) ctc.removeRequestDataStoreMetadataKey(RequestDataStoreMetadataType.AKKA_METRICS_CONSUMER_KEY);
        }
        return null;
    }

    private long getAkkaMailBoxSize(Object invokedObject) {
        // The size comes from reading the getter chain by reflection on the actor.
        Integer mailBoxSize  = (Integer) ReflectionUtility.invokeSimpleGetterRecursiveWithString(invokedObject,"this.mailbox().messageQueue().size()");
        if(mailBoxSize == null) {
            // -1 stands for a size that could not be read; the int is widened to the long return
            // type.
            mailBoxSize = -1;
        }
        return mailBoxSize.intValue();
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
     * Marks state created by a POJO transaction begun here, so end can tell it apart from null.
     */
    private static class POJOTransactionReturnValue {
		Object wrappedState;

		public POJOTransactionReturnValue(Object state) {
			wrappedState = state;
		}
	}

	@Override
	public boolean shouldCallOnMethodEnd() {
		return true;
	}

	@Override
	public boolean shouldPassParamsToOnMethodBegin() {
		return true;
	}

}
