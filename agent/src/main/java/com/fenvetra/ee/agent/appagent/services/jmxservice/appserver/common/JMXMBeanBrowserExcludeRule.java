/*
 * Parses one exclusion rule for browsing MBeans: an ObjectName pattern plus comma-separated
 * attribute and operation names to hide. A value of "*", after trimming, sets the matching
 * exclude-all flag and leaves that name map empty. Any other value is split into names that become
 * keys of a map used as a set. An invalid pattern makes the constructor throw
 * MalformedObjectNameException.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.util.string.StringOperations;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public class JMXMBeanBrowserExcludeRule {
	private ObjectName objName;
	/**
	 * Both maps start as immutable empty maps and are replaced only when names are given, so with
	 * "*" they stay empty.
	 */
	private Map<String, Object> attributesToExclude = Collections.emptyMap();
	private Map<String, Object> operationsToExclude = Collections.emptyMap(); 
	private boolean excludeAllAttributes = false;
	private boolean excludeAllOperations = false;
	/**
	 * Placeholder value stored against each excluded name.
	 */
	private static Object dummy = new Object();
	
	public JMXMBeanBrowserExcludeRule(String objNamePattern, String attributes, String operations) throws MalformedObjectNameException{
		objName = new ObjectName(objNamePattern);
		// Only an exact "*" after trimming means all. " * " counts, but "*,foo" is split into the
		// names "*" and "foo".
		excludeAllAttributes = StringOperations.isNotEmpty(attributes) && attributes.trim().equals("*");
		excludeAllOperations = StringOperations.isNotEmpty(operations) && operations.trim().equals("*");
		if (!excludeAllAttributes){
			attributesToExclude = split(attributes);
		}
		// A null operations string leaves the empty map in place.
		if (!excludeAllOperations && operations != null){
			operationsToExclude = split(operations);
		}
	}

	private Map<String, Object> split(String attributes) {
		Map<String, Object> l_exclude = null;
		// Names are not trimmed, so "a, b" gives the keys "a" and " b", and an empty string gives
		// the single key "".
		String[] splits = attributes.split(",");
		if (splits != null && splits.length > 0) {
			l_exclude = new HashMap<String, Object>(4); 
			for (String att : splits) {
				l_exclude.put(att, dummy);
			}
		}
		return l_exclude;
	}
	
	public ObjectName getObjName() {
		return objName;
	}
	
	public Map<String, Object> getAttributesToExclude() {
		return attributesToExclude;
	}
	
	public Map<String, Object> getOperationsToExclude() {
		return operationsToExclude;
	}
	
	public boolean isExcludeAllOperations() {
		return excludeAllOperations;
	}
	
	public boolean isExcludeAllAttributes() {
		return excludeAllAttributes;
	}
	

}
