/*
 * Builds a class filter that picks classes by their own name alone. The runtime and bytecode
 * stages use shared ALL filters, and only the basic filter compares the class name, in
 * slash-separated form.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.identification;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AByteCodeClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ARuntimeClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.basicclasssfilters.CustomMatchClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.basicclasssfilters.SingleSpecifiedClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.bytecodeclassfilters.ALLByteCodeClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.runtimeclassfilters.ALLRuntimeClassFilter;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;

public class MatchClassNameIdentificationFilter extends ClassFilter {
    /**
     * These two are shared by all instances, and both constructors install the same two objects.
     */
    private static final ARuntimeClassFilter runtimeClassFilter = new ALLRuntimeClassFilter();
    private static final AByteCodeClassFilter byteCodeFilter = new ALLByteCodeClassFilter();

    public MatchClassNameIdentificationFilter(String className) {
        setRuntimeClassFilter(runtimeClassFilter);
        setByteCodeClassFilter(byteCodeFilter);
        // Exact name match after every '.' is turned into '/', so "java.util.HashMap" becomes
        // "java/util/HashMap".
        setBasicClassFilter(new SingleSpecifiedClassFilter(className.replace(".", "/")));

    }

    public MatchClassNameIdentificationFilter(StringMatchBoot classNameData) {
        setRuntimeClassFilter(runtimeClassFilter);
        setByteCodeClassFilter(byteCodeFilter);
        // Uses the caller's match type but builds a new matcher whose pattern has dots swapped for
        // slashes, so the caller's object is not modified.
        StringMatchBoot matcher = new StringMatchBoot(classNameData.getMatchType(),
            classNameData.getMatchPattern().replace(".", "/"));
        setBasicClassFilter(new CustomMatchClassFilter(matcher));
    }

}
