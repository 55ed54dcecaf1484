/*
 * Feeds a jmap-style class histogram to JMapHistoInstanceCounter and checks the SUB_TYPE property
 * of each parsed entry. com.shop.Item is configured as tracked. Both the plain class and its
 * array, written [Lcom.shop.Item; in the histogram, are expected as CUSTOM.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.InstanceInfo;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Arrays of a tracked class, as the heap histogram names them, are counted as custom.
 */
class JMapHistoInstanceCounterTest
{
    @Test
    void arraysOfATrackedClassAreReportedAsCustom() throws Exception
    {
        JMapHistoInstanceCounter counter = new JMapHistoInstanceCounter();
        counter.configure(new InstanceCounterConfig(Collections.singleton("com.shop.Item")));
        // A header, a dashed rule and a Total line surround two rows. The array row has 300
        // instances and the class row has 200.
        String histogram = "\n"
                + " num     #instances         #bytes  class name (module)\n"
                + "-------------------------------------------------------\n"
                + "   1:           300           7200  [Lcom.shop.Item;\n"
                + "   2:           200           4800  com.shop.Item\n"
                + "Total           500          12000\n";

        List<InstanceInfo> counts = counter.readAndParseOutput(new ByteArrayInputStream(histogram.getBytes(StandardCharsets.UTF_8)));

        Map<String, String> types = new HashMap<String, String>();
        for (InstanceInfo info : counts) {
            types.put(info.getClassName(), info.getProperties().get("SUB_TYPE"));
        }
        // The array entry is expected under its Java source form com.shop.Item[], not the
        // histogram's [L...; form.
        assertEquals("CUSTOM", types.get("com.shop.Item[]"));
        assertEquals("CUSTOM", types.get("com.shop.Item"));
    }
}
