/*
 * Chooses which template class the inline engine copies into every instrumented method: the
 * per-thread fast template for FAST mode, and the general counting template otherwise. The
 * overrides give the engine fixed answers: always modify the method, always inline, never save the
 * return value, and pre-initialize no global locals. A parameter array is requested only when the
 * code is not inlined.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm.heapcount;

import com.fenvetra.ee.agent.appagent.boot.heapcount.AHeapCounter;
import com.fenvetra.ee.agent.appagent.services.bciengine.AInlineTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm.inline.template.InlineInterceptorTransformerFromTemplate;
import com.fenvetra.ee.agent.appagent.services.bciengine.inline.template.InlineTemplateManager;

/**
 * Generates byte-code that gets injected inline at the beginning of every method to count the number of object created during the method. 
 */

public class HeapCountTransformer extends InlineInterceptorTransformerFromTemplate {
    /**
     * These names are passed as strings, so they must match the template classes' fully qualified
     * names exactly.
     */
    private static final String TEMPLATE_CLASS_NAME = "com.fenvetra.ee.agent.appagent.services.bciengine.asm.heapcount.HeapCountTransformerTemplate";
    private static final String FAST_TEMPLATE_CLASS_NAME = "com.fenvetra.ee.agent.appagent.services.bciengine.asm.heapcount.HeapCountFastTransformerTemplate";

    public HeapCountTransformer(AInlineTrackedMethodInterceptor inlineTrackedMethodInterceptor, AHeapCounter.Mode mode,
            InlineTemplateManager inlineTemplateManager) {
        // Any mode other than FAST, including null, selects the general template.
        super((mode == AHeapCounter.Mode.FAST) ? FAST_TEMPLATE_CLASS_NAME
                : TEMPLATE_CLASS_NAME,
                inlineTrackedMethodInterceptor, inlineTemplateManager);
    }

    @Override
    public boolean needToPreInitializeGlobalLocal(String varName) {
        // Returns false for every variable name, so no global local is set up before the template
        // code runs.
        return false;
    }

	@Override
	public boolean isMethodModificationRequired() {
		return true;
	}

    @Override
    public boolean needsToSaveMethodReturnValue() {
        return false;
    }

    @Override
    protected boolean shouldInline(TransformationInfo tranformationInfo) {
        // Every method is inlined, whatever the transformation info says.
        return true;
    }

    @Override
    public boolean isParamArrayRequired() {
        // The inlined template entry methods take no parameters, so the parameter array is needed
        // only on the non-inline path.
        return !(isInline);
    }
}
