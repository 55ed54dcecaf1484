/*
 * Wraps one IByteCodeTransformer.doTransform call so it can run on another thread. The caller
 * keeps the CountDownLatch and the shared active-task counter, then reads getTransformResult once
 * the latch opens. After the try/catch, the task decrements the counter and counts down the latch.
 * That happens on success and after any caught Throwable, which is only logged here.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.log.BCTLoggerUtil;
import com.fenvetra.ee.agent.util.log4j.ADLevel;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;

import java.util.concurrent.CountDownLatch;

class BackgroundTransformerTask implements IAgentRunnable {

    private IByteCodeTransformer transformer;
    private ClassLoader loader;
    private String className;
    private Class<?> classBeingRedefined;
    private byte[] classFileBuffer;
    private byte[] transformResult;
    private CountDownLatch countdownLatch;
    private IAgentAtomicInteger numActiveTransformTasks;
    private String thisToString;
    private IADLogger logger;
    private TransformationManager transformationManager;
    private Object module;

    /**
     * Leaves every field null.
     */
    BackgroundTransformerTask() {
    }
    
    BackgroundTransformerTask(IByteCodeTransformer transformer,
                              ClassLoader loader,
                              String className,
                              Class<?> classBeingRedefined,
                              byte[] classfileBuffer,
                              CountDownLatch countdownLatch,
                              IADLogger logger,
                              IAgentAtomicInteger numActiveTransformTasks,
                              TransformationManager transformationManager, Object module) {
        
        this.transformer        = transformer;
        this.loader             = loader;
        this.className          = className;
        this.classBeingRedefined = classBeingRedefined;
        this.classFileBuffer    = classfileBuffer;
        this.countdownLatch     = countdownLatch;
        this.logger             = logger;
        this.numActiveTransformTasks = numActiveTransformTasks;
        this.transformationManager   = transformationManager;
        this.module             = module;
        
        // Built once so that toString does no formatting in the log calls.
        this.thisToString = String.format("BackgroundTransformerTask for class %s", className);
    }

    /**
     * This is null until run completes a transform. It is also null if the transform threw, was
     * skipped, or returned null itself.
     */
    byte[] getTransformResult() {
        return transformResult;
    }

    public void run() {
        try {
            if (logger != null && logger.isTraceEnabled()) {
                logger.trace(String.format("%s has started", this));
            }
            
            // This applies only to first-time loads (no class being redefined) that the manager
            // flags. Such a load sleeps for twice the maximum wait and never transforms: for a
            // maximum of 5000, the task sleeps 10000 ms and the result stays null.
            if (classBeingRedefined == null && transformationManager.shouldTimeoutAsyncBCIForClass(className)) {
                long blockTime = transformationManager.getMaxTimeToWaitForBackgroundTransform() * 2L;
                logger.info(String.format("Background transformation of class %s will be blocked for %d milli-seconds", className, blockTime));
                Thread.sleep(blockTime);
            }
            else {
                // A null transformer leaves the result null without any error.
                if (transformer != null) {
                    transformResult = transformer.doTransform(loader, className, classBeingRedefined, classFileBuffer, module);
                    if (logger != null && logger.isTraceEnabled()) {
                        logger.trace(String.format("%s has completed.  Result is %s", this, transformResult == null ? "null" : "non null"));
                    }
                }
            }
        }
        catch (Throwable t) {
            final String message = String.format("Throwable %s caught in %s", t, this);

            // Printed to the prefixed output even when no logger is set.
            BCTLoggerUtil.printlnWithPrefix(message, ADLevel.WARN);
            
            if (logger != null) {
                // Lock timeouts are logged at warn level with the extra details from writeToLog;
                // every other Throwable is logged at error level.
                if (t instanceof TimeoutWaitingForLockException) {
                    logger.warn(message, t);
                    TimeoutWaitingForLockException timeoutWaitingForLockException = (TimeoutWaitingForLockException) t;
                    timeoutWaitingForLockException.writeToLog(logger);
                }
                else {
                    logger.error(message, t);
                }
            }
        }

        numActiveTransformTasks.decrementAndGet();
        // Counted down last. CountDownLatch guarantees that actions before countDown are visible
        // after await returns, so a waiting thread sees transformResult.
        countdownLatch.countDown();
    }
    
    public String toString() {
        return thisToString;
    }
}
