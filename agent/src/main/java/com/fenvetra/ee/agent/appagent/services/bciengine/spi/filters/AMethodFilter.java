package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters;

public abstract class AMethodFilter extends ABaseFilter {
	/**
	 *  Returns true if the specified method can be matched as per the filter's specification.
	 */
	public abstract boolean matchMethod(MethodInfo methodInfo);

	/**
	 * The trace line shows the method as name(desc).
	 */
	public boolean matchMethodWithLogging(MethodInfo methodInfo) {
		boolean bReturn = matchMethod(methodInfo);
		logMatchResultIfRequired(bReturn, this, methodInfo.getName() + '(' + methodInfo.getDesc() + ')');
		return bReturn;
	}

	/**
	 * Subclasses must define value equality so that filter and rule comparisons work.
	 */
	public abstract int hashCode();

	public abstract boolean equals(Object o);

	protected  String getFilterType() {
		return "MethodFilter";
	}
}
