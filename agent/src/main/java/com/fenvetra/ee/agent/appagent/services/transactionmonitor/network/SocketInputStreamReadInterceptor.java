/*
 * Declares the interceptor for socket input stream reads; its bytecode change comes from an inline
 * transformer built from the shared InlineTemplateManager. Whether parameters reach the begin hook
 * depends on the manager's inline setting, and the exit hook is always requested. Every candidate
 * method is accepted for transformation, whatever its identifiers.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AInlineTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.ASMConsumerFactory;
import com.fenvetra.ee.agent.appagent.services.bciengine.inline.IInlineTransformer;
import com.fenvetra.ee.agent.appagent.services.bciengine.inline.template.InlineTemplateManager;

public class SocketInputStreamReadInterceptor extends AInlineTrackedMethodInterceptor {
    private static final int id = FastInterceptorClassRegistry.Id.SocketInputStreamReadInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.SocketInputStreamReadInterceptor";
    private static final String DESCRIPTION = "socket.interceptor inputStreamRead";

    public SocketInputStreamReadInterceptor(InlineTemplateManager inlineTemplateManager) {
        super(inlineTemplateManager);
    }

    public boolean shouldPassParamsToOnMethodBegin() {
        // Returns the inverse of the manager's inline flag: with inlining on, onMethodBegin gets
        // no parameters, and with inlining off it gets them.
        return !inlineTemplateManager.isShouldInline();
    }

    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    /**
     * Ignores all of its arguments and accepts every method offered.
     */
    public boolean shouldTransformationOccur(int transformationId, int interceptorId, long methodSignatureId, long methodContentId, String className, String methodName, String methodDesc) {
        return true;
    }

    public int getInterceptorId() {
        return id;
    }

    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    /**
     * Builds a new transformer on each call and hands it this interceptor and the template manager
     * held by the superclass.
     */
    public IInlineTransformer getInlineTransformer() {
        return ASMConsumerFactory.createSocketInputStreamReadTransformer(this, inlineTemplateManager);
    }
}
