package com.fenvetra.ee.controller.api.dto.transactionmonitor;

/**
 * Entry point type of a business transaction, for every agent language. The Java agent detects
 * the first group; the others come from the controller's configuration of other agents.
 */
public enum BusinessTransactionType {
    /**
     * Declaration order fixes each ordinal, so add new constants at the end if anything relies on
     * ordinals.
     */
    SERVLET,
    HTTP,
    STRUTS_ACTION,
    SPRING_BEAN,
    EJB,
    POJO,
    JMS,
    WEB_SERVICE,
    BINARY_REMOTING,
    POCO,
    ASP_DOTNET,
    ASP_DOTNET_WEB_SERVICE,
    WCF,
    DOTNET_REMOTING,
    DOTNET_JMS,
    PHP_WEB,
    PHP_MVC,
    PHP_DRUPAL,
    PHP_WORDPRESS,
    PHP_CLI,
    PHP_WEB_SERVICE
}
