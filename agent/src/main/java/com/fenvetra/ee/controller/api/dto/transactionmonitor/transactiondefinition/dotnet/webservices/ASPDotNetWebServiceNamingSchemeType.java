package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.dotnet.webservices;

/**
 * How discovered ASP.NET web service transactions are named.
 */
public enum ASPDotNetWebServiceNamingSchemeType {
    /**
     * Only one scheme exists, so every accepted configuration value yields this constant.
     */
    SERVICE_NAME_AND_OPERATION_NAME
}
