package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters;

public abstract class ARuntimeClassFilter extends ABaseFilter {
	/**
	 * Returns true if the specified class can be matched as per the filter's rule.
	 */
	public abstract boolean matchClass(BasicClassInfo basicClassInfo, RuntimeClassInfo runtimeClass);

	/**
	 * Matches only the class itself. Use matchClassWithHierarchy to include supertypes.
	 */
	public boolean matchClassWithLogging(BasicClassInfo basicClassInfo, RuntimeClassInfo runtimeClass) {
		boolean bReturn = matchClass(basicClassInfo, runtimeClass);
		logMatchResultIfRequired(bReturn, this, basicClassInfo.getClassName());
		return bReturn;
	}

	/**
	 * Returns true if the specified class or any class in its supertype
	 * hierarchy can be matched as per the filter's rule.
	 */
	public abstract boolean matchClassWithHierarchy(BasicClassInfo basicClassInfo,
			RuntimeClassInfo runtimeClass);

	/**
	 * Subclasses must define value equality so that equal filters produce equal ClassFilters.
	 */
	public abstract int hashCode();

	public abstract boolean equals(Object o);

	protected String getFilterType() {
		return "RuntimeClassFilter";
	}
}
