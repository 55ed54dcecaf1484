package com.appdynamics.instrumentation.sdk;

/**
 * How a rule's class match string selects classes.
 */
public enum SDKClassMatchType {
    /** the class itself matches the string */
    MATCHES_CLASS,
    /** the class implements an interface matching the string */
    IMPLEMENTS_INTERFACE,
    /** the class extends a class matching the string */
    INHERITS_FROM_CLASS,
    /** the class carries an annotation matching the string */
    HAS_CLASS_ANNOTATION
}
