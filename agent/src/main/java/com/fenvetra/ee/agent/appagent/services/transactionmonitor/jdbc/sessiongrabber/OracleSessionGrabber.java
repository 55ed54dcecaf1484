/*
 * Reads sessionId reflectively from the Oracle connection. getLong turns an Integer or Long into
 * the long session id and yields -1 when the value is null or of another type.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.sessiongrabber;

import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.sql.Connection;

public final class OracleSessionGrabber extends ADBSessionGrabber {

	@Override
	protected long grab(Connection connection) {
		Object sessionId = ReflectionUtility.invokeSimpleGetterRecursiveWithString(connection, "sessionId");
		return getLong(sessionId);
	}

	@Override
	protected String getName() {
		return "OracleSessionGrabber";
	}
}
