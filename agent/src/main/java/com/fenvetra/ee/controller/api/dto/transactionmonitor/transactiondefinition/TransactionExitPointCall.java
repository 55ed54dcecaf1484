/*
 * A mutable bean that identifies an exit point call either by name or by custom exit point id,
 * together with a synchronous flag. Each constructor sets at most one of the two identifiers,
 * leaving the name null or the id 0. equals() and hashCode() cover all three fields.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

/**
 * Identifies the exit point of an exit call: by exit point name (or type name), or by custom exit point id; synchronous unless marked otherwise.
 */
public class TransactionExitPointCall implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private String exitPointName;
    /**
     * Stays at 0 unless it is set, which is also the value when the call is identified by name.
     */
    private long customExitPointId;
    /**
     * The field initializer runs before every constructor body, so all three constructors produce
     * a synchronous call unless setSynchronous(false) follows.
     */
    private boolean synchronous = true;

    public TransactionExitPointCall() {
    }

    /**
     * Leaves customExitPointId at 0.
     */
    public TransactionExitPointCall(String exitPointName) {
        this.exitPointName = exitPointName;
    }

    /**
     * Leaves exitPointName null.
     */
    public TransactionExitPointCall(long customExitPointId) {
        this.customExitPointId = customExitPointId;
    }

    public String getExitPointName() {
        return exitPointName;
    }

    public void setExitPointName(String exitPointName) {
        this.exitPointName = exitPointName;
    }

    public long getCustomExitPointId() {
        return customExitPointId;
    }

    public void setCustomExitPointId(long customExitPointId) {
        this.customExitPointId = customExitPointId;
    }

    public boolean isSynchronous() {
        return synchronous;
    }

    public void setSynchronous(boolean synchronous) {
        this.synchronous = synchronous;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        TransactionExitPointCall that = (TransactionExitPointCall) o;
        // The name is compared null-safely, and the id and flag by value. A call made with the
        // name constructor and one made with an id of 0 still differ, because their names differ.
        return java.util.Objects.equals(exitPointName, that.exitPointName)
                && customExitPointId == that.customExitPointId
                && synchronous == that.synchronous;
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + java.util.Objects.hashCode(exitPointName);
        // Boxing the long makes Long.hashCode fold the high 32 bits into the low 32; an id of 0
        // adds 0.
        result = 31 * result + java.util.Objects.hashCode(customExitPointId);
        result = 31 * result + java.util.Objects.hashCode(synchronous);
        return result;
    }

    @Override
    public String toString() {
        return "TransactionExitPointCall{" + "exitPointName=" + exitPointName + ", customExitPointId=" + customExitPointId + ", synchronous=" + synchronous + "}";
    }
}
