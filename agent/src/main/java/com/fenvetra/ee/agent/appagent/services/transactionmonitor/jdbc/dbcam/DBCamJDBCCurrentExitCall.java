/*
 * Carries the normal JDBC exit-call state plus one extra boolean. Callers record and later query
 * that boolean through the accessor pair. Construction is delegated entirely to the superclass,
 * and the flag starts false for every new exit call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.dbcam;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JDBCConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JDBCCurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JDBCReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache.SqlCacheHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

/**
 * An extension of JDBCCurrentExitCall to capture GUID injection state at the connection level
 */
public class DBCamJDBCCurrentExitCall extends JDBCCurrentExitCall {
    /**
     * Changes only through the setter below. It is a plain field with no synchronization in this
     * class, so any cross-thread handoff relies on how callers publish the exit call.
     */
    private boolean guidInjectedOnConnection = false;

    public DBCamJDBCCurrentExitCall(IBTContext btContext,
                                    AFastTransactionExitPointInterceptor fastTransactionExitPointInterceptor,
                                    SqlCacheHolder sqlCacheHolder,
                                    JDBCReflector jdbcReflector,
                                    JDBCConfiguration jdbcConfiguration,
                                    IAgentSchedulerManager threadPool) {
        // All six arguments are forwarded unchanged and in the same order. This subclass adds no
        // construction logic of its own.
        super(btContext, fastTransactionExitPointInterceptor, sqlCacheHolder, jdbcReflector, jdbcConfiguration, threadPool);
    }

    public boolean isGuidInjectedOnConnection() {
        return guidInjectedOnConnection;
    }

    public void setGuidInjectedOnConnection(boolean guidInjectedOnConnection) {
        this.guidInjectedOnConnection = guidInjectedOnConnection;
    }
}
