/*
 * Holds the XML element and attribute names that CustomCorrelationRuleApplier reads. The applier
 * implements this interface so it can use the names unqualified. The element names cover the
 * custom-correlation-config section, its custom-incoming, custom-outgoing and custom-exit entries,
 * and their children. The remaining names are attributes on intercept-method,
 * correlation-payload-operation, payload-pointer and custom-exit elements.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint.customcorrelation;

public interface CustomCorrelationTagNames {
    public static final String CUSTOM_CORRELATION_CONFIG = "custom-correlation-config";
    public static final String CUSTOM_INCOMING = "custom-incoming";



    public static final String INTERCEPT_METHOD = "intercept-method";
    public static final String CORRELATION_PAYLOAD_POINTER = "correlation-payload-pointer";
    public static final String CORRELATION_PAYLOAD_OPERATION = "correlation-payload-operation";

    //for incoming only
    public static final String MARKER_INTERCEPT_METHOD = "marker-intercept-method";
    
    
    //correlation operation config
    public static final String METHOD = "method";
    /**
     * Attributes of correlation-payload-operation, read when building a
     * CustomCorrelationOperationConfig.
     */
    public static final String FIELD = "field";
    public static final String KEY_PARAM_TYPE = "key-param-type";
    public static final String VALUE_PARAM_TYPE = "value-param-type";
    public static final String PAYLOAD_CLASS_NAME = "payload-class-name";
    public static final String VALIDATION_KEY = "validation-key";
    public static final String VALIDATION_METHOD = "validation-method";
    /**
     * The XML attribute is "key-name", not "header-key-name".
     */
    public static final String HEADER_KEY_NAME = "key-name";
    public static final String SPLIT_TRANSACTION = "split-transaction";
    
    
    public static final String CUSTOM_OUTGOING = "custom-outgoing";
    /**
     * correlation, display-name and payload-pointer are child elements of custom-exit.
     * display-name-prefix and component-resolution are attributes on custom-exit itself.
     */
    public static final String CORRELATION = "correlation";
    public static final String DISPLAY_NAME_PREFIX = "display-name-prefix";
    public static final String DISPLAY_NAME = "display-name";
    public static final String PAYLOAD_POINTER = "payload-pointer";
    /**
     * Attribute on payload-pointer; only "true" marks the payload as a collection.
     */
    public static final String IS_COLLECTION = "is-collection";
    public static final String COMPONENT_RESOLUTION = "component-resolution";
    // for exit
    public static final String CUSTOM_EXIT = "custom-exit";


}
