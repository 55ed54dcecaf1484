/*
 * Holds the receiver markers in a static field and finds the first one that fits a running method.
 * For a call on an instance, it tests the runtime class of the invoked object according to the
 * marker's match type. For a call with no invoked object, it compares the class name exactly.
 * Method names are compared by exact equality, with no check of parameters. Until setConfig
 * supplies a list, nothing matches.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.custom;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.util.List;

public class CustomReceiverMatcher {

	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.CustomCallMatcher");
	
	/**
	 * Shared by all callers and replaced as a whole by setConfig; it is null until then.
	 */
	private static List<CustomReceiverMarkerData> customReceiverConfiguration;
	
	public static void setConfig(List<CustomReceiverMarkerData> customConfig) {
		customReceiverConfiguration = customConfig;
	}
	
	public static CustomReceiverMarkerData matchReceiverCall(MethodExecutionEnvironment methodEnv) {
		
		if (customReceiverConfiguration == null) {
			return null;
		}
		
		// Markers are tried in list order, so the first fitting marker wins even if a later one
		// also fits.
		for (CustomReceiverMarkerData customReceiver : customReceiverConfiguration) {
			
			
			// A null invoked object is treated as a static call.
			if (methodEnv.getInvokedObject() != null) {
				if (matchMethod(methodEnv.getInvokedObject().getClass(), methodEnv.getMethodName(), customReceiver)) {
					return customReceiver;	
				}
			}
			else {
				
				if (logger.isDebugEnabled()) {
					logger.debug("matching static method for class name [" + methodEnv.getClassName() + "] method name [" + methodEnv.getMethodName() +"]");
				}
				
				// The marker's match type is not consulted on this path; only exact class-name
				// equality counts.
				if (matchStaticMethod(methodEnv.getClassName(), methodEnv.getMethodName(), customReceiver)) {
					return customReceiver;	
				}
			}
			
		}
   
		return null;
	}
	
	/**
	 * The class test runs first, and the method name is compared only when the class fits.
	 */
	public static boolean matchMethod(Class cls, String methodName, CustomReceiverMarkerData customReceiver) {
		
		//if configured class does not match then there is no point in checking the method
		if (matchesClass(cls, customReceiver)) {
			//class matches, now check the method
			if (customReceiver.getMethodName().equals(methodName)) {
				return true;
			}
			
		}
		
		return false;
	}

	private static boolean matchesClass(Class cls, CustomReceiverMarkerData customReceiver) {
		switch (customReceiver.getMatchType()) {
		case MATCHES_CLASS:
			// Compares against the binary name from getName, so a nested class must be configured
			// as "a.b.Outer$Inner".
			return customReceiver.getClassName().equals(cls.getName());
		case IMPLEMENTS_INTERFACE:
			// Delegates to ReflectionUtility with the configured name.
			return ReflectionUtility.declaresInterface(cls, customReceiver.getClassName());
		case INHERITS_FROM_CLASS:
			return ReflectionUtility.declaresSuperClass(cls, customReceiver.getClassName());
		case HAS_CLASS_ANNOTATION:
			return ReflectionUtility.hasDirectAnnotation(cls, customReceiver.getClassName());			
		// Any match type other than these four never matches.
		default:
			return false;
		}
		
	}

	private static boolean matchStaticMethod(String className, String methodName, CustomReceiverMarkerData customReceiver) {
		
		//if configured class does not match then there is no point in checking the method
		if (customReceiver.getClassName().equals(className)) {
			//class matches, now check the method
			if (customReceiver.getMethodName().equals(methodName)) {
				return true;
			}
			
		}
		
		return false;
	}
	
}
