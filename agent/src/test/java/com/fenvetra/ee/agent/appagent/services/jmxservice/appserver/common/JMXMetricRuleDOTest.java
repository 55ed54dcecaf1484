package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetra.ee.controller.api.dto.jmx.MBeanQuery;
import com.fenvetra.ee.controller.api.dto.jmx.QueryExpression;

import java.lang.management.ManagementFactory;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

class JMXMetricRuleDOTest
{
    private static QueryExpression expression(String name, String type, String value)
    {
        QueryExpression expression = new QueryExpression();
        expression.setName(name);
        expression.setQueryExpressionType(type);
        expression.setVaue(value);
        return expression;
    }

    @Test
    void queryExpressionsSelectMatchingMemoryPools() throws Exception
    {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        // The number of memory pools depends on the JVM, so results are compared with this count
        // rather than a fixed number.
        ObjectName pools = new ObjectName("java.lang:type=MemoryPool,*");
        int all = server.queryNames(pools, null).size();

        MBeanQuery heapOnly = new MBeanQuery();
        heapOnly.setQueryExpressions(new QueryExpression[] { expression("Type", QueryExpression.QUERY_EXPRESION_TYPE_EQUALS, "HEAP") });
        Set<ObjectName> heap = server.queryNames(pools, JMXMetricRuleDO.buildQueryExp(heapOnly));
        // Strictly fewer than all shows the expression excluded at least one pool.
        assertTrue(heap.size() > 0 && heap.size() < all);
        for (ObjectName name : heap)
        {
            assertEquals("HEAP", String.valueOf(server.getAttribute(name, "Type")));
        }

        MBeanQuery either = new MBeanQuery();
        either.setQueryLogicalOperator(MBeanQuery.OR);
        either.setQueryExpressions(new QueryExpression[] {
            expression("Type", QueryExpression.QUERY_EXPRESION_TYPE_EQUALS, "HEAP"),
            expression("Type", QueryExpression.QUERY_EXPRESION_TYPE_STARTS_WITH, "NON_") });
        // Pool types are HEAP or NON_HEAP, so the OR matches every pool.
        assertEquals(all, server.queryNames(pools, JMXMetricRuleDO.buildQueryExp(either)).size());

        // AND of both can match nothing
        either.setQueryLogicalOperator(MBeanQuery.AND);
        assertTrue(server.queryNames(pools, JMXMetricRuleDO.buildQueryExp(either)).isEmpty());
        // No expressions give null, which queryNames takes as no filter.
        assertNull(JMXMetricRuleDO.buildQueryExp(new MBeanQuery()));
    }

    @Test
    void pmiTreePathComesFromPathKeysInOrder() throws Exception
    {
        // The order comes from the path index, not from where the key sits in the name. The quotes
        // are stripped, and the colon inside them is kept.
        assertArrayEquals(new String[] { "jvmRuntimeModule", "heap:size" },
            JMXMetricRuleDO.buildPmiTreePath(new ObjectName("WebSpherePMI:path1=\"heap:size\",path0=\"jvmRuntimeModule\",*")));
        // a gap ends the path
        assertArrayEquals(new String[] { "a" }, JMXMetricRuleDO.buildPmiTreePath(new ObjectName("WebSpherePMI:path0=a,path2=c")));
        assertNull(JMXMetricRuleDO.buildPmiTreePath(new ObjectName("java.lang:type=Memory")));
        assertFalse(new ObjectName("WebSpherePMI:path0=a").isPropertyPattern());
    }
}
