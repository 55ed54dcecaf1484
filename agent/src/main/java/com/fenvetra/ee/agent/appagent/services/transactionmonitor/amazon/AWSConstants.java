/*
 * Holds string constants whose values match their constant names in camel case, gathered in one
 * class so code elsewhere can share the same spellings.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon;

public class AWSConstants {
    public static final String IS_EMPTY_METHOD = "isEmpty";
    public static final String MESSAGE_ATTRIBUTE_NAMES_METHOD = "messageAttributeNames";
    public static final String ADD_METHOD = "add";
    /**
     * Two spellings of the entries accessor are kept as separate constants: entries here and
     * getEntries on the next line.
     */
    public static final String ENTRIES_METHOD = "entries";
    public static final String GET_ENTRIES_METHOD = "getEntries";
    public static final String MESSAGE_ATTRIBUTES_METHOD = "messageAttributes";
    public static final String GET_METHOD = "get";
    public static final String STRING_VALUE_METHOD = "stringValue";
    public static final String BUILDER_METHOD = "builder";
    public static final String DATATYPE_METHOD = "dataType";
    public static final String BUILD_METHOD = "build";
}
