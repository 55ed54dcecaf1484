package com.fenvetra.ee.controller.api.dto.transactionmonitor;

/**
 * Rules about entry point type names. The legacy types are the entry types of the Java agent, which
 * every reader understands; other names are reported as the default legacy type where only legacy
 * types are allowed.
 */
public final class TransactionEntryPointTypeHelper {

    private static final BusinessTransactionType[] LEGACY_TYPES = {
            BusinessTransactionType.SERVLET,
            BusinessTransactionType.STRUTS_ACTION,
            BusinessTransactionType.SPRING_BEAN,
            BusinessTransactionType.EJB,
            BusinessTransactionType.POJO,
            BusinessTransactionType.JMS,
            BusinessTransactionType.WEB_SERVICE,
            BusinessTransactionType.BINARY_REMOTING
    };

    private TransactionEntryPointTypeHelper() {
    }

    public static int getNumberOfTransactionEntryPointTypes() {
        // Counts every BusinessTransactionType, not only the legacy ones; values() builds a new
        // array on each call.
        return BusinessTransactionType.values().length;
    }

    public static boolean isLegacyType(String entryPointType) {
        if (entryPointType == null) {
            return false;
        }
        for (BusinessTransactionType type : LEGACY_TYPES) {
            // This is an exact, case-sensitive match on the enum name, so "servlet" is not legacy.
            if (type.name().equals(entryPointType)) {
                return true;
            }
        }
        return false;
    }

    public static String getDefaultLegacyType() {
        return BusinessTransactionType.POJO.name();
    }
}
