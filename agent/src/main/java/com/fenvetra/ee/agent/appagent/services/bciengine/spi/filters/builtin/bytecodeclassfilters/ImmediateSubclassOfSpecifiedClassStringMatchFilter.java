/*
 * Matches a class whose direct superclass name satisfies a StringMatchBoot pattern in either the
 * external or internal form of ClassNameUtils, as the Custom immediate-subclass filter does. Its
 * equals and hashCode differ from that sibling: they compare runtime classes instead of using
 * instanceof, and they tolerate a null pattern.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.bytecodeclassfilters;

import com.fenvetra.ee.agent.appagent.services.bciengine.ClassNameUtils;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AByteCodeClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.BasicClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ByteCodeClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.RuntimeClassInfo;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;

public class ImmediateSubclassOfSpecifiedClassStringMatchFilter extends AByteCodeClassFilter
{
    private final StringMatchBoot superClassNameMatch;

    public ImmediateSubclassOfSpecifiedClassStringMatchFilter(StringMatchBoot superClassNameMatch)
    {
        this.superClassNameMatch = superClassNameMatch;
    }
    
    public boolean matchClass(BasicClassInfo classInfo, RuntimeClassInfo runtimeClassInfo, ByteCodeClassInfo bytecodeClassInfo)
    {
        String superClassName = bytecodeClassInfo.getSuperClassName();

        // The internal form is converted and tested only if the external form does not match.
        return this.superClassNameMatch.matchString(ClassNameUtils.convertClassNameToExternalFormat(superClassName)) ||
               this.superClassNameMatch.matchString(ClassNameUtils.convertClassNameToInternalFormat(superClassName));
    }

    public boolean equals(Object o)
    {
        if (this == o) return true;
        // Because getClass() is compared, an instance of a subclass never equals an instance of
        // this class, even with the same pattern.
        if (o == null || getClass() != o.getClass()) return false;

        ImmediateSubclassOfSpecifiedClassStringMatchFilter that = (ImmediateSubclassOfSpecifiedClassStringMatchFilter) o;

        if (superClassNameMatch != null ? !superClassNameMatch.equals(that.superClassNameMatch) : that.superClassNameMatch != null)
            return false;

        return true;
    }

    public int hashCode()
    {
        // A null pattern hashes to 0, which agrees with equals treating two null patterns as
        // equal.
        return superClassNameMatch != null ? superClassNameMatch.hashCode() : 0;
    }
}
