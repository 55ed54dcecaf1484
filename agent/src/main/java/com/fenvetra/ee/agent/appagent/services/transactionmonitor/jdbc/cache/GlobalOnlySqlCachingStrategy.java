/*
 * Keeps all statement data in one SQLDataCache shared by every thread, with each operation
 * delegating straight to it. The localTransactionEnabled flag is ignored, the per-thread clear
 * methods do nothing, and there is no thread-local cache to hand out. Only getSql and getBatchData
 * check for misses, and they log a capped number of warnings.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache;

import com.fenvetra.ee.agent.util.ClearableThreadLocal;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;

public class GlobalOnlySqlCachingStrategy implements ISqlCachingStrategy {
	private static final IADLogger logger = ADLoggerFactory
			.getLogger("com.fenvetra.tm.jdbc.GlobalOnlySqlCachingStrategy");

	private final AgentAtomicIntegerImpl nGlobalCacheMissWarnings = new AgentAtomicIntegerImpl();

	private final SQLDataCache globalCache;

	public GlobalOnlySqlCachingStrategy(SqlCacheHolder sqlCacheHolder) {
		this(sqlCacheHolder.createSQLDataCache(true));
	}

	/**
	 * Wraps a given cache instead of creating one through SqlCacheHolder.
	 */
	public GlobalOnlySqlCachingStrategy(
			SQLDataCache globalCache) {
		this.globalCache = globalCache;
	}

	@Override
	public void addSqlMapping(Object pstmt, String sql,
			boolean localTransactionEnabled) {
		globalCache.addSqlMapping(pstmt, sql);
	}

	@Override
	public void removeSqlMapping(Object pstmt, boolean localTransactionEnabled) {
		globalCache.removeSqlMapping(pstmt);

	}

	@Override
	public String getSql(Object pstmt) {
		String sql = globalCache.getSql(pstmt);
		if (sql == null) {
			handleGlobalCacheMiss(pstmt);
		}
		return sql;
	}

	@Override
	public void addBindVariable(Object pstmt, String sql, Integer index,
			Object value) {
		globalCache.addBindVariable(pstmt, sql, index, value);
	}

	@Override
	public void clearBindVariables(Object pstmt) {
		globalCache.clearBindVariables(pstmt);
	}

	@Override
	public Object[] getBindVariables(Object pstmt) {
		return globalCache.getBindVariables(pstmt);
	}

	@Override
	public void addStatementBatchSql(Object stmt, String sql) {
		globalCache.addStatementBatchSql(stmt, sql);
	}

	@Override
	public void addPreparedStatementBatchBindVariables(Object pstmt, String sql) {
		globalCache.addPreparedStatementBatchBindVariables(pstmt, sql);
	}

	@Override
	public void clearBatchData(Object stmt) {
		globalCache.cleanupBatchData(stmt);
	}

	@Override
	public BatchMetaData getBatchData(Object stmt) {
		BatchMetaData data = globalCache.getBatchData(stmt);
		if (data == null) {
			handleGlobalCacheMiss(stmt);
		}
		return data;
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
	 * This is the only clearing operation that has an effect in this strategy.
	 */
	@Override
	public void clearAll() {
		globalCache.clearAll();
	}

	/**
	 * Not applicable, as there is no local cache
	 */
	@Override
	public void clear(Thread thread) {
		// no op
	}


	/**
	 * Not applicable, as there is no local cache
	 */
	@Override
	public void clearForCurrentThread() {
		// no op
	}


	/**
	 * The plain get() check skips the atomic increment once the cap is passed, so the counter
	 * stops growing. The check on incrementAndGet still limits warnings to
	 * CACHE_MISS_LOG_THRESHOLD (5) when several threads pass the first check at once. No warning
	 * is logged while the cache reports itself filled.
	 */
	private void handleGlobalCacheMiss(Object pstmt) {
		if (!globalCache.isCacheFilled()) {
			if (nGlobalCacheMissWarnings.get() <= CACHE_MISS_LOG_THRESHOLD) {
				if (nGlobalCacheMissWarnings.incrementAndGet() <= CACHE_MISS_LOG_THRESHOLD) {
					logger.warn("Data missing in exclusive global SQL cache, cache size ["+ globalCache.getQueryMapSize() +"], current ps ["+ pstmt + "]");
				}
			}
		}
	}

	@Override
	public ClearableThreadLocal<SQLDataCache> getThreadLocalSQLDataCache() {
		// Callers must handle null, since this strategy has no thread-local cache.
		return null;
	}

}
