package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.basicclasssfilters;

import com.fenvetra.ee.agent.appagent.java9.IJava9Util;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ABasicClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.BasicClassInfo;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;

/**
 * I am an ABasicClassFilter that accepts classes based on matches on a module name
 *
 *
 */
public class ModuleNameMatchClassFilter extends ABasicClassFilter {

    /**
     * The StringMatchBoot to match modulenames against
     */
    private final StringMatchBoot match;
    
    private final IJava9Util java9Util;

    public ModuleNameMatchClassFilter(StringMatchBoot match, IJava9Util java9Util) {
        this.match = match;
        this.java9Util = java9Util;
    }

    /**
     * @param basicClassInfo
     * @return false if the class has no module, otherwise true if the module name matches
     *         (or if no IJava9Util is available to resolve it)
     */
    public boolean matchClass(BasicClassInfo basicClassInfo) {
    	// A class with no module never matches, whatever the matcher.
    	Object module = basicClassInfo.getModule();
    	if (module == null) {
    		return false;
    	}
    	
    	// Without an IJava9Util the module name cannot be read, so any class that has a module is
    	// accepted.
    	if (java9Util != null) {
    		String moduleName = java9Util.getModuleName(module);
    		return match.matchString(moduleName);
    	}
    	
    	return true;
    }


    public int hashCode() {
        // The hash uses only the matcher; java9Util plays no part in the hash or in equality.
        return match.hashCode();
    }

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		
		boolean bReturn = false;
		if (obj instanceof ModuleNameMatchClassFilter) {
			ModuleNameMatchClassFilter other = (ModuleNameMatchClassFilter)obj;
			// The hash comparison is a quick reject before the full matcher comparison.
			bReturn = (this.hashCode() == other.hashCode() && match.equals(other.match));
		}
		
		return bReturn;
	}   

	@Override
	public String toString() {
    	return "[ModuleNameMatchClassFilter: match=" + match + "]";
	}

	
}
