/*
 * Registered for the Sybase connection class but never reads a session. Every call returns -1,
 * which the base class caches per connection.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.sessiongrabber;

import java.sql.Connection;

public final class SybaseSessionGrabber extends ADBSessionGrabber {

	@Override
	protected long grab(Connection connection) {
		return -1;
	}

	@Override
	protected String getName() {
		return "SybaseSessionGrabber";
	}
}
