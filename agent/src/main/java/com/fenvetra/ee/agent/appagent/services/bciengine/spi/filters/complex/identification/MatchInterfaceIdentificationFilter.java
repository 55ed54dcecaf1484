/*
 * Builds a class filter that picks classes implementing a given interface, checked at runtime and
 * in bytecode, together with the shared ALL basic filter. The runtime check gets the interface
 * name in dotted form, and the bytecode check gets the same name with '/' separators.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.identification;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ABasicClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.basicclasssfilters.ALLBasicClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.bytecodeclassfilters.CustomSpecifiedInterfaceFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.bytecodeclassfilters.ImplementsSpecifiedInterfaceFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.runtimeclassfilters.ImplementsInterfaceDirectlyRuntimeFilter;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

public class MatchInterfaceIdentificationFilter extends ClassFilter {
    private static final ABasicClassFilter basicClassFilter = new ALLBasicClassFilter();

    public MatchInterfaceIdentificationFilter(String interfaceName) {
        // Runtime matching uses EQUALS on the dotted interface name, exactly as passed.
        setRuntimeClassFilter(new ImplementsInterfaceDirectlyRuntimeFilter(
            new StringMatchBoot(StringMatchBootType.EQUALS, interfaceName)));
        // Bytecode matching needs the internal form, so for example "java.lang.Runnable" becomes
        // "java/lang/Runnable".
        setByteCodeClassFilter(new ImplementsSpecifiedInterfaceFilter(interfaceName.replace(".", "/")));
        setBasicClassFilter(basicClassFilter);
    }

    public MatchInterfaceIdentificationFilter(StringMatchBoot interfaceData) {
        setRuntimeClassFilter(new ImplementsInterfaceDirectlyRuntimeFilter(interfaceData));
        // Copies the match type and converts only the pattern, so the runtime check above keeps
        // the dotted original.
        StringMatchBoot matcher = new StringMatchBoot(interfaceData.getMatchType(),
            interfaceData.getMatchPattern().replace(".", "/"));
        setByteCodeClassFilter(new CustomSpecifiedInterfaceFilter(matcher));
        setBasicClassFilter(basicClassFilter);
    }
}
