/*
 * Binds the shared appender interceptor to Log4j2. Reflection index 2 routes swapping through
 * Log4j2AppenderReflector, while the config lookup uses the same "log4j" framework name as the
 * Log4j 1 interceptor, so both read patterns from one config entry.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

public class Log4j2AppenderInterceptor extends ALogAppenderInterceptor {
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.Log4j2AppenderInterceptor");
	
	private static final String NAME = "com.fenvetra.Log4j2AppenderInterceptor";
	private static final String DESC = "logger.Log4j2Appender";
	
	/**
	 * The ordinal of the registry enum entry serves as this interceptor's id, so reordering that
	 * enum changes the id.
	 */
	private static final int ID = FastInterceptorClassRegistry.Id.Log4j2AppenderInterceptor.ordinal();
	
	private static final int FRAMEWORK_INDEX = LogAppenderConstants.LOG4J2_REFLECTION_INDEX;
	private static final String FRAMEWORK_NAME = LogAppenderConstants.LOG4J_FRAMEWORK_NAME;
	
	public int getInterceptorId() {
		return ID;
	}
	
	@Override
	public String getName() {
		return NAME;
	}
	
	public String getDescription() {
		return DESC;
	}
	
	@Override
	protected String getFrameworkName() {
		return FRAMEWORK_NAME;
	}
	
	@Override
	protected int getFrameworkIndex() {
		return FRAMEWORK_INDEX;
	}
	
	@Override
	protected IADLogger getLogger() {
		return logger;
	}
}
