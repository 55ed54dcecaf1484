/*
 * Base for filters that decide on a class using the basic, runtime and bytecode-parsed class
 * information together. Subclasses supply matchClass plus value-based equals and hashCode.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters;

public abstract class AByteCodeClassFilter extends ABaseFilter {
	/**
	 * Returns true if the specified class can be matched as per the filter's rule.
	 */
	public abstract boolean matchClass(BasicClassInfo basicClassInfo, RuntimeClassInfo runtimeClassInfo, ByteCodeClassInfo byteCodeClassInfo);

	/**
	 * Matches first and logs afterwards, so logging never alters the result; the class name from
	 * basicClassInfo is the log label, so that argument must be non-null here.
	 */
	public boolean matchClassWithLogging(BasicClassInfo basicClassInfo, RuntimeClassInfo runtimeClassInfo, ByteCodeClassInfo byteCodeClassInfo) {
		boolean bReturn = matchClass(basicClassInfo, runtimeClassInfo, byteCodeClassInfo);
		logMatchResultIfRequired(bReturn, this, basicClassInfo.getClassName());
		return bReturn;
	}

	public abstract int hashCode();

	public abstract boolean equals(Object o);

	/**
	 * Label shown at the start of each trace line this filter writes.
	 */
	protected String getFilterType() {
		return "ByteCodeClassFilter";
	}
}
