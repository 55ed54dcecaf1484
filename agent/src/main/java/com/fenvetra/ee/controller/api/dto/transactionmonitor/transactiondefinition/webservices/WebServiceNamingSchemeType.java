/*
 * Eight constants combine service, port, operation or URL names; declaration order fixes each
 * ordinal, so reordering changes ordinal values.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.webservices;

/**
 * How discovered web service transactions are named.
 */
public enum WebServiceNamingSchemeType {
    SERVICE_NAME,
    PORT_NAME,
    OPERATION_NAME,
    SERVICE_NAME_AND_PORT_NAME,
    SERVICE_NAME_AND_OPERATION_NAME,
    PORT_NAME_AND_OPERATION_NAME_SCHEME,
    SERVICE_PORT_AND_OPERATION_NAME,
    SERVICE_URL_NAME
}
