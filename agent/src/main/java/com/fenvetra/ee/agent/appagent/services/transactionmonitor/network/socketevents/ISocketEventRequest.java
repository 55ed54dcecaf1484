/*
 * A match-point payload that also exposes the SocketEvent it carries.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;

public interface ISocketEventRequest extends IMatchPointPayload {
    SocketEvent getSocketEvent();
}
