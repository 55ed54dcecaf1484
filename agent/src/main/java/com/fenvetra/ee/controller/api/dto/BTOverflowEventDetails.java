/*
 * Event details that carry a map of dropped business transactions keyed by String, supplied
 * through the constructor or the setter.
 */
package com.fenvetra.ee.controller.api.dto;

import java.util.Map;

/**
 * Business transactions dropped because the registration limit was reached, by name and type.
 */
public class BTOverflowEventDetails extends EventDetails implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private Map<String,DroppedTransaction> droppedTransactions;

    public BTOverflowEventDetails() {
    }

    public BTOverflowEventDetails(Map<String,DroppedTransaction> droppedTransactions) {
        // Keeps the given map itself, so later changes the caller makes to it show through the
        // getter.
        this.droppedTransactions = droppedTransactions;
    }

    public Map<String,DroppedTransaction> getDroppedTransactions() {
        return droppedTransactions;
    }

    public void setDroppedTransactions(Map<String,DroppedTransaction> droppedTransactions) {
        this.droppedTransactions = droppedTransactions;
    }

    @Override
    public String toString() {
        // The map prints through its own toString, one entry per key.
        return "BTOverflowEventDetails{" + "droppedTransactions=" + droppedTransactions + "}";
    }
}
