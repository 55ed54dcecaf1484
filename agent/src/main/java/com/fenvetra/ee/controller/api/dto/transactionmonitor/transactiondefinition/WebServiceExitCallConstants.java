package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

/**
 * Identifying properties of a web service exit call.
 */
public enum WebServiceExitCallConstants {
    SERVICE_NAME,
    TRANSPORT_URL,
    OPERATION_NAME,
    SOAP_ACTION,
    VENDOR_NAME
}
