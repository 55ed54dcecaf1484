/*
 * Wraps a single SocketEvent as a socket event request, together with a flag (true by default)
 * telling whether it should be released when the enclosing transaction ends.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.ISocketEventRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.SocketEvent;

public class KafkaConsumerSocketEventPayload implements ISocketEventRequest {

    private boolean releaseOnEnclosingTransactionEnd = true;
    private SocketEvent socketEvent;

    public KafkaConsumerSocketEventPayload(SocketEvent socketEvent) {
        this.socketEvent = socketEvent;
    }

    @Override
    public SocketEvent getSocketEvent() {
        return socketEvent;
    }

    @Override
    public boolean shouldReleaseOnEnclosingTransactionEnd() {
        return releaseOnEnclosingTransactionEnd;
    }

    @Override
    public void setReleaseOnEnclosingTransactionEnd(boolean releaseOnEnclosingTransactionEnd) {
        this.releaseOnEnclosingTransactionEnd = releaseOnEnclosingTransactionEnd;
    }


    /**
     * The pooling methods are fixed: the payload never reports being in use or pooled, and release
     * and acquire do nothing, so the release flag is the only state that can change.
     */
    public boolean isInUse() {
        return false;
    }


    public boolean isInPool() {
        return false;
    }


    public void release() {

    }


    public void acquire() {

    }
}
