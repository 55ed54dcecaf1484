/*
 * Supplies the correlation payload for an in-process activity producer by reading a field named
 * "requestInProgress" from the intercepted object through reflection. The superclass
 * ActivityInProcessProducerInterceptor receives that payload through the extractPayload override.
 * After the first failed lookup, this singleton makes no further attempts and returns null. The
 * name, description and registry id constants identify the interceptor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class Vertx36PlusInProcessProducerInterceptor	extends ActivityInProcessProducerInterceptor
{
	private static final String INTERCEPTOR = "Vertx36PlusInProcessProducerInterceptor";

	private static final String NAME = "com.fenvetra." + INTERCEPTOR;
	private static final String DESC = "entry.vertx.http." + INTERCEPTOR;
	private static final int ID = FastInterceptorClassRegistry.Id.Vertx36PlusInProcessProducerInterceptor.ordinal();
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.correlation.customactivity." + INTERCEPTOR);

	/**
	 * Starts true and is set to false after the first ReflectionException. Nothing in this class
	 * sets it back, so once the field is missing it stays off.
	 */
	private boolean hasField = true;

	@Inject
	public Vertx36PlusInProcessProducerInterceptor(Lazy<TransactionMonitoringService> transactionMonitoringService)
	{
		super(transactionMonitoringService);
	}


	@Override
	protected Object extractPayload(CustomActivityContext activityContext, Object invokedObject, String className, String methodName, Object[] paramValues, Object returnValue, int transformationId)
	{
		Object payload = null;
		
		// When the flag is false, the method returns null without touching reflection, so the
		// debug message below is written only on the failing call.
		if (hasField) {
			try {
				payload = ReflectionUtility.getField(invokedObject, "requestInProgress", true);
			} catch (ReflectionException e) {
				// Cleared before logging, so later calls skip the lookup and return a null
				// payload.
				hasField = false;
				logger.debug("Http request in-process correlation payload not found for Vertx 3.6.0 plus." + 
						"It may be caused by intercepting an old Vertx version. " +
						"This exception will happen only once.", e);
			}
		}
		
		return payload;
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
		return DESC;
	}


	/**
	 * Lets subclasses see whether the "requestInProgress" lookup is still enabled.
	 */
	protected boolean hasField()
	{
		return hasField;
	}
}
