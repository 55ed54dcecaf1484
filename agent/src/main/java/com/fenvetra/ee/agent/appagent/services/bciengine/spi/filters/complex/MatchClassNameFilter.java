/*
 * Builds a class-and-method filter that selects classes by name. The two base constructors set a
 * runtime filter that matches the dotted name and a shared accept-all byte-code filter. They also
 * set a basic class filter that matches the slash-separated internal name and an accept-all method
 * filter. Both record the class matcher for getClassMatch, and every other constructor calls a
 * base one and then replaces only the method filter.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AByteCodeClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ARuntimeClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.basicclasssfilters.CustomMatchClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.basicclasssfilters.SingleSpecifiedClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.bytecodeclassfilters.ALLByteCodeClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.methodfilters.ALLMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.methodfilters.CustomMethodNameMatchFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.methodfilters.MethodNameListMatchFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.runtimeclassfilters.ALLRuntimeClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.runtimeclassfilters.SingleSpecifiedRuntimeFilter;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.List;
import java.util.Set;

public class MatchClassNameFilter extends ClassMethodFilter {

    private final static ARuntimeClassFilter runtimeClassFilter = new ALLRuntimeClassFilter();
    private final static AByteCodeClassFilter byteCodeFilter = new ALLByteCodeClassFilter();

    /**
     * Set by both base constructors and never reassigned. On the StringMatchBoot path it is the
     * caller's object, not the slash-converted matcher given to the basic filter.
     */
    private StringMatchBoot classMatch;

    public MatchClassNameFilter(String className) {

        // For "com.x.Foo", the runtime filter compares "com.x.Foo" and the basic filter compares
        // "com/x/Foo".
        classMatch = new StringMatchBoot(StringMatchBootType.EQUALS, className);
        setRuntimeClassFilter(new SingleSpecifiedRuntimeFilter(classMatch));

        setByteCodeClassFilter(byteCodeFilter);

        // Basic filters see internal class names, which use slashes
        setBasicClassFilter(new SingleSpecifiedClassFilter(className.replace(".", "/")));

        setMethodFilter(new ALLMethodFilter());
    }


    /**
     * Method names go into a HashSet, so duplicates collapse into one entry.
     */
    public MatchClassNameFilter(String clsName, String[] methodNames) {
        this(clsName);
        Set<String> methSet = CollectionHelper.createHashSet(methodNames);
        setMethodFilter(new MethodNameListMatchFilter(methSet));
    }

    public MatchClassNameFilter(String className, StringMatchBoot methodNameMatcher) {
        this(className);

        setMethodFilter(new CustomMethodNameMatchFilter(methodNameMatcher));
    }

    public MatchClassNameFilter(String className, StringMatchBoot methodNameMatcher, boolean matchWithNoArgsOnly) {
        this(className);

        setMethodFilter(new CustomMethodNameMatchFilter(methodNameMatcher, matchWithNoArgsOnly));
    }

    public MatchClassNameFilter(String className, AMethodFilter methodFilter) {
        this(className);
        setMethodFilter(methodFilter);
    }

    public MatchClassNameFilter(String className, List<MethodInfo> methodInfo) {
        this(className);
        setMethodFilter(MethodFilterGenerator.convert(methodInfo));
    }

    public MatchClassNameFilter(String className, MethodInfo methodInfo) {
        this(className);
        setMethodFilter(MethodFilterGenerator.convert(methodInfo));
    }

    public MatchClassNameFilter(StringMatchBoot classNameData) {

        classMatch = classNameData;
        setRuntimeClassFilter(new SingleSpecifiedRuntimeFilter(classNameData));

        setByteCodeClassFilter(byteCodeFilter);

        // The deep copy is kept only for REGEX matchers; every other match type gets a fresh
        // matcher in the branch below.
        StringMatchBoot matcher = classNameData.deepCopy();

        // A regex pattern is left as is: a '.' in a regex matches any character, the slash
        // included, so "com.x.Foo" still matches "com/x/Foo". Other match types get their dots
        // replaced, so the pattern "com.x." becomes "com/x/".
        if (classNameData.getMatchType() != StringMatchBootType.REGEX) {
            matcher = new StringMatchBoot(
                    classNameData.getMatchType(),
                    classNameData.getMatchPattern().replace(".", "/"));
        }

        setBasicClassFilter(new CustomMatchClassFilter(matcher));

        setMethodFilter(new ALLMethodFilter());
    }


    /**
     * The method matcher goes through DefaultMappingsHelper.getMethodFilter, so an EQUALS
     * annotation pattern yields an annotation-based method filter, and any other matcher yields a
     * name-match filter.
     */
    public MatchClassNameFilter(StringMatchBoot classNameData, StringMatchBoot methodNameMatcher) {
        this(classNameData);

        setMethodFilter(DefaultMappingsHelper.getMethodFilter(methodNameMatcher));
    }

    public MatchClassNameFilter(StringMatchBoot classNameData, List<MethodInfo> methodInfo) {
        this(classNameData);
        setMethodFilter(MethodFilterGenerator.convert(methodInfo));
    }

    public MatchClassNameFilter(StringMatchBoot classNameData, MethodInfo methodInfo) {
        this(classNameData);
        setMethodFilter(MethodFilterGenerator.convert(methodInfo));
    }

    /**
     * The set is passed to MethodNameListMatchFilter as given, without copying through
     * CollectionHelper.
     */
    public MatchClassNameFilter(StringMatchBoot classMatch, Set<String> methodNames)  {
        this(classMatch);
        setMethodFilter(new MethodNameListMatchFilter(methodNames));
    }

    public StringMatchBoot getClassMatch() {
        return classMatch;
    }
}
