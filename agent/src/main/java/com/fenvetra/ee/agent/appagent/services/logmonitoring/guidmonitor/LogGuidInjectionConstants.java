/*
 * Shared constants for putting a request GUID into the diagnostic context of Log4j, SLF4J and
 * Log4j 2: the context key, the format of the stored value, the reflected class and method names,
 * and the limits the injection manager and reflector use.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;

/**
 * Constants for log guid class injection
 */
public interface LogGuidInjectionConstants {

    String DEFAULT_MDC_KEY = "AD.requestGUID";

    /**
     * Read once when the interface is initialised. On a non-.NET agent the value is
     * "AD_REQUEST_GUID[%s]", which String.format turns into "AD_REQUEST_GUID[abc]" for the GUID
     * "abc".
     */
    String DEFAULT_FORMAT_STRING = "AD_REQUEST_GUID[" + (AgentProperties.getInstance().isDotNet() ? "{0}]" : "%s]");

    /**
     * Sizes the reflector's three cache arrays, so every injector's cache index must be 0, 1 or 2.
     */
    int NUM_FRAMEWORKS_SUPPORTED = 3;

    int MAX_FRAMEWORK_FAIL_COUNT = 5;

    String LOG4J_MDC_CLASS_NAME = "org.apache.log4j.MDC";
    String SLF4J_MDC_CLASS_NAME = "org.slf4j.MDC";
    String LOG4J2_MDC_CLASS_NAME = "org.apache.logging.log4j.ThreadContext";

    String PUT_METHOD_NAME = "put";
    String REMOVE_METHOD_NAME = "remove";

    String ENCRYPTED_GUID_MARKER = "z";
}
