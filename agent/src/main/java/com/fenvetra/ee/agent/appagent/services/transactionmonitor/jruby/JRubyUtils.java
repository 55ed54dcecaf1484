/*
 * Static helpers that read instance variables from JRuby objects through reflection and convert
 * them to Java strings, ints or booleans. Each typed accessor goes through instanceVar, which maps
 * unset variables and Ruby nil to null, then applies its own result for that case.
 * ReflectionException from the underlying calls propagates to the caller.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jruby;

import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;
import com.fenvetra.ee.util.string.StringOperations;

public class JRubyUtils {
	
	public static String instanceVarAsString(Object rubyObject, String variablePath) throws ReflectionException {
		Object rubyObjectVar = instanceVar(rubyObject, variablePath);
		if (rubyObjectVar == null) {
			return null;
		}
		// The variable's value is converted with asJavaString and cast to String.
		return (String) ReflectionUtility.invokeMethod(rubyObjectVar, "asJavaString");
	}

	
	public static int instanceVarAsInteger(Object rubyObject, String variablePath, int defaultValue) throws ReflectionException {
		Object rubyObjectVar = instanceVar(rubyObject, variablePath);
		if (rubyObjectVar == null) {
			return defaultValue;
		}
		String stringRep = (String) ReflectionUtility.invokeMethod(rubyObjectVar, "toString");
		return StringOperations.safeParseInteger(stringRep, -1);
	}

	
	/**
	 * Nil or unset gives false, and any string that does not parse as a boolean also gives false.
	 */
	public static boolean instanceVarAsBoolean(Object rubyObject, String variablePath) throws ReflectionException {
		Object rubyObjectVar = instanceVar(rubyObject, variablePath);
		if (rubyObjectVar == null) {
			return false;
		}
		String stringRep = (String) ReflectionUtility.invokeMethod(rubyObjectVar, "toString");
		return StringOperations.safeParseBoolean(stringRep, false);
	}

	
	/**
	 * Reads an instance variable of a Ruby object; returns null when the variable is Ruby nil.
	 */
	public static Object instanceVar(Object rubyObject, String variablePath) throws ReflectionException {
		Object rubyObjectVar = ReflectionUtility.invokeMethod(rubyObject, "getInstanceVariable", Types.STRING_CLASS_ARRAY, new Object[] {variablePath});
		// A null return from getInstanceVariable (variable never set) and RubyNil, matched by class
		// name, both map to null.
		if (rubyObjectVar == null || "org.jruby.RubyNil".equals(rubyObjectVar.getClass().getName())) {
			return null;
		}
		return rubyObjectVar;
	}
}
