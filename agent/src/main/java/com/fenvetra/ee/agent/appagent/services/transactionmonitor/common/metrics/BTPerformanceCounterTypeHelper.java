/*
 * Maps each BTPerformanceCounterType to the metric name that ends a business-transaction counter
 * path, and builds PerformanceCounter objects from those names. The map is filled once in the
 * static initializer. Part-way through it is handed to the agent delegate, and then socket and
 * heap entries are added. After class initialization it is only read. Callers get a name through
 * getID, or a full counter through buildBTPerformanceCounter, which pairs the name with a
 * CategoryNav prefix they supply.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.kernel.AgentDelegateFactory;
import com.fenvetra.ee.metrics.BusinessTransactionMetrics;
import com.fenvetra.ee.metrics.boot.CategoryNav;
import com.fenvetra.ee.metrics.boot.PerformanceCounter;

import java.util.HashMap;
import java.util.Map;

class BTPerformanceCounterTypeHelper {

    /**
     * Shared lookup table. A plain HashMap is enough because every put happens inside the static
     * initializer, and the JVM's class-initialization rules make those writes visible to any
     * thread that uses the class afterwards. A type with no entry yields null from get.
     */
    private final static Map<BTPerformanceCounterType,String> counters = new HashMap<BTPerformanceCounterType,String>();

    static {
        counters.put(BTPerformanceCounterType.CALLS_PER_MIN, "Calls per Minute");
        counters.put(BTPerformanceCounterType.AVERAGE_RESPONSE_TIME, "Average Response Time (ms)");
        counters.put(BTPerformanceCounterType.PERCENTILE_RESPONSE_TIME, "Percentile Response Time (ms)");
        counters.put(BTPerformanceCounterType.AVERAGE_RESPONSE_TIME_IN_NANOS, "Average Response Time (ns)");
        // Same name as AVERAGE_RESPONSE_TIME, so counters built from either type end in the same
        // path segment, "Average Response Time (ms)".
        counters.put(BTPerformanceCounterType.ADVANCED_AVERAGE_RESPONSE_TIME, "Average Response Time (ms)");
        counters.put(BTPerformanceCounterType.ERRORS_PER_MIN, "Errors per Minute");
        counters.put(BTPerformanceCounterType.INFRASTRUCTURE_ERRORS_PER_MIN, "Infrastructure Errors per Minute");
        counters.put(BTPerformanceCounterType.EXCEPTIONS_PER_MIN, "Exceptions per Minute");
        counters.put(BTPerformanceCounterType.HTTP_ERRORS_PER_MIN, "HTTP Error Codes per Minute");
        counters.put(BTPerformanceCounterType.ERROR_PAGE_REDIRECTS_PER_MIN, "Error Page Redirects per Minute");
        counters.put(BTPerformanceCounterType.TRANSACTIONS_VIOLATING_WARNING_SLA, "Number of Slow Calls");
        counters.put(BTPerformanceCounterType.TRANSACTIONS_VIOLATING_CRITICAL_SLA, "Number of Very Slow Calls");
        counters.put(BTPerformanceCounterType.NUMBER_OF_STALLS, "Stall Count");
        counters.put(BTPerformanceCounterType.AVERAGE_CPU_USED, "Average CPU Used (ms)");
        counters.put(BTPerformanceCounterType.AVERAGE_BLOCK_TIME, "Average Block Time (ms)");
        counters.put(BTPerformanceCounterType.AVERAGE_WAIT_TIME, "Average Wait Time (ms)");
        counters.put(BTPerformanceCounterType.NETWORK_BYTES_READ, "Network I/O Bytes Read");
        counters.put(BTPerformanceCounterType.DISK_BYTES_WRITTEN, "Disk I/O Bytes Written");
        counters.put(BTPerformanceCounterType.NETWORK_BYTES_WRITTEN, "Network I/O Bytes Written");
        counters.put(BTPerformanceCounterType.DISK_BYTES_READ, "Disk I/O Bytes Read");
        counters.put(BTPerformanceCounterType.SHALLOW_SIZE, "Shallow Size");
        counters.put(BTPerformanceCounterType.INSTANCE_COUNT, "Instance Count");
        counters.put(BTPerformanceCounterType.DEEP_SIZE, "Deep Size");
        counters.put(BTPerformanceCounterType.GROWTH_FACTOR, "Growth Factor");
        counters.put(BTPerformanceCounterType.COLLECTION_SIZE, "Collection Size");

        // The two custom types map to an empty name, so a lookup for them returns an empty string
        // rather than null.
        counters.put(BTPerformanceCounterType.CUSTOM_AVERAGE, "");
        counters.put(BTPerformanceCounterType.CUSTOM_SUM, "");

        counters.put(BTPerformanceCounterType.AVERAGE_END_TO_END_LATENCY, "Average End to End Latency (ms)");
        counters.put(BTPerformanceCounterType.NUMBER_OF_SLOW_END_TO_END_MESSAGES, "Number of Slow End to End Messages");
        counters.put(BTPerformanceCounterType.END_TO_END_MESSAGES_RATE, "End to End Messages per Minute");

        counters.put(BTPerformanceCounterType.NORMAL_ART, "Normal Average Response Time (ms)");
        counters.put(BTPerformanceCounterType.EUM_EUART, "End User Average Response Time (ms)");
        counters.put(BTPerformanceCounterType.EUM_RENDERTIME, "End User Page Render Average Response Time (ms)");
        counters.put(BTPerformanceCounterType.EUM_SLOW, "End User Slow Requests Per Minute");
        counters.put(BTPerformanceCounterType.EUM_NETWORK_ART, "End User Network Average Response Time (ms)");
        counters.put(BTPerformanceCounterType.EUM_DOWNLOAD_TIME, "End User Download Average Response Time (ms)");
        counters.put(BTPerformanceCounterType.EUM_DOWNLOAD_SIZE, "End User Average Download Size (bytes)");

        counters.put(BTPerformanceCounterType.EUM_VSLOW, "End User Very Slow Requests Per Minute");

        // From here through the hotspot entries, names come from BusinessTransactionMetrics
        // constants instead of literals, so they match whatever those constants hold.
        counters.put(BTPerformanceCounterType.CONTENT_LENGTH, BusinessTransactionMetrics.CONTENT_LENGTH);

        counters.put(BTPerformanceCounterType.HOTSPOT_CALLCOUNT, BusinessTransactionMetrics.HOTSPOT_CALLCOUNT_NAME);
        counters.put(BTPerformanceCounterType.HOTSPOT_SNAP_COUNT, BusinessTransactionMetrics.HOTSPOT_SNAP_COUNT_NAME);
        counters.put(BTPerformanceCounterType.HOTSPOT_SNAP_SENT_COUNT, BusinessTransactionMetrics.HOTSPOT_SNAP_SENT_COUNT_NAME);
        counters.put(BTPerformanceCounterType.HOTSPOT_SNAP_DROP_COUNT, BusinessTransactionMetrics.HOTSPOT_SNAP_DROP_COUNT_NAME);


        counters.put(BTPerformanceCounterType.AVERAGE_ASYNC_PROCESSING_TIME, "Average Async Processing Time (ms)");

        counters.put(BTPerformanceCounterType.AVERAGE_END_TO_END_LATENCY_TIME, "Average End-to-end Latency Time (ms)");
        counters.put(BTPerformanceCounterType.SLOW_END_TO_END_LATENCY_COUNT, "Number of slow End-to-end Latency Times");
        counters.put(BTPerformanceCounterType.VERY_SLOW_END_TO_END_LATENCY_COUNT, "Number of very slow End-to-end Latency Times");
        counters.put(BTPerformanceCounterType.STALL_END_TO_END_LATENCY_COUNT, "Number of stalled End-to-end Latency Times");
        counters.put(BTPerformanceCounterType.NUM_END_TO_END_COUNT, "Number of End-to-end Latency Times calculated per Minute");

        counters.put(BTPerformanceCounterType.TIME_SPENT_CAPTURING_ANALYTICS_STACK_TRACE, "Analytics Stack Trace Capture Time (us)");
        counters.put(BTPerformanceCounterType.TIME_SPENT_EVALUATING_ANALYTICS_METHODS, "Analytics Method Evaluation Time (us)");
        counters.put(BTPerformanceCounterType.TIME_SPENT_COLLECTING_ANALYTICS_AUTO_DATA, "Analytics Data Collection Time (us)");


        // The delegate receives this same map object while the socket and heap entries below are
        // still missing. No copy is made here, so whether the delegate sees the later puts depends
        // on how it stores the reference.
        AgentDelegateFactory.getAgentDelegate().setBTPerfCounters(counters);


        // Added after the delegate hand-off above; getID still resolves these types because it
        // reads this map directly.
        counters.put(BTPerformanceCounterType.SOCKET_READ_COUNT, BusinessTransactionMetrics.SOCKET_READ_COUNT_NAME);
        counters.put(BTPerformanceCounterType.SOCKET_READ_TIME, BusinessTransactionMetrics.SOCKET_READ_TIME_NAME);
        counters.put(BTPerformanceCounterType.SOCKET_READ_BYTES, BusinessTransactionMetrics.SOCKET_READ_BYTES_NAME);
        counters.put(BTPerformanceCounterType.SOCKET_WRITE_COUNT, BusinessTransactionMetrics.SOCKET_WRITE_COUNT_NAME);
        counters.put(BTPerformanceCounterType.SOCKET_WRITE_TIME, BusinessTransactionMetrics.SOCKET_WRITE_TIME_NAME);
        counters.put(BTPerformanceCounterType.SOCKET_WRITE_BYTES, BusinessTransactionMetrics.SOCKET_WRITE_BYTES_NAME);
        counters.put(BTPerformanceCounterType.HEAP_ALLOCATIONS, BusinessTransactionMetrics.HEAP_ALLOCATIONS_NAME);
    }

    /**
     * Plain lookup that returns null for any type not put in the initializer, and also for a null
     * argument, since HashMap accepts a null key.
     */
    private static String get(BTPerformanceCounterType counterType) {
        return counters.get(counterType);
    }

    /**
     * Package-visible entry point to the private lookup; BackendPerformanceCounter uses it for the
     * last segment of its metric path.
     */
    static String getID(BTPerformanceCounterType counterType) {
        return get(counterType);
    }


      /**
       * Builds a counter whose path is the given transaction prefix followed by the type's name.
       * For example, a transaction prefix plus CALLS_PER_MIN gives a counter ending in "Calls per
       * Minute". A type without an entry passes null as the name.
       */
      public static PerformanceCounter buildBTPerformanceCounter(CategoryNav transaction, BTPerformanceCounterType counterType)
      {
          return new PerformanceCounter(transaction,BTPerformanceCounterTypeHelper.getID(counterType));

      }
}
