/*
 * Tracks four independent reasons the agent may be disabled, plus two metric-reporting switches,
 * and derives from them the state other code reads. Each disable setter stores its flag only when
 * it changes, then calls toggleAgentDisabled. That method ORs the four reasons and acts only when
 * the combined result flips: it updates the interceptor boot flag, posts an agent status event,
 * logs, and then either puts the agent delegate into the disabled state or notifies it of the
 * current configuration state. The metric flags never touch the combined state; they only feed the
 * metric query methods.
 */
package com.fenvetra.ee.agent.appagent.kernel.config;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.BaseMethodInterceptorDelegatorBoot;
import com.fenvetra.ee.agent.appagent.kernel.AgentDelegateFactory;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannelContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.commonservices.eventgeneration.IEventGenerationService;
import com.fenvetra.ee.agent.util.collection.AgentCollectionHelper;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.clock.ClockUtils;

/**
 * Manages whether the agent is running in disabled mode.
 *
 */
public class AgentDisableManager implements IAgentDisableManager {
    private IADLogger logger;
    private boolean isAgentDisabledByNodeProperty;
    private boolean isAgentDisabledAtAppConfigLevel;
    private boolean isAgentDisabledByDataChannel;
    private boolean isAgentDisabledForVersionMismatch;
    private boolean allMetricReportingDisabledByConfigChannel;
    private boolean jvmMetricReportingDisabledByProperty;

    private IConfigurationChannelContext configContext;

    /**
     * Cached OR of the four disable reasons, updated only by toggleAgentDisabled. It starts false,
     * so a new manager reports the agent enabled until some reason is set.
     */
    private boolean isAgentDisabledOverall;

    public AgentDisableManager(IADLogger logger) {
        this.logger = logger;
        isAgentDisabledOverall = false;
        isAgentDisabledByNodeProperty = false;
        allMetricReportingDisabledByConfigChannel = false;
        jvmMetricReportingDisabledByProperty = false;
        isAgentDisabledAtAppConfigLevel = false;
        isAgentDisabledByDataChannel = false;
        isAgentDisabledForVersionMismatch = false;
    }

    @Override
    public boolean isAgentDisabled() {
        return isAgentDisabledOverall;
    }

    /**
     * Example: setting the node property to true flips the result from false to true and fires one
     * event. Setting app config to true then still ORs to true, so nothing is sent. Clearing the
     * node property leaves app config holding the state at true, and clearing app config flips it
     * back to false and runs the re-enable branch. The caller tag appears only in the debug line.
     */
    private void toggleAgentDisabled(String caller) {
        boolean isAgentDisabled = (isAgentDisabledByNodeProperty || isAgentDisabledAtAppConfigLevel ||
                isAgentDisabledByDataChannel || isAgentDisabledForVersionMismatch);
        if (logger.isDebugEnabled()) {
            logger.debug("toggleAgentDisabled: acnp: " + isAgentDisabledByNodeProperty
                    + " app config: " + isAgentDisabledAtAppConfigLevel + " data channel: " + isAgentDisabledByDataChannel
                    + "  version mismatch: " + isAgentDisabledForVersionMismatch + ", source: " + caller);
        }
        if (isAgentDisabledOverall != isAgentDisabled) {
            isAgentDisabledOverall = isAgentDisabled;
            // The boot flag is set before the event and delegate calls, so it already holds the
            // new value while they run.
            BaseMethodInterceptorDelegatorBoot.setAgentDisabled(isAgentDisabledOverall);

            String message = isAgentDisabledOverall ? "disabled" : "enabled";
            IEventGenerationService service = TransactionMonitoringService.getTransactionMonitor().getEventService();
            // When there is no event service, the status event is skipped but the state change
            // still proceeds.
            if (service != null) {
                AgentEventData agentEventData = new AgentEventData(ClockUtils.getCurrentTime(), NotificationSeverity.INFO,
                        EventType.AGENT_STATUS, AgentCollectionHelper.emptyMap(),
                        "App server agent " + message);
                service.addApplicationEvent(agentEventData);
            }

            logger.info("Setting disable-agent to " + isAgentDisabledOverall);
            if (isAgentDisabledOverall) {
                AgentDelegateFactory.getAgentDelegate().setStateToDisabled();
            } else {
                // This branch dereferences configContext, so setConfigContext must be called
                // before the combined state can return to enabled.
                AgentDelegateFactory.getAgentDelegate().notifyStateChange(configContext.getCurrentState(), this.logger);
            }
        }
    }

