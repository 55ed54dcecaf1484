package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.basicclasssfilters;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ABasicClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.BasicClassInfo;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * I am an ABasicClassFilter that accepts classes based on multiple specified classes
 *
 *
 */
public class MultipleSpecifiedClassesFilter extends ABasicClassFilter {

    /**
     * The classnames to accept
     */
    private Set<String> classNames;

    /**
     * Instantiates with an array of classes to use, may not be NULL
     *
     * @throws IllegalArgumentException if classes if NULL
     */
    public MultipleSpecifiedClassesFilter(String[] classes) {
        if (classes == null) {
            throw new IllegalArgumentException("Non-NULL arguments required.");
        }
        classNames = new HashSet<String>();
        for (int i = 0; i < classes.length; i++) {
            // Names are kept exactly as given, with no trimming, so they must match getClassName
            // character for character; a null entry is stored as is.
            classNames.add(classes[i]);
        }
    }

    /**
     * @param basicClassInfo
     * @return true if classes contain the specified classname
     */
    public boolean matchClass(BasicClassInfo basicClassInfo) {
        // Matches only whole names; no pattern or package matching is done.
        return classNames.contains(basicClassInfo.getClassName());
    }

    public boolean equals(Object o) {
        if (o == null || !(o instanceof MultipleSpecifiedClassesFilter)) {
            return false;
        }
        MultipleSpecifiedClassesFilter m = (MultipleSpecifiedClassesFilter) o;
        // Equal sets of names make equal filters, whatever order or duplicates the constructor
        // arrays had.
        if (m.classNames.size() != this.classNames.size()) {
            return false;
        }
        Iterator<String> ite = m.classNames.iterator();
        for (;ite.hasNext();) {
            if (!this.classNames.contains(ite.next())) {
                return false;
            }
        }
        
        return true;
    }

    public int hashCode() {
        int result = 17;
        Iterator<String> ite = this.classNames.iterator();
        for (;ite.hasNext();) {
            // Each name is folded in HashSet iteration order, so two equal sets are not sure to
            // give the same hash; a null entry throws a NullPointerException here.
            result = 37 * result + ite.next().hashCode();
        }
        return result;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("MultipleSpecifiedClassesFilter");
        sb.append("{classNames=").append(this.classNames);
        sb.append('}');
        return sb.toString();
    }
}
