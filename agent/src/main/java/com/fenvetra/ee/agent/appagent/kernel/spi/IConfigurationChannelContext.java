package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.util.dtobootimpl.ReregisterNodeTicketBoot;

/**
 * Shared state for the configuration channel's state machine; each state reads these flags and
 * picks the next state through this context.
 */
public interface IConfigurationChannelContext {
    IConfigurationChannelState getCurrentState();

    void setNextState(IConfigurationChannelState state);

    ILifeCycleManager getLifeCycleManager();

    /**
     * Marks whether the current registration is the agent's first attempt, so states can tell a
     * first registration from a later one.
     */
    void setInitialAgentRegistrationAttempt(boolean isInitialRegistrationAttempt);

    boolean isInitialAgentRegistrationAttempt();

    /**
     * Paired with setFinishedAgentReregistration; callers should call both so
     * isAgentReregistrationInProgress does not stay set.
     */
    void setStartedAgentReregistration();

    boolean isAgentReregistrationEnabled();

    boolean isAgentReregistrationInProgress();

    boolean isAgentReEnableTriggered();

    void setAgentReEnableTriggered(boolean isAgentReEnableTriggered);

    boolean isAgentReEnableInProgress();

    void setAgentReEnableInProgress(boolean state);

    void setFinishedAgentReregistration();

    void setFirstTimeConfigFetch(boolean firstTimeConfigFetch);

    /**
     * Get the reregister node ticket if the controller wants to create a new node and reregister the agent
     * @return the ticket if any
     */
    ReregisterNodeTicketBoot getReregisterNodeTicket();

    /**
     * Adds a new reregister node ticket to the channel context
     * @param reregisterNodeTicket
     */
    void setReregisterNodeTicket(ReregisterNodeTicketBoot reregisterNodeTicket);

    /**
     * Raised when the agent must register again under a new component name.
     */
    boolean isReregistrationForNewComponentNameRequired();

    void setReregistrationForNewComponentNameRequired(boolean reregistrationForNewComponentNameRequired);
}
