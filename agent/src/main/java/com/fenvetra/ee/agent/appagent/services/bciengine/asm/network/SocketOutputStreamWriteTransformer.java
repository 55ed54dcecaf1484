/*
 * Ties the socket write interceptor template to the generic template-based socket transformer, by
 * passing the template's class name together with the interceptor and template manager to the
 * superclass.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm.network;

import com.fenvetra.ee.agent.appagent.services.bciengine.AInlineTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.inline.template.InlineTemplateManager;

public class SocketOutputStreamWriteTransformer extends
		ASocketTransformerFromTemplate {
	/**
	 * Taken from the class literal, so the name always matches the template class above.
	 */
	private static final String TEMPLATE_CLASS_NAME = SocketOutputStreamWriteInterceptorTemplate.class
			.getName();

	public SocketOutputStreamWriteTransformer(
			AInlineTrackedMethodInterceptor inlineTrackedMethodInterceptor,
			InlineTemplateManager inlineTemplateManager) {
		super(TEMPLATE_CLASS_NAME, inlineTrackedMethodInterceptor,
				inlineTemplateManager);
	}
}
