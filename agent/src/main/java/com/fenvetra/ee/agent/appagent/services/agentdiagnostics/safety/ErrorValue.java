/*
 * Keeps the statistics for one kind of error: a total counter, a per-minute counter and a counter
 * per transformation id. report() raises all three. It marks the value to be registered once an
 * interceptor error's total reaches the log threshold, and disables a transformation id's counter
 * once that counter passes the rule threshold.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.agent.util.javalang.ADInteger;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;

/**
 * Class to hold the statistics for different error
 */
public class ErrorValue {
    // Total number of errors encountered from agent start
    private IAgentAtomicInteger totalErrorCounter;

    // Number of error encountered till last minute
    private IAgentAtomicInteger perMinuteErrorCounter;

    /**
     * Keyed by the transformation id wrapped in ADInteger; entries are created lazily in report
     * and nothing here removes them.
     */
    private ADConcurrentHashMap<ADInteger, TransformationErrorCount> transformationIdVsCounters;

    private volatile boolean registered = false;

    private volatile boolean toBeRegistered;

    public ErrorValue() {
        this.totalErrorCounter = new AgentAtomicIntegerImpl(0);
        this.perMinuteErrorCounter = new AgentAtomicIntegerImpl(0);
        this.transformationIdVsCounters = new ADConcurrentHashMap<ADInteger, TransformationErrorCount>();
    }

    public IAgentAtomicInteger getTotalErrorCounter() {
        return totalErrorCounter;
    }
    
    public IAgentAtomicInteger getPerMinuteErrorCounter() {
        return perMinuteErrorCounter;
    }
    
    public ADConcurrentHashMap<ADInteger, TransformationErrorCount> getTransformationIdVsCounters() {
        return transformationIdVsCounters;
    }

    public int report(int transformationId, int logSuppressionThreshold, int ruleSuppressionThreshold, AgentErrorProcessor errorProcessor) {
        // update total errors
        this.totalErrorCounter.incrementAndGet();

        // update per minute errors
        this.perMinuteErrorCounter.incrementAndGet();
        
        // With a log threshold of 10, the tenth report of an interceptor error sets
        // toBeRegistered, and later reports keep it set; nothing in this class clears it.
        if ((AgentErrorProcessor.isInterceptorError(transformationId)) && this.totalErrorCounter.get() >= logSuppressionThreshold) {
            this.toBeRegistered = true;  
        }     

        // update ruleId wise error counters
        ADInteger key = new ADInteger(transformationId);
        TransformationErrorCount transformationIdCounter = this.transformationIdVsCounters.get(key);
        if (transformationIdCounter == null) {
            TransformationErrorCount toInsert = new TransformationErrorCount();
            // putIfAbsent settles a race between threads. If another thread inserted first, its
            // counter is used and toInsert is dropped, so the processor's count rises only once
            // per new id.
            transformationIdCounter = this.transformationIdVsCounters.putIfAbsent(key, toInsert);
            if (transformationIdCounter == null) {
                transformationIdCounter = toInsert;
                // update rule specific error count in errorProcessor
                if (errorProcessor != null) {
                    errorProcessor.getErrorCount().incrementAndGet();
                }
            }
        }

        int result = transformationIdCounter.getCounter().incrementAndGet();

        // The comparison is strict: with a rule threshold of 3, the fourth report for an id
        // disables it, and every later report sets the flag again.
        if (result > ruleSuppressionThreshold) {
            transformationIdCounter.setDisabled(true);
        }

        // The value returned is this transformation id's count after the increment, not the total
        // error count.
        return (result);

    }

    public boolean isRegistered() {
        return registered;
    }

    public boolean isToBeRegistered() {
        return toBeRegistered;
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }
}
