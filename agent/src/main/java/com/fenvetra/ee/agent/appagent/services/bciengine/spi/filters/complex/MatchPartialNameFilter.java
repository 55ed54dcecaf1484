/*
 * Builds a class-and-method filter that matches class names against a caller-supplied pattern and
 * uses whichever method filter the caller passes.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AByteCodeClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.basicclasssfilters.StringMatchClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.bytecodeclassfilters.ALLByteCodeClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.runtimeclassfilters.StringMatchRuntimeFilter;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;

public class MatchPartialNameFilter extends ClassMethodFilter {

    /**
     * A single accept-all byte-code filter shared by every instance, so selection rests on the
     * name and method checks.
     */
    private final static AByteCodeClassFilter byteCodeFilter = new ALLByteCodeClassFilter();


    public MatchPartialNameFilter(StringMatchBoot match, AMethodFilter methodFilter) {
        // The runtime and basic filters both match the class name against the same pattern
        setRuntimeClassFilter(new StringMatchRuntimeFilter(match));

        setByteCodeClassFilter(byteCodeFilter);
        // The match object reaches this filter without any dot-to-slash conversion.
        setBasicClassFilter(new StringMatchClassFilter(match));

        setMethodFilter(methodFilter);

    }
}
