/*
 * Coordinates analytics capture for one transaction at a time. notifyTransactionStart opens the
 * record through headerFooterSpy and stores the transaction context. While that context is set,
 * the add and process methods feed the individual spies. notifyTransactionEnd then writes each
 * spy's output into the workspace's StringBuilder, commits it and calls clear(). The stored
 * context is the gate: while it is null, user data, SQL parameters, exit calls and servlet data
 * are dropped. A transaction is only started while at least one sink writer task is still running,
 * and that is sampled periodically rather than on every call.
 */
package com.fenvetra.ee.service.analytics.collector;

import com.fenvetra.ee.agent.appagent.services.analytics.IAnalyticsCollector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.IEndUserDataContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.SQLParameterType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.HTTPRequestDataGathererConfig;
import com.fenvetra.ee.service.analytics.workspace.Workspace;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;

public class SpyMaster extends IAnalyticsCollector {

    /**
     * Sentinel handed to the SQLDataSpy built by the shorter constructor as its null-value marker.
     */
    static final Object NULL_VALUE_MARKER = new Object();

    final IADLogger logger;

    final Workspace workspace;
    final HeaderFooterSpy headerFooterSpy;
    final TransactionSpy transactionSpy;
    final ServletSpy servletSpy;
    final UserDataSpy userDataSpy;
    final SQLDataSpy sqlDataSpy;
    final ExitCallSpy exitCallSpy;
    /**
     * Capture is allowed only while at least one entry here is non-null and not done; an empty
     * list means no transaction is ever started.
     */
    final List<IAgentScheduledFuture> sinkWriterTasks;
    final ExitCallStats exitCallStats;

    /**
     * Set only after headerFooterSpy.start succeeds and reset to null by clear(), so a non-null
     * value means a capture is open.
     */
    private ICurrentTransactionContext transactionContext;

    /**
     * Result of the last real scan of sinkWriterTasks, reused until sinkWriterStatusChkCount wraps
     * back to 0.
     */
    private boolean cachedSinkWriterRunningStatus;
    private int sinkWriterStatusChkCount;

    /**
     * Taken from the EUM context and written into the transaction record when present; reset by
     * clear() after each transaction.
     */
    private String clientRequestGUID;

    public SpyMaster(Object identityWrapper, IADLogger logger, Workspace workspace,
                     HeaderFooterSpy headerFooterSpy, TransactionSpy transactionSpy,
                     UserDataSpy userDataSpy, ServletSpy servletSpy,
                     List<IAgentScheduledFuture> sinkWriterTasks) {
        // Builds a SQLDataSpy over an IdentityHashMap, so its keys are matched by reference rather
        // than equals, with an expected size of 64. It also builds a fresh ExitCallSpy and
        // ExitCallStats for this instance.
        this(identityWrapper, logger, workspace, headerFooterSpy, transactionSpy,
                servletSpy, userDataSpy,
                new SQLDataSpy(new IdentityHashMap(64), NULL_VALUE_MARKER),
                new ExitCallSpy(logger),
                sinkWriterTasks,
                new ExitCallStats());
    }

    public SpyMaster(Object identityWrapper, IADLogger logger, Workspace workspace,
                     HeaderFooterSpy headerFooterSpy, TransactionSpy transactionSpy,
                     ServletSpy servletSpy, UserDataSpy userDataSpy, SQLDataSpy sqlDataSpy,
                     ExitCallSpy exitCallSpy, List<IAgentScheduledFuture> sinkWriterTasks, ExitCallStats exitCallStats) {
        super(identityWrapper);
        this.logger = logger;
        this.workspace = workspace;
        this.headerFooterSpy = headerFooterSpy;
        this.transactionSpy = transactionSpy;
        this.servletSpy = servletSpy;
        this.userDataSpy = userDataSpy;
        this.sqlDataSpy = sqlDataSpy;
        this.exitCallSpy = exitCallSpy;
        this.sinkWriterTasks = sinkWriterTasks;
        this.exitCallStats = exitCallStats;
    }

    @Override
    public boolean isEnabled() {
        // With a non-null workspace this advances the sampling counter, so isEnabled calls count
        // toward the same 16-call cycle as notifyTransactionStart.
        return workspace != null && shouldStartCurrentTxn();
    }

    /**
     * Check if sink task is still running and we should keep current txn based on that.
     * The status is re-checked once every 16 calls and cached in between.
     */
    private boolean shouldStartCurrentTxn() {
        // The scan runs when the counter is 0. The mask then keeps it in 0..15, so after 16 calls
        // (15 + 1) & 0xF gives 0 and the tasks are scanned again. The 15 calls in between return
        // the cached value.
        if (sinkWriterStatusChkCount == 0) {
            //Check on sink writer should we keep this transaction or not
            boolean isSinkTaskRunning = false;
            for (int i = 0, size = sinkWriterTasks.size(); i < size; i++) {
                final IAgentScheduledFuture sinkWriterTask = sinkWriterTasks.get(i);
                // A null slot is skipped rather than treated as running, and the first live task
                // ends the scan.
                if (sinkWriterTask != null && !sinkWriterTask.isDone()) {
                    isSinkTaskRunning = true;
                    break;
                }
            }
            //Cache the status
            cachedSinkWriterRunningStatus = isSinkTaskRunning;
        }

        //cycle from 0-15
        sinkWriterStatusChkCount = (sinkWriterStatusChkCount + 1) & 0x00F;
        return cachedSinkWriterRunningStatus;
    }

    /**
     * True when no capture is open, either because start was skipped or failed, or because clear()
     * already ran.
     */
    private boolean notContinueCurrentTxn() {
        return transactionContext == null;
    }

