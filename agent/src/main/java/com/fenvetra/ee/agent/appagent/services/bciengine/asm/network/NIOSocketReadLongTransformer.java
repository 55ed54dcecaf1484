/*
 * Binds the shared socket transformer behaviour to NIOSocketReadLongInterceptorTemplate by passing
 * that class's name to the base constructor, together with the caller's interceptor and template
 * manager. It adds no behaviour of its own.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm.network;

import com.fenvetra.ee.agent.appagent.services.bciengine.AInlineTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.inline.template.InlineTemplateManager;

public class NIOSocketReadLongTransformer extends ASocketTransformerFromTemplate {

    private static final String TEMPLATE_CLASS_NAME = NIOSocketReadLongInterceptorTemplate.class.getName();

    public NIOSocketReadLongTransformer(final AInlineTrackedMethodInterceptor inlineTrackedMethodInterceptor, final InlineTemplateManager inlineTemplateManager) {

        super(TEMPLATE_CLASS_NAME, inlineTrackedMethodInterceptor, inlineTemplateManager);
    }
}
