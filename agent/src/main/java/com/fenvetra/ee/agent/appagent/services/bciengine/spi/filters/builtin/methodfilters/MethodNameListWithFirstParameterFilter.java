/*
 * Narrows the inherited name-set filter: besides a listed name, a method must have a first
 * parameter whose class name equals the configured type.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.methodfilters;

import com.fenvetra.asm.org.objectweb.asm.Type;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.MethodInfo;

import java.util.Set;

public class MethodNameListWithFirstParameterFilter extends MethodNameListMatchFilter {
	private final String firstParameterType;

	public MethodNameListWithFirstParameterFilter(Set<String> methodsToMatch,
											  String type) {
		super(methodsToMatch);
		firstParameterType = type;
	}

	public boolean matchMethod(MethodInfo methodInfo) {
		// Testing the name first skips parsing the descriptor for methods that are not listed.
		if(!super.methodList.contains(methodInfo.getName()))
			return false;

		Type[] argTypes = Type.getArgumentTypes(methodInfo.getDesc());
		// A method without parameters never matches; for "(Ljava/lang/String;)V" the first type is
		// "java.lang.String".
		return argTypes.length > 0 && argTypes[0].getClassName().equals(this.firstParameterType);
	}

	public boolean equals(Object o) {
		if (this == o) return true;
		// Exact class comparison keeps a plain name-list filter from ever equalling this subclass.
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;

		MethodNameListWithFirstParameterFilter that = (MethodNameListWithFirstParameterFilter) o;

		return firstParameterType.equals(that.firstParameterType);

	}

	public int hashCode() {
		int result = super.hashCode();
		// Extends the name-set hash with the parameter type in the usual 31 * result form.
		result = 31 * result + firstParameterType.hashCode();
		return result;
	}

	@Override
	public String toString() {
		return "MethodNameListWithFirstParameterFilter{" +
				"methodList=" + this.methodList +
				"firstParameterType=" + firstParameterType +
				'}';
	}
}
