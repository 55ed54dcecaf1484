package com.fenvetra.ee.controller.api.dto.transactionmonitor;

/**
 * Exit point types of this agent's language, indexed by ordinal (the index the per-type metric
 * arrays use).
 */
public final class TransactionExitPointTypeHelperLanguageSpecific {

    /**
     * Cached once, because values() returns a new copy on every call.
     */
    private static final TransactionExitPointType[] TYPES = TransactionExitPointType.values();

    private TransactionExitPointTypeHelperLanguageSpecific() {
    }

    public static int getNumExitPoints() {
        return TYPES.length;
    }

    /**
     * @throws ArrayIndexOutOfBoundsException if index is not an ordinal of a type
     */
    public static TransactionExitPointType getExitPointType(int index) {
        return TYPES[index];
    }
}
