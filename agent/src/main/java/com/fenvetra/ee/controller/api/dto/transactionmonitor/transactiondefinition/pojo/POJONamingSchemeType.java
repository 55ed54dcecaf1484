package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo;

/**
 * How discovered POJO transactions are named.
 */
public enum POJONamingSchemeType {
    /**
     * The constant names are the text that POJONamingSchemeTypeHelper accepts, so renaming one
     * changes which configuration values are read.
     */
    FULLY_QUALIFIED_CLASS_NAME,
    SIMPLE_CLASS_NAME,
    METHOD_NAME
}
