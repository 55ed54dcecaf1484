package com.fenvetra.ee.metrics;

/**
 * Names in the JVM metric tree ({@code JVM|Memory|Heap|Current Usage (MB)}, ...), shared by the
 * classes that report JVM metrics.
 */
public interface JVMMetrics {

    /**
     * Interface fields are implicitly public static final, so these are constants copied into each
     * class that reads them at compile time.
     */
    String JVM = "JVM";
    String MEMORY = "Memory";
    String HEAP = "Heap";
    String NON_HEAP = "Non-Heap";
    String MEMORY_POOLS = "Memory Pools";
    String GARBAGE_COLLECTION = "Garbage Collection";
    String THREADS = "Threads";
    String CLASSES = "Classes";
    String PROCESS_CPU = "Process CPU Usage %";

    String CURRENT_USAGE_MB = "Current Usage (MB)";
    String COMMITTED_MB = "Committed (MB)";
    String MAX_AVAILABLE_MB = "Max Available (MB)";
    String CURRENT_LOADED_CLASS_COUNT = "Current Loaded Class Count";
    String GC_TIME_SPENT_PER_MIN = "GC Time Spent Per Min (ms)";
}
