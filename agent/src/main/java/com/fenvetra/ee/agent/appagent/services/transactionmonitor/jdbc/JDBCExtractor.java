package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

/**
 * Pulls connection details out of driver objects given as Object.
 */
public interface JDBCExtractor {
	
	/**
	 * Get database name from the given object.
	 */
	public String getDatabase(Object vpShortName);
	
	/**
	 * Returns the host and port taken from the given database URL object.
	 */
	public String[] getHostPort(Object databaseUrlObj);
}
