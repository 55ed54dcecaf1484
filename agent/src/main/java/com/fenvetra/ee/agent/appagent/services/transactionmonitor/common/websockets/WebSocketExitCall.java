/*
 * Exit call for one send on a WebSocket remote; it holds the remote object and looks up its
 * endpoint path on first use.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.websockets;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;

public final class WebSocketExitCall extends CurrentExitCall {
	private final Object remote;
	private String endpoint;

	public WebSocketExitCall(AFastTransactionExitPointInterceptor interceptor, Object remote) {
		super(interceptor);
		this.remote = remote;
	}

	public String getEndpoint() {
		// The lookup result is cached, but a null result is not, so the lookup runs again on the
		// next call.
		if (this.endpoint == null) {
			this.endpoint = WebSocketSessions.getEndpointForRemote(this.remote);
		}
		return this.endpoint;
	}
}
