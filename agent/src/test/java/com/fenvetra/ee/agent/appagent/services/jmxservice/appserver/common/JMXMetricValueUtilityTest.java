package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fenvetra.ee.controller.api.dto.jmx.JMXAttributeDefinition;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;

import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

import org.junit.jupiter.api.Test;

class JMXMetricValueUtilityTest
{
    private final JMXMetricValueUtility utility = new JMXMetricValueUtility();

    private static JMXAttributeDefinition definition(String fieldName, String getterChain)
    {
        JMXAttributeDefinition definition = new JMXAttributeDefinition();
        // HeapMemoryUsage is CompositeData with the fields init, used, committed and max.
        definition.setMbeanAttributeName("HeapMemoryUsage");
        definition.setFieldName(fieldName);
        definition.setGetterChain(getterChain);
        return definition;
    }

    @Test
    void readsFieldOfCompositeHeapUsage() throws Exception
    {
        CompositeData heap = (CompositeData) ManagementFactory.getPlatformMBeanServer()
            .getAttribute(new ObjectName("java.lang:type=Memory"), "HeapMemoryUsage");
        // The expected value is read from the same snapshot, so it matches exactly.
        assertEquals(((Long) heap.get("max")).longValue(), utility.getCounterValue(heap, definition("max", null)).longValue());
        // a composite without a field cannot be a counter
        assertNull(utility.getCounterValue(heap, definition(" ", null)));
        assertNull(utility.getCounterValue(heap, definition("noSuchField", null)));
    }

    @Test
    void walksGetterChainAndConvertsScalars()
    {
        // init 1, used 42, committed 100, max 200.
        MemoryUsage usage = new MemoryUsage(1, 42, 100, 200);
        assertEquals(Long.valueOf(42), utility.getCounterValue(usage, definition(null, "getUsed()")));
        assertNull(utility.getCounterValue(usage, definition(null, "getNothing()")));
        assertEquals(Long.valueOf(1), utility.getCounterValue(Boolean.TRUE, null));
        // Text is trimmed and rounded, not truncated: "12.6" gives 13.
        assertEquals(Long.valueOf(13), utility.getCounterValue("12.6", null));
        assertEquals(Long.valueOf(-7), utility.getCounterValue(" -7 ", null));
        assertNull(utility.getCounterValue("n/a", null));
        // NaN gives no value rather than 0.
        assertNull(utility.getCounterValue(Double.NaN, null));
        assertNull(utility.getCounterValue(new Object(), null));
    }
}
