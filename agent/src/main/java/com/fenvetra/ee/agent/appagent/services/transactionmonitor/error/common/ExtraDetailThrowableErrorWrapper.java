/*
 * Decorates a throwable error object so its stack-trace messages start with a fixed prefix,
 * leaving other behaviour to the parent wrapper.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.IThrowableErrorObject;

public class ExtraDetailThrowableErrorWrapper extends ThrowableErrorObjectWrapper
		implements IThrowableErrorObject
{
	private String detailPrefix;

	public ExtraDetailThrowableErrorWrapper(IThrowableErrorObject wrappedError, String detailPrefix)
	{
		super(wrappedError);
		this.detailPrefix = detailPrefix;
	}

	@Override
	public String getMessagesForStackTrace()
	{
		// Returns null when the wrapped object is not a throwable error.
		if(errorObject instanceof IThrowableErrorObject) {
			return detailPrefix+((IThrowableErrorObject)errorObject).getMessagesForStackTrace();
		}
		return null;
	}
}
