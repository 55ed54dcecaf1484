/*
 * Identifies a method call by its declaring class name, method name and argument array, so that
 * calls can be compared and hashed, for example as map keys. Equality looks at the runtime classes
 * of the arguments, never at their values.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.util.collections.HashCodeUtil;

/**
 * Represents an invoked method considering its methodName, declaring class and params.
 */
public class InvokedMethod {

	private String methodName;

	private String declaringClassName;

	private Object[] params;

	public InvokedMethod(String methodName, String declaringClassName,
			Object[] params) {
		this.methodName = methodName;
		this.declaringClassName = declaringClassName;
		this.params = params;
	}

	public String getDeclaringClassName() {
		return declaringClassName;
	}

	public Object[] getParams() {
		return params;
	}

	public String getMethodName() {
		return methodName;
	}

	/**
	 * Two calls are equal when the class names, the method names and the argument counts match,
	 * and each argument pair is either both null or of the same runtime class. For example, calls
	 * with ("a") and ("b") are equal, but calls with ("a") and (1) are not.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof InvokedMethod) {
			InvokedMethod other = (InvokedMethod) o;
			if (!declaringClassName.equals(other.getDeclaringClassName())) {
				return false;
			}
			if (!methodName.equals(other.getMethodName())) {
				return false;
			}
			if (params.length != other.getParams().length) {
				return false;
			}
			// Checking params equality
			for (int i = 0; i < params.length; i++) {
				if (params[i] == null && other.getParams()[i] != null) {
					return false;
				} else if (params[i] != null && other.getParams()[i] == null) {
					return false;
				} else if (params[i] == null && other.getParams()[i] == null) {
					continue;
				}
				// Classes must be identical; a subclass instance does not count as equal.
				if (!params[i].getClass().equals(
						other.getParams()[i].getClass())) {
					return false;
				}

			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Uses the class name, method name and number of params, all of which equals also compares, so
	 * equal instances hash alike.
	 */
	@Override
	public int hashCode() {
		return HashCodeUtil.calculateHashCode(new Object[] {
				declaringClassName,
				methodName,
				params == null ? 0 : params.length});
	}

	@Override
	public String toString() {
		return "Class Name[" + declaringClassName + "] , Method Name ["
				+ methodName + "] Param Length [" + params.length + "]";
	}
}
