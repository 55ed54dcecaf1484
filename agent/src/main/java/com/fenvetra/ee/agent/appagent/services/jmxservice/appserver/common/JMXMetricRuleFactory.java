/*
 * Pairs a controller rule with its parsed ObjectName to build an agent-side JMXMetricRuleDO,
 * giving every new rule the same injected attribute definition factory.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.controller.api.dto.jmx.JMXMetricRule;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.management.ObjectName;

/**
 * Wraps controller JMX metric rules into agent-side rules with their attribute wrappers.
 */
@Singleton
public class JMXMetricRuleFactory {
    private final JMXAttributeDefinitionFactory attributeDefinitionFactory;

    @Inject
    public JMXMetricRuleFactory(JMXAttributeDefinitionFactory attributeDefinitionFactory) {
        this.attributeDefinitionFactory = attributeDefinitionFactory;
    }

    /**
     * Returns a new wrapper on each call and caches nothing; the wrapper's constructor builds the
     * query expression and PMI path, and passes each non-null attribute definition through the
     * shared factory.
     */
    public JMXMetricRuleDO getJMXMetricRuleDO(JMXMetricRule delegate, ObjectName objectName) {
        return new JMXMetricRuleDO(delegate, objectName, attributeDefinitionFactory);
    }
}
