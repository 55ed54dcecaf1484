/*
 * Carries a browse request's parameters on top of the inherited transient session ids. These are
 * the POJOMatchType saying how targetClassName is applied, an optional package pattern, and a flag
 * for all instrumented classes. All are plain fields, null or false until set, and nothing here
 * checks them against each other.
 */
package com.fenvetra.ee.controller.api.dto.transientoperations;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;

/**
 * Browses loaded classes and their methods: classes matching targetClassName as matchType says, optionally within a package, or all instrumented classes.
 */
public class ClassMethodBrowserConfig extends ATransientOperationConfig {

    private static final long serialVersionUID = 1L;

    private POJOMatchType matchType;
    /**
     * A plain String, unlike the StringMatch used for packageFilter, so it carries no match style
     * of its own; matchType decides how it is applied.
     */
    private String targetClassName;
    private StringMatch packageFilter;
    private boolean allInstrumentedClasses;

    public ClassMethodBrowserConfig() {
    }

    public POJOMatchType getMatchType() {
        return matchType;
    }

    public void setMatchType(POJOMatchType matchType) {
        this.matchType = matchType;
    }

    public String getTargetClassName() {
        return targetClassName;
    }

    public void setTargetClassName(String targetClassName) {
        this.targetClassName = targetClassName;
    }

    public StringMatch getPackageFilter() {
        return packageFilter;
    }

    public void setPackageFilter(StringMatch packageFilter) {
        this.packageFilter = packageFilter;
    }

    public boolean isAllInstrumentedClasses() {
        return allInstrumentedClasses;
    }

    public void setAllInstrumentedClasses(boolean allInstrumentedClasses) {
        this.allInstrumentedClasses = allInstrumentedClasses;
    }

    @Override
    public String toString() {
        // Does not call super.toString(), so the inherited session ids that
        // ATransientOperationConfig prints are missing from this output.
        return "ClassMethodBrowserConfig{" + "matchType=" + matchType + ", targetClassName=" + targetClassName + ", packageFilter=" + packageFilter + ", allInstrumentedClasses=" + allInstrumentedClasses + "}";
    }
}
