/*
 * Holds, as plain strings, the fully qualified class names, method names and field names of the
 * Java 11 HttpClient, its internal implementation and CompletableFuture. The interceptors use them
 * for reflective lookup. Both interceptors build their getName value from the shared prefix, and
 * read the request object through the "request" or "currentreq" field names.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.java11;

/**
 *  Constants needed for Java11 Async Http Client correlation.
 */
public class Java11AsyncClientConstants {
	/**
	 * Fully qualified class names. The jdk.internal entries are HttpClient implementation classes
	 * rather than public API, and "$" separates an outer class from its nested class, as in
	 * Stream$PushedStream.
	 */
	public static final String REQUEST_CLASS = "java.net.http.HttpRequest";
	public static final String REQUEST_IMPL_CLASS = "jdk.internal.net.http.HttpRequestImpl";
	public static final String PROXY_SELECTOR_CLASS = "java.net.ProxySelector";
	public static final String EXCHANGE_CLASS = "jdk.internal.net.http.Exchange";
	public static final String MULTI_EXCHANGE_CLASS = "jdk.internal.net.http.MultiExchange";
	public static final String RESPONSE_CLASS = "jdk.internal.net.http.Response";
	public static final String CONNECTION_CLASS = "jdk.internal.net.http.HttpConnection";
	public static final String REDIRECT_FILTER_CLASS = "jdk.internal.net.http.RedirectFilter";
	public static final String PUSHED_STREAM_CLASS = "jdk.internal.net.http.Stream$PushedStream";
	public static final String PUSH_GROUP_CLASS = "jdk.internal.net.http.PushGroup";
	public static final String UNIACCEPT_CLASS = "java.util.concurrent.CompletableFuture$UniAccept";

	/**
	 * Method names. "<init>" is the name the JVM gives every constructor.
	 */
	public static final String INIT_METHOD = "<init>";
	public static final String RESPONSE_FILTERS_METHOD = "responseFilters";
	public static final String RESPONSE_ASYNC_IMPL0_METHOD = "responseAsyncImpl0";
	public static final String REDIRECT_FILTER_RESPONSE_METHOD = "response";
	public static final String ACCEPT_PUSH_REQUEST = "acceptPushRequest";
	public static final String COMPLETE_RESPONSE = "completeResponse";
	public static final String COMPLETE_RESPONSE_EXCEPTIONALLY = "completeResponseExceptionally";
	public static final String TRY_FIRE = "tryFire";

	/**
	 * Field names. The exit interceptor reads "request" from its intercepted object and the
	 * exit-end interceptor reads "currentreq" from its own.
	 */
	public static final String THIS = "this";
	public static final String REQUEST = "request";
	public static final String HEADERS = "headers";
	public static final String CURRENT_REQUEST = "currentreq";
	public static final String PUSH_REQ = "pushReq";
	public static final String INITIATING_REQUEST = "initiatingRequest";

	/**
	 * Prefix joined to the interceptor names, e.g.
	 * com.fenvetra.java11.Java11AsyncClientExitInterceptor.
	 */
	public static final String JAVA11_NAME_PREFIX = "com.fenvetra.java11.";
}
