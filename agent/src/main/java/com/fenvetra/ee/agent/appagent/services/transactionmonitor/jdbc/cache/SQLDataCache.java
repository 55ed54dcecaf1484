/*
 * Caches, per JDBC statement object, the SQL text, the current bind values and batch contents seen
 * during execution, so later instrumentation can look them up by that statement. The constructor
 * picks one of two map setups: with concurrent maps, three bounded concurrent maps with the
 * identity-comparison option, capped from the global prepared statement cache size, plus a reaper
 * purging stale entries every 5 seconds; otherwise three bounded hash maps capped from the
 * per-snapshot call limit. Callers register SQL with addSqlMapping, fill parameters with
 * addBindVariable, copy them into batches, and drop entries with removeSqlMapping or
 * cleanupBatchData. Once the SQL map passes its limit, new mappings are refused and cacheFilled
 * stays set until clearAll.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache;

import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JDBCConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.SQLNormalizer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentReferenceHashMapBuilder;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedHashMap;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedPoolingHashMap;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.collections.AdaptableConcurrentHashMap;
import com.fenvetra.ee.util.collections.bounded.BoundedCollectionLimits;
import com.fenvetra.ee.util.collections.bounded.IBoundedCollection;
import com.fenvetra.ee.util.collections.poolable.PoolableEntryFactory;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;
import com.fenvetra.ee.util.sql.SQLTokenizer;
import com.fenvetra.ee.util.string.StringOperations;

import java.lang.ref.WeakReference;
import java.util.EnumSet;
import java.util.Map;

/**
 * Contains        1 map unit    of sql data captured to optimize real time SQL processing
 * General         map sizes     of sql strings captured: <code>maxJDBCCallsPerSnapshot * 2</code>
 * Sensitive       map sizes     of batches & bind variables: <code>equal to sqlStrings</code>
 */
public class SQLDataCache {
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jdbc.SQLDataCache");

    /**
     * Multiplier from the configured query limit to each map's capacity, used both at construction
     * and in setNewUpperBound.
     */
    public static final int TWO = 2;
    /**
     * Caps the number of info messages about a full cache for the life of this instance; clearAll
     * does not reset the counter.
     */
    public static final int CACHE_MISS_LOG_THRESHOLD = 5;

    private final ThreadLocalManager tlm;
    private final Map<Object, String> sqlStrings;
    /**
     * Each array is sized to the placeholder count of its SQL; slot i holds the value bound at
     * JDBC index i+1.
     */
    private Map<Object, Object[]> bindVariables;
    private final Map<Object, BatchMetaData> batches;
    /**
     * Null when concurrent maps are not used, which is why discard checks it before cancelling.
     */
    private final IAgentScheduledFuture reaper;
    private final boolean concurrent;
    /**
     * Set when a mapping is refused and reset only by clearAll.
     */
    private boolean cacheFilled;
    private final AgentAtomicIntegerImpl nCacheMissWarnings = new AgentAtomicIntegerImpl();
    private final SqlCacheHolder sqlCacheHolder;
    private final JDBCConfiguration jdbcConfiguration;

