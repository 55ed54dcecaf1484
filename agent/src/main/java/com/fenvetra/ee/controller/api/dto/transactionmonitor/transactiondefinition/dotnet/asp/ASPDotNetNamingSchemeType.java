package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.dotnet.asp;

/**
 * How discovered ASP.NET transactions are named.
 */
public enum ASPDotNetNamingSchemeType {
    /**
     * Renaming a constant changes which configuration text the helper accepts.
     */
    URI,
    ControllerAction
}
