/*
 * POJO entry-point interceptor used for service end point discovery rules. It reports its fast
 * registry id, name and description, and answers true for every transformation id.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.sep;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config.APOJOEntryPointInterceptor;

public class SepDiscoveryEntryPointInterceptor extends APOJOEntryPointInterceptor {
	/**
	 * The id is the ordinal of the registry enum constant, so reordering that enum changes this
	 * value.
	 */
	private static final int ID = FastInterceptorClassRegistry.Id.SepDiscoveryEntryPointInterceptor.ordinal();
	private static final String NAME = "com.fenvetra.SepDiscoveryEntryPoint";
	private static final String DESCRIPTION = "entry.SepDiscovery";

	public int getInterceptorId() {
		return ID;
	}

	@Override
	public String getName() {
		return NAME;
	}

	public String getDescription() {
		return DESCRIPTION;
	}

	@Override
	protected boolean shouldDiscoverServiceEndPoint(int transformationId) {
		return true;
	}
}
