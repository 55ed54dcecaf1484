/*
 * Base transformer for socket interceptor templates that gives fixed answers to the questions its
 * template superclass asks. Method modification and saving the return value are always requested,
 * and shouldInline is true for every TransformationInfo. The returned object and
 * pre-initialization of any global local are never requested. Subclasses only pass a template
 * class name to the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm.network;

import com.fenvetra.ee.agent.appagent.services.bciengine.AInlineTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm.inline.template.InlineInterceptorTransformerFromTemplate;
import com.fenvetra.ee.agent.appagent.services.bciengine.inline.template.InlineTemplateManager;

public abstract class ASocketTransformerFromTemplate extends InlineInterceptorTransformerFromTemplate{

    protected ASocketTransformerFromTemplate(final String templateClassName, final AInlineTrackedMethodInterceptor inlineTrackedMethodInterceptor, final InlineTemplateManager inlineTemplateManager) {
        super(templateClassName, inlineTrackedMethodInterceptor, inlineTemplateManager);
    }

    public boolean needToPreInitializeGlobalLocal(String globalLocalName) {
        return false;
    }

    public boolean isMethodModificationRequired() {
        return true;
    }

    public boolean isReturnedObjectRequired() {
        return false;
    }

    public boolean needsToSaveMethodReturnValue() {
        return true;
    }

    protected boolean shouldInline(TransformationInfo tranformationInfo) {
        return true;
    }

    @Override
    public boolean isParamArrayRequired() {
        // The parameter array is requested only when the inherited isInline flag is false.
        return !isInline;
    }
}
