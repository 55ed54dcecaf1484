/*
 * Binds the shared Axon entry logic to Axon 2.4.x. Each header read is delegated to the 2.4.x
 * readers in AxonReflectorUtils, and the class supplies the 2.4.x interceptor id, name,
 * description and logger name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.axon;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Entry interceptor for Axon 2.4.x command messages.
 *
 */
@Singleton
public class Axon24xEntryInterceptor extends AAxonEntryInterceptor {

	private static final String DESC = "entry.axon.Axon24xEntryInterceptor";
	/**
	 * The id is the ordinal of the AxonEntryInterceptor24x registry entry, so it follows that
	 * enum's declaration order.
	 */
	private static final int ID = FastInterceptorClassRegistry.Id.AxonEntryInterceptor24x.ordinal();

	@Inject
	public Axon24xEntryInterceptor(ATEPConstructorArgs args, AxonConfiguration configuration) {
		super(args, configuration);
	}

	@Override
	String getCorrelationHeader(Object commandMessage, IADLogger logger) {
		// The commandMessage is paramValues[0] as passed by AAxonEntryInterceptor, both for the
		// begin logic and for the header check.
		return AxonReflectorUtils.getCorrelationHeader24x(commandMessage, logger);
	}

	@Override
	String getTraceparentHeader(Object commandMessage, IADLogger logger) {
		return AxonReflectorUtils.getTraceparentHeader24x(commandMessage, logger);
	}

	@Override
	String getTracestateHeader(Object commandMessage, IADLogger logger) {
		return AxonReflectorUtils.getTracestateHeader24x(commandMessage, logger);
	}

	public int getInterceptorId() {
		return ID;
	}

	@Override
	public String getName() {
		return "com.fenvetra.Axon24xEntryInterceptor";
	}

	public String getDescription() {
		return DESC;
	}

	@Override
	public String getAxonLoggerName() {
		// getLoggerName in the base class returns this value.
		return "com.fenvetra.tm.axon.Axon24xEntryInterceptor";
	}
}
