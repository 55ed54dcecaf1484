/*
 * Holds reflection method and field names, plus the Spring Kafka headers class name and its
 * native-headers key, for the helper and exit interceptor to read and write message headers
 * reflectively.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.integration;

public class SpringIntegrationConstants
{

    /**
     * Compared by exact class name to choose the Kafka header path.
     */
    public static final String KAFKA_MESSAGE_HEADERS_CLASS = "org.springframework.kafka.support.converter.KafkaMessageHeaders";
    public static final String KAFKA_NATIVE_HEADERS = "kafka_nativeHeaders";
    public static final String GET_HEADERS_METHOD = "getHeaders";
    public static final String GET_RAW_HEADERS_METHOD = "getRawHeaders";
    public static final String GET_METHOD = "get";
    public static final String LAST_HEADER_METHOD = "lastHeader";
    public static final String VALUE_METHOD = "value";
    public static final String ADD_METHOD = "add";
    public static final String REMOVE_METHOD = "remove";
    public static final String PUT_METHOD = "put";
    public static final String HEADERS = "headers";
}
