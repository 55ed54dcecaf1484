/*
 * Interceptor for socket output stream writes. The base class holds the shared hook behaviour, and
 * this subclass only fixes its registry id, name, description and the inline transformer the
 * factory builds for plain writes. SocketOutputStreamWrite2Interceptor has the same shape with its
 * own id and transformer.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.ASMConsumerFactory;
import com.fenvetra.ee.agent.appagent.services.bciengine.inline.IInlineTransformer;
import com.fenvetra.ee.agent.appagent.services.bciengine.inline.template.InlineTemplateManager;

public class SocketOutputStreamWriteInterceptor extends ASocketOutputStreamWriteInterceptorBase {
    /**
     * Taken from the enum ordinal, so it shifts if constants ahead of it in
     * FastInterceptorClassRegistry.Id are added or moved.
     */
    private static final int id = FastInterceptorClassRegistry.Id.SocketOutputStreamWriteInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.SocketOutputStreamWriteInterceptor";
    private static final String DESCRIPTION = "socket.interceptor outputStreamWrite";

    public SocketOutputStreamWriteInterceptor(InlineTemplateManager inlineTemplateManager) {
        super(inlineTemplateManager);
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
     * Builds a new transformer on each call from the factory, passing this interceptor and the
     * inherited template manager.
     */
    public IInlineTransformer getInlineTransformer() {
        return ASMConsumerFactory.createSocketOutputStreamWriteTransformer(this, inlineTemplateManager);
    }
}
