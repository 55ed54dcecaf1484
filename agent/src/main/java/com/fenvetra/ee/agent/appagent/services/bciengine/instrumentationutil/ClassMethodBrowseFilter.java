/*
 * Holds a match pattern, a custom-filter flag and a match type, with no accessors.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.instrumentationutil;

import com.fenvetra.ee.util.dtobootimpl.POJOMatchTypeBoot;

public class ClassMethodBrowseFilter {
    private String matchPattern;
    private boolean isCustomFilter;
    private POJOMatchTypeBoot matchType;
}
