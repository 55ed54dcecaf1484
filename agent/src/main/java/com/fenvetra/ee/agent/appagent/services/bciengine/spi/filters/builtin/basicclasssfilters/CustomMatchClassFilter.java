package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.basicclasssfilters;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ABasicClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.BasicClassInfo;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;

/**
 * I am an ABasicClassFilter that accepts classes whose name passes a StringMatchBoot
 */
public class CustomMatchClassFilter extends ABasicClassFilter {

    /**
     * The StringMatchBoot to match classes against
     */
    private StringMatchBoot classMatcher;

    /**
     * Instantiates with the StringMatchBoot to match class names against
     */
    public CustomMatchClassFilter(StringMatchBoot classMatcher) {
        // A null matcher is not rejected here; it fails only later, in matchClass, equals or
        // hashCode.
        this.classMatcher = classMatcher;
    }

    /**
     * @param basicClassInfo
     * @return true if the classname matches the class matcher
     */
    public boolean matchClass(BasicClassInfo basicClassInfo) {
        // Matching uses the whole class name, including its package, as returned by getClassName.
        return classMatcher.matchString(basicClassInfo.getClassName());
    }

    public boolean equals(Object o) {
        if (o == null || !(o instanceof CustomMatchClassFilter)) {
            return false;
        }
        CustomMatchClassFilter m = (CustomMatchClassFilter) o;
        // Two filters are equal exactly when their matchers are equal, which keeps equals in step
        // with hashCode.
        return m.classMatcher.equals(this.classMatcher);
    }

    public int hashCode() {
        int result = 17;
        result = 37 * result + classMatcher.hashCode();
        return result;
    }
    
    public String toString() {
    	return "classname=" + classMatcher;
    }
}