    public SQLDataCache(IAgentSchedulerManager schedulerManager, ThreadLocalManager tlm, SqlCacheHolder sqlCacheHolder, JDBCConfiguration jdbcConfiguration, boolean useConcurrentMaps) {
        this.concurrent = useConcurrentMaps;
        this.tlm = tlm;
        this.sqlCacheHolder = sqlCacheHolder;
        this.jdbcConfiguration = jdbcConfiguration;
        if (useConcurrentMaps) {
            // For example, a global cache size of 500 caps each map at 1000 entries, while
            // addSqlMapping stops accepting after 501.
            final int upperBound = sqlCacheHolder.getMaxPreparedStatementGlobalCacheSize() * TWO;
            sqlStrings = new BoundedConcurrentReferenceHashMapBuilder()
                    .withOptions(EnumSet.of(AdaptableConcurrentHashMap.Option.IDENTITY_COMPARISONS))
                    .withUpperLimit(upperBound).build();
            bindVariables = new BoundedConcurrentReferenceHashMapBuilder()
                    .withOptions(EnumSet.of(AdaptableConcurrentHashMap.Option.IDENTITY_COMPARISONS))
                    .withUpperLimit(upperBound).build();
            batches = new BoundedConcurrentReferenceHashMapBuilder()
                    .withOptions(EnumSet.of(AdaptableConcurrentHashMap.Option.IDENTITY_COMPARISONS))
                    .withUpperLimit(upperBound).build();
            // The reaper holds the cache only weakly and first runs 5 seconds after scheduling,
            // then 5 seconds after each run ends.
            reaper = schedulerManager.getAgentGlobalScheduler().scheduleWithFixedDelay(new Reaper(this), 5, 5, AgentTimeUnit.SECONDS);
        }
        else {
            TransactionMonitor tm = TransactionMonitoringService.getTransactionMonitor();
            if (tm.isPoolableHashMapEnabled()) {
                // Only the SQL map uses the pooling variant; bind and batch maps are always plain
                // bounded maps in this mode.
                sqlStrings = new BoundedPoolingHashMap(new PoolableEntryFactory(200), sqlCacheHolder.getMaxJDBCCallsPerSnapshot() * TWO, BoundedCollectionLimits.DEFAULT_BOUNDS_POLICY);
            }
            else {
                sqlStrings = new BoundedHashMap(sqlCacheHolder.getMaxJDBCCallsPerSnapshot() * TWO, BoundedCollectionLimits.DEFAULT_BOUNDS_POLICY);
            }
            bindVariables = new BoundedHashMap(sqlCacheHolder.getMaxJDBCCallsPerSnapshot() * TWO, BoundedCollectionLimits.DEFAULT_BOUNDS_POLICY);
            batches = new BoundedHashMap(sqlCacheHolder.getMaxJDBCCallsPerSnapshot() * TWO, BoundedCollectionLimits.DEFAULT_BOUNDS_POLICY);
            reaper = null;
        }
    }

    public boolean isCacheFilled() {
        return cacheFilled;
    }

    /**
     * Does not cancel the reaper or reset the warning counter; it only empties the maps and lets
     * new mappings in again.
     */
    public void clearAll() {
        sqlStrings.clear();
        bindVariables.clear();
        batches.clear();
        cacheFilled = false;
    }
    
    /**
     * The limit checked by addSqlMapping, half of each map's capacity.
     */
    private int getMaxQueriesToCapture() {
        return concurrent ? sqlCacheHolder.getMaxPreparedStatementGlobalCacheSize() : sqlCacheHolder.getMaxJDBCCallsPerSnapshot();
    }
    
    public int getQueryMapSize() {
        // The concurrent branch relies on the builder having produced an
        // AdaptableConcurrentHashMap, the same cast the Reaper makes; its size is approximate, so
        // the limit check can be off slightly under contention.
        return concurrent ? ((AdaptableConcurrentHashMap<?,?>)(Object)sqlStrings).fastApproximateSize() : sqlStrings.size();
    }
    

    public void addSqlMapping(Object preparedStatement, String sql) {
        // The check uses strictly greater: with a limit of 100, the 101st mapping is still stored
        // and the 102nd is refused, and once over the limit even a remap of a known statement is
        // refused.
        if (getQueryMapSize() > getMaxQueriesToCapture()) {
            handleCacheFill();
            return;
        }
        sqlStrings.put(preparedStatement, sql);
        if (logger.isTraceEnabled()) {
            logger.trace("Mapped sql [" + sql + "] to prepared statement [" + System.identityHashCode(preparedStatement) + "] in cache");
        }
    }
    
