/*
 * Interceptor for the second socket output stream write hook. The shared base class supplies its
 * hook behaviour, and this subclass adds only its registry id, name, description and the matching
 * inline transformer. It differs from SocketOutputStreamWriteInterceptor only in those four values
 * and in the factory method it calls.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.ASMConsumerFactory;
import com.fenvetra.ee.agent.appagent.services.bciengine.inline.IInlineTransformer;
import com.fenvetra.ee.agent.appagent.services.bciengine.inline.template.InlineTemplateManager;

public class SocketOutputStreamWrite2Interceptor extends ASocketOutputStreamWriteInterceptorBase {
    /**
     * The id is the enum constant's ordinal, so reordering FastInterceptorClassRegistry.Id changes
     * the value this interceptor reports.
     */
    private static final int id = FastInterceptorClassRegistry.Id.SocketOutputStreamWrite2Interceptor.ordinal();
    private static final String NAME = "com.fenvetra.SocketOutputStreamWrite2Interceptor";
    private static final String DESCRIPTION = "socket.interceptor outputStreamWrite2";

    public SocketOutputStreamWrite2Interceptor(InlineTemplateManager inlineTemplateManager) {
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
     * Creates a fresh transformer from the factory's Write2 variant each time, bound to this
     * interceptor and the inherited template manager.
     */
    public IInlineTransformer getInlineTransformer() {
        return ASMConsumerFactory.createSocketOutputStreamWrite2Transformer(this, inlineTemplateManager);
    }
}
