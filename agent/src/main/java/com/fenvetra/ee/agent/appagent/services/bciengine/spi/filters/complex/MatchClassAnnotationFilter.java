/*
 * Builds a class-and-method filter that selects classes carrying a given annotation. Every
 * constructor chain starts at one of two base constructors. These set a direct-annotation runtime
 * filter, a byte-code annotation filter in descriptor form, a shared accept-all basic class filter
 * and an accept-all method filter. The other constructors call a base one and then replace only
 * the method filter. String constructors match the annotation name exactly, and StringMatchBoot
 * constructors keep the caller's match type.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ABasicClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ARuntimeClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.basicclasssfilters.ALLBasicClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.bytecodeclassfilters.CustomHasSpecifiedAnnotationClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.bytecodeclassfilters.HasSpecifiedAnnotationClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.methodfilters.ALLMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.methodfilters.CustomMethodNameMatchFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.runtimeclassfilters.ALLRuntimeClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.runtimeclassfilters.HasDirectAnnotationRuntimeFilter;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.List;

public class MatchClassAnnotationFilter extends ClassMethodFilter {
    private final static ARuntimeClassFilter runtimeClassFilter = new ALLRuntimeClassFilter();
    private final static ABasicClassFilter basicClassFilter = new ALLBasicClassFilter();

    /**
     * The runtime filter gets the dotted name as given, while the byte-code filter gets descriptor
     * form, so "com.x.Audit" becomes "Lcom/x/Audit;".
     */
    public MatchClassAnnotationFilter(String annotationName) {
        setRuntimeClassFilter(new HasDirectAnnotationRuntimeFilter(new StringMatchBoot(StringMatchBootType.EQUALS,
                annotationName)));

        setByteCodeClassFilter(new HasSpecifiedAnnotationClassFilter(DefaultMappings.convertToTypeDescriptor(
                annotationName)));

        setBasicClassFilter(basicClassFilter);

        setMethodFilter(new ALLMethodFilter());
    }


    public MatchClassAnnotationFilter(String annotationName, AMethodFilter methodFilter) {
        this(annotationName);
        setMethodFilter(methodFilter);
    }

    public MatchClassAnnotationFilter(String annotatioName, MethodInfo methodInfo) {
        this(annotatioName);

        setMethodFilter(MethodFilterGenerator.convert(methodInfo));
    }

    /**
     * Always installs a name-match filter, unlike the StringMatchBoot pair below, which may pick
     * an annotation-based method filter instead.
     */
    public MatchClassAnnotationFilter(String annotatioName, StringMatchBoot methodNameMatcher) {
        this(annotatioName);

        setMethodFilter(new CustomMethodNameMatchFilter(methodNameMatcher));
    }

    public MatchClassAnnotationFilter(String annotationName, List<MethodInfo> methodInfo) {
        this(annotationName);
        setMethodFilter(MethodFilterGenerator.convert(methodInfo));
    }

    /**
     * The runtime filter uses annotationNameData itself. The byte-code filter gets a new matcher
     * with the same match type and the pattern rewritten by convertToTypeDescriptor, so
     * "com.x.Audit" becomes "Lcom/x/Audit;" for any match type.
     */
    public MatchClassAnnotationFilter(StringMatchBoot annotationNameData) {
        setRuntimeClassFilter(new HasDirectAnnotationRuntimeFilter(annotationNameData));

        StringMatchBoot matcher = new StringMatchBoot(annotationNameData.getMatchType(), DefaultMappings.convertToTypeDescriptor(annotationNameData.getMatchPattern()));

        setByteCodeClassFilter(new CustomHasSpecifiedAnnotationClassFilter(matcher));

        setBasicClassFilter(basicClassFilter);

        setMethodFilter(new ALLMethodFilter());
    }


    /**
     * The method matcher goes through DefaultMappingsHelper.getMethodFilter, so an EQUALS pattern
     * that is recognized as an annotation selects methods by annotation rather than by name.
     */
    public MatchClassAnnotationFilter(StringMatchBoot annotationNameData, StringMatchBoot methodNameData) {
        this(annotationNameData);
        setMethodFilter(DefaultMappingsHelper.getMethodFilter(methodNameData));
    }

    public MatchClassAnnotationFilter(StringMatchBoot annotationNameData, MethodInfo methodInfo) {
        this(annotationNameData);
        setMethodFilter(MethodFilterGenerator.convert(methodInfo));
    }

    public MatchClassAnnotationFilter(StringMatchBoot annotationNameData, List<MethodInfo> methodInfo) {
        this(annotationNameData);
        setMethodFilter(MethodFilterGenerator.convert(methodInfo));
    }

}
