/*
 * Runs one batch of class retransformation: it copies the shared queue, which maps class names to
 * sets of transformation ids, and hands the copy to BatchReTransformer. An empty queue makes the
 * task ask the retransformer to cancel it.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentSet;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;

class BatchReTransformTask implements IAgentRunnable
{
    private final static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.errorsafety.BatchReTransformTask");
    private ADConcurrentHashMap<String, ADConcurrentSet<Integer>> queueToReTransform;
    private BatchReTransformer reTransformer;

    BatchReTransformTask(ADConcurrentHashMap<String, ADConcurrentSet<Integer>> queueToReTransform, BatchReTransformer reTransformer)
    {
        this.queueToReTransform = queueToReTransform;
        this.reTransformer = reTransformer;
    }

    @Override
    public void run()
    {
        // Nothing is queued, so the task asks to be cancelled instead of running idle.
        if (queueToReTransform.isEmpty())
        {
            reTransformer.cancelReTransformTask();
            return;
        }
        // The queue is copied so that retransformation works on a fixed set while other threads
        // may keep adding to the shared map, which is not cleared here.
        ADConcurrentHashMap<String, ADConcurrentSet<Integer>> toProcess = new ADConcurrentHashMap<String, ADConcurrentSet<Integer>>();
        toProcess.putAll(queueToReTransform);
        try
        {
            reTransformer.reTransformClassNames(toProcess);
        }
        catch (UnableToRetransformException e)
        {
            // The failure is reported through the exception's own sendError and is not rethrown.
            e.sendError(logger,getClass().getSimpleName() + ".run()");
        }
    }
}
