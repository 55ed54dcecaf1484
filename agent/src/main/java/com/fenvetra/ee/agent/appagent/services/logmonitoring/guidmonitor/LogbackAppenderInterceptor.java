/*
 * Supplies the identity of the interceptor that LogAppenderRuleApplier attaches to the start
 * method of Logback's ConsoleAppender, FileAppender and SyslogAppender. It provides a registry id,
 * a name, a description, the framework name "logback", framework index 1 and its own logger, while
 * the rest of the behaviour comes from ALogAppenderInterceptor.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

/**
 * Logback
 */
public class LogbackAppenderInterceptor extends ALogAppenderInterceptor {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.loganalyticsLogbackAppenderInterceptor");

    private static final String NAME = "com.fenvetra.LogbackAppenderInterceptor";
    private static final String DESC = "logger.LogbackAppender";
    /**
     * The id is the ordinal of LogbackAppenderInterceptor in FastInterceptorClassRegistry.Id, so
     * reordering that enum changes this value.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.LogbackAppenderInterceptor.ordinal();
    private static final int FRAMEWORK_INDEX = 1;
    private static final String FRAMEWORK_NAME = "logback";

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
