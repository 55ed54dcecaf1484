/*
 * Builds a flat string map describing this node and its runtime when constructed: node identifiers
 * from BootstrapLoadHandler, user, OS, JRE, JVM start time, time zone, JVM options, and every
 * system property and environment variable, with each value passed through EventUtils masking.
 * Distinct key prefixes keep the sources apart. After construction only the server name changes,
 * through updateServerNameFromRequest. The constructor looks up EventUtils and MTAgentTenantAPI,
 * so both must already be in ArgentoPicoContainer.
 */
package com.cisco.argento.core;

import com.cisco.argento.loadhandlers.BootstrapLoadHandler;
import com.cisco.argento.utils.EventUtils;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import java.lang.management.ManagementFactory;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import lombok.Getter;

@Getter
public class RuntimeInfo {
	
	private Map<String,String> runtimeInfoMap = new HashMap<String,String>(); 
	
	public RuntimeInfo() {
		addAppDynamicsInfo();
		addServerInfo();
	}

	private void addAppDynamicsInfo() {
		
		runtimeInfoMap.put("runtime.detail.appd.uuid",BootstrapLoadHandler.getNodeUUID());
		runtimeInfoMap.put("runtime.detail.appd.nodename",BootstrapLoadHandler.getAppdNodeName());
		runtimeInfoMap.put("runtime.detail.appd.tiername",BootstrapLoadHandler.getAppdTierName());
		runtimeInfoMap.put("runtime.detail.appd.appname",BootstrapLoadHandler.getAppdAppName());
	}

	/**
	 * A null value is ignored, so the "undefined" placeholder or an earlier server name stays in
	 * place.
	 */
	public void updateServerNameFromRequest(String value) {
		if (value != null) {
			runtimeInfoMap.put("runtime.detail.app.server",value);
		}
	}
		
	private void addServerInfo() {
		
		// Placeholder until the server name is updated from a request
		runtimeInfoMap.put("runtime.detail.app.server","undefined");
	
		runtimeInfoMap.put("runtime.detail.app.owner",System.getProperty("user.name"));
		runtimeInfoMap.put("runtime.detail.app.os",System.getProperty("os.name") + ":" +  System.getProperty("os.version"));
		runtimeInfoMap.put("runtime.detail.app.jre",System.getProperty("java.version"));
		// JVM start time in epoch milliseconds, stored as a decimal string.
		runtimeInfoMap.put("runtime.detail.app.starttime",Long.toString(ManagementFactory.getRuntimeMXBean().getStartTime()));
		runtimeInfoMap.put("runtime.detail.app.tz",TimeZone.getDefault().getDisplayName());

		// Runtime options as provided by the MT agent
		runtimeInfoMap.put("runtime.detail.app.jre.options",
				ArgentoPicoContainer.getInstance(MTAgentTenantAPI.class).getRuntimeOptionsString());
		

		// System properties and environment variables, with sensitive values masked
		EventUtils eventUtils = ArgentoPicoContainer.getInstance(EventUtils.class);
		// Keys become runtime.detail.property.<name>, e.g. java.version is stored as
		// runtime.detail.property.java.version, so they cannot clash with the fixed
		// runtime.detail.app keys.
		Enumeration en = System.getProperties().propertyNames();
		while (en.hasMoreElements() == true) {
			String key = (String) en.nextElement();
			runtimeInfoMap.put("runtime.detail.property." + key,eventUtils.maskPIIInKeyValuePairsUsingDefaultMasking(key,System.getProperty(key)));
		}

		// Environment variables use the runtime.detail.variable. prefix and are masked by the same
		// key/value rule as properties.
		Map<String,String> map = System.getenv();
		Iterator<String> i = map.keySet().iterator();
		while (i.hasNext()) {
			String key = i.next();
			runtimeInfoMap.put("runtime.detail.variable." + key,eventUtils.maskPIIInKeyValuePairsUsingDefaultMasking(key,map.get(key)));
		}
	}


}