    private void handleCacheFill() {
        cacheFilled = true;
        // The read before incrementing keeps the counter from growing once the threshold is hit;
        // the result is checked again because several threads can pass the read together.
        if (nCacheMissWarnings.get() < CACHE_MISS_LOG_THRESHOLD) {
            int i = nCacheMissWarnings.incrementAndGet();
            if (i <= CACHE_MISS_LOG_THRESHOLD) {
                String type = concurrent ? "Global" : "Local";
                // Logging the context may create a BT context on this thread if none exists yet.
                IBTContext btContext = tlm.heavyDutyExtractOrCreateBTContext();
                ICurrentTransactionContext currentTransaction = btContext.getCurrentTransaction();
                if (currentTransaction != null) {
                    logger.info(type + " SQL Cache reached limit for CTC " + currentTransaction);
                }
                else {
                    ICurrentRequestContext currentRequestContext = btContext.getCurrentRequestContext();
                    if (currentRequestContext != null) {
                        logger.info(type + " SQL Cache reached limit for CRC " + currentRequestContext);
                    }
                    else {
                        logger.info(type + " SQL Cache reached limit, no current transaction");
                    }
                }
            }
        }

    }

    /**
     * Removes the statement from all three maps, so its SQL, bind values and batch data go
     * together.
     */
    public void removeSqlMapping(Object preparedStatement) {
        String sql = sqlStrings.remove(preparedStatement);
        if (logger.isTraceEnabled()) {
            logger.trace("Removed prepared statement [" + System.identityHashCode(preparedStatement) + "]  binding to sql [" + sql + "] from cache");
        }
        bindVariables.remove(preparedStatement);
        batches.remove(preparedStatement);
    }

    public String getSql(Object preparedStatement) {
        String sql = sqlStrings.get(preparedStatement);
        if (logger.isTraceEnabled()) {
            logger.trace("Retrieved sql [" + sql + "] for prepared statement [" + System.identityHashCode(preparedStatement) + "] from cache");
        }
        return sql;
    }

    public void addBindVariable(Object preparedStatement, String sql, Integer index, Object value) {
        Object[] bindVars = bindVariables.get(preparedStatement);
        if (null == bindVars) {
            // The array length is fixed on the first bind from this SQL; later calls ignore the
            // sql argument.
            int len = SQLNormalizer.getNumberOfBindVariablePlaceHolders(sql);
            bindVars = new Object[len];
            bindVariables.put(preparedStatement, bindVars);
        }
        //Index is 1 based, need to reduce it to 0 based index for array
        int idx = index - 1;
        // Indexes outside 1..length are dropped silently; with three placeholders, index 3 writes
        // slot 2 and index 4 is ignored.
        if (idx >= 0 && idx < bindVars.length) {
            bindVars[idx] = value;
            if (logger.isTraceEnabled()) {
                logger.traceParams("Updated bind vars for pstmt {} to {} in cache",
                                   new Object[]{System.identityHashCode(preparedStatement), StringOperations.objectArrayToString(bindVars)});
            }
        }
    }

    public Object[] getBindVariables(Object preparedStatement) {
        // Returns the stored array itself, so later binds or a batch add change what the caller
        // holds.
        return bindVariables.get(preparedStatement);
    }
    
    /**
     * A new entry is always returned, with stmt fixed at creation; an existing one returns null
     * and counts a drop once any of its three counters reaches the configured maximum, e.g. a
     * maximum of 10 and a query count of 10.
     */
    private BatchMetaData getBindSQLs(Object statementObject, boolean stmt) {
        BatchMetaData batchMetaData = batches.get(statementObject);
        if (batchMetaData == null) {
            batchMetaData = new BatchMetaData(stmt);
            batches.put(statementObject, batchMetaData);
        }            
        else if (batchMetaData.getQueryCount()    >= jdbcConfiguration.getMaxSqlStatementsToCaptureInBatch() || 
                 batchMetaData.getNumberOfNormalizationsDone() >= jdbcConfiguration.getMaxSqlStatementsToCaptureInBatch()  ||
                 batchMetaData.getBatchOfBindVariablesCount() >= jdbcConfiguration.getMaxSqlStatementsToCaptureInBatch()) { // any component of current snapshot at capacity
            batchMetaData.incrementQueryDroppedCount();
            return null;
        }
        return batchMetaData;
    }
    
