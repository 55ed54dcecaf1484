/*
 * Reads the connection's connectionId through the reflective getter. getLong converts an Integer
 * or Long to a long and yields -1 for null or any other type.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.sessiongrabber;

import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.sql.Connection;

public final class MySQLSessionGrabber extends ADBSessionGrabber {

	@Override
	protected long grab(Connection connection) {
		return getLong(ReflectionUtility.invokeSimpleGetterRecursiveWithString(connection, "connectionId"));
	}

	@Override
	protected String getName() {
		return "MySQLSessionGrabber";
	}
}
