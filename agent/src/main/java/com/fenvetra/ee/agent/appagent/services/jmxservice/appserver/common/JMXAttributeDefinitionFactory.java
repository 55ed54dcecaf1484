/*
 * Singleton that makes a JMXAttributeDefinitionDO for a given JMXAttributeDefinition, handing
 * every one the same injected cache config so that a timeout change applies to all of them.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.controller.api.dto.jmx.JMXAttributeDefinition;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class JMXAttributeDefinitionFactory {
    private final JMXAttributeDefinitionCacheConfig config;

    @Inject
	public JMXAttributeDefinitionFactory(JMXAttributeDefinitionCacheConfig config) {
        this.config = config;
	}
	
	public JMXAttributeDefinitionDO getJMXAttributeDefinitionDO(JMXAttributeDefinition delegate) {
		// Builds a new wrapper on each call; two calls with the same definition give separate
		// caches, ignore sets and counters.
		return new JMXAttributeDefinitionDO(delegate, config);
	}
}
