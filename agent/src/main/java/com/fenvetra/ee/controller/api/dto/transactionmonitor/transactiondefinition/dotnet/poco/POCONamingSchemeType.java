package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.dotnet.poco;

/**
 * How discovered POCO transactions are named.
 */
public enum POCONamingSchemeType {
    /**
     * Only one scheme exists, so every accepted configuration value yields this constant.
     */
    SIMPLE_CLASS_NAME_AND_METHOD_NAME
}
