/*
 * Holds one shared naming scheme instance per JMSNamingSchemeType and looks them up by scheme name
 * string; the table is filled once when the class loads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.config.naming;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.JMSNamingSchemeType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.JMSNamingSchemeTypeHelper;

import java.util.HashMap;
import java.util.Map;

/** 
 * Maps a jms naming scheme name to an instance of the naming scheme impl
 */
public class JMSNamingSchemeMappings {

	/**
	 * Instances stored here are reused by every caller, so schemes kept in it must not carry
	 * per-call state.
	 */
	static Map<JMSNamingSchemeType,AJMSNamingScheme> namingSchemeMappings = new HashMap<JMSNamingSchemeType,AJMSNamingScheme>();

	static {
		addMapping();
	}

	public static void addMapping() {

		namingSchemeMappings.put(JMSNamingSchemeType.CORRELATION_ID, new CorrelationIDNamingScheme());
		namingSchemeMappings.put(JMSNamingSchemeType.DESTINATION_NAME, new DestinationNamingScheme());
		namingSchemeMappings.put(JMSNamingSchemeType.MAP_MESSAGE_PROPERTY, new MapMessagePropertyNamingScheme());
		namingSchemeMappings.put(JMSNamingSchemeType.MESSAGE_PROPERTY, new MessagePropertyNamingScheme());
	}



	public static AJMSNamingScheme getNamingScheme(String schemeName) {

		// Returns null when the converted enum value has no entry in the table.
		return namingSchemeMappings.get(JMSNamingSchemeTypeHelper.getEnumValue(schemeName));
	}

}
