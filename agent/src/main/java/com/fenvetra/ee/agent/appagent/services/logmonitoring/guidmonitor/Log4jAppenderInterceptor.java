/*
 * Binds the shared appender interceptor to Log4j 1. Config is looked up under the "log4j"
 * framework name, and swapping goes through reflection index 0, which calls getLayout on the
 * appender and setConversionPattern on that layout.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

public class Log4jAppenderInterceptor extends ALogAppenderInterceptor {
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.Log4jAppenderInterceptor");
	
	private static final String NAME = "com.fenvetra.Log4jAppenderInterceptor";
	private static final String DESC = "logger.Log4jAppender";
	
	/**
	 * Id is the ordinal of this interceptor's registry enum entry, so it shifts if entries before
	 * it are added or removed.
	 */
	private static final int ID = FastInterceptorClassRegistry.Id.Log4jAppenderInterceptor.ordinal();
	
	private static final int FRAMEWORK_INDEX = LogAppenderConstants.LOG4J_REFLECTION_INDEX;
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
