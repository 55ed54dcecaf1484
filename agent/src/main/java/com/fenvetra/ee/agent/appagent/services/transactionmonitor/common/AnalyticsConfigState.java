/*
 * Shares analytics state between components through plain setters and getters.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.ILogAppenderConfig;

import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Responsible for holding information about exposed BTs
 * which are being analyzed and used by automatic log injection.
 */
@Singleton
public class AnalyticsConfigState {

    private Set<Long> analyticsBTs;
    private Set<Long> logGuidInjectionBTs;
    /**
     * Volatile, so a map set on one thread is seen by readers on others. The getters hand out the
     * stored collections themselves, so changes made through them reach every holder.
     */
    private volatile Map<String, ILogAppenderConfig> logAppenderConfigMap;

    @Inject
    public AnalyticsConfigState() {
    }

    public Set<Long> getAnalyticsBTs() {
        return analyticsBTs;
    }

    public Set<Long> getLogGuidInjectionBTs() {
        return logGuidInjectionBTs;
    }

    public Map<String, ILogAppenderConfig> getLogAppenderConfigMap() {
        return logAppenderConfigMap;
    }

    public void setLogGuidInjectionBTs(Set<Long> logGuidInjectionBTs) {
        this.logGuidInjectionBTs = logGuidInjectionBTs;
    }

    public void setLogAppenderConfigMap(Map<String, ILogAppenderConfig> logAppenderConfigMap) {
        this.logAppenderConfigMap = logAppenderConfigMap;
    }

    public void setAnalyticsBTs(Set<Long> analyticsBTs) {
        this.analyticsBTs = analyticsBTs;
    }
}
