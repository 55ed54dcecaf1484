/*
 * Method names looked up by reflection on JAX-WS RI message contexts and header objects.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxwsri;

public class JAXWSRIConstants {
	public static final String GET_HEADER_LIST = "getHeaderList";
	public static final String GET_LOCAL_PART = "getLocalPart";
	public static final String GET_STRING_CONTENT = "getStringContent";
}