    @Override
    public void notifyTransactionStart(ICurrentTransactionContext currentTxnContext) {
        try {
            // When no sink writer is running, nothing is started and the context stays null, so
            // every later add call for this transaction is a no-op.
            if (shouldStartCurrentTxn()) {
                headerFooterSpy.start(workspace, currentTxnContext);
                // Assigned after start so that if start throws, the context stays null and clear()
                // aborts whatever headerFooterSpy had begun.
                transactionContext = currentTxnContext;
            }
        } catch (Throwable t) {
            logger.error("Exception occurred while starting transaction data capture", t);
            clear();
        }
    }

    @Override
    public void addUserData(String key, Object value) {
        if (notContinueCurrentTxn()) return;

        try {
            userDataSpy.accumulate(key, value);
        } catch (Throwable t) {
            logger.error("Exception occurred while accumulating user data", t);
        }
    }

    @Override
    public void addSQLParameterInfo(String parameterName, String parameterValue, SQLParameterType parameterType) {
        // Logged before the gate, so parameters show in the debug log even when no capture is
        // open.
        if (logger.isDebugEnabled()) {
            logger.debug("Capturing parameter of SQL call: name=" + parameterName + ", value=" + parameterValue + ", type=" + parameterType);
        }
        if (notContinueCurrentTxn()) return;
        try {
            sqlDataSpy.accumulateSingleParameter(parameterName, parameterValue, parameterType);
        } catch (Exception t) {
            logger.error("Exception occurred while accumulating SQL data", t);
        }
    }

    @Override
    public void addEumContext(IEndUserDataContext eumContext) {
        // Not gated by the context: the GUID is stored even when no capture is open, and it lives
        // until the next clear().
        if (eumContext != null) {
            logger.debug("Storing clientRequestGUID from EUM context: " + eumContext.getClientRequestGUID());
            clientRequestGUID = eumContext.getClientRequestGUID();
        } else {
            logger.debug("No EUM context was found");
        }
    }

    @Override
    public void addExitCall(IExitCall exitCall) {
        if (notContinueCurrentTxn()) return;
        try {
            exitCallSpy.accumulate(exitCall);
        } catch (Throwable t) {
            logger.error("Exception occurred while accumulating exit call data", t);
        }
    }

    @Override
    public void processServletRequest(ArrayList<HTTPRequestDataGathererConfig> configs, ServletRequest servletRequest) {
        if (notContinueCurrentTxn()) return;
        try {
            // Writes straight into the shared workspace buffer during the transaction. A failure
            // here abandons the whole capture through clear() instead of leaving a partial record.
            servletSpy.spy(workspace.getStringBuilder(), servletRequest, configs);
        } catch (Throwable t) {
            logger.error("Exception occurred while capturing servlet data", t);
            clear();
        }
    }

    @Override
    public void notifyTransactionEnd(boolean isRequestResponseTime, int elapsedSeconds, boolean hasErrors, Collection<IErrorObject> errorList) {
        // Nothing was started, but clear() still runs so that state such as a stored
        // clientRequestGUID does not leak into the next transaction.
        if (notContinueCurrentTxn()) {
            clear();
            return;
        }

        final StringBuilder sb = workspace.getStringBuilder();
        final AgentBusinessTransaction bt = transactionContext.getTransaction();
        final String tierName = bt == null ? "N/A" : bt.getInternalName();
        final String requestGUID = transactionContext.getRequestGUID();
        // Order matters: collectStats must fill exitCallStats before transactionSpy reads it for
        // the aggregated exit-call times. Each spy has its own try, so one failing section does
        // not stop the others.
        try {
            try {
                userDataSpy.spy(sb);
            } catch (Throwable t) {
                logger.error("Exception occurred while capturing user data", t);
            }
            try {
                sqlDataSpy.spy(sb);
            } catch (Throwable t) {
                logger.error("Exception occurred while capturing sql data", t);
            }
            try {
                exitCallSpy.collectStats(exitCallStats);
                exitCallSpy.spy(sb);
            } catch (Throwable t) {
                logger.error("Exception occurred while capturing exit call data", t);
            }
            try {
                transactionSpy.spy(sb, transactionContext, isRequestResponseTime, elapsedSeconds, exitCallStats, hasErrors, errorList, clientRequestGUID);
                // Reached only if transactionSpy.spy returns normally. Otherwise the commit is
                // skipped and the abort in clear() discards the buffered data.
                headerFooterSpy.commit(transactionContext, workspace);
            } catch (Throwable t) {
                logger.error("Exception occurred while capturing transaction data", t);
            }
        } finally {
            // Runs on every path, so the spies and context are always reset for the next
            // transaction.
            clear();
        }
    }

    @Override
    public void clear() {
        // Each reset is isolated and logged at info, so one throwing spy cannot stop the rest from
        // clearing or keep the context set.
        try {
            userDataSpy.clear();
        } catch (Throwable t) {
            logger.info("Exception occurred while clearing accumulated data", t);
        }
        try {
            sqlDataSpy.clear();
        } catch (Throwable t) {
            logger.info("Exception occurred while clearing accumulated sql call data", t);
        }
        try {
            exitCallSpy.clear();
        } catch (Throwable t) {
            logger.info("Exception occurred while clearing accumulated exit call data", t);
        }
        try {
            exitCallStats.reset();
        } catch (Throwable t) {
            logger.info("Exception occurred while resetting accumulated exit call statistics", t);
        }
        try {
            headerFooterSpy.abort(workspace);
        } catch (Throwable t) {
            logger.info("Exception occurred while clearing accumulated data", t);
        }
        // Closes the gate last, after the spies have been reset.
        transactionContext = null;
        clientRequestGUID = null;
    }

}
