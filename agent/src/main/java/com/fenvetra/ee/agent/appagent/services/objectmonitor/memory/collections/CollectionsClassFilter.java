/*
 * Class filter for the bytecode engine that accepts a class only if its name contains no '$' and
 * is not on the exclusion list. Its equals and hashCode make every instance equal, so the filter
 * behaves as a single value.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ABasicClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.BasicClassInfo;

public class CollectionsClassFilter
    extends ABasicClassFilter
{
    private static String[] classNamesToExclude;


    static {
		classNamesToExclude = new String[1] ;
		classNamesToExclude[0] = "org.jnp.interfaces.FastNamingProperties" ;
	}

	public boolean matchClass( BasicClassInfo basicClassInfo ) {
		// Exact match on the full class name; any match rejects the class before the '$' check.
		for(String aClassNamesToExclude : classNamesToExclude)
    		if (aClassNamesToExclude.equals( basicClassInfo.getClassName() ))
    			return false;
    	return !basicClassInfo.getClassName().contains("$");
    }

	public void preLoadReferencedClasses()
        throws ClassNotFoundException
    {
        // Loads BasicClassInfo up front so matchClass does not trigger that class load later.
        Class.forName( BasicClassInfo.class.getName() );

    }

    public int hashCode() {
    	return CollectionsClassFilter.class.hashCode();
    }

    public boolean equals(Object o) {
    	return (o != null) && ( o instanceof CollectionsClassFilter) ;
    }

}
