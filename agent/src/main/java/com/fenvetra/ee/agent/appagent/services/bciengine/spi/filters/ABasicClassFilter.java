package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters;

public abstract class ABasicClassFilter extends ABaseFilter {
	/**
	 * Returns true if the specified basic class can be matched as per the filter's rule.
	 */
    public abstract boolean matchClass(BasicClassInfo basicClassInfo);

	/**
	 * Same result as matchClass, plus an optional trace line keyed by class name.
	 */
	public boolean matchClassWithLogging(BasicClassInfo basicClassInfo) {
		boolean bReturn = matchClass(basicClassInfo);
		logMatchResultIfRequired(bReturn, this, basicClassInfo.getClassName());
		return bReturn;
	}

	/**
	 * Subclasses must define equality, because filters are compared as parts of ClassFilter and
	 * rule equality.
	 */
	public abstract int hashCode();

	public abstract boolean equals(Object o);

	protected  String getFilterType() {
		return "BasicClassFilter";
	}
}
