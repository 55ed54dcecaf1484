/*
 * Holds static helpers for the filter builders in this package: one writes the bracket prefix for
 * array descriptors, and the other picks a method filter from a name matcher.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.methodfilters.CustomMethodNameMatchFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.methodfilters.HasSpecifiedAnnotationMethodFilter;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.StringTokenizer;

public class DefaultMappingsHelper {

    /**
     * Appends the pattern once per token. Input "[][][]" with pattern "[" yields the tokens "]",
     * "]", "]", so three '[' are written. countTokens is re-read on each pass but stays fixed,
     * because no token is consumed.
     */
    public static void appendTokens(StringBuffer sb, String input, String pattern) {
        StringTokenizer st = new StringTokenizer(input, pattern);

        for (int i = 0; i < st.countTokens(); i++) {
            sb.append(pattern);
        }
    }

    /**
     * Dots become slashes before the annotation class name is extracted. Any other matcher becomes
     * a name-match filter.
     */
    public static AMethodFilter getMethodFilter(StringMatchBoot methodNameMatcher) {
        if (methodNameMatcher.getMatchType() == StringMatchBootType.EQUALS
                && HasSpecifiedAnnotationMethodFilter.isAnnotationMatch(methodNameMatcher.getMatchPattern())) {
            return new HasSpecifiedAnnotationMethodFilter(HasSpecifiedAnnotationMethodFilter.getAnnotationClassName(
                    methodNameMatcher.getMatchPattern()
                            .replace(".", "/")));
        } else {
            return new CustomMethodNameMatchFilter(methodNameMatcher);
        }

    }
}
