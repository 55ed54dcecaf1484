package com.fenvetra.ee.service.analytics.collector;

import java.util.Iterator;
import java.util.Map;

/**
 * Package-private common methods for the Spy's
 */
abstract class SpyHelper {

    /**
     * Logic for iterating over ExitCall metrics and calling spyElement for each
     */
    static void iterateAccumulatedData(ExitCallSpy spy, StringBuilder sb, Map<ExitCallSpy.ExitCallMetrics, ExitCallSpy.ExitCallMetrics> accumulatedData) {
        int deep = 0;
        Iterator<Map.Entry<ExitCallSpy.ExitCallMetrics, ExitCallSpy.ExitCallMetrics>> it = accumulatedData.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<ExitCallSpy.ExitCallMetrics, ExitCallSpy.ExitCallMetrics> exitCall = it.next();
            // The entry is written before it is removed, and deep counts up so only the first
            // element has no leading comma.
            spy.spyElement(sb, deep, exitCall.getValue());
            it.remove();
            deep++;
        }
    }

    /**
     * Logic for iterating over key / value data and calling spyElement for each
     */
    static void iterateAccumulatedData(KeyValueSpy spy, StringBuilder sb, Map<String, Object> accumulatedData) {
        int deep = 0;
        Iterator<Map.Entry<String, Object>> it = accumulatedData.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Object> keyVal = it.next();
            spy.spyElement(sb, deep, keyVal.getKey(), keyVal.getValue());
            // Removing while iterating empties the map, so each accumulated value is sent only
            // once.
            it.remove();
            deep++;
        }
    }
}
