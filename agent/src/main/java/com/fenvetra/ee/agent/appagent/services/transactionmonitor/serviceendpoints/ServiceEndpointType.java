/*
 * Kinds of service endpoint: the resolver parses configured strings into these names, and the
 * registry gives ASYNC its own per-type limit.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

public enum ServiceEndpointType {
    ASYNC,
    CUSTOM_CORRELATION,
    SERVLET,
    STRUTS_ACTION,
    SPRING_BEAN,
    EJB,
    POJO,
    JMS,
    WEB_SERVICE,
    ASP_DOTNET,
    ASP_DOTNET_WEB_SERVICE,
    DOTNET_REMOTING,
    WCF,
    POCO,
    DOTNET_JMS,
    NODEJS_WEB;
}
