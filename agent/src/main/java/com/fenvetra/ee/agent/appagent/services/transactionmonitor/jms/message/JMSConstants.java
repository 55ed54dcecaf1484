/*
 * String names of JMS methods and javax.jms interface types, kept as text so they can be matched
 * by name rather than linked against. The get and Property pieces combine with a type name, for
 * example "get" + "String" + "Property" gives "getStringProperty".
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message;

public class JMSConstants
{
    public static final String GET_QUEUE_METHOD = "getQueue";
    public static final String GET_TOPIC_METHOD = "getTopic";
    public static final String GET_JMS_DESTINATION_METHOD = "getJMSDestination";
    public static final String GET_DESTINATION_METHOD = "getDestination";
    public static final String GET_JMS_CORRELATION_ID_METHOD = "getJMSCorrelationID";
    public static final String GET_QUEUE_NAME_METHOD = "getQueueName";
    public static final String GET_TOPIC_NAME_METHOD = "getTopicName";
    public static final String GET_TEXT_METHOD = "getText";
    public static final String SET_STRING_PROPERTY = "setStringProperty";
    /**
     * Package prefix shared by each javax.jms interface name below.
     */
    public static final String JAVAX_JMS_PREFIX = "javax.jms.";
    public static final String DESTINATION_QUEUE = "javax.jms.Queue";
    public static final String DESTINATION_TOPIC = "javax.jms.Topic";
    public static final String TEMPORARY_QUEUE = "javax.jms.TemporaryQueue";
    public static final String TEMPORARY_TOPIC = "javax.jms.TemporaryTopic";
    public static final String MESSAGE_INTERFACE = "javax.jms.Message";
    public static final String TEXT_MESSAGE_INTERFACE = "javax.jms.TextMessage";
    public static final String MAP_MESSAGE_INTERFACE = "javax.jms.MapMessage";

    /**
     * Placed before a property type name, with PROPERTY_SUFFIX after it, to build getter names
     * such as getIntProperty.
     */
    public static final String GET_PREFIX = "get";
    public static final String PROPERTY_SUFFIX = "Property";
    public static final String PROPERTY_EXISTS = "propertyExists";
    public static final String ITEM_EXISTS_METHOD = "itemExists";

    /**
     * Held as a String, so it is compared as text.
     */
    public static final String IBM_MQ_MISSING_PROPERTY_ERROR_CODE = "2471";

}
