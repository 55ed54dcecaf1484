/*
 * Describes one inline-tracked interceptor to the bytecode instrumentation engine. The base class
 * keeps the shared template manager, and this subclass answers the engine's policy questions and
 * supplies its transformer. Transformation is accepted for every method offered, and the end
 * callback is always requested.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AInlineTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.ASMConsumerFactory;
import com.fenvetra.ee.agent.appagent.services.bciengine.inline.IInlineTransformer;
import com.fenvetra.ee.agent.appagent.services.bciengine.inline.template.InlineTemplateManager;

public class NIOSocketReadLongInterceptor extends AInlineTrackedMethodInterceptor {
    /**
     * Ordinal of this class's entry in the registry enum, so reordering that enum changes the id
     * that getInterceptorId reports.
     */
    private static final int id = FastInterceptorClassRegistry.Id.NIOSocketReadLongInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.NIOSocketReadLongInterceptor";
    private static final String DESCRIPTION = "socket.interceptor NIOSocketReadLongInterceptor";

    public NIOSocketReadLongInterceptor(InlineTemplateManager inlineTemplateManager) {
        super(inlineTemplateManager);
    }

    /**
     * Parameters go to the begin callback only when the template manager reports that inlining is
     * off; with inlining on, this returns false.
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
        return "com.fenvetra.NIOSocketReadLongInterceptor";
    }

    public String getDescription() {
        return "socket.interceptor NIOSocketReadLongInterceptor";
    }

    /**
     * Builds a new transformer on each call through the factory, handing it this interceptor and
     * the template manager given to the constructor.
     */
    public IInlineTransformer getInlineTransformer() {
        IInlineTransformer transformer = ASMConsumerFactory.createNIOSocketReadLongTransformer(this, this.inlineTemplateManager);
        return transformer;
    }
}
