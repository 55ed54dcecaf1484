package com.fenvetra.ee.agent.appagent.services.transactionmonitor.heapcount;

import com.fenvetra.ee.agent.appagent.services.bciengine.AInlineTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.inline.IInlineTransformer;
import com.fenvetra.ee.agent.appagent.services.bciengine.inline.template.InlineTemplateManager;

/**
 * Heap count interceptor.
 *
 */
abstract class AHeapCountInterceptor extends AInlineTrackedMethodInterceptor {

    public AHeapCountInterceptor(InlineTemplateManager inlineTemplateManager) {
        super(inlineTemplateManager);
    }
    
    // params are only passed when the code is not inlined
    public boolean shouldPassParamsToOnMethodBegin() {
        return !inlineTemplateManager.isShouldInline();
    }
    
    // we'll be happy as clam if we never call onMethodEnd
    public boolean shouldCallOnMethodEnd() {
        return false;
    }

    /**
     * Every matched method is transformed; the rule applier decides which methods match.
     */
    public boolean shouldTransformationOccur(int transformationId, int interceptorId, long methodSignatureId, long methodContentId, String className,
                                             String methodName, String methodDesc) {
        return true;
    }
    
    public abstract IInlineTransformer getInlineTransformer();

}
