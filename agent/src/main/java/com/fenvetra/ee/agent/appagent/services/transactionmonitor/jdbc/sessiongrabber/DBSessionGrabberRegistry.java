/*
 * Maps exact connection canonical class names to grabber instances created once in the
 * constructor. getGrabber resolves the connection from the invoked statement and looks up its
 * class name. When nothing matches, or the lookup throws, it falls back to a shared dummy grabber,
 * so callers never receive null. Each registered grabber keeps its own session-id cache.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.sessiongrabber;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Maps JDBC connection class names to their session grabbers.
 */
@Singleton
public class DBSessionGrabberRegistry {

	protected final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jdbc."
			+ DBSessionGrabberRegistry.class.getSimpleName());

	private final ADBSessionGrabber dummyGrabber = new DummySessionGrabber();

	/**
	 * Written only in the constructor and read afterwards. Lookups use exact names, so subclasses
	 * of a listed driver class fall through to the dummy grabber.
	 */
	private final Map<String, ADBSessionGrabber> grabbers = new HashMap<String, ADBSessionGrabber>();

	@Inject
	public DBSessionGrabberRegistry() {
		grabbers.put("com.mysql.jdbc.JDBC4Connection", new MySQLSessionGrabber());
		grabbers.put("oracle.jdbc.driver.T4CConnection", new OracleSessionGrabber());
		grabbers.put("com.microsoft.sqlserver.jdbc.SQLServerConnection", new MSSQLSessionGrabber());
		grabbers.put("org.postgresql.jdbc4.Jdbc4Connection", new PostgreSQLSessionGrabber());
		grabbers.put("com.ibm.db2.jcc.t4.b", new DB2SessionGrabber());
		grabbers.put("com.sybase.jdbc4.jdbc.SybConnection", new SybaseSessionGrabber());
	}

	public ADBSessionGrabber getGrabber(Object invokedObject) {
		ADBSessionGrabber ret = null;

		if (invokedObject != null) {
			try {
				Connection connection = ((Statement) invokedObject).getConnection();

				// For example, a connection whose class is oracle.jdbc.driver.T4CConnection maps
				// to the Oracle grabber. A class with no canonical name looks up null, finds no
				// entry, and so gets the dummy grabber.
				ret = grabbers.get(connection.getClass().getCanonicalName());
			} catch (Exception e) {
				// Thrown when the argument is not a Statement or when getConnection() fails. The
				// error is logged, and ret stays null so the dummy is chosen below.
				logger.error("Can't find session grabber.", e);
			}
		}

		if (ret == null) {
			ret = dummyGrabber;
			if (logger.isDebugEnabled()) {
				logger.debug("Use dummy session grabber:"
						+ (invokedObject != null ? invokedObject.getClass().getName() : "null"));
			}
		}

		return ret;
	}
}