    public void addStatementBatchSql(Object statement, String sql) {
        BatchMetaData batchMetaData = getBindSQLs(statement, true);
        if (batchMetaData == null) {
            return;
        }
        // Without bind capture the SQL is reduced by the tokenizer before storing, and each
        // reduction counts toward the batch limit.
        if (!jdbcConfiguration.areBindVariablesCaptured()) {
            SQLTokenizer tokenizer = new SQLTokenizer(sql);
            sql = tokenizer.getReducedString();  
            batchMetaData.incrementNormalizationsDone();
        }
        batchMetaData.captureQuery(sql);
        if (logger.isTraceEnabled()) {
            logger.trace("Bound batch sql [" + sql + "] to statement [" + System.identityHashCode(statement) + "] in cache");
        }
    }

    public void addPreparedStatementBatchBindVariables(Object prepareStatement, String sql) {
        BatchMetaData batchMetaData = getBindSQLs(prepareStatement, false);
        if (batchMetaData == null) {
            return;
        }
        // Values are copied into a fresh array and the originals cleared, so the next batch row
        // starts empty while the stored array keeps its length.
        Object[] bindVars  = bindVariables.get(prepareStatement);
        Object[] _bindVars;
        if (null != bindVars) {
            _bindVars = new Object[bindVars.length];
            for (int i=0; i < bindVars.length; i++) {
                _bindVars[i] = bindVars[i];
                bindVars[i] = null;
            }
            batchMetaData.captureQuery(sql, _bindVars);
        } else { // no bind vars?
            // Reached when nothing was bound for this statement since its array was last removed.
            batchMetaData.captureQuery(sql);
        }
        
        if (logger.isTraceEnabled()) {
            logger.traceParams("Bound batch sql [{}] and bind vars {} against prepared statement {} in cache",
                               new Object[]{sql, StringOperations.objectArrayToString(bindVars), System.identityHashCode(prepareStatement)});
        }        
    }

    public BatchMetaData getBatchData(Object statement) {
        BatchMetaData batchSqls = batches.get(statement);
        if (logger.isTraceEnabled()) {
            logger.trace("Retrieving batch sql [" + batchSqls + "] for prepared statement [" + System.identityHashCode(statement) + "]");
        }
        return batchSqls;
    }

    /**
     * The SQL mapping is kept, so the statement can still be resolved after its batch is cleaned
     * up.
     */
    public void cleanupBatchData(Object prepareStatement) {
        batches.remove(prepareStatement);
        clearBindVariables(prepareStatement);
    }

    public void clearBindVariables(Object prepareStatement) {
        bindVariables.remove(prepareStatement);
    }

    /**
     * Cancels with false, so a reaper run already in progress finishes before the task stops.
     */
    public void discard() {
        clearAll();
        if (reaper != null) {
            reaper.cancel(false);
        }
    }

    
    /**
     * Purges stale entries from the three concurrent maps; it is scheduled only in concurrent
     * mode, since it casts each map to AdaptableConcurrentHashMap.
     */
    private static class Reaper implements IAgentRunnable {
        private final WeakReference<SQLDataCache> ref;

        public Reaper(SQLDataCache cache) {
            ref = new WeakReference<SQLDataCache>(cache);
        }
        
        public void run() {
            SQLDataCache cache = ref.get();
            // Once the cache has been collected the task just does nothing on each run.
            if (cache != null) {
                ((AdaptableConcurrentHashMap<?,?>)(Object)cache.sqlStrings).purgeStaleEntries();
                ((AdaptableConcurrentHashMap<?,?>)(Object)cache.bindVariables).purgeStaleEntries();
                ((AdaptableConcurrentHashMap<?,?>)(Object)cache.batches).purgeStaleEntries();
            }
        }
    
    }

    /**
     * Doubles the bound like the constructor; getMaxQueriesToCapture still reads the holder, so
     * the mapping limit follows the holder, not this argument.
     */
    public void setNewUpperBound(int upperBound) {
        ((IBoundedCollection) sqlStrings).setNewUpperBound(TWO * upperBound);
        ((IBoundedCollection) batches).setNewUpperBound(TWO * upperBound);
        ((IBoundedCollection)bindVariables).setNewUpperBound(TWO * upperBound);
        logger.info("Upper bound updated to [" + upperBound * TWO +"]");
    }

    
}
