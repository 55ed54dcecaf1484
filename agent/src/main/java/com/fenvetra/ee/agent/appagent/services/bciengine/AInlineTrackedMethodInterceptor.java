/*
 * Base for interceptors marked as inline, since usesInlineInterceptor reports true, whose begin
 * and end callbacks are left as no-ops that return null state. Subclasses decide per method
 * whether a transformation should happen and may override getInlineTransformer, which returns null
 * here.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.inline.IInlineTransformer;
import com.fenvetra.ee.agent.appagent.services.bciengine.inline.template.InlineTemplateManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;

public abstract class AInlineTrackedMethodInterceptor extends AFastMethodInterceptor
{

	protected final InlineTemplateManager inlineTemplateManager;

	protected AInlineTrackedMethodInterceptor(InlineTemplateManager inlineTemplateManager)
	{
		this.inlineTemplateManager = inlineTemplateManager;
	}

	public boolean usesInlineInterceptor()
	{
		return true;
	}

	public IInlineTransformer getInlineTransformer()
	{
		return null;
	}

	/**
	 * Receives the transformation id, access flags, class and method ids, names and descriptor of
	 * a candidate method.
	 */
	public abstract boolean shouldTransformationOccur(int transformationId, int access, long classId, long methodId, String className, String methodName, String getMethodDescriptor);

	/**
	 * Unlike AFastTrackedMethodInterceptor these callbacks are not final, so a subclass may
	 * replace them.
	 */
	public Object onMethodBegin(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId)
	{
		return null;
	}

	public void onMethodEnd(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId)
	{
	}
}
