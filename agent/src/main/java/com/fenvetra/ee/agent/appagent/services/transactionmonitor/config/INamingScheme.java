package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;

import java.util.Map;

/**
 * <p>
 * Naming scheme for transactions. This is used as an interface for a tracer
 * configuration so the configuration has the ability to name the transaction.
 * </p>
 */
public interface INamingScheme
{
    /**
     * Return the name for the transaction based on the property collection
     * passed in.
     *
     * @param payload Any contextual information that is passed in for the
     * instrumentation point when first called.
     * @param properties Properties collected by the tracer at the point of
     * instrumentation.
     * @return Non-empty string to use as the name of the transaction that
     * occurs after this instrumentation point.
     */
    String getName(IMatchPointPayload payload, Map<String, String> properties);
}
