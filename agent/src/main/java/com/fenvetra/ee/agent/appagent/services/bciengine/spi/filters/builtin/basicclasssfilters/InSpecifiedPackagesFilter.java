package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.basicclasssfilters;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ABasicClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.BasicClassInfo;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * I am an ABasicClassFilter that accepts classes in specified packages
 *
 */
public class InSpecifiedPackagesFilter extends ABasicClassFilter {

    /**
     * Package of a class with no slash in its name, which is a class at the classpath root.
     */
    private final static String DEFAULT_PACKAGE = "";

    /**
     * Package names to which our filter patched classes belong.
     */
    private Set<String> packageNames;

    /**
     * Instantiates with an array of packages to whose classes should pass this filter.
     * In case the class has no package (is on the classpath root, use the empty string ("") entry),
     *
     * @throws IllegalArgumentException if packages is NULL
     */
    public InSpecifiedPackagesFilter(String[] packages) {
        if (packages == null) {
            throw new IllegalArgumentException("Non-NULL arguments required.");
        }
        packageNames = new HashSet<String>();
        for (int i = 0; i < packages.length; i++) {
            // Entries are trimmed, so " a/b " and "a/b" name the same package; a null entry throws
            // a NullPointerException here.
            packageNames.add(packages[i].trim());
        }
    }

    /**
     * @param basicClassInfo
     * @return true if classes' package are  the same as one of those requested.
     */
    public boolean matchClass(BasicClassInfo basicClassInfo) {
        String className = basicClassInfo.getClassName();
        // Class names are expected in internal form with '/' separators, e.g. "com/x/Foo" gives
        // package "com/x".
        int classNameIndex = className.lastIndexOf('/');
        String packageName = classNameIndex == -1 ? DEFAULT_PACKAGE : className.substring(0, classNameIndex);
        Iterator<String> ite = packageNames.iterator();
        for (;ite.hasNext();) {
            String refPackage = ite.next();
            // The prefix test alone is too loose: "com/xy" starts with "com/x", so the checks
            // below require an exact match or a '/' right after the prefix.
            if (packageName.startsWith(refPackage)) {
                if (packageName.length() == refPackage.length()) {
                    return true;
                }
                // Cannot be true once the equal-length case has returned, since a string longer
                // than its prefix is never shorter.
                if (packageName.length() <= refPackage.length()) { //not in subpackage, in super package
                    continue;
                }
                // Subpackages match too: with entry "com/x", package "com/x/y" matches but
                // "com/xy" does not.
                if (packageName.charAt(refPackage.length()) == '/') { //in subpackage
                    return true;
                }
            }
        }
        return false;
    }

    public boolean equals(Object o) {
        if (o == null || !(o instanceof InSpecifiedPackagesFilter)) {
            return false;
        }
        InSpecifiedPackagesFilter m = (InSpecifiedPackagesFilter) o;
        // Compares the sets as unordered collections of trimmed names, so the order of the
        // constructor array does not matter.
        if (m.packageNames.size() != this.packageNames.size()) {
            return false;
        }
        Iterator<String> ite = m.packageNames.iterator();
        for (;ite.hasNext();) {
            if (!this.packageNames.contains(ite.next())) {
                return false;
            }
        }
        
        return true;
    }

    public int hashCode() {
        int result = 17;
        Iterator<String> ite = this.packageNames.iterator();
        for (;ite.hasNext();) {
            // This hash depends on HashSet iteration order, so two equal sets are not sure to
            // produce the same value.
            result = 37 * result + ite.next().hashCode();
        }
        return result;
    }
}
