/*
 * Links a JNDI name to the DataSource that a lookup call returned, by handing both to
 * ResourceMetricHome.createLinkage. Nothing happens on method entry; all work is done in
 * onMethodEndTracked, where the argument and the return value are both at hand. The should* flags
 * ask the engine for parameters, the end callback and the return value.
 */
package com.fenvetra.ee.agent.appagent.services.resources.java;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.resources.ResourceMetricHome;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Creates the linkage between the JNDI name of the datasource and the actual 
 * data source object.
 */
@Singleton
public class JNDILookupInterceptor extends AFastTrackedMethodInterceptor
{
	private static final IADLogger logger =
	        ADLoggerFactory.getLogger("com.fenvetra.tm.resource.JNDILookupInterceptor");
	/**
	 * The id is the ordinal of this class's entry in FastInterceptorClassRegistry.Id, so it shifts
	 * if entries in that enum are reordered.
	 */
	private final static int ID = FastInterceptorClassRegistry.Id.JNDILookupInterceptor.ordinal();
	private final static String NAME = "com.fenvetra.JNDILookupInterceptor";
	private static final String DESCRIPTION = "entry.resource.JNDILookupInterceptor";
	
	private static final String DATASOURCE_INTERFACE_NAME = "javax.sql.DataSource";
	
	protected final ResourceMetricHome resourceMetricHome;

	@Inject public JNDILookupInterceptor(ResourceMetricHome resourceMetricHome)
	{
		this.resourceMetricHome = resourceMetricHome;
	}
	
	@Override
	public Object onMethodBeginTracked(Object invokedObject, String className,
			String methodName, Object[] paramValues, int transformationId)
	{
		// Returns no per-call state; onMethodEndTracked never reads its state argument.
		return null;
	}

	@Override
	public void onMethodEndTracked(Object state, Object invokedObject,
			String className, String methodName, Object[] paramValues,
			Throwable thrownException, Object returnValue, int transformationId)
	{
		// Let us check if it is the DataSource
		if (returnValue != null)
		{
			// Check if it implements javax.sql.DataSource
			if (paramValues != null && paramValues.length == 1 && 
					 ReflectionUtility.declaresInterfaceRecursively(
							 returnValue.getClass(), DATASOURCE_INTERFACE_NAME) )
			{
				// This is a Data Source
				// Parameter String must be the JNDI name
				resourceMetricHome.createLinkage(returnValue, paramValues[0]);
			}
		}
	}

	@Override
	public int getInterceptorId()
	{
		return ID;
	}

	@Override
	public String getName()
	{
		return NAME;
	}

	@Override
	public String getDescription()
	{
		return DESCRIPTION;
	}

	@Override
	public boolean shouldPassParamsToOnMethodBegin()
	{
		return true;
	}

	@Override
	public boolean shouldCallOnMethodEnd()
	{
		return true;
	}

	@Override
	public boolean shouldPassReturnValueToOnMethodEnd()
	{
		return true;
	}
}
