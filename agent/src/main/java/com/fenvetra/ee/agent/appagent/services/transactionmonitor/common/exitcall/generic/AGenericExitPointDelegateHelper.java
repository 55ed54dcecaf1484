package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic;

import java.lang.reflect.InvocationTargetException;

/**
 * Helper that instantiates an {@link AGenericExitTypeBackendResolver} subclass for an
 * {@link AGenericExitPointDelegate} through the first declared constructor of the resolver class.
 */
public class AGenericExitPointDelegateHelper
{
	public static AGenericExitTypeBackendResolver getExitTypeBackendBackendResolver (Class backendResolverClazz, AGenericExitPointDelegate exitPointDelegate) throws IllegalAccessException, InvocationTargetException, InstantiationException
	{
		// Only the first declared constructor is used, and it must take exactly one argument that
		// accepts the delegate; a second constructor can change which one comes first.
		Object backendResolver = backendResolverClazz.getDeclaredConstructors()[0].newInstance(exitPointDelegate);
		// The cast fails with ClassCastException if the loaded class is not an
		// AGenericExitTypeBackendResolver subclass.
		return((AGenericExitTypeBackendResolver) backendResolver);

	}
}
