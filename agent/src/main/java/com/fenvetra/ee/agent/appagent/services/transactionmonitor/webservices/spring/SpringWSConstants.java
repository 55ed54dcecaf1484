package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring;

/**
 * Class and method names matched by the Spring WS, REST and Castor interceptors; renaming any
 * value changes what gets instrumented.
 */
public class SpringWSConstants {

    /**
     * method call chain to get the iterator over the header elements of the request
     */
    protected static final String[] HEADER_LIST_ITERATOR_GETTER_CHAIN = new String[]{
            "getRequest",
            "getEnvelope",
            "getHeader",
            "examineAllHeaderElements"
    };

    /**
     * method call chain to get the local name of a header element
     */
    protected static final String[] HEADER_NAME_GETTER_CHAIN = new String[]{
            "getName",
            "getLocalPart"
    };

    /**
     * the text getter of a header element
     */
    protected static final String GET_TEXT_METHOD = "getText";


    /**
     * for client side interceptor, the class on which to intercept
     */
    protected static final String SPRING_WS_TEMPLATE = "org.springframework.ws.client.core.WebServiceTemplate";

    /**
     * the method name on which to intercept
     */
    protected static final String SPRING_WS_CLIENT_METHOD = "marshalSendAndReceive";

    /**
     * the parameter types for the method to instrument
     */
    protected static final String[] SPRING_WS_CLIENT_METHOD_PARAMS = { "java.lang.String", "java.lang.Object", "org.springframework.ws.client.core.WebServiceMessageCallback"} ;

    /**
     * Castor ClassMapping cache impl
     */
    protected static final String CLASS_DESCRIPTOR_RESOLVER_CACHE_IMPL = "org.exolab.castor.xml.util.XMLClassDescriptorResolverImpl$DescriptorCacheImpl";

    /**
     * method name on cache impl
     */
    protected static final String ADD_ALL_DESCRIPTORS_METHOD = "addAllDescriptors";

    /**
     * the method params for {@code ADD_ALL_DESCRIPTORS_METHOD}
     */
    protected static final String[] ADD_ALL_DESCRIPTORS_METHOD_PARAMS = new String[]{"java.util.Map"};


    /**
     * Castor ClassDescriptor resolver impl
     */
    protected static final String CLASS_DESCRIPTOR_RESOLVER_IMPL = "org.exolab.castor.xml.util.XMLClassDescriptorResolverImpl";

    /**
     * method name on {@code CLASS_DESCRIPTOR_RESOLVER_IMPL}
     */
    protected static final String SET_MAPPING_LOADER_METHOD = "setMappingLoader";

    /**
     * the params for {@code SET_MAPPING_LOADER_METHOD}
     */
    protected static final String[] SET_MAPPING_LOADER_METHOD_PARAMS = new String[]{"org.exolab.castor.mapping.MappingLoader"};


    /**
     * for server side
     */
    protected static final String SPRING_SERVICE_RECEIVER_METHOD = "invokeInternal";

    /**
     * Server entry method on MessageDispatcher, alongside invokeInternal on
     * AbstractMarshallingPayloadEndpoint.
     */
    protected static final String SPRING_SERVICE_RECEIVER_METHOD_NEW = "dispatch";

    /**
     * Client methods on RestTemplate: execute and its inner doExecute.
     */
    protected static final String SPRING_REST_CLIENT_METHOD = "execute";

    protected static final String SPRING_REST_CLIENT_INNER_METHOD = "doExecute";

    /**
     * Server-side REST entry point: handleInternal on this handler adapter.
     */
    protected static final String SPRING_WS_REST_SERVER_CLASS = "org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter";

    protected static final String SPRING_WS_REST_SERVER_METHOD = "handleInternal";

    /**
     * the class to intercept for spring server. since this is a base class for receivers to be implemented
     */
    protected static String SPRING_WS_RECIEVER = "org.springframework.ws.server.endpoint.AbstractMarshallingPayloadEndpoint";

    /**
     * These three fields are not final, so they can be reassigned at runtime, unlike the constants
     * above.
     */
    protected static String SPRING_WS_RECIEVER_NEW = "org.springframework.ws.server.MessageDispatcher";

    protected static String SPRING_WS_REST_TEMPLATE="org.springframework.web.client.RestTemplate";

}
