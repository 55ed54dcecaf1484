/*
 * Describes one inline-tracked interceptor to the bytecode instrumentation engine. It keeps the
 * shared template manager in its base class, answers the engine's policy questions and hands out
 * its own transformer. The end callback is always requested, and no method offered for
 * transformation is refused.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AInlineTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.ASMConsumerFactory;
import com.fenvetra.ee.agent.appagent.services.bciengine.inline.IInlineTransformer;
import com.fenvetra.ee.agent.appagent.services.bciengine.inline.template.InlineTemplateManager;

public class NIOSocketWriteIntInterceptor extends AInlineTrackedMethodInterceptor {
    /**
     * Taken from the ordinal of the registry enum entry with this class's name, so the id follows
     * that enum's order.
     */
    private static final int id = FastInterceptorClassRegistry.Id.NIOSocketWriteIntInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.NIOSocketWriteIntInterceptor";
    private static final String DESCRIPTION = "socket.interceptor NIOSocketWriteIntInterceptor";

    public NIOSocketWriteIntInterceptor(InlineTemplateManager inlineTemplateManager) {
        super(inlineTemplateManager);
    }

    /**
     * True only while the template manager says not to inline, so parameters reach the begin
     * callback just in the non-inlined case.
     */
    public boolean shouldPassParamsToOnMethodBegin() {
        return !this.inlineTemplateManager.isShouldInline();
    }

    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    public boolean shouldTransformationOccur(int transformationId, int interceptorId, long methodSignatureId, long methodContentId, String className, String methodName, String methodDesc) {
        return true;
    }

    public int getInterceptorId() {
        return id;
    }

    public String getName() {
        return "com.fenvetra.NIOSocketWriteIntInterceptor";
    }

    public String getDescription() {
        return "socket.interceptor NIOSocketWriteIntInterceptor";
    }

    /**
     * Each call asks the factory for a new transformer bound to this interceptor and to the
     * constructor's template manager.
     */
    public IInlineTransformer getInlineTransformer() {
        IInlineTransformer transformer = ASMConsumerFactory.createNIOSocketWriteIntTransformer(this, this.inlineTemplateManager);
        return transformer;
    }
}
