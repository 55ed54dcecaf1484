package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.dotnet.remoting;

/**
 * How discovered .NET remoting transactions are named.
 */
public enum DotNetRemotingNamingSchemeType {
    /**
     * Only one scheme exists, so every accepted configuration value yields this constant.
     */
    SIMPLE_CLASS_NAME_AND_METHOD_NAME
}
