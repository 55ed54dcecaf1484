package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.util.pool.APooledObject;

/**
 * Pooled payload; reset restores the default before the object is reused.
 */
public abstract class AMatchPointPayload extends APooledObject implements IMatchPointPayload {
    /**
     * If true, the payload is released when the enclosing transaction ends,
     * otherwise it is not. True by default.
     */
    private boolean releaseOnEnclosingTransactionEnd = true;


    public boolean shouldReleaseOnEnclosingTransactionEnd() {
        return releaseOnEnclosingTransactionEnd;
    }

    public void setReleaseOnEnclosingTransactionEnd(boolean releaseOnEnclosingTransactionEnd) {
        this.releaseOnEnclosingTransactionEnd = releaseOnEnclosingTransactionEnd;
    }

    public void reset() {
        // Back to the default, so a reused payload does not keep the previous user's setting.
        this.releaseOnEnclosingTransactionEnd = true;
    }
}
