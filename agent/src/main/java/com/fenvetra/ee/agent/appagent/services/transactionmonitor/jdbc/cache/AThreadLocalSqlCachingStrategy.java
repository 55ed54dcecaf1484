package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache;

import com.fenvetra.ee.agent.util.ClearableThreadLocal;
import com.fenvetra.ee.agent.util.ClearableThreadLocalHelper;
import com.fenvetra.ee.agent.util.IClearableThreadLocal;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

/**
 * Base for strategies that keep one SQLDataCache per thread, created lazily on first use through
 * the shared SqlCacheHolder.
 */
public abstract class AThreadLocalSqlCachingStrategy implements
		ISqlCachingStrategy {

	private static final IADLogger logger = ADLoggerFactory
			.getLogger("com.fenvetra.tm.jdbc.AThreadLocalSqlCachingStrategy");

	protected final ClearableThreadLocal<SQLDataCache> localCaches;

	private final SqlCacheHolder sqlCacheHolder;

	public AThreadLocalSqlCachingStrategy(ClearableThreadLocal<SQLDataCache> localCaches,
			SqlCacheHolder cacheHolder) {
		this.localCaches = localCaches;
		this.sqlCacheHolder = cacheHolder;
	}

	/**
	 * Utility method to get the local SQL Data cache, creating it for the current thread if needed
	 *
	 * @return the thread-local SQL data cache
	 */
	protected SQLDataCache getLocalCache() {
		// Every entry point that touches the local cache comes through here, so a thread never
		// sees a null cache.
		SQLDataCache localCache = localCaches.get();
		if (localCache == null) {
			// The false argument marks the cache as thread-local; the global caches are created
			// with true.
			localCache = sqlCacheHolder.createSQLDataCache(false);
			localCaches.set(localCache);
		}
		return localCache;
	}

	protected void clearAllLocalCaches() {
		try {
			// Failures are logged and swallowed so that clearing caches never propagates into the
			// monitored application's call.
			localCaches.unsafeClear();
		} catch (Exception e) {
			logger.warn("Error clearing thread-local sql data cache", e);
		}
	}

	/**
	 * We clear out the thread local map entry of the given thread.
	 * There is no assurance that this method will clear the thread local.
	 *
	 * @param thread the thread whose local cache is cleared
	 */
	protected void clearLocalCache(Thread thread) {
		try {
			// Only this strategy's thread-local is passed, so other agent thread-locals of that
			// thread are left untouched.
			ClearableThreadLocalHelper.clearAllAppDynamicsThreadLocalsForThread(thread, logger, new IClearableThreadLocal[]{localCaches});
		} catch (Exception e) {
			logger.error("Error clearing thread-local sql data cache for thread [" + thread + "]", e);
		}
	}

	protected void clearLocalCacheForCurrentThread() {
		try {
			// This empties the current thread's cache but keeps it bound, and creates one first if
			// the thread had none.
			getLocalCache().clearAll();
		} catch (Exception e) {
			logger.error(
					"Error clearing thread-local sql data cache for current thread [" + Thread.currentThread() + "]",
					e);
		}
	}

	@Override
	public ClearableThreadLocal<SQLDataCache> getThreadLocalSQLDataCache() {
		return localCaches;
	}
}
