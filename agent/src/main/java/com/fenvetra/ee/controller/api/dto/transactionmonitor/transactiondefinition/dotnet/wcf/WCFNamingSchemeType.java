package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.dotnet.wcf;

/**
 * How discovered WCF transactions are named.
 */
public enum WCFNamingSchemeType {
    /**
     * Only one scheme exists, so every accepted configuration value yields this constant.
     */
    SERVICE_NAME_AND_OPERATION_NAME
}
