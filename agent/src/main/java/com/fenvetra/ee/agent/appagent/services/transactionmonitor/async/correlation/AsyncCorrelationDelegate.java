/*
 * Adapts the IThreadsDelegate lifecycle to one AsyncCorrelationRuleApplier, forwarding start,
 * init, configure, property changes, strategy switches and premain rule setup to it unchanged. As
 * an Observer it also reacts to service config data published after start: it reconfigures the
 * applier and reapplies its rules. stop only asks the applier to remove all of its rules.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.retransformation.BCIFixerService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AsyncInstrumentationStrategy;

import java.util.Observable;
import java.util.Observer;

public class AsyncCorrelationDelegate implements IThreadsDelegate, Observer 
{

    /**
     * The only collaborator. It is created once in the constructor, and every method below works
     * through it.
     */
    private AsyncCorrelationRuleApplier ruleApplier;

    public AsyncCorrelationDelegate(AsyncInstrumentationStrategy asyncInstrumentationStrategy, AsyncRuleHelper asyncRuleHelper) 
    {
        ruleApplier = new AsyncCorrelationRuleApplier(asyncInstrumentationStrategy, asyncRuleHelper);
    }

    /**
     * The applier is started before this delegate registers for config changes, so updates arrive
     * only at an applier that has been started.
     */
    @Override
    public void start(BCIFixerService bciFixerService, IBCIEngineService bciEngine, boolean newAsyncMetricsEnabled) 
    {
        ruleApplier.start(bciFixerService, bciEngine, newAsyncMetricsEnabled);
        TransactionMonitoringService.registerConfigChangeListener(this);
    }

    @Override
    public void init(IServiceConfig serviceConfig, IConfigManager configManager) 
    {
        ruleApplier.init(serviceConfig, configManager);
    }

    @Override
    public void stop() 
    {
        // Removing all rules is the only teardown this delegate performs.
        ruleApplier.removeAllRules();
    }

    @Override
    public void configure(IServiceConfig serviceConfig) 
    {
        ruleApplier.configure(serviceConfig);
    }

    @Override
    public CustomActivityRulesConfig getConfig() 
    {
        return ruleApplier.getConfig();
    }

    @Override
    public void servicePropertyChanged(String serviceName, String propertyName, String newPropertyValue) 
    {
        ruleApplier.servicePropertyChanged(serviceName, propertyName, newPropertyValue);
    }

    @Override
    public void switchInstrumentationStrategy(boolean useConstructorInstrumentation) 
    {
        ruleApplier.switchInstrumentationStrategy(useConstructorInstrumentation);
    }

    /**
     * Notifications carrying anything other than IServiceConfigData are ignored. For config data,
     * configure runs before updateAndApplyRules so the rules are rebuilt from the new settings.
     */
    @Override
    public void update(Observable observable, Object o) 
    {
        if (o instanceof IServiceConfigData) 
        {
            ruleApplier.configure((IServiceConfigData) o);
            ruleApplier.updateAndApplyRules();
        }
    }

    @Override
    public void defineTransformationRulesInPremain() 
    {
        // Used for the rule definition done during premain, before the regular start path.
        ruleApplier.applyRulesInPremain();
    }

}
