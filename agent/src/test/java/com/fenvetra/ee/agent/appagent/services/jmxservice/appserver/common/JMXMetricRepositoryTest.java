package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.fenvetra.ee.agent.appagent.kernel.IAgentInstallManager;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.JMXDomainsFinder;
import com.fenvetra.ee.controller.api.dto.jmx.JMXMetricRule;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanQuery;

import java.lang.reflect.Proxy;

import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

class JMXMetricRepositoryTest
{
    @Test
    void webSpherePMIPatternKeepsAQuotedValueAndTheProperties() throws Exception
    {
        // Every install-manager call returns null.
        IAgentInstallManager installManager = (IAgentInstallManager) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { IAgentInstallManager.class }, (proxy, method, args) -> null);
        JMXMetricRepository repository = new JMXMetricRepository(null, new JMXMetricRuleFactory(null),
            new JMXDomainsFinder(installManager, null));
        JMXMetricRule rule = new JMXMetricRule();
        rule.setId(1);
        rule.setEnabled(true);
        MBeanQuery query = new MBeanQuery();
        // The value of path0 is quoted and holds an escaped quote and a comma, so it must not be
        // split at that comma.
        query.setMbeanPattern("WebSpherePMI:path0=\"a\\\"b,c\",path1=pool");
        rule.setMbeanQuery(query);

        repository.addOrUpdateMetricRules(new JMXMetricRule[] { rule });

        JMXMetricRuleDO added = (JMXMetricRuleDO) repository.getCurrentConfig().get(1L);
        assertNotNull(added, "the rule is added");
        // ObjectName equality compares quoted and unquoted values as different. The quoted value
        // is kept as given, and pool must come back quoted.
        assertEquals(new ObjectName("WebSpherePMI:path0=\"a\\\"b,c\",path1=\"pool\""), added.getObjectName());
    }
}
