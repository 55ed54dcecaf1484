/*
 * Records, before an outgoing message is sent, the correlation data that serialization will later
 * read, using the method's first argument as the lookup key. onMethodBeginTracked stashes the
 * mapped correlation for that key through ScalaUtils. When Akka metrics are enabled in
 * AkkaConfiguration, it also moves the metric payload stored under the same key from cross-thread
 * correlation storage onto the current transaction. onMethodEndTracked does nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestDataStoreMetadataType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akka.AkkaConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akka.AkkaMetricPayload;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Stashes the correlation header (and the Akka metrics, when enabled) for the outgoing message
 * so that it can be picked up during serialization.
 */
@Singleton
public class Akka220HeaderPropagationInterceptor extends AFastTrackedMethodInterceptor {

    private static final String NAME = "com.fenvetra.Akka220HeaderPropagationInterceptor";
    private static final String DESCRIPTION = "scala.akka.remote.propagate";
    private static final int ID = FastInterceptorClassRegistry.Id.Akka220HeaderPropagationInterceptor.ordinal();
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.scala.Akka220HeaderPropagationInterceptor");
    /**
     * Taken from the service once at construction and reused for every intercepted call.
     */
    private final TransactionMonitor txMonitor ;
    private final ThreadLocalManager threadLocalManager;
    private final AkkaConfiguration akkaConfiguration;

    @Inject
    public Akka220HeaderPropagationInterceptor(TransactionMonitoringService tms,
                                               ThreadLocalManager threadLocalManager,
                                               AkkaConfiguration akkaConfiguration) {
        txMonitor = tms.getTransactionMonitorInstance();
        this.threadLocalManager = threadLocalManager;
        this.akkaConfiguration = akkaConfiguration;
    }

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName,
                                       Object[] paramValues, int transformationId) {
        if (logger.isDebugEnabled()) {
            // paramValues[0] is the key for both stashes; it is available only because
            // shouldPassParamsToOnMethodBegin returns true.
            logger.debug("stashing header for " + paramValues[0]);
        }
        ScalaUtils.stashMappedCorrelationFor(paramValues[0]);
        if (akkaConfiguration.isAkkaMetricsEnabled()) {
            stashMetricsForSerialization(threadLocalManager, txMonitor, paramValues[0]);
        }
        // No state is needed, since onMethodEndTracked does no work.
        return null;
    }

    public void onMethodEndTracked(Object state, Object invokedObject, String className,
                                   String methodName, Object[] paramValues,
                                   Throwable thrownException, Object returnValue,
                                   int transformationId) {

    }

    /**
     * The payload is removed from cross-thread storage only when a current transaction exists;
     * with no transaction it stays in place. Once removed, it cannot be moved again for the same
     * key. It is stored on the transaction under AKKA_METRICS_SERIALIZATION_KEY, and the cast
     * expects the stored object to be an AkkaMetricPayload.
     */
    void stashMetricsForSerialization(ThreadLocalManager  threadLocalManager,
                                      TransactionMonitor txMonitor,
                                      Object key) {
        // moves the metric payload correlated with the key onto the current transaction
        ICurrentTransactionContext ctc = threadLocalManager.heavyDutyExtractOrCreateBTContext().getCurrentTransaction();
        if (ctc != null) {
            AkkaMetricPayload metricPayload = (AkkaMetricPayload) txMonitor.removeObjectAcrossThreadsCorrelationInfo(key);
            if (metricPayload != null) {
                ctc.setRequestDataStoreMetadata(RequestDataStoreMetadataType.AKKA_METRICS_SERIALIZATION_KEY,
                        metricPayload);
            }
        }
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

    /**
     * Required because onMethodBeginTracked reads paramValues[0].
     */
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }
}
