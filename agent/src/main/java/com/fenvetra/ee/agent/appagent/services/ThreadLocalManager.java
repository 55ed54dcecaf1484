/*
 * Keeps one IBTContext per thread in a ThreadMapContainer, creating it on demand for the current
 * thread and letting callers read, replace or drop the context of any thread. hotDisable sets a
 * volatile flag and empties the map, and until hotEnable clears the flag it blocks only
 * unsafeSetBTContext. unsafeCleanupThreadLocals resets and removes a thread's context and, when
 * asked, purges that thread's entries in the registered SQL cache holder and the transaction
 * monitor cache.
 */
package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BTContextFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitorHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache.SqlCacheHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.ThreadMapContainer;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Agent specific class that manages ThreadLocal variables
 */
@Singleton
public class ThreadLocalManager {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ThreadLocalManager");

    private final ThreadMapContainer<IBTContext> btContextMap;
    private final BTContextFactory btContextFactory;

    /**
     * Null until registerSqlCacheHolder is called; cleanup then skips the SQL cache flush.
     */
    private SqlCacheHolder sqlCacheHolder;

    private volatile boolean disabled;

    @Inject
    public ThreadLocalManager(BTContextFactory btContextFactory, IAgentSchedulerManager schedulerManager) {
        this.btContextFactory = btContextFactory;
        this.btContextMap = new ThreadMapContainer<IBTContext>(logger, schedulerManager);
    }

    public void registerSqlCacheHolder(SqlCacheHolder sqlCacheHolder) {
        this.sqlCacheHolder = sqlCacheHolder;
    }

    public IBTContext heavyDutyExtractOrCreateBTContext() {
        Thread current = Thread.currentThread();
        //A heavy-duty extraction of the BTContext on the thread
        // If no such context exists, then create a new one
        IBTContext context = btContextMap.retrieveContextForThread(current);
        // A missing context is replaced by a new one from the factory and stored for this thread,
        // so later calls on the same thread return that instance. The disabled flag is not
        // consulted here.
        if (context == null) {
            context = btContextFactory.createNewBTContext();
            //Store the newly created context against the current thread
            btContextMap.saveContextForThread(current, context);
        }
        return context;
    }

    public IBTContext unsafeExtractBTContext(Thread t) {
        return getThreadLocalBTContextForThread(t);
    }

    @Deprecated
    public boolean unsafeSetBTContext(Thread t, IBTContext ibtContext) {
        // While disabled nothing is stored and false is returned; a null context removes the
        // thread's entry instead of storing null.
        if (!disabled) {
            setThreadLocalBTContextForThread(t, ibtContext);
            return true;
        }
        return false;
    }

    private IBTContext getThreadLocalBTContextForThread(Thread t) {
        return btContextMap.retrieveContextForThread(t);
    }

    private IBTContext getThreadLocalBTContextForCurrentThread() {
        return getThreadLocalBTContextForThread(Thread.currentThread());
    }

    private void setThreadLocalBTContextForThread(Thread t, IBTContext btContext) {
        if (btContext == null) {
            btContextMap.removeContextForThread(t);
        } else {
            btContextMap.saveContextForThread(t, btContext);
        }
    }

    public void hotDisable() {
        logger.info("Hot disabling");
        // The flag is set before the map is emptied, so unsafeSetBTContext calls after this point
        // store nothing.
        disabled = true;
        //Remove each context in turn
        btContextMap.clear();
    }

    public void hotEnable() {
        disabled = false;
        logger.info("Hot enabled");
    }

    public void unsafeCleanupThreadLocals(Thread thread, boolean cleanExtras) {
        if (thread == null) {
            return;
        }
        logger.info("Cleaning up thread locals for " + thread.getName());
        IBTContext btContext = unsafeExtractBTContext(thread);
        if (btContext != null) {
            // The context is reset while it can still be found; after the removal below it is no
            // longer reachable through this thread.
            btContext.reset(true, true);

        }
        // Runs even when no context was found, so an untracked thread goes through the same steps.
        btContextMap.removeContextForThread(thread);
        if (cleanExtras) {
            if (sqlCacheHolder != null) {
                sqlCacheHolder.flushCacheForThread(thread);
            }
            TransactionMonitorHelper.cleanupCacheForThread(thread);
        }
    }
}
