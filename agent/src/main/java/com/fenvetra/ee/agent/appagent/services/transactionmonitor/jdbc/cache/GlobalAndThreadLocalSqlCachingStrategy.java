/*
 * Writes each statement's SQL, bind and batch data into both one global SQLDataCache and the
 * calling thread's local cache, and reads the local cache first, falling back to the global one.
 * Reads through getSql and getBatchData feed atomic hit and miss counters shared by all threads.
 * Those counters decide when to ask SqlCacheHolder to switch to a local-only or global-only
 * strategy. After a switch to local-only, the global cache is discarded; after a switch to
 * global-only, all local caches are cleared.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.util.ClearableThreadLocal;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;

public class GlobalAndThreadLocalSqlCachingStrategy extends
		AThreadLocalSqlCachingStrategy implements ISqlCachingStrategy {

	private static final IADLogger logger = ADLoggerFactory
			.getLogger("com.fenvetra.tm.jdbc.GlobalAndThreadLocalSqlCachingStrategy");

	/**
	 * After 1000 local hits, all counters are reset once. After that, 10000 hits with no counted
	 * local miss switches to local-only, while 30 counted local misses switch to global-only.
	 */
	public static final int LOCAL_CACHE_RAMPUP_THRESHOLD = 1000;
	public static final int LOCAL_CACHE_SUCCESS_THRESHOLD = 10000;
	public static final int LOCAL_CACHE_FAIL_THRESHOLD = 30;

	private final AgentAtomicIntegerImpl nLocalCacheHit = new AgentAtomicIntegerImpl();
	private final AgentAtomicIntegerImpl nLocalCacheMiss = new AgentAtomicIntegerImpl();
	private final AgentAtomicIntegerImpl nGlobalCacheMissWarnings = new AgentAtomicIntegerImpl();

	private final SQLDataCache globalCache;

	/**
	 * A separate reference is kept because the superclass field is private, and it is needed here
	 * to trigger strategy switches.
	 */
	private final SqlCacheHolder sqlCacheHolder;

	public GlobalAndThreadLocalSqlCachingStrategy(
			SqlCacheHolder sqlCacheHolder) {
		this(new ClearableThreadLocal<SQLDataCache>(), sqlCacheHolder);
	}

	public GlobalAndThreadLocalSqlCachingStrategy(
			ClearableThreadLocal<SQLDataCache> localCaches,
			SqlCacheHolder sqlCacheHolder) {
		super(localCaches, sqlCacheHolder);

		this.sqlCacheHolder = sqlCacheHolder;

		// Create and initialize the global cache
		this.globalCache = sqlCacheHolder.createSQLDataCache(true);
	}

	/**
	 * SQL goes to the local cache only when localTransactionEnabled is set. Other statements are
	 * then found only globally, and each getSql for them runs the local-miss path.
	 */
	@Override
	public void addSqlMapping(Object pstmt, String sql,
			boolean localTransactionEnabled) {
		// Add to global cache
		globalCache.addSqlMapping(pstmt, sql);
		// Add to local cache if appropriate
		if (localTransactionEnabled) {
			getLocalCache().addSqlMapping(pstmt, sql);
		}
	}

	@Override
	public void removeSqlMapping(Object pstmt, boolean localTransactionEnabled) {
		// Remove from global cache
		globalCache.removeSqlMapping(pstmt);
		// Remove from local cache if appropriate
		if (localTransactionEnabled) {
			getLocalCache().removeSqlMapping(pstmt);
		}
	}

	@Override
	public String getSql(Object pstmt) {

		String sql = null;
		// First get the local cache
		sql = getLocalCache().getSql(pstmt);

		// A local miss is recorded before the global lookup. A null from both caches also goes
		// through the global-miss path, which may only log.
		if (sql == null) {
			handleLocalCacheMiss();
			sql = globalCache.getSql(pstmt);
			if (sql == null) {
				handleGlobalCacheMiss();
			}
		} else {
			handleLocalCacheHit();
		}
		return sql;

	}

	@Override
	public void addBindVariable(Object pstmt, String sql, Integer index,
			Object value) {
		// Unlike SQL mappings, bind variables are written to both caches regardless of any
		// local-transaction flag.
		globalCache.addBindVariable(pstmt, sql, index, value);
		getLocalCache().addBindVariable(pstmt, sql, index, value);
	}

	@Override
	public void clearBindVariables(Object pstmt) {
		globalCache.clearBindVariables(pstmt);
		getLocalCache().clearBindVariables(pstmt);
	}

	/**
	 * No hit or miss accounting happens here, so bind lookups never influence a strategy switch.
	 */
	@Override
	public Object[] getBindVariables(Object pstmt) {
		Object[] bindVars = null;
		// Check local cache
		bindVars = getLocalCache().getBindVariables(pstmt);
		if (null == bindVars) {
			bindVars = globalCache.getBindVariables(pstmt);
		}
		return bindVars;
	}

	@Override
	public void addStatementBatchSql(Object stmt, String sql) {
		globalCache.addStatementBatchSql(stmt, sql);
		getLocalCache().addStatementBatchSql(stmt, sql);
	}

	@Override
	public void addPreparedStatementBatchBindVariables(Object pstmt,
			String sql) {
		globalCache.addPreparedStatementBatchBindVariables(pstmt, sql);
		getLocalCache().addPreparedStatementBatchBindVariables(pstmt, sql);
	}

	@Override
	public void clearBatchData(Object stmt) {
		globalCache.cleanupBatchData(stmt);
		getLocalCache().cleanupBatchData(stmt);
	}

	@Override
	public BatchMetaData getBatchData(Object stmt) {
		BatchMetaData data = null;
		// Look for this data first in the local cache
		data = getLocalCache().getBatchData(stmt);
		if (data == null) {
			// local cache miss, get from global cache
			handleLocalCacheMiss();
			data = globalCache.getBatchData(stmt);
			if (data == null) {
				handleGlobalCacheMiss();
			}
		} else {
			handleLocalCacheHit();
		}
		return data;
	}

	@Override
	public void clearAll() {
		globalCache.clearAll();
		// Clears the global cache and, through unsafeClear, the local caches of all threads;
		// failures there are only logged.
		clearAllLocalCaches();
	}

	@Override
	public void clear(Thread thread) {
		// Only the thread's local cache is touched, so the global cache keeps that thread's
		// entries.
		clearLocalCache(thread);
	}

	@Override
	public void clearForCurrentThread() {
		clearLocalCacheForCurrentThread();
	}

	@Override
	public boolean isGlobalCachingOn() {
		return true;
	}

	@Override
	public SQLDataCache getGlobalCache() {
		return globalCache;
	}

	/**
	 * Volatile so that every thread sees the end of the ramp-up phase.
	 */
	private volatile boolean firstTimeReset = false;

	/**
	 * During ramp-up, the 1000th hit zeroes the hit, miss and warning counters and ends the phase.
	 * Afterwards, each hit at or above 10000 checks the miss counter. Misses are never zeroed
	 * again, so one counted miss after the reset keeps this switch from happening.
	 */
	private void handleLocalCacheHit() {
		if (!firstTimeReset) {
			// Once the ramp-up hit count is reached, reset all counters a single time
			if (nLocalCacheHit.incrementAndGet() >= LOCAL_CACHE_RAMPUP_THRESHOLD) {
				logger.info("Resetting cache counters at local cache hit ["+nLocalCacheHit.get()+ "]");
				nLocalCacheHit.set(0);
				nLocalCacheMiss.set(0);
				nGlobalCacheMissWarnings.set(0);
				firstTimeReset = true;
			}			
		} else {
			if (nLocalCacheHit.incrementAndGet() >= LOCAL_CACHE_SUCCESS_THRESHOLD) {
				if (nLocalCacheMiss.get() == 0) {
					logger.info("Thread-local SQL cache found to work in "
							+ nLocalCacheHit.get()
							+ " instances; switching to thread-local cache exclusively.");

					sqlCacheHolder.switchToLocalOnlyStrategy();
					// Now the global cache can be turned off
					globalCache.discard();
				}
			}
		}
	}

	/**
	 * Misses are ignored when the global cache reports itself filled. Warnings are capped at
	 * CACHE_MISS_LOG_THRESHOLD (5), counted since the ramp-up reset, so up to 5 more may appear
	 * after it.
	 */
	private void handleGlobalCacheMiss() {
		if (!globalCache.isCacheFilled()) {
			if (nGlobalCacheMissWarnings.incrementAndGet() <= CACHE_MISS_LOG_THRESHOLD) {
				logger.warn("Data missing in both thread-local and global caches ");
			}
		}
	}

	/**
	 * Only misses on a local cache that does not report itself filled are counted. At 30 or more,
	 * the switch to global-only happens unless the transaction monitor is set to local-only; in
	 * that case, each further miss only logs at debug level.
	 */
	private void handleLocalCacheMiss() {
		if (!getLocalCache().isCacheFilled()) {
			if (nLocalCacheMiss.incrementAndGet() >= LOCAL_CACHE_FAIL_THRESHOLD) {

				if (!TransactionMonitoringService.getTransactionMonitor()
						.isLocalOnlySQLCache()) {
					logger.info("Thread-local SQL cache has failed to work in "
							+ nLocalCacheMiss.get()
							+ " instances; switching to global cache exclusively.");

					sqlCacheHolder.switchToGlobalOnlyStrategy();
					// Clear all local caches
					clearAllLocalCaches();
				} else {
					if (logger.isDebugEnabled()) {
						logger.debug("Thread-local SQL cache has failed to work in "
								+ nLocalCacheMiss.get()
								+ " instances; however, switching to global cache is not allowed");
					}
				}
			}
		}
	}

}
