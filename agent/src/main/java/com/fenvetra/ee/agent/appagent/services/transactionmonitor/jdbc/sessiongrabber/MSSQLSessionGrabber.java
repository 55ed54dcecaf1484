/*
 * Reads the session id by following the reflective chain tdsChannel then spid from the connection.
 * An Integer or Long result becomes a long, and null or any other type yields -1.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.sessiongrabber;

import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.sql.Connection;

public final class MSSQLSessionGrabber extends ADBSessionGrabber {

	@Override
	protected long grab(Connection connection) {
		return getLong(ReflectionUtility.invokeSimpleGetterRecursiveWithString(connection, "tdsChannel.spid"));
	}

	@Override
	protected String getName() {
		return "MSSQLSessionGrabber";
	}
}
