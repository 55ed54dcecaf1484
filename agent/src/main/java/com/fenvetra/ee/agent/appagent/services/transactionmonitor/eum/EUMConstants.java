/*
 * Declares shared end-user monitoring string constants: configuration parameter names, a cookie
 * name, a header name and attribute keys, plus an enum naming two context init types.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

/**
 * <p>
 * Filter config params
 * </p>
 * 
 */
public class EUMConstants {
	/**
	 * Distinguishes two ways a context can be initialized; the constants hold no fields, so
	 * callers can only compare them directly.
	 */
	public enum ContextInitType {
		SERVLET, GRAILS
	};

	public static final String LOCATION_COOKIE_NAME = "singularitygeo";
	
	public static final String DATA_HEADER_NAME = "singularityjsheader";

	/*
	 * RUM Init parameters
	 * 
	 */

	public static final String DISABLE_EUM_PARAM_NAME = "singularity-disable-eum";


	/**
	 * Parameter names from here on are lowercase hyphenated strings, so a lookup must use exactly
	 * this spelling.
	 */
	public static final String ENABLE_EUM = "enable-eum";

	public static final String ENABLE_EUM_DEBUG = "enable-eum-debug";

	public static final String ENABLE_EUM_COOKIE = "enable-eum-cookie";

	/**
	 * Enables filtering out requests that are not from supported browsers.
	 */
	public static final String ENABLE_EUM_USER_AGENT_FILTERING = "enable-eum-user-agent-filtering";

	/**
	 * List of User Agent strings that should be filtered in.
	 */
	public static final String EUM_USER_AGENT_WHITELIST = "eum-user-agent-whitelist";

	public static final String EUM_APP_KEY = "eum-app-key";

	public static final String EUM_BEACON_URL = "eum-beacon-url";

	public static final String EUM_ASYNC_JS_URL = "eum-async-js-url";
	

	public static final String EUM_GEO_RESOLVER_URL = "eum-geo-resolver-url";

	public static final String EUM_MAX_COOKIE_LIMIT = "eum-max-cookie-limit-per-response";

	public static final String ENABLE_ASYNC2_EUM_CONTEXT_LOOKUP = "enable-async2-eum-context-lookup";	

	public static final String EUM_SEND_IMAGE_BEACON = "eum-send-image-beacon";
	
	public static final String RESET = "eum-reset";

	/**
	 * These attribute keys use a mixed-case prefixed form unlike the parameter names above, so the
	 * two sets of strings never collide.
	 */
	public static final String ATTRIBUTE_JS_HEADER = "AppDynamics_JS_HEADER";

	public static final String ATTRIBUTE_STARTTIME = "AppDynamics_TX_START";
	
	public static final String ATTRIBUTE_JS_FOOTER = "AppDynamics_JS_FOOTER";

	public static final String COOKIE_CONSENT = "cookie-consent-required";

	public static final String ALWAYS_ADD_EUM_METADATA_IN_HTTP_HEADERS = "always-add-eum-metadata-in-http-headers";	
}
