package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo;

/**
 * How a POJO rule's class match is applied: to the class name, an implemented interface, a superclass, or a class annotation.
 */
public enum POJOMatchType {
    /**
     * POJOMatchTypeHelper reads these by name, including the lowercase hyphenated forms. Renaming
     * a constant changes which configuration text is accepted.
     */
    MATCHES_CLASS,
    IMPLEMENTS_INTERFACE,
    INHERITS_FROM_CLASS,
    HAS_CLASS_ANNOTATION
}
