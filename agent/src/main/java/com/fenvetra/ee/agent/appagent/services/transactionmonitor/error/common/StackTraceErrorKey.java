/*
 * Error key whose identity is only the int passed to its constructor. Equality and hashCode both
 * use that int, so two different stack traces that produce the same hash count as the same key.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorKey;

public class StackTraceErrorKey implements ErrorKey {
    private final int hashCode;

    public StackTraceErrorKey(int hashIn) {
        this.hashCode = hashIn;
    }

    @Override
    public boolean equals(Object errorKey) {
        if (errorKey == this) {
            return true;
        }

        // Rejects null and other key types, so keys of different classes never compare equal even
        // when their hashes match.
        if (errorKey == null || !(errorKey instanceof StackTraceErrorKey)) {
            return false;
        }

        StackTraceErrorKey sto = (StackTraceErrorKey)errorKey;
        return this.hashCode == sto.hashCode;
    }

    @Override
    public int hashCode() {
        return this.hashCode;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("StackTraceErrorKey");
        sb.append("{hashCode=").append(this.hashCode);
        sb.append('}');
        return sb.toString();
    }
}
