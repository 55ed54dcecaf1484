package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache;

import com.fenvetra.ee.agent.util.ClearableThreadLocal;

/**
 * Decides where SQL text, bind variables and batch data are cached for statement objects, per
 * thread, globally, or both. Implementations must accept calls from many threads at once.
 */
public interface ISqlCachingStrategy {

	/**
	 * Upper bound on cache-miss warnings logged per strategy instance; later misses are silent.
	 */
	int CACHE_MISS_LOG_THRESHOLD = 5;

	/**
	 * Adds the SQL and associated PreparedStatement mapping.
	 * 
	 * @param pstmt
	 *            - PreparedStatement for which SQL needs to be marked
	 * @param sql
	 *            - SQL string
	 * @param localTransactionEnabled
	 *            indicates whether this local transaction has been enabled
	 */
	void addSqlMapping(Object pstmt, String sql,
			boolean localTransactionEnabled);

	/**
	 * Removes the SQL and associated PreparedStatement mapping.
	 * 
	 * @param pstmt
	 *            - PreparedStatement
	 * @param localTransactionEnabled
	 *            indicates whether this local transaction has been enabled
	 */
	void removeSqlMapping(Object pstmt, boolean localTransactionEnabled);

	/**
	 * Return the sql string associated with the given ps
	 * 
	 * @param pstmt
	 *            - PreparedStatement
	 * @return - String
	 */
	String getSql(Object pstmt);

	/**
	 * Adds a bind variable value for the given prepared statement object
	 * 
	 * @param pstmt
	 *            the passed in prepared statement object
	 * @param sql
	 *            associated with the given ps
	 * @param index
	 *            position of the bind variable
	 * @param value
	 *            the passed in value
	 */
	void addBindVariable(Object pstmt, String sql, Integer index, Object value);

	/**
	 * Removes the bind variables associated to pstmt
	 * 
	 * @param pstmt
	 *            for which bind variables need to be cleared
	 */
	void clearBindVariables(Object pstmt);

	/**
	 * This method returns an array of bind variable values
	 * 
	 * @param pstmt
	 *            - PreparedStatement object
	 * @return - Array of Objects matching the bind variable values
	 */
	Object[] getBindVariables(Object pstmt);

	/**
	 * Adds the statement object for batch processing
	 * 
	 * @param stmt
	 *            - Statement object
	 * @param sql
	 *            to execute in batch
	 */
	void addStatementBatchSql(Object stmt, String sql);

	/**
	 * Adds the prepared statement object for batch processing
	 * 
	 * @param pstmt
	 *            - PreparedStatement object
	 * @param sql
	 *            associated with the given ps
	 */
	void addPreparedStatementBatchBindVariables(Object pstmt, String sql);

	/**
	 * removes the statement object and the corresponding statements from the
	 * cache
	 * 
	 * @param stmt
	 *            - Statement object
	 */
	void clearBatchData(Object stmt);

	/**
	 * Returns the batch data of the given statement
	 * 
	 * @param stmt
	 *            - Statement object
	 * @return - BatchData
	 */
	BatchMetaData getBatchData(Object stmt);


	/**
	 * Clears all the data stored in the cache
	 */
	void clearAll();

	/**
	 * Clears the thread local data of the given thread.
	 *
	 * @param thread the thread whose data is cleared
	 */
	void clear(Thread thread);

	/**
	 * Clears the cached data of the current thread.
	 */
	void clearForCurrentThread();

	/**
	 * Getter indicating whether global caching is turned on or not
	 * 
	 * @return true if global caching is on
	 */
	boolean isGlobalCachingOn();

	/**
	 * Gets the global cache object
	 * 
	 * @return the global cache
	 */
	SQLDataCache getGlobalCache();


	/**
	 * Gets the thread local sql data cache
	 * @return the thread local cache, or null if there is none
	 */
	ClearableThreadLocal<SQLDataCache> getThreadLocalSQLDataCache();

}
