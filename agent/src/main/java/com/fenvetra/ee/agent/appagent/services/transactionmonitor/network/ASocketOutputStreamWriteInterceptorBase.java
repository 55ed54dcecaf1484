/*
 * Shared settings for inline-tracked socket output stream write interceptors. Transformation is
 * accepted for every candidate method, and onMethodEnd is always called. Parameters go to
 * onMethodBegin only when the template manager is not inlining.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

import com.fenvetra.ee.agent.appagent.services.bciengine.AInlineTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.inline.template.InlineTemplateManager;

abstract class ASocketOutputStreamWriteInterceptorBase extends AInlineTrackedMethodInterceptor {

    protected ASocketOutputStreamWriteInterceptorBase(InlineTemplateManager inlineTemplateManager) {
        super(inlineTemplateManager);
    }
    // Common overrides for socket output stream write interceptors.  The onMethodEndTracked overrides are specific
    // and are currently defined in the subclasses.

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        // When inlining is on, parameters are not passed to onMethodBegin.
        return !inlineTemplateManager.isShouldInline();
    }

    @Override
    public boolean shouldTransformationOccur(int transformationId, int interceptorId, long methodSignatureId,
                                             long methodContentId, String className, String methodName, String methodDesc) {
        // Ids, signatures and names are not checked; every method offered is transformed.
        return true;
    }

    @Override
    public boolean shouldCallOnMethodEnd() { return true; }
}
