/*
 * Snapshot of a BT context, taken at construction: the request context, the transaction context,
 * the EUM context, the analytics collector and the payload pool, plus an optional span. Only the
 * span is not final.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2;

import com.appdynamics.opentelemetry.api.OtelSpan;
import com.fenvetra.ee.agent.appagent.services.analytics.IAnalyticsCollector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.IEndUserDataContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.pool.IObjectPool;

/***
 * Holds the request state captured from a BT context so that an async
 * continuation can pick it up later.
 */
public class AsyncTransactionContext {

    private final ICurrentRequestContext crc;
    private final ICurrentTransactionContext ctc;
    private final IEndUserDataContext eum;
    private final IAnalyticsCollector analytics;
    /**
     * Stays null when the one-argument constructor is used; only the two-argument constructor sets
     * it.
     */
    private OtelSpan span;
    private final IObjectPool payloadPool;

    /**
     * Each getter on the BT context is read once, here, so a later change of which object the BT
     * context returns is not seen by this instance.
     */
    public AsyncTransactionContext(IBTContext btc) {
        this.crc = btc.getCurrentRequestContext();
        this.ctc = btc.getCurrentTransaction();
        this.eum = btc.getEUMContext();
        this.analytics = btc.getAnalyticsCollector();
        this.payloadPool = btc.getPayloadPool();
    }

    public AsyncTransactionContext(IBTContext btc, OtelSpan span) {
        this(btc);
        this.span = span;
    }

    public OtelSpan getSpan() {
        return span;
    }

    public ICurrentRequestContext getCrc() {
        return crc;
    }

    public ICurrentTransactionContext getCtc() {
        // AsyncPayloadContextMap.onStaleContext matches entries by identity against this
        // reference.
        return ctc;
    }

    public IEndUserDataContext getEUMCtx() {
        return eum;
    }

    public IAnalyticsCollector getAnalytics() {
        return analytics;
    }

    public IObjectPool getPayloadPool() {
        return payloadPool;
    }

    @Override
    public String toString() {
        // Leaves out payloadPool; every other field is printed.
        return "AsyncTransactionContext{" +
                "crc=" + crc +
                ", ctc=" + ctc +
                ", eum=" + eum +
                ", analytics=" + analytics +
                ", span=" + span +
                '}';
    }
}
