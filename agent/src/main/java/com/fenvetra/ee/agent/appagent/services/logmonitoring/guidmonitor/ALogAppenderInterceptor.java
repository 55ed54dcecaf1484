/*
 * Runs when an instrumented logging appender method begins and rewrites that appender's output
 * pattern from the per-framework appender configuration held by the current TransactionMonitor.
 * Subclasses choose the framework by supplying a config name, a reflection index into
 * LogAppenderReflector and a logger. The base class looks up the config, reads the appender's name
 * by reflection, finds the pattern configured for that name and swaps it in. The end hook does
 * nothing, and no state passes from begin to end.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.ILogAppenderConfig;

public abstract class ALogAppenderInterceptor extends AFastTrackedMethodInterceptor {
    /**
     * Stops quietly at each missing step: no config for the framework, no readable appender name,
     * or no pattern for that name all leave the appender unchanged, with debug logging for the
     * last two.
     */
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        TransactionMonitor tm = TransactionMonitoringService.getTransactionMonitor();
        ILogAppenderConfig appenderConfig = tm.getAppenderConfigForFramework(getFrameworkName());
        if (appenderConfig != null) {
            String appenderName = LogAppenderReflector.safeGetName(invokedObject, getFrameworkIndex());
            if (appenderName != null) {
                String pattern = appenderConfig.getPatternForAppender(appenderName);
                if (pattern != null) {
                    getLogger().info("Writing pattern: " + pattern + " to appender: " + appenderName);
                    LogAppenderReflector.safeSwapPattern(pattern, invokedObject, getFrameworkIndex());
                } else {
					if(getLogger().isDebugEnabled()) {
						getLogger().debug("Appender pattern not found in config for appender: " + appenderName);
					}
                }
            } else {
				if(getLogger().isDebugEnabled()) {
					getLogger().debug("Failed to get appender name for " + invokedObject);
				}
            }
        }
        
        return null;
    }
    
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
    }
    
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }
    
    @Override
    public boolean shouldCallOnMethodEnd() {
        return true;
    }
    
    protected abstract String getFrameworkName();
    
    protected abstract int getFrameworkIndex();
    
    protected abstract IADLogger getLogger();
}
