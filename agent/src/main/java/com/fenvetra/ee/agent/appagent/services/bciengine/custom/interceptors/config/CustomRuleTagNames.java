/*
 * Tag and attribute names for the custom interceptor rules XML; CustomMatchRuleParser inherits
 * them by implementing this interface and so uses them unqualified.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.custom.interceptors.config;

import com.fenvetra.ee.transactiondefinition.config.xml.boot.TagNames;

public interface CustomRuleTagNames
extends TagNames {
    public static final String CUSTOM_INTERCEPTOR = "custom-interceptor";
    /**
     * This tag holds the interceptor's registry name, not a Java class name; the parser resolves
     * it through the interceptor registry.
     */
    public static final String INTERCEPTOR_CLASS_NAME = "interceptor-class-name";
    public static final String MATCH_CLASS = "match-class";
    public static final String NAME = "name";
    public static final String TYPE = "type";
    public static final String MATCH_METHOD = "match-method";
    public static final String PARAM_DESC = "param-desc";
    public static final String RETURN_TYPE = "return-type";
    public static final String MODULE_NAME = "module-name";
    public static final String PROPERTIES = "instrumentation-properties";
    public static final String PROPERTY = "property";
    public static final String MULTIPLE_INHERITANCE_RULES = "multiple-inheritance-rules";
    public static final String HOTSPOT_RULES = "hotspot-rules";
    /**
     * Optional element whose contents the parser stores unparsed in the rule's configuration
     * context.
     */
    public static final String CONFIGURATION = "configuration";
}
