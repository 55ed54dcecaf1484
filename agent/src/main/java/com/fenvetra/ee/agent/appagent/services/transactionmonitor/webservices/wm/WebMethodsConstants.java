/*
 * String names of methods, fields and dotted getter chains that WebMethods HTTP reflection code
 * can look up on request, response and header objects, plus the ADRUM and Cookie names.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm;

/**
 * Constants required for WebMethods http reflector
 */
public class WebMethodsConstants {

    public static final String ADRUM = "ADRUM";
    public static final String COOKIE = "Cookie";

    public static final String GET_HTTP_REQUEST = "getRequest";
    public static final String GET_HTTP_RESPONSE = "getResponse";

    public static final String GET_REQUEST_URL = "getRequestUrl";
    public static final String GET_HEADERS = "getHeader";
    public static final String ADD_FIELD = "addField";
    public static final String GET_FIELD = "getFieldValue";
    public static final String KEY = "attr";
    public static final String VALUE = "val";
    /**
     * A dotted chain names successive steps to walk from a starting object, here from the header
     * getter through attrs to list.
     */
    public static final String HEADER_LIST_GETTER_CHAIN = "getHeader.attrs.list";

    public static final String ERROR_CODE_GETTER_CHAIN = "gResponse.response.stat";

}
