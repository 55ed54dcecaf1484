package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A business transaction that was not registered because the limit was reached, with how often it
 * was seen. A new instance counts its first occurrence.
 */
public class DroppedTransaction implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private String name;

    private BusinessTransactionType type;

    /**
     * Starts at 1 for the first sighting. It is final and atomic, so concurrent increments are not
     * lost.
     */
    private final AtomicInteger count = new AtomicInteger(1);

    public DroppedTransaction() {
    }

    public DroppedTransaction(String name, BusinessTransactionType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public BusinessTransactionType getType() {
        return type;
    }

    /**
     * Returns the live counter, not a snapshot; changing it changes this object.
     */
    public AtomicInteger getCount() {
        return count;
    }

    /** @return the count after this occurrence */
    public int incrementCount() {
        // A fresh instance returns 2 on its first call.
        return count.incrementAndGet();
    }

    @Override
    public String toString() {
        return "DroppedTransaction{name=" + name + ", type=" + type + ", count=" + count.get() + "}";
    }
}
