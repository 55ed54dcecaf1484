/*
 * Holds the Vert.x event bus class and method names that the instrumentation matches for
 * receiving, sending and replying, plus the two address-type labels that outgoing exit calls
 * report.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.message;

/**
 * Constants used in VertxMessage TX monitoring.
 */
public interface VertxMessageConstants {
    public static final String MESSAGE_RECEIVE_CLASSNAME = "io.vertx.core.eventbus.impl.HandlerRegistration";
    public static final String MESSAGE_RECEIVE_METHOD = "deliver";
    
    public static final String MESSAGE_SEND_CLASSNAME = "io.vertx.core.eventbus.impl.EventBusImpl";

    public static final String MESSAGE_SEND_METHOD = "sendOrPubInternal";
    
    public static final String MESSAGE_REPLY_CLASSNAME = "io.vertx.core.eventbus.impl.MessageImpl";

    public static final String MESSAGE_REPLY_METHOD = "sendReply";

    /**
     * These labels become the prefix of the exit call cache key and the value of the Address Type
     * backend property.
     */
    public static final String MESSAGE_SEND_ADDRESS_TYPE = "address";
    public static final String MESSAGE_REPLY_ADDRESS_TYPE = "replier-address";
}
