/*
 * Keeps a static lookup from naming-scheme type to one shared scheme instance and resolves
 * configuration scheme names through it. The table is filled when the class initializes, and each
 * later lookup for a type returns that same instance, so schemes are reused across every call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.config.naming;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.webservices.WebServiceNamingSchemeType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.webservices.WebServiceNamingSchemeTypeHelper;

import java.util.HashMap;
import java.util.Map;

public class WebServiceNamingSchemeMappings {
	/**
	 * One instance per type; put overwrites, so calling addMapping again replaces every entry with
	 * fresh instances.
	 */
	static Map<WebServiceNamingSchemeType, AWebServiceNamingScheme> namingSchemeMappings = new HashMap<>();

	static {
		// Runs before any lookup; building ServiceNameAndOperationNameNamingScheme here fetches
		// the transaction monitor from the global service at class-initialization time.
		addMapping();
	}

	public static void addMapping()
	{
		namingSchemeMappings.put(WebServiceNamingSchemeType.OPERATION_NAME, new OperationNameNamingScheme());
		namingSchemeMappings.put(WebServiceNamingSchemeType.SERVICE_NAME_AND_PORT_NAME, new ServiceAndPortNameNamingScheme());
		namingSchemeMappings.put(WebServiceNamingSchemeType.SERVICE_NAME, new ServiceNameNamingScheme());
		namingSchemeMappings.put(WebServiceNamingSchemeType.SERVICE_PORT_AND_OPERATION_NAME, new ServicePortAndOperationNameNamingScheme());
		namingSchemeMappings.put(WebServiceNamingSchemeType.PORT_NAME_AND_OPERATION_NAME_SCHEME, new PortAndOperationNameNamingScheme());
		namingSchemeMappings.put(WebServiceNamingSchemeType.PORT_NAME, new PortNameNamingScheme());
		namingSchemeMappings.put(WebServiceNamingSchemeType.SERVICE_NAME_AND_OPERATION_NAME, new ServiceNameAndOperationNameNamingScheme());
		namingSchemeMappings.put(WebServiceNamingSchemeType.SERVICE_URL_NAME, new ServiceUrlNamingScheme());
	}

	public static AWebServiceNamingScheme getNamingScheme(String schemeName)
	{
		try {
			// The helper converts the name to an enum constant; a type with no entry gives null
			// from the map, and any exception from the conversion is swallowed below, also giving
			// null.
			return namingSchemeMappings.get(WebServiceNamingSchemeTypeHelper.getEnumValue(schemeName));
		} catch (Exception e) {
			// unknown scheme names yield no naming scheme
		}
		return null;
	}
}
