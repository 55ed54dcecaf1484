/*
 * Follows the reflective chain protoConnection then cancelPid from the connection. getLong
 * converts an Integer or Long result to a long, and null or any other type gives -1.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.sessiongrabber;

import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.sql.Connection;

public final class PostgreSQLSessionGrabber extends ADBSessionGrabber {

	@Override
	protected long grab(Connection connection) {
		return getLong(ReflectionUtility.invokeSimpleGetterRecursiveWithString(connection, "protoConnection.cancelPid"));
	}

	@Override
	protected String getName() {
		return "PostgreSQLSessionGrabber";
	}
}
