/*
 * Backs a dynamic proxy that stands in for an Instrumentation, choosing its behaviour from the
 * method name alone. Capability queries and removeTransformer answer false, class and object-size
 * queries go straight to the wrapped instance, and isNativeMethodPrefixSupported is called on it
 * reflectively. Any other method, such as addTransformer or retransformClasses, returns null and
 * does nothing, so transformers handed to the proxy never reach the wrapped instance.
 */
package com.fenvetra.ee.agent.appagent.services.multiagentmanager;

import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

class FakeInstrumentationInvocationHandler implements InvocationHandler
{
	private final IADLogger logger;
	private final Instrumentation wrappedInstrumentation;

	FakeInstrumentationInvocationHandler(Instrumentation wrappedInstrumentation, IADLogger logger)
	{
		this.logger = logger;
		this.wrappedInstrumentation = wrappedInstrumentation;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
	{
		Object returnObject = null;
		
		// Matching is by name only, so every overload with the same name takes the same branch.
		String methodName = method.getName();

		// Functions that always return false
		if( methodName.equals("removeTransformer")
				|| methodName.equals("isRetransformClassesSupported")
				|| methodName.equals("isRedefineClassesSupported")
				|| methodName.equals("isModifiableClass")
				|| methodName.equals("isModifiableModule") )
		{
			returnObject = Boolean.FALSE;
		}

		// Functions delegated directly to the wrapped instrumentation
		else if( methodName.equals("getAllLoadedClasses") )
		{
			returnObject = this.wrappedInstrumentation.getAllLoadedClasses();
		}
		else if( methodName.equals("getInitiatedClasses") )
		{
			// getInitiatedClasses takes a single ClassLoader, which is the only argument read.
			returnObject = this.wrappedInstrumentation.getInitiatedClasses((ClassLoader) args[0]);
		}
		else if( methodName.equals("getObjectSize") )
		{
			returnObject = this.wrappedInstrumentation.getObjectSize(args[0]);
		}

		// Function delegated to the wrapped instrumentation using reflection
		else if( methodName.equals("isNativeMethodPrefixSupported") )
		{
			try {
				// Any failure is logged and the result stays null.
				returnObject = ReflectionUtility.invokeMethod(this.wrappedInstrumentation, "isNativeMethodPrefixSupported");
			} catch (Exception e) {
				this.logger.error( String.format("%s caught trying to invoke isNativeMethodPrefixSupported()", e), e);
			}
		}
		
		return( returnObject );
	}
}
