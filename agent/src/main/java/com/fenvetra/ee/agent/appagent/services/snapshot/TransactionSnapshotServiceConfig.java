/*
 * Applies agent properties to the snapshot pipeline's components: the request segment data queue
 * and reporter, the top-backends processor, the JDBC configuration, the snapshot policy handler
 * and the SQL cache holder. The constructor only stores the injected instances, and every
 * configure call does the work. configure reads each property with the component's current value
 * as the default and writes the result back. Where the reader falls back to that default, the
 * setting stays as it was, so repeated calls do not reset earlier values.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.snapshot.policy.SnapshotPolicyHandler;
import com.fenvetra.ee.agent.appagent.services.snapshot.rsd.RequestSegmentDataQueue;
import com.fenvetra.ee.agent.appagent.services.snapshot.rsd.RequestSegmentDataReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JDBCConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache.SqlCacheHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.topk.TopBackendsProcessor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.properties.PropertyReader;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * javax.inject Singleton: within a scoped graph, one instance is shared by everything that injects
 * it.
 */
@Singleton
public class TransactionSnapshotServiceConfig {
    /**
     * Passed to each property read in configure.
     */
    private IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.snapshot.TransactionSnapshotServiceConfig");

    private RequestSegmentDataQueue rsdQueue;
    private RequestSegmentDataReporter rsdReporter;
    private TopBackendsProcessor topBackendsProcessor;
    private JDBCConfiguration jdbcConfiguration;
    private SnapshotPolicyHandler snapshotPolicyHandler;
    private SqlCacheHolder sqlCacheHolder;

    @Inject
    public TransactionSnapshotServiceConfig(final RequestSegmentDataQueue requestSegmentDataQueue,
                                            final RequestSegmentDataReporter rsdReporter,
                                            final TopBackendsProcessor topBackendsProcessor,
                                            final JDBCConfiguration jdbcConfiguration,
                                            final SnapshotPolicyHandler snapshotPolicyHandler,
                                            final SqlCacheHolder sqlCacheHolder) {
        this.rsdQueue = requestSegmentDataQueue;
        this.rsdReporter = rsdReporter;
        this.topBackendsProcessor = topBackendsProcessor;
        this.jdbcConfiguration = jdbcConfiguration;
        this.snapshotPolicyHandler = snapshotPolicyHandler;
        this.sqlCacheHolder = sqlCacheHolder;
    }

    public void configure(PropertyReader propertyReader) {

        // The queue cap is set in kilobytes from the property key
        // max-snapshot-reporter-queue-size-kb.
        rsdQueue.setMaxSnapshotReporterQueueSizeInKB(
                propertyReader.getIntProperty("max-snapshot-reporter-queue-size-kb",
                        rsdQueue.getMaxSnapshotReporterQueueSizeInKB(), logger));

        rsdReporter.setReportingFrequencyInMillis(
                propertyReader.getIntProperty("reportingFrequencyInMillis",
                        rsdReporter.getReportingFrequencyInMillis(), logger));


        // Both top-backends thresholds are in milliseconds: one for saving exit calls in general,
        // one for sampling JDBC calls.
        topBackendsProcessor.setMinDurationForExitCallSave(
                propertyReader.getIntProperty("min-duration-for-exit-call-save-in-ms",
                        topBackendsProcessor.getMinDurationForExitCallSave(), logger));

        topBackendsProcessor.setMinDurationForJDBCCallSample(
                propertyReader.getIntProperty("min-duration-for-jdbc-call-in-ms",
                        topBackendsProcessor.getMinDurationForJDBCCallSample(), logger));

        jdbcConfiguration.setNormalizePreparedStatements(
                propertyReader.getBooleanProperty("normalize-prepared-statements",
                        jdbcConfiguration.isNormalizePreparedStatements(), logger));

        // The value is read into a local because switchCallStackSamplingPolicy is called on every
        // configure, even when the property matches the handler's current mode.
        boolean coalescedCallStackSampling = propertyReader.getBooleanProperty("coalesced-cg-generation",
                snapshotPolicyHandler.isCoalescedCallStackSampling(), logger);
        snapshotPolicyHandler.switchCallStackSamplingPolicy(coalescedCallStackSampling);

        // This is the last setting applied; its default is likewise the holder's current
        // per-snapshot JDBC call limit.
        sqlCacheHolder.setMaxJDBCCallsPerSnapshot(
                propertyReader.getIntProperty("max-jdbc-calls-per-snapshot",
                        sqlCacheHolder.getMaxJDBCCallsPerSnapshot(), logger));
    }
}
