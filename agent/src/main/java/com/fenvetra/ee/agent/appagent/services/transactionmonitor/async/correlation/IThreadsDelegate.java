package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.retransformation.BCIFixerService;

/**
 * Lifecycle and configuration hooks for thread and custom-activity instrumentation. The start flag
 * reports whether the call came from the premain thread initialisation.
 */
public interface IThreadsDelegate {

    public void start(BCIFixerService bciFixerService, IBCIEngineService bciEngineService, boolean startInvokedFromInitThreadsFromPremain);
    public void init(IServiceConfig serviceConfig, IConfigManager configManager);
    public void stop();
    public void configure(IServiceConfig serviceConfig);
    public CustomActivityRulesConfig getConfig();
    public void servicePropertyChanged(String serviceComponentName, String propertyName, String propertyValueStr);
    /**
     * Switches how instrumentation is delivered, depending on whether the remote event service is
     * used.
     */
    public void switchInstrumentationStrategy(boolean useRemoteEventService);
    public void defineTransformationRulesInPremain();
}
