package com.fenvetra.ee.controller.api.dto.transactionmonitor;

/**
 * Rules about exit point types given by name.
 */
public final class TransactionExitPointTypeHelper {

    private TransactionExitPointTypeHelper() {
    }

    /**
     * Messaging exits (the caller does not wait for the downstream work) and custom async exits are
     * asynchronous; every other type, including names that are not a {@link TransactionExitPointType}
     * (generic exit types) and null, is synchronous.
     */
    public static boolean isSynchronous(String exitPointType) {
        // valueOf throws NullPointerException on null, which the IllegalArgumentException catch
        // below would not catch.
        if (exitPointType == null) {
            return true;
        }
        TransactionExitPointType type;
        try {
            type = TransactionExitPointType.valueOf(exitPointType);
        } catch (IllegalArgumentException e) {
            // Names outside the enum, such as generic exit types, count as synchronous.
            return true;
        }
        return isSynchronous(type);
    }

    public static boolean isSynchronous(TransactionExitPointType type) {
        if (type == null) {
            return true;
        }
        switch (type) {
            case JMS:
            case MQ:
            case MSMQ:
            case DOTNETMessaging:
            case RABBITMQ:
            case CUSTOM_ASYNC:
                return false;
            default:
                return true;
        }
    }
}
