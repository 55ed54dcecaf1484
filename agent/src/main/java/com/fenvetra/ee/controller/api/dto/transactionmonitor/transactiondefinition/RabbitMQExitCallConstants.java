package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

/**
 * Identifying properties of a RabbitMQ exit call.
 */
public enum RabbitMQExitCallConstants {
    /**
     * Each constant's ordinal follows declaration order, so inserting one shifts the later
     * ordinals.
     */
    HOST,
    PORT,
    ROUTING_KEY,
    EXCHANGE
}
