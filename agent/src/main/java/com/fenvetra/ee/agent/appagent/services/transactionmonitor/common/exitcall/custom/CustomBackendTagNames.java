/*
 * Names the XML elements and attributes of the custom backend and custom call configuration.
 * CustomBackendRuleApplier implements this interface so it can use these names unqualified when
 * walking the config element. Its backend-call entries read the type, class-name and method-name
 * attributes.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.custom;

public interface CustomBackendTagNames {
	public static final String BACKEND_CALLS="backend-calls";
	public static final String BACKEND_CALL="backend-call";
	public static final String TYPE="type";
	public static final String NAME="name";
	public static final String CLASS_NAME="class-name";
	public static final String METHOD_NAME="method-name";
	public static final String IS_ASYNC="is-async";
	public static final String CUSTOM_CALLS = "custom-calls";
	public static final String  CUSTOM_CALL  = "custom-call";
	public static final String MATCH_CLASS="match-class";
	public static final String CALL_DETAIL_PARAM_INDEX="call-detail-param-index";
	public static final String CALL_DETAIL_GETTER="call-detail-getter";
	public static final String CORRELATION_PARAM_INDEX= "correlation-param-index";
	public static final String CUSTOM_RECEIVER = "custom-receiver";
}
