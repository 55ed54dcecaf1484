/*
 * Binds the shared Axon entry logic to Axon 3.1.x. Each header read is delegated to the 3.1.x
 * readers in AxonReflectorUtils, and the class supplies the 3.1.x interceptor id, name,
 * description and logger name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.axon;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Entry interceptor for Axon 3.1.x command messages.
 *
 */
@Singleton
public class Axon31xEntryInterceptor extends AAxonEntryInterceptor {

	private static final String DESC = "entry.axon.Axon31xEntryInterceptor";
	/**
	 * Ordinal of the AxonEntryInterceptor31x registry entry, so it depends on that enum's
	 * declaration order.
	 */
	private static final int ID = FastInterceptorClassRegistry.Id.AxonEntryInterceptor31x.ordinal();

    @Inject
    public Axon31xEntryInterceptor(ATEPConstructorArgs args, AxonConfiguration configuration) {
        super(args, configuration);
    }

	@Override
	String getCorrelationHeader(Object commandMessage, IADLogger logger) {
		// Receives paramValues[0] from AAxonEntryInterceptor, both for the begin logic and for the
		// correlation-header check.
		return AxonReflectorUtils.getCorrelationHeader31x(commandMessage, logger);
	}

	@Override
	String getTraceparentHeader(Object commandMessage, IADLogger logger) {
		return AxonReflectorUtils.getTraceparentHeader31x(commandMessage, logger);
	}

	@Override
	String getTracestateHeader(Object commandMessage, IADLogger logger) {
		return AxonReflectorUtils.getTracestateHeader31x(commandMessage, logger);
	}

	public int getInterceptorId() {
		return ID;
	}

	@Override
	public String getName() {
		return "com.fenvetra.Axon31xEntryInterceptor";
	}

	public String getDescription() {
    	return DESC;
	}

	@Override
	public String getAxonLoggerName() {
		return "com.fenvetra.tm.axon.Axon31xEntryInterceptor";
	}
}
