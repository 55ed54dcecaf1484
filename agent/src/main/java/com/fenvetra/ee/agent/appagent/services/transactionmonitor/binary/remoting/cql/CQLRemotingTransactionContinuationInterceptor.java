/*
 * Names the CQL remoting continuation entry point: it extends BinaryRemotingEntryPointInterceptor,
 * returns false for the transaction-detection check, and registers a "Cassandra Remoting - "
 * display name under the MESSAGE call type before running the parent's snapshot naming. Its id,
 * name, description and logger name are fixed constants.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.BinaryRemotingEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.controller.api.constants.CallType;

public class CQLRemotingTransactionContinuationInterceptor extends BinaryRemotingEntryPointInterceptor {
    /**
     * The ordinal of this interceptor's entry in the registry's Id enum, so reordering that enum
     * changes this id.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.CQLRemotingTransactionContinuationInterceptor.ordinal();

    private static final String NAME = "com.fenvetra.CQLRemotingTransactionContinuationInterceptor";

    private static final String DESC = "entry.cassandra.remoting";

    @Override
    protected boolean isTransactionDetectionEnabled() {
        // Returns false, so the parent's transaction-detection check is off for this interceptor.
        return false;
    }

    @Override
    protected void addDisplayNameForSnapshot(IBTContext btContext, String className, IMatchPointPayload payload) {
        ITransactionSnapshotService snapshotService = TransactionMonitoringService.getTransactionMonitor()
                .getSnapshotService();
        // The Cassandra mapping is added first, and then the parent's display-name handling runs
        // with the same arguments.
        snapshotService.addClassMapping(className, CallType.MESSAGE, "Cassandra Remoting - " + className);
        super.addDisplayNameForSnapshot(btContext, className, payload);
    }

    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESC;
    }

    @Override
    public String getLoggerName() {
        return "com.fenvetra.tm.thrift.cassandra.CQLRemotingTransactionContinuationInterceptor";
    }
}
