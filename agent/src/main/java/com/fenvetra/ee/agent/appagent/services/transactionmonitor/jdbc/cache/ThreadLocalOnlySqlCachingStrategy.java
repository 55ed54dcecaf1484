/*
 * Serves a JDBC statement's SQL text, bind variables and batch data from a per-thread cache only,
 * with no shared global cache behind it. Each method fetches the current thread's SQLDataCache
 * through the inherited getLocalCache and hands the work to it, while the clear methods reset one
 * thread, the current thread or every thread. Lookups that come back null report a miss through
 * handleLocalCacheMiss, which logs a bounded number of warnings per strategy instance.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache;

import com.fenvetra.ee.agent.util.ClearableThreadLocal;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;

public class ThreadLocalOnlySqlCachingStrategy extends AThreadLocalSqlCachingStrategy
{
	private static final IADLogger logger = ADLoggerFactory
			.getLogger("com.fenvetra.tm.jdbc.ThreadLocalOnlySqlCachingStrategy");

	public static final int CACHE_MISS_LOG_THRESHOLD = 5;
	/**
	 * Counts miss warnings across every thread that uses this instance; handleLocalCacheMiss stops
	 * raising it soon after it passes CACHE_MISS_LOG_THRESHOLD.
	 */
	private final AgentAtomicIntegerImpl nLocalCacheMissWarnings = new AgentAtomicIntegerImpl();


	public ThreadLocalOnlySqlCachingStrategy(ClearableThreadLocal<SQLDataCache> localCaches, SqlCacheHolder sqlCacheHolder)
	{
		super(localCaches, sqlCacheHolder);
	}

	public void addSqlMapping(Object pstmt, String sql, boolean isCachingRequired)
	{
		// A false flag leaves the thread's cache untouched, so a later getSql for that statement
		// returns null and counts as a miss.
		if (isCachingRequired)
		{
			getLocalCache().addSqlMapping(pstmt, sql);
		}
	}

	public void removeSqlMapping(Object pstmt, boolean isCachingRequired)
	{
		if (isCachingRequired)
		{
			getLocalCache().removeSqlMapping(pstmt);
		}
	}

	public String getSql(Object pstmt)
	{
		String sql = getLocalCache().getSql(pstmt);
		// Null means this thread never mapped the statement or has removed it; the null is still
		// returned after the miss is reported.
		if (sql == null)
		{
			handleLocalCacheMiss(pstmt);
		}
		return sql;
	}

	public void addBindVariable(Object pstmt, String key, Integer index, Object value)
	{
		getLocalCache().addBindVariable(pstmt, key, index, value);
	}

	public void clearBindVariables(Object pstmt)
	{
		getLocalCache().clearBindVariables(pstmt);
	}

	public Object[] getBindVariables(Object pstmt)
	{
		return getLocalCache().getBindVariables(pstmt);
	}

	public void addStatementBatchSql(Object stmt, String sql)
	{
		getLocalCache().addStatementBatchSql(stmt, sql);
	}

	public void addPreparedStatementBatchBindVariables(Object pstmt, String key)
	{
		getLocalCache().addPreparedStatementBatchBindVariables(pstmt, key);
	}

	public void clearBatchData(Object stmt)
	{
		getLocalCache().cleanupBatchData(stmt);
	}

	public BatchMetaData getBatchData(Object stmt)
	{
		BatchMetaData data = getLocalCache().getBatchData(stmt);
		if (data == null)
		{
			handleLocalCacheMiss(stmt);
		}
		return data;
	}

	public void clearAll()
	{
		clearAllLocalCaches();
	}

	public void clear(Thread thread)
	{
		clearLocalCache(thread);
	}

	public void clearForCurrentThread()
	{
		clearLocalCacheForCurrentThread();
	}

	@Override
	public boolean isGlobalCachingOn()
	{
		// No shared cache exists in this strategy, so every lookup depends on the calling thread
		// having recorded the data itself.
		return false;
	}

	@Override
	public SQLDataCache getGlobalCache()
	{
		// Can return null
		return null;
	}

	private void handleLocalCacheMiss(Object pstmt)
	{
		// The get() test before incrementAndGet stops the counter from rising on every later miss.
		// With the threshold 5, counts 1 through 5 log; the sixth call raises it to 6 and fails
		// the second test, and from then on the first test fails with no increment. Misses log
		// only while isCacheFilled() is false.
		if ((!getLocalCache().isCacheFilled()) && nLocalCacheMissWarnings.get() <= CACHE_MISS_LOG_THRESHOLD &&
				nLocalCacheMissWarnings.incrementAndGet() <= CACHE_MISS_LOG_THRESHOLD)
		{
			logger.warn("Local Cache miss, current cache size [" + getLocalCache().getQueryMapSize() + "], current PS [" + pstmt +
							"]");
		}
	}
}
