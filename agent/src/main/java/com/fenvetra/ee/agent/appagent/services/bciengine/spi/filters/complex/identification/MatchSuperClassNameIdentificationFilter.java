/*
 * Builds a class filter that picks classes whose immediate superclass matches a name, checked at
 * runtime with the dotted name and in bytecode with the slash-separated name, together with the
 * shared ALL basic filter. It sets the same class checks as MatchSuperClassNameFilter but carries
 * no method filter.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.identification;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ABasicClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.basicclasssfilters.ALLBasicClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.bytecodeclassfilters.CustomImmediateSubclassOfSpecifiedClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.bytecodeclassfilters.ImmediateSubclassOfSpecifiedClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.runtimeclassfilters.ImmediateSubClassRuntimeFilter;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

public class MatchSuperClassNameIdentificationFilter extends ClassFilter {
    /**
     * One instance is shared by every filter built here.
     */
    private static final ABasicClassFilter basicClassFilter = new ALLBasicClassFilter();

    public MatchSuperClassNameIdentificationFilter(String superClassName) {
        // The runtime check uses EQUALS on the dotted superclass name, exactly as passed.
        setRuntimeClassFilter(new ImmediateSubClassRuntimeFilter(new StringMatchBoot(StringMatchBootType.EQUALS,
            superClassName)));
        // The bytecode check needs the slash form: every '.' becomes '/', so "java.lang.Thread"
        // turns into "java/lang/Thread".
        setByteCodeClassFilter(new ImmediateSubclassOfSpecifiedClassFilter(superClassName.replace(".", "/")));
        setBasicClassFilter(basicClassFilter);
    }

    public MatchSuperClassNameIdentificationFilter(StringMatchBoot superClassNameData) {
        setRuntimeClassFilter(new ImmediateSubClassRuntimeFilter(superClassNameData));
        // Builds a new matcher with the caller's match type and a converted pattern. The runtime
        // check above receives the original matcher untouched.
        StringMatchBoot matcher = new StringMatchBoot(superClassNameData.getMatchType(),
            superClassNameData.getMatchPattern().replace(".", "/"));
        setByteCodeClassFilter(new CustomImmediateSubclassOfSpecifiedClassFilter(matcher));
        setBasicClassFilter(basicClassFilter);
    }
}
