/*
 * Builds a class filter that picks classes carrying a given annotation, checked both at runtime
 * and in bytecode, together with the shared ALL basic filter. Unlike the name-based filters here,
 * the bytecode stage does not get the name with dots swapped for slashes. It gets the result of
 * DefaultMappings.convertToTypeDescriptor instead.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.identification;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ABasicClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.basicclasssfilters.ALLBasicClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.bytecodeclassfilters.CustomHasSpecifiedAnnotationClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.bytecodeclassfilters.HasSpecifiedAnnotationClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.runtimeclassfilters.HasDirectAnnotationRuntimeFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.DefaultMappings;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

public class MatchClassAnnotationIdentificationFilter extends ClassFilter {
    /**
     * One instance is shared by every filter this class builds.
     */
    private static final ABasicClassFilter basicClassFilter = new ALLBasicClassFilter();

    public MatchClassAnnotationIdentificationFilter(String annotationName) {
        // The runtime check matches the annotation name with EQUALS in dotted form, exactly as
        // passed.
        setRuntimeClassFilter(new HasDirectAnnotationRuntimeFilter(
            new StringMatchBoot(StringMatchBootType.EQUALS, annotationName)));
        setByteCodeClassFilter(
            new HasSpecifiedAnnotationClassFilter(DefaultMappings.convertToTypeDescriptor(annotationName)));
        setBasicClassFilter(basicClassFilter);
    }

    public MatchClassAnnotationIdentificationFilter(StringMatchBoot annotationNameData) {
        setRuntimeClassFilter(new HasDirectAnnotationRuntimeFilter(annotationNameData));
        // Keeps the caller's match type and converts only the pattern, leaving the caller's
        // matcher unchanged. The runtime check above gets the unconverted matcher.
        StringMatchBoot matcher = new StringMatchBoot(annotationNameData.getMatchType(),
            DefaultMappings.convertToTypeDescriptor(annotationNameData.getMatchPattern()));
        setByteCodeClassFilter(new CustomHasSpecifiedAnnotationClassFilter(matcher));
        setBasicClassFilter(basicClassFilter);
    }
}
