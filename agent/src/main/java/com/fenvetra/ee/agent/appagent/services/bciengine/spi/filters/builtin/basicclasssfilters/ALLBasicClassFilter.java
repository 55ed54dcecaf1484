package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.basicclasssfilters;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ABasicClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.BasicClassInfo;

/**
 * I allow any basic class info to pass me
 */
public class ALLBasicClassFilter extends ABasicClassFilter {

    /**
     * I always return true regardless of the BasicClassInfo.
     *
     * @param basicClassInfo
     * @return true
     */
    public boolean matchClass(BasicClassInfo basicClassInfo) {
        return true;
    }

    public boolean equals(Object o) {
        if (o == null || !(o instanceof ALLBasicClassFilter)) {
            return false;
        }
        // Every ALLBasicClassFilter is equal to every other, which matches the constant,
        // class-based hash code below.
        return true;
    }

    public int hashCode() {
        // The hash depends only on the class name, so all instances share one hash and collapse to
        // one entry in a hash set.
        return ALLBasicClassFilter.class.getName().hashCode();
    }
    
    public String toString() {
    	return "classname=<all classes>";
    }
}