    /**
     * Sets the disabled state for this agent based on the node property of
     * that name.
     */
    @Override
    public void setAgentDisabledByNodeProperty(boolean agentDisabledByNodeProperty) {
        if (this.isAgentDisabledByNodeProperty != agentDisabledByNodeProperty) {
            this.isAgentDisabledByNodeProperty = agentDisabledByNodeProperty;
            toggleAgentDisabled("ACNP");
        }
    }

    /**
     * Only stores the flag. Unlike the disable setters, this one and the next call no toggle, so
     * they never change isAgentDisabled or send an event.
     */
    @Override
    public void setAllMetricReportingDisabledByConfigChannel(boolean allMetricReportingDisabledByConfigChannel) {
        if (this.allMetricReportingDisabledByConfigChannel != allMetricReportingDisabledByConfigChannel) {
            this.allMetricReportingDisabledByConfigChannel = allMetricReportingDisabledByConfigChannel;
        }
    }

    @Override
    public void setJvmMetricReportingDisabledByProperty(boolean jvmMetricReportingDisabledByProperty) {
        if (this.jvmMetricReportingDisabledByProperty != jvmMetricReportingDisabledByProperty) {
            this.jvmMetricReportingDisabledByProperty = jvmMetricReportingDisabledByProperty;
        }
    }

    @Override
    public void setAgentDisabledAtAppConfigLevel(boolean agentDisabledAtAppConfigLevel) {
        if (this.isAgentDisabledAtAppConfigLevel != agentDisabledAtAppConfigLevel) {
            this.isAgentDisabledAtAppConfigLevel = agentDisabledAtAppConfigLevel;
            toggleAgentDisabled("APP_CONFIG");
        }
    }

    @Override
    public void setAgentDisabledByDataChannel(boolean agentDisabledByDataChannel) {
        if (this.isAgentDisabledByDataChannel != agentDisabledByDataChannel) {
            this.isAgentDisabledByDataChannel = agentDisabledByDataChannel;
            toggleAgentDisabled("dataChannel");
        }
    }

    public void setAgentDisabledByVersionMismatch(boolean agentDisabledByVersionMismatch) {
        if (this.isAgentDisabledForVersionMismatch != agentDisabledByVersionMismatch) {
            this.isAgentDisabledForVersionMismatch = agentDisabledByVersionMismatch;
            toggleAgentDisabled("configChannel");
        }
    }

    public void setConfigContext(IConfigurationChannelContext context) {
        this.configContext = context;
    }

    /**
     * The node property and the data channel are not part of this OR. With only the data channel
     * set, isAgentDisabled is true while this returns false. The JVM variant below adds the JVM
     * property to the same set.
     */
    @Override
    public boolean isAgentMetricReportingDisabled() {
        return this.allMetricReportingDisabledByConfigChannel
                || this.isAgentDisabledAtAppConfigLevel
                || this.isAgentDisabledForVersionMismatch;
    }

    @Override
    public boolean isAgentJvmMetricReportingDisabled() {
        return this.allMetricReportingDisabledByConfigChannel
                || this.jvmMetricReportingDisabledByProperty
                || this.isAgentDisabledAtAppConfigLevel
                || this.isAgentDisabledForVersionMismatch;
    }

    @Override
    public boolean isJvmMetricReportingDisabledByProperty() {
        return this.jvmMetricReportingDisabledByProperty;
    }

    @Override
    public boolean isAllMetricReportingDisabledByConfigChannel() {
        return this.allMetricReportingDisabledByConfigChannel;
    }
}
