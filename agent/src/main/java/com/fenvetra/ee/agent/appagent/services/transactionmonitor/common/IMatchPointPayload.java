/*
 * Pooled match payload that also stores whether it is released when its enclosing transaction
 * ends.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.util.pool.IPooledObject;

public interface IMatchPointPayload extends IPooledObject {
    public boolean shouldReleaseOnEnclosingTransactionEnd();
    public void setReleaseOnEnclosingTransactionEnd(boolean enclosingTransactionEnd);
}
