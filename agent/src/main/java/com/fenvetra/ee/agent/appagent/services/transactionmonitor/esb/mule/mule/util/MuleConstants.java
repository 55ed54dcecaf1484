/*
 * Collects string names that the Mule instrumentation matches against or invokes by reflection.
 * These include Mule class and method names for two runtime generations (prefixed V38 and V41),
 * header names and getter chains, field names, and node-property keys. Implementing classes such
 * as MuleHttpReflectorUtils use them as unqualified names.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.mule.util;

public interface MuleConstants {

    /**
     * The standard HTTPS port.
     */
    Integer DEFAULT_HTTPS_PORT = 443;

    String V38_SERVER_REQUEST_CLASS_NAME = "org.mule.module.http.internal.listener.DefaultHttpListener$1";
    String V41_SERVER_REQUEST_CLASS_NAME = "org.mule.extension.http.internal.listener.HttpListener$1";
    String V38_SERVER_REQUEST_METHOD_NAME = "handleRequest";

    String V38_SERVER_REQUEST_COMPLETION_INTERFACE_NAME = "org.mule.module.http.internal.listener.async.HttpResponseReadyCallback";
    String V41_SERVER_REQUEST_COMPLETION_INTERFACE_NAME = "org.mule.runtime.http.api.server.async.HttpResponseReadyCallback";
    String V38_SERVER_REQUEST_COMPLETION_METHOD_NAME = "responseReady";

    String HEADERS_METHOD_GETTER = "getHeaderValue";
    String ADD_HEADER_METHOD = "put";
    String COOKIE_HEADER_KEY = "Cookie";
    String MULE_SCHEME_HTTP = "http";
    String MULE_SCHEME_HTTPS = "https";
    /**
     * Each getter-chain string names a method together with a string argument;
     * MuleHttpReflectorUtils passes these to
     * ReflectionUtility.invokeSimpleGetterRecursiveWithString to read the singularityheader,
     * traceparent and tracestate headers.
     */
    String CORRELATION_HEADER_GETTER_CHAIN = "getHeaderValue(singularityheader)";
    String TRACEPARENT_HEADER_GETTER_CHAIN = "getHeaderValue(traceparent)";
    String TRACESTATE_HEADER_GETTER_CHAIN = "getHeaderValue(tracestate)";
    /**
     * Name of the private field inside the request's headers object that addHeader replaces with a
     * copy holding the new header.
     */
    String HEADER_PARAMS_MAP = "paramsMap";

    String ASYNC_INPROCESS_PRODUCER_CLASS_NAME = "org.mule.DefaultMuleEvent";
    String ASYNC_INPROCESS_PRODUCER_METHOD_NAME = "copy";
    String ASYNC_INPROCESS_MESSAGE_PROCESSOR_CLASS_NAME = "org.mule.processor.AsyncInterceptingMessageProcessor$AsyncMessageProcessorWorker";
    /**
     * <init> is the JVM-internal name of a constructor, so this targets the worker's constructors
     * rather than a regular method.
     */
    String ASYNC_INPROCESS_MESSAGE_PROCESSOR_INIT_METHOD = "<init>";
    String ASYNC_INPROCESS_CONSUMER_METHOD_NAME = "doRun";

    String MULE_MODULE_FLOW_PROCESSING_PHASE_CLASS = "org.mule.runtime.core.internal.execution.ModuleFlowProcessingPhase";
    String MULE_FLOW_PROCESSING_MEDIATOR_CLASS = "org.mule.runtime.core.internal.execution.FlowProcessMediator";
    String CREATE_EVENT_METHOD = "createEvent";

    String ON_TERMINATE_METHOD = "onTerminate";
    String MULE_REFLECTIVE_METHOD_OPERATION_EXECUTOR_CLASS = "org.mule.runtime.module.extension.internal.runtime.operation.ReflectiveMethodOperationExecutor";
    String EXECUTE_METHOD = "execute";
    String MULE_DEFAULT_EXECUTION_MEDIATOR = "org.mule.runtime.module.extension.internal.runtime.operation.DefaultExecutionMediator";
    String TRANSFORM_METHOD = "transform";
    String MULE_ABSTRACT_OPERATION_EXECUTOR = "org.mule.runtime.module.extension.internal.runtime.execution.AbstractCompletableMethodOperationExecutor";
    String DO_EXECUTE_METHOD = "doExecute";

    String MULE_TEMPLATE_ON_ERROR_HANDLER = "org.mule.runtime.core.privileged.exception.TemplateOnErrorHandler";
    String LOG_EXCEPTION_METHOD = "logException";
    String THROWABLE_CLASS = "java.lang.Throwable";
    String CORE_EVENT_CLASS = "org.mule.runtime.core.api.event.CoreEvent";
    /**
     * THIS, GET_EVENT and GET_CORRELATION_ID are expression fragments, with parentheses included,
     * unlike the bare method names above.
     */
    String THIS = "this";
    String GET_EVENT = "getEvent()";
    String GET_CORRELATION_ID = "getCorrelationId()";
    String GET_STATUS_CODE = "getStatusCode";

    String V38_MULE_RESPONSE_CLASS = "org.mule.module.http.internal.domain.response.DefaultHttpResponse";
    String V41_MULE_RESPONSE_CLASS = "org.mule.runtime.http.api.domain.message.response.DefaultHttpResponse";

    String MULE_JMS_LISTENER_CLASS = "org.mule.jms.commons.internal.source.push.JmsMessageListener";
    String MULE_JMS_CONSUMER_CLASS = "org.mule.jms.commons.internal.consume.JmsMessageConsumer";

    /**
     * Node property to enable/disable mule Message GUID correlation interceptor
     */
    String MULE_MESSAGE_GUID_NODE_PROPERTY = "enable-mule-message-interceptor";

    String MULE_NAME_PREFIX = "com.fenvetra.mule.";

    /**
     * Field on the request object that holds the packet queried for the URI, scheme, addresses,
     * ports and query string in MuleHttpReflectorUtils.
     */
    String REQUEST_PACKET_FIELD = "requestPacket";
}
