package com.fenvetra.ee.agent.configuration.channel;

/**
 * A channel whose configuration can be fetched again on request.
 */
public interface IConfigurationChannel
{
    /** Fetches the configuration again and applies what changed. */
    public void refreshConfiguration();
}
