/*
 * Holds the string names that the http4s instrumentation in this package matches or calls by
 * reflection: client and effect class names, intercepted method names, request accessor names and
 * one getter chain. It has only protected static final fields, so it carries no state and imposes
 * no call order.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.http4s;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class Http4sConstants {

    protected static final String HTTP_1_CONNECTION_CLASS = "org.http4s.client.blaze.Http1Connection";
    protected static final String HTTP_4s_CLIENT_CLASS = "org.http4s.client.Client$$anon$1";
    protected static final String IO_CLASS = "cats.effect.IO";
    protected static final String IO_RUN_LOOP_CLASS = "cats.effect.internals.IORunLoop$";
    protected static final String RAW_HEADER_CLASS = "org.http4s.Header$Raw";
    protected static final String CASE_INSENSITIVE_STRING_CLASS = "org.http4s.util.CaseInsensitiveString";
    protected static final String IO_MAP_CLASS = "cats.effect.IO$Map";

    /**
     * Each set holds the plain method name and the mangled form that carries the owning class
     * path, so a match works whichever of the two names the method has at runtime.
     */
    protected static final Set<String> EXECUTE_REQUEST_METHOD_SET = new HashSet<>(
            Arrays.asList("executeRequest", "org$http4s$client$blaze$Http1Connection$$executeRequest"));
    protected static final Set<String> PARSE_PRELUDE_METHOD_SET = new HashSet<>(
            Arrays.asList("parsePrelude", "org$http4s$client$blaze$Http1Connection$$parsePrelude"));

    protected static final String RUN_METHOD = "run";
    protected static final String BRACKET_CASE_METHOD = "bracketCase";
    protected static final String START_METHOD = "start";
    protected static final String USE_METHOD = "use";
    protected static final String THIS = "this";

    protected static final String HEADERS_METHOD = "headers";
    protected static final String URI_METHOD = "uri";
    protected static final String QUERY_STRING_METHOD = "queryString";
    protected static final String PATH_METHOD = "path";
    protected static final String GET_METHOD = "get";
    protected static final String PORT_METHOD = "port";
    protected static final String SCHEME_METHOD = "scheme";
    protected static final String HOST_METHOD = "host";
    protected static final String IS_EMPTY_METHOD = "isEmpty";

    /**
     * A getter path as a single string, meaning call get() and then value() on the result.
     */
    protected static final String GET_OPTION_VALUE_GETTER_CHAIN = "get().value()";

}
