/*
 * Counts entries into instrumented methods per thread without taking a lock. The template body
 * reads the current heap counter's per-thread array and indexes it by the calling thread's id. It
 * adds one to that slot's allocationCount only when the slot's state is 3. When the id is past the
 * end of the array, it asks the counter to grow the array instead of counting. methodStart runs
 * the same body, and methodEnd does nothing.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm.heapcount;

import com.fenvetra.ee.agent.appagent.boot.heapcount.AHeapCounter;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IInlineInterceptor;
import com.fenvetra.ee.agent.appagent.kernel.spi.DoNotObfuscate;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm.inline.template.TemplateMethod;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm.inline.template.TemplateMethodDef;

/**
 * Template class that gets injected inline by HeapCountTransformer.java.
 */

public class HeapCountFastTransformerTemplate implements IInlineInterceptor, DoNotObfuscate {
    @TemplateMethodDef(type = TemplateMethod.MethodType.methodEntry)
    /**
     * @TemplateMethodDef will tell the inline transformer this is the
     * inject of this template class
     */
    private static void methodEntryTemplate() {
        // The array may be null, and then nothing is done. Reading it into a local once means the
        // null check, the length check and the indexing all use the same array, even if the
        // counter replaces it meanwhile.
        AHeapCounter.FastThreadStateAndCount[] fastCountPerThread = AHeapCounter.currentHeapCounter.getFastThreadStateAndCount();
        if(fastCountPerThread != null) {
            long threadId = Thread.currentThread().getId();
            // Only ids below the array length are narrowed to int and used as an index. For
            // example, id 7 with length 16 reads slot 7.
            if (threadId < fastCountPerThread.length) {
                AHeapCounter.FastThreadStateAndCount counterForThread = fastCountPerThread[(int)threadId];
                // Any state other than 3 leaves the count unchanged. Each thread updates only its
                // own slot.
                if (counterForThread.state == 3)
                    counterForThread.allocationCount += 1L;
            } else {
                // the thread id is beyond the per-thread array, so the array has to be re-allocated
                AHeapCounter.currentHeapCounter.setNewMaxThreadId((int)threadId);
            }
        }
    }

    /**
     * Calling through the interface runs the same body as the inlined template, so both paths
     * count in the same way.
     */
    public void methodStart(Object invokedObject, String className, String methodName,
            Object[] paramValues, int transformationId, Object additionalArgument) {
        methodEntryTemplate();
    }

    /**
     * Counting happens only on entry, so exit needs no work.
     */
    public void methodEnd(Object invokedObject, String className, String methodName,
            Object[] paramValues, Throwable thrownException, Object returnValue,
            int transformationId, Object additionalArgument) {
	}

    private static Object getThis() {
        return null;
    }
}
