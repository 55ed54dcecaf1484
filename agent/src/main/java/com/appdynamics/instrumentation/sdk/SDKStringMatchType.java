package com.appdynamics.instrumentation.sdk;

/**
 * How a rule's match string is compared with a class or method name.
 */
public enum SDKStringMatchType {
    /**
     * The first five compare the name with the match string as their names say.
     */
    EQUALS,
    STARTSWITH,
    ENDSWITH,
    CONTAINS,
    REGEX,
    /** the name is one of a comma separated list */
    INLIST,
    /** any non-empty name */
    NOT_EMPTY
}
