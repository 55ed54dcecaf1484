/*
 * Entry-point interceptor for Spring WS calls that gives the shared base class its registry id,
 * name, description and payload generator. The generator is one static instance shared by every
 * interceptor instance, and it wraps the call's first argument in a SpringWSRequestReflector.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AWebserviceEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.ISOAPPayloadGenerator;

public class SpringWSInterceptor extends AWebserviceEntryPointInterceptor {
	/**
	 * The id is the ordinal of the matching constant in FastInterceptorClassRegistry.Id, so it
	 * changes if that enum is reordered.
	 */
	private static final int ID = FastInterceptorClassRegistry.Id.SpringWSInterceptor.ordinal();
	private static final String NAME = "com.fenvetra.SpringWSInterceptor";
	private static final String DESCRIPTION = "entry.webservice.spring.WebService";

	private static SpringWSPayLoadGenerator payLoadGenerator = new SpringWSPayLoadGenerator();

	public int getInterceptorId() {
		return ID;
	}

	@Override
	protected ISOAPPayloadGenerator getSOAPPayloadReflector() {
		return payLoadGenerator;
	}

	@Override
	public String getName() {
		return NAME;
	}

	public String getDescription() {
		return DESCRIPTION;
	}

}
