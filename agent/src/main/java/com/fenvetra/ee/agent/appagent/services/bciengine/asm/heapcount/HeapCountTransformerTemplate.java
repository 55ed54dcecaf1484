package com.fenvetra.ee.agent.appagent.services.bciengine.asm.heapcount;

import com.fenvetra.ee.agent.appagent.boot.heapcount.AHeapCounter;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IInlineInterceptor;
import com.fenvetra.ee.agent.appagent.kernel.spi.DoNotObfuscate;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm.inline.template.TemplateMethod;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm.inline.template.TemplateMethodDef;

/**
 * Template class that gets injected inline by HeapCountTransformer.java.
 */

public class HeapCountTransformerTemplate implements IInlineInterceptor, DoNotObfuscate {
    @TemplateMethodDef(type = TemplateMethod.MethodType.methodEntry)
	/**
	 * @TemplateMethodDef will tell the inline transformer this is the
	 * inject of this template class 
	 */
	private static void methodEntryTemplate() {
        // getThis returns null in the template; incrementCount receives whatever getThis yields in
        // the injected code.
        AHeapCounter.currentHeapCounter.incrementCount(getThis());
	}

    public void methodStart(Object invokedObject, String className, String methodName,
            Object[] paramValues, int transformationId, Object additionalArgument) {
        // Same body as the injected entry code, for the path where the template is called rather
        // than inlined.
        methodEntryTemplate();
    }

    /**
     * No exit work is needed; counting happens only on method entry.
     */
    public void methodEnd(Object invokedObject, String className, String methodName,
            Object[] paramValues, Throwable thrownException, Object returnValue,
            int transformationId, Object additionalArgument) {

	}

    private static Object getThis() {
		// placeholder for the instrumented object; the template itself returns nothing
		return null;
	}
}
