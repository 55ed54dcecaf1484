/*
 * Fallback grabber returning -1 for every connection. The registry hands it out whenever no
 * driver-specific grabber matches.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.sessiongrabber;

import java.sql.Connection;

public final class DummySessionGrabber extends ADBSessionGrabber {
	@Override
	protected long grab(Connection connection) {
		return -1;
	}

	@Override
	protected String getName() {
		return "DummySessionGrabber";
	}
}
