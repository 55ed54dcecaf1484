/*
 * Builds a class-and-method filter that selects classes implementing a named interface. The two
 * base constructors set a runtime filter for a directly implemented interface, matched on the
 * dotted name, and a byte-code filter matched on the slash-separated internal name. They also set
 * a shared accept-all basic class filter and an accept-all method filter. The remaining
 * constructors call a base one and then swap in a method filter and, where one is passed, a basic
 * class filter that narrows which class names are considered.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ABasicClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.basicclasssfilters.ALLBasicClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.bytecodeclassfilters.CustomSpecifiedInterfaceFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.bytecodeclassfilters.ImplementsSpecifiedInterfaceFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.methodfilters.ALLMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.methodfilters.CustomMethodNameMatchFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.methodfilters.MethodNameListMatchFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.runtimeclassfilters.ImplementsInterfaceDirectlyRuntimeFilter;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.List;
import java.util.Set;

public class MatchInterfaceFilter extends ClassMethodFilter {

    private final static ABasicClassFilter basicClassFilter = new ALLBasicClassFilter();

    /**
     * For "java.lang.Runnable", the runtime filter compares the dotted name and the byte-code
     * filter compares "java/lang/Runnable", without the "L...;" wrapping used for annotation
     * names.
     */
    public MatchInterfaceFilter(String interfaceName) {
        setRuntimeClassFilter(new ImplementsInterfaceDirectlyRuntimeFilter(new StringMatchBoot(StringMatchBootType.EQUALS,
                interfaceName)));


        setByteCodeClassFilter(new ImplementsSpecifiedInterfaceFilter(interfaceName.replace(".","/")));

        setBasicClassFilter(basicClassFilter);

        setMethodFilter(new ALLMethodFilter());
    }


    public MatchInterfaceFilter(String interfaceName, AMethodFilter methodFilter) {
        this(interfaceName);
        setMethodFilter(methodFilter);
    }

    /**
     * Both setters overwrite what the base constructor installed, so their order does not matter.
     * The caller's basic filter replaces the shared accept-all one.
     */
    public MatchInterfaceFilter(String interfaceName, ABasicClassFilter clsNameFilter, AMethodFilter methodFilter) {
        this(interfaceName);
        setMethodFilter(methodFilter);
        setBasicClassFilter(clsNameFilter);
    }

    public MatchInterfaceFilter(String interfaceName, StringMatchBoot methodNameMatcher) {
        this(interfaceName);
        setMethodFilter(new CustomMethodNameMatchFilter(methodNameMatcher));
    }

    /**
     * matchNoArgsOnly is handed to CustomMethodNameMatchFilter unchanged.
     */
    public MatchInterfaceFilter(String interfaceName, StringMatchBoot methodNameMatcher, boolean matchNoArgsOnly) {
        this(interfaceName);
        setMethodFilter(new CustomMethodNameMatchFilter(methodNameMatcher, matchNoArgsOnly));
    }

    /**
     * Chains through the String-and-matcher constructor, so the name-match method filter is
     * already set before the basic filter is swapped.
     */
    public MatchInterfaceFilter(String interfaceName, ABasicClassFilter clsNameFilter, StringMatchBoot methodNameMatcher) {
        this(interfaceName, methodNameMatcher);
        setBasicClassFilter(clsNameFilter);
    }

    public MatchInterfaceFilter(String interfaceName, ABasicClassFilter clsNameFilter, MethodInfo methodInfo) {
        this(interfaceName);
        setBasicClassFilter(clsNameFilter);
        setMethodFilter(MethodFilterGenerator.convert(methodInfo));
    }

    public MatchInterfaceFilter(String interfaceName, MethodInfo methodInfo) {
        this(interfaceName);
        setMethodFilter(MethodFilterGenerator.convert(methodInfo));
    }

    /**
     * Names go into a HashSet, so duplicates collapse into one entry.
     */
    public MatchInterfaceFilter(String interfaceName, String[] methodNames) {
        this(interfaceName);
        Set<String> methSet = CollectionHelper.createHashSet(methodNames);
        setMethodFilter(new MethodNameListMatchFilter(methSet));
    }

    public MatchInterfaceFilter(String interfaceName, List<MethodInfo> methodInfo) {
        this(interfaceName);
        setMethodFilter(MethodFilterGenerator.convert(methodInfo));
    }

    /**
     * The runtime filter uses interfaceData itself. The byte-code filter gets a new matcher with
     * the same match type and dots turned into slashes, and that replacement applies to every
     * match type, REGEX included.
     */
    public MatchInterfaceFilter(StringMatchBoot interfaceData) {
        setRuntimeClassFilter(new ImplementsInterfaceDirectlyRuntimeFilter(interfaceData));

        StringMatchBoot matcher = new StringMatchBoot(
                interfaceData.getMatchType(),
                interfaceData.getMatchPattern().replace(".","/"));

        setByteCodeClassFilter(new CustomSpecifiedInterfaceFilter(matcher));

        setBasicClassFilter(basicClassFilter);

        setMethodFilter(new ALLMethodFilter());
    }


    /**
     * An EQUALS pattern that is recognized as an annotation yields an annotation-based method
     * filter; any other matcher yields a name-match filter.
     */
    public MatchInterfaceFilter(StringMatchBoot interfaceData, StringMatchBoot methodNameMatcher) {
        this(interfaceData);
        setMethodFilter(DefaultMappingsHelper.getMethodFilter(methodNameMatcher));
    }

    public MatchInterfaceFilter(StringMatchBoot interfaceData, MethodInfo methodInfo) {
        this(interfaceData);
        setMethodFilter(MethodFilterGenerator.convert(methodInfo));
    }

    public MatchInterfaceFilter(StringMatchBoot interfaceData, List<MethodInfo> methodInfo) {
        this(interfaceData);
        setMethodFilter(MethodFilterGenerator.convert(methodInfo));
    }
}
