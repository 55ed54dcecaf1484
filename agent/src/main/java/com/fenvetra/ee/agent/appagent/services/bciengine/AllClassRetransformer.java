/*
 * Retransforms a fixed array of classes in batches on a fixed-delay schedule. Each run resumes at
 * currentClassIndex, skips classes the rule engine excludes or that are not retransform
 * candidates, and stops after numClassesToTransformAtATime successful retransformations or at the
 * end of the array. When the end is reached it cancels its own future, so scheduleToRun must have
 * set future before that run.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.notification.ClassTransformationCallback;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;

class AllClassRetransformer implements IAgentRunnable {
    private final static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.bci.AllClassRetransformer");    
    
    private final Class<?>[] classesToRetransform;
    /**
     * The cursor into classesToRetransform persists across runs and only moves forward.
     */
    private int currentClassIndex;
    private final IAgentScheduledExecutorService scheduler;
    private final IBCIEngineService bciEngine;
    private final int numClassesToTransformAtATime;
    private IAgentScheduledFuture future;
    
    AllClassRetransformer(Class<?>[] classesToRetransform, IAgentScheduledExecutorService scheduler, IBCIEngineService bciEngine, int numClassesToTransformAtATime) {
        this.scheduler = scheduler;
        this.classesToRetransform =  classesToRetransform;
        this.bciEngine = bciEngine;
        this.numClassesToTransformAtATime = numClassesToTransformAtATime;
    }
    
    void scheduleToRun(long initialDelay, long frequency) {
        // The first run starts at once, and each later run starts frequency milliseconds after the
        // previous one finishes.
        future = scheduler.scheduleWithFixedDelay(this, 0, frequency, AgentTimeUnit.MILLISECONDS);
    }
    
    @Override
    public void run() {
        // Only successful retransformations count toward the batch, so one run may scan many
        // skipped classes. With a batch of 10 and 25 candidates, runs cover indexes 0–9, 10–19 and
        // 20–24, and the third run cancels.
        int numReTransformed = 0;
        while (numReTransformed < numClassesToTransformAtATime &&
               currentClassIndex < classesToRetransform.length) {
            
            Class<?> clazz = classesToRetransform[currentClassIndex++];
            
            if (bciEngine.geTransformationRuleEngine().excludeFromProcessing(clazz, clazz.getClassLoader())) {
                if (logger.isDebugEnabled()) {
                    logger.debug(String.format("Class %s is not retransformed, because excluded by BCIFixer", clazz.getName()));
                }
            }
            else {
                try {
                    if (bciEngine.isRetransformCandidate(clazz)) {
                        bciEngine.retransformClass((ClassTransformationCallback) null, clazz);
                        // Counted only after retransformClass returns, so a class that throws does
                        // not count toward the batch.
                        numReTransformed++;
                    }
                    else {
                        if (logger.isDebugEnabled()) {
                            logger.debug(String.format("Class %s is not retransformed, because not retransform candidate", clazz.getName()));
                        }
                    }
                }
                catch (Throwable e) {
                // A failure on one class is logged, and the loop moves on to the next index.
                logger.error(String.format("%s caught in AllClassRetransformer.run()",e), e);
                }
            }
        }
        
        logger.info(String.format("%d classes have been retransformed by AllClassRetransformer", numReTransformed));
        
        if (currentClassIndex >= classesToRetransform.length) {
            // Passing false lets the current run finish without interruption and prevents any
            // later run.
            future.cancel(false);
        }
    }
}
