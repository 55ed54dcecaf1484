package com.fenvetra.ee.controller.api.constants;

/**
 * Kind of entry or framework call recorded for a transaction, a call graph element or a snapshot.
 */
public enum CallType {
    /**
     * UNDEFINED is declared first, so it is the constant with ordinal 0.
     */
    UNDEFINED,
    SERVLET,
    SERVLET_FILTER,
    EJB,
    POJO,
    SPRING_BEAN,
    STRUTS_ACTION,
    JMS_MESSAGE_LISTENER,
    MESSAGE,
    MESSAGE_PRODUCER,
    QUEUE_SENDER,
    TOPIC_PUBLISHER,
    WEB_SERVICE,
    THRIFT,
    POCO,
    JRUBY,
    COLD_FUSION_FUNCTION,
    COLD_FUSION_SCRIPT,
    DB_CONNECTION
}
