package com.fenvetra.ee.controller.api.dto.transactionmonitor;

/**
 * Type of an exit call (a call out of the monitored process). The ordinal indexes the per-type
 * arrays of the metric holders, so new types only go at the end.
 * Generic exit types (see {@link GenericExitPointTypes}) travel as {@link #CUSTOM} with a subtype.
 */
public enum TransactionExitPointType {
    HTTP,
    JDBC,
    DB,
    ADODOTNET,
    WEB_SERVICE,
    RMI,
    JMS,
    MQ,
    MSMQ,
    /**
     * valueOf is case-sensitive, so this mixed-case name must be given exactly as written.
     */
    DOTNETMessaging,
    RABBITMQ,
    THRIFT,
    LDAP,
    MAIL_SERVER,
    CACHE,
    SAP,
    ESB,
    SOCKET,
    NETWORK,
    WEBSOCKET,
    DOTNETRemoting,
    WCF,
    CUSTOM,
    CUSTOM_ASYNC
}
