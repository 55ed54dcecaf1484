package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.basicclasssfilters;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ABasicClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.BasicClassInfo;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;

/**
 * I am an ABasicClassFilter that checks if the classname passes a StringMatch
 *
 *
 */
public class StringMatchClassFilter extends ABasicClassFilter {

    /**
     * The StringMatch to match with classnames
     */
    private StringMatchBoot match;

    /**
     * A null matcher is not rejected here; it fails only later, in matchClass, equals or hashCode.
     */
    public StringMatchClassFilter(StringMatchBoot match) {
        this.match = match;
    }

    /**
     * @param basicClassInfo
     * @return true if the classname matches this StringMatchBoot
     */
    public boolean matchClass(BasicClassInfo basicClassInfo) {
        return match.matchString(basicClassInfo.getClassName());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact-class check means an instance of a subclass is never equal to this class,
        // unlike the instanceof checks in the sibling filters.
        if (o == null || getClass() != o.getClass()) return false;

        StringMatchClassFilter that = (StringMatchClassFilter) o;

        if (!match.equals(that.match)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the matcher's hash directly, in step with equals, which compares only the matcher.
        return match.hashCode();
    }

	@Override
	public String toString() {
		return "[StringMatchClassFilter: match=" + match + "]";
	}

}
