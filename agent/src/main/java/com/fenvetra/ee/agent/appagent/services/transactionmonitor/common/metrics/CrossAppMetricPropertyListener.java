/*
 * Decides whether service monitoring metrics are sent by combining two flags: a node property that
 * can switch them off, and a controller-support flag set by a caller. The constructor registers
 * this instance with the config manager so the annotated setter receives property updates. Both
 * flags are volatile, so values written on configuration threads are seen by reporting threads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@NodePropertyListener(id = "CrossAppMetricPropertyListener")
public class CrossAppMetricPropertyListener {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.CrossAppMetricPropertyListener");
    
    private volatile boolean serviceMonitoringMetricsDisabledByNodeProperty = false;
    /**
     * Starts false, so shouldSendServiceMonitoringMetrics returns false until a caller reports
     * controller support.
     */
    private volatile boolean serviceMonitoringFeatureSupportedOnController = false;
    
    @Inject
    public CrossAppMetricPropertyListener(IConfigManager configManager){
        //register to the configManager to receive updates to node properties
        configManager.registerConfigPropertyChangeListener(this);
    }
    
    @NodeProperty(key = "disable-service-monitoring-metrics",
                  description = "Flag for disabling generation of service monitoring metrics",
                  defaultValue = "false")
    public void setServiceMonitoringMetricsDisabled(boolean disableFlag){
        serviceMonitoringMetricsDisabledByNodeProperty = disableFlag;
    }
    
    public void setServiceMonitoringFeatureSupportedOnController(boolean value) {
        // Only a real change is logged and stored; repeated calls with the same value are silent.
        if (serviceMonitoringFeatureSupportedOnController != value) {
            logger.info("Setting value of Controller support for service monitoring to " + value);
            serviceMonitoringFeatureSupportedOnController = value;
        }
    }    
    
    public boolean shouldSendServiceMonitoringMetrics() {
        // Example: supported true and disabled false gives true. Supported false, or disabled
        // true, gives false.
        return (serviceMonitoringFeatureSupportedOnController && !serviceMonitoringMetricsDisabledByNodeProperty); 
    }
}
