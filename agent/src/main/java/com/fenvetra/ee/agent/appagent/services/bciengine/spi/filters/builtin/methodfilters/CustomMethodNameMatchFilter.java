/*
 * Method filter that decides by testing the method name against a string matcher. When the
 * no-params flag is set, a name match also requires the descriptor to declare no parameters.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.methodfilters;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.MethodInfo;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;

/**
 * {@link AMethodFilter} that matches method names with a {@link StringMatchBoot},
 * optionally only for methods that take no parameters.
 */
public class CustomMethodNameMatchFilter extends AMethodFilter {
    /**
     * The opening of a JVM method descriptor with an empty parameter list, as in "()V".
     */
    private static final String METHOD_DESC_WITH_EMPTY_PARAMS = "()";

    private StringMatchBoot methodNameMatcher;

    /**
     * Left false by the one-argument constructor, so only the name decides there.
     */
    private boolean matchWithNoParamsOnly;

    public CustomMethodNameMatchFilter(StringMatchBoot methodName) {
        methodNameMatcher = methodName;
    }

    public CustomMethodNameMatchFilter(StringMatchBoot methodNameMatcher, boolean matchWithNoParamsOnly) {
        this.methodNameMatcher = methodNameMatcher;
        this.matchWithNoParamsOnly = matchWithNoParamsOnly;
    }

    /**
     * {@inheritDoc}
     */
    public boolean matchMethod(MethodInfo methodInfo) {
        // With the flag off, or when the name does not match, control falls to the plain name test
        // below.
        if (matchWithNoParamsOnly && methodNameMatcher.matchString(methodInfo.getName())) {
            // The descriptor "()V" passes; "(I)V" fails even though the name matched.
            if (methodInfo.getDesc().startsWith(METHOD_DESC_WITH_EMPTY_PARAMS)) {
                return true;
            }
            return false;
        }

        return methodNameMatcher.matchString(methodInfo.getName());
    }

	public boolean equals(Object o) {
		if (o != null && o instanceof CustomMethodNameMatchFilter) {
			CustomMethodNameMatchFilter m = (CustomMethodNameMatchFilter)o;
			// Compares only the name matcher.
			return m.methodNameMatcher.equals(this.methodNameMatcher);
		}
		return false;
	}

    public int hashCode() {
        return methodNameMatcher.hashCode();
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(" method=").append(methodNameMatcher);
        return sb.toString();
    }
}
