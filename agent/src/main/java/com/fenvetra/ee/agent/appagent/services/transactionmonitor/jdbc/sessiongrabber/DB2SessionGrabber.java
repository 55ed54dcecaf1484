/*
 * Registered for one connection class but never reads a session. Its grab always returns -1, which
 * the base class then caches per connection.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.sessiongrabber;

import java.sql.Connection;

import javax.inject.Singleton;

@Singleton
public final class DB2SessionGrabber extends ADBSessionGrabber {

	@Override
	protected long grab(Connection connection) {

		return -1;
	}

	@Override
	protected String getName() {
		return "DB2SessionGrabber";
	}
}
