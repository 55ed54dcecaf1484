/*
 * Base for bounded-collection capacity actions that can be switched off through a live
 * configuration property. The constructor derives the property name from the raise-barrier
 * description and registers this object as its listener under the TransactionMonitoringService
 * service; servicePropertyChanged then sets the inherited disabled flag from each new value.
 * Subclasses such as PauseTransactionMonitoringAction supply the barrier behaviour.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety.collections;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.commonservices.eventgeneration.IEventGenerationService;
import com.fenvetra.ee.agent.util.shared.bounded.collections.safety.ASharedCustomAction;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.string.StringRegexOperations;

/**
 * User customizable behavior of the agent when a {@link com.fenvetra.ee.util.collections.bounded.IBoundedCollection}
 * hits its capacity.
 *
 */
public abstract class AAppAgentCustomAction extends ASharedCustomAction implements IServicePropertyListener {

    private final String actionOverridePropertyName;

    protected AAppAgentCustomAction(IEventGenerationService eventService,
                                    IAgentScheduledExecutorService scheduler,
                                    IConfigManager configManager,
                                    String raiseBarrierDesc,
                                    String lowerBarrierDesc) {
        super(eventService, scheduler, raiseBarrierDesc, lowerBarrierDesc);
        // raiseBarrierDesc is set by the super constructor, so the name can only be built after
        // it, and the listener can only be registered once the name exists.
        this.actionOverridePropertyName = createOverridePropertyName();
        configManager.registerConfigPropertyChangeListener("TransactionMonitoringService", actionOverridePropertyName, this);
    }

    /**
     *  Builds the configuration property name that disables or enables this action.
     * @return the config property key for disabling or enabling this specific action.
     */
    private String createOverridePropertyName() {
        StringBuilder sb = new StringBuilder();

        // Example: "Pause transaction monitoring" is lowercased and trimmed, runs of whitespace
        // collapse to one space, spaces become dashes, giving
        // "pause-transaction-monitoring-override".
        String servicePropertyPrefix = raiseBarrierDesc.toLowerCase().trim();
        servicePropertyPrefix = StringRegexOperations.replaceAll(servicePropertyPrefix, "\\s+", " ");
        servicePropertyPrefix = servicePropertyPrefix.replace(' ', '-');

        sb.append(servicePropertyPrefix).append("-").append("override");

        return sb.toString();
    }

    public String getActionOverridePropertyName() {
        return actionOverridePropertyName;
    }
    
    public void servicePropertyChanged(String serviceName,  String propertyName, String newPropertyValue) {
        // Changes to other properties are ignored; the value is parsed with false as the fallback,
        // which leaves the action enabled.
        if (propertyName.equals(actionOverridePropertyName)) {
            disabled = StringOperations.safeParseBoolean(newPropertyValue, false);
        }
    }
}
