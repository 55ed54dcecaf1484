/*
 * One step of a configuration-channel state machine, given the shared context on each transition.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

public interface IConfigurationChannelState {
    void nextTransition(IConfigurationChannelContext context);
}
