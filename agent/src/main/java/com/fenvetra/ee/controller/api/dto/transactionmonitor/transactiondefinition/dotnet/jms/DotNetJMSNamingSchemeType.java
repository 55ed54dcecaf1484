package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.dotnet.jms;

/**
 * How discovered .NET message transactions are named.
 */
public enum DotNetJMSNamingSchemeType {
    /**
     * Only one scheme exists, so every accepted configuration value yields DESTINATION_NAME.
     */
    DESTINATION_NAME
}
