package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.binary.remoting;

/**
 * How discovered binary remoting transactions are named.
 */
public enum BinaryRemotingNamingSchemeType {
    /**
     * Renaming a constant changes which configuration text the helper accepts.
     */
    SIMPLE_CLASS_NAME_AND_METHOD_NAME,
    FULLY_QUALIFIED_CLASS_NAME_AND_METHOD_NAME
}
