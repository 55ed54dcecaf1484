/*
 * Builds a class-and-method filter that picks classes whose immediate superclass matches a given
 * name, and then the methods of those classes chosen by one of several method filters. Each
 * constructor fills the four slots of ClassMethodFilter: a runtime check on the loaded class, a
 * bytecode check on the slash-separated internal name, a basic class filter and a method filter.
 * The String constructor and the StringMatchBoot constructor are the two bases. Every other
 * constructor calls one of them first and then replaces the basic filter or the method filter, so
 * the default ALL method filter stays only when nothing replaces it.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ABasicClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ARuntimeClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.basicclasssfilters.ALLBasicClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.basicclasssfilters.StringMatchClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.bytecodeclassfilters.CustomImmediateSubclassOfSpecifiedClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.bytecodeclassfilters.ImmediateSubclassOfSpecifiedClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.methodfilters.ALLMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.methodfilters.CustomMethodNameMatchFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.methodfilters.MethodNameListMatchFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.runtimeclassfilters.ALLRuntimeClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.runtimeclassfilters.ImmediateSubClassRuntimeFilter;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.List;
import java.util.Set;

public class MatchSuperClassNameFilter extends ClassMethodFilter {
    private static final ARuntimeClassFilter runtimeClassFilter = new ALLRuntimeClassFilter();
    /**
     * One ALL basic filter instance is shared by every filter built here that does not get its own
     * basic filter.
     */
    private static final ABasicClassFilter basicClassFilter = new ALLBasicClassFilter();

    public MatchSuperClassNameFilter(String superClassName) {
        // The runtime check compares the superclass name with EQUALS in dotted form, exactly as
        // passed. The bytecode check on the next step gets every '.' turned into '/', so
        // "java.lang.Thread" becomes "java/lang/Thread".
        setRuntimeClassFilter(new ImmediateSubClassRuntimeFilter(new StringMatchBoot(StringMatchBootType.EQUALS,
            superClassName)));
        setByteCodeClassFilter(new ImmediateSubclassOfSpecifiedClassFilter(superClassName.replace(".", "/")));
        setBasicClassFilter(basicClassFilter);
        setMethodFilter(new ALLMethodFilter());
    }

    public MatchSuperClassNameFilter(String superClassName, ABasicClassFilter basicClassFilter) {
        this(superClassName);
        // The parameter shadows the static field, so this call installs the caller's basic filter
        // in place of the shared ALL one that the delegated constructor set.
        this.setBasicClassFilter(basicClassFilter);
    }

    public MatchSuperClassNameFilter(String superClassName, StringMatchBoot methodNameMatcher) {
        this(superClassName);
        // Runs after this(...), so it overwrites the ALL method filter installed there with one
        // that matches method names through the given matcher.
        setMethodFilter(new CustomMethodNameMatchFilter(methodNameMatcher));
    }

    public MatchSuperClassNameFilter(String superClassName, StringMatchBoot methodNameMatcher, boolean matchNoArgsOnly) {
        this(superClassName);
        // Same as the constructor above, with matchNoArgsOnly also passed to
        // CustomMethodNameMatchFilter.
        setMethodFilter(new CustomMethodNameMatchFilter(methodNameMatcher, matchNoArgsOnly));
    }

    public MatchSuperClassNameFilter(String superClassName, MethodInfo methodInfo) {
        this(superClassName);
        // A single MethodInfo becomes a SingleSpecifiedMethodFilter for its name, return type and
        // parameter list, built through MethodFilterGenerator.
        setMethodFilter(MethodFilterGenerator.convert(methodInfo));
    }

    public MatchSuperClassNameFilter(String superClassName, List<MethodInfo> methodInfo) {
        this(superClassName);
        // A list becomes one MultipleSpecifiedMethodsFilter holding one signature per entry, in
        // list order.
        setMethodFilter(MethodFilterGenerator.convert(methodInfo));
    }

    public MatchSuperClassNameFilter(String superClassName, AMethodFilter methodFilter) {
        this(superClassName);
        setMethodFilter(methodFilter);
    }

    public MatchSuperClassNameFilter(String superClassName, String packagePrefix, MethodInfo methodInfo) {
        // The package prefix becomes a STARTSWITH basic-class filter on the internal slash form,
        // so only classes whose names start with that prefix match.
        this(superClassName, new StringMatchClassFilter(new StringMatchBoot(StringMatchBootType.STARTSWITH, packagePrefix.replace(".", "/"))));
        // Runs after the superclass checks and the prefix basic filter are in place, and replaces
        // only the method filter.
        setMethodFilter(MethodFilterGenerator.convert(methodInfo));
    }

    public MatchSuperClassNameFilter(StringMatchBoot superClassNameData) {
        // The runtime check receives the matcher unchanged, so its pattern stays in dotted form.
        setRuntimeClassFilter(new ImmediateSubClassRuntimeFilter(superClassNameData));
        // The bytecode check needs slash-separated names. This builds a new matcher that keeps the
        // match type and swaps every '.' in the pattern for '/', and it leaves the caller's
        // matcher as it was.
        StringMatchBoot matcher = new StringMatchBoot(superClassNameData.getMatchType(),
            superClassNameData.getMatchPattern().replace(".", "/"));
        setByteCodeClassFilter(new CustomImmediateSubclassOfSpecifiedClassFilter(matcher));
        setBasicClassFilter(basicClassFilter);
        setMethodFilter(new ALLMethodFilter());
    }

    public MatchSuperClassNameFilter(StringMatchBoot superClassNameData, StringMatchBoot methodNameData) {
        this(superClassNameData);
        // The method filter comes from DefaultMappingsHelper for the given method-name matcher and
        // replaces the ALL default.
        setMethodFilter(DefaultMappingsHelper.getMethodFilter(methodNameData));
    }

    public MatchSuperClassNameFilter(StringMatchBoot superClassNameData, MethodInfo methodInfo) {
        this(superClassNameData);
        setMethodFilter(MethodFilterGenerator.convert(methodInfo));
    }

    public MatchSuperClassNameFilter(StringMatchBoot superClassNameData, List<MethodInfo> methodInfo) {
        this(superClassNameData);
        setMethodFilter(MethodFilterGenerator.convert(methodInfo));
    }

    public MatchSuperClassNameFilter(String superClassName, String[] methodNames) {
        this(superClassName);
        // Names are gathered into a Set, so a name given twice counts only once in the resulting
        // filter.
        Set<String> methSet = CollectionHelper.createHashSet(methodNames);
        setMethodFilter(new MethodNameListMatchFilter(methSet));
    }
}
