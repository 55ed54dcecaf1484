/*
 * Decides whether a class is matched by testing its name against slash-separated package prefixes.
 * A static initializer builds an exclusion set from the JMS provider prefixes in JMSProviders plus
 * "$Proxy", and an override set whose prefixes take priority. matchClass checks overrides first,
 * then exclusions, and matches every other name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.boot;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ABasicClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.BasicClassInfo;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.HashSet;
import java.util.Set;

public class JMSClassNameFilter
        extends ABasicClassFilter {

    private static Set<String> pkgToExclude = new HashSet<String>();
    private static Set<String> pkgNameOverride = new HashSet<String>();
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.JMSClassNameFilter");

    static {
        for (String pkgName : JMSProviders.getJmsPackageID()) {
            // Provider prefixes are dotted, so "com.ibm." becomes "com/ibm/" to line up with
            // slash-separated class names.
            pkgToExclude.add(pkgName.replace('.', '/'));
        }

        pkgToExclude.add("$Proxy");

        // Classes under these packages are matched even if they are excluded above.
        pkgNameOverride.add("com/ibm/websphere/samples");
    }

    public JMSClassNameFilter() {
        logger.debug("Package To Exclude :" + pkgToExclude);
        logger.debug("Package Exclude Override :" + pkgNameOverride);
    }

    @Override
    public boolean matchClass(BasicClassInfo basicClassInfo) {
        final String clsName = basicClassInfo.getClassName();
        // Overrides win: "com/ibm/websphere/samples/Foo" returns true here before the "com/ibm/"
        // exclusion below is ever tested.
        for (String pkgName : pkgNameOverride) {
            if (clsName.startsWith(pkgName)) {
                return true;
            }
        }
        
        // Any prefix match excludes, so "com/ibm/mq/Queue" returns false; names matching no prefix
        // fall through to true.
        for (String pkgExcl : pkgToExclude) {
            if (clsName.startsWith(pkgExcl)) {
                return false;
            }
        }
        return true;
    }

	@Override
	public void preLoadReferencedClasses() throws ClassNotFoundException {
		// Forces BasicClassInfo, the type matchClass reads, to be loaded when this method is
		// called.
		Class.forName(BasicClassInfo.class.getName());
	}

	/**
	 * The filter has no per-instance state, so every instance shares one hash code and equals any
	 * other JMSClassNameFilter, subclasses included.
	 */
	@Override
    public int hashCode() {
        return JMSClassNameFilter.class.hashCode();
    }


    @Override
    public boolean equals(Object o) {
        if(o == null) {
            return false;
        } else return o instanceof JMSClassNameFilter;
    }
}
