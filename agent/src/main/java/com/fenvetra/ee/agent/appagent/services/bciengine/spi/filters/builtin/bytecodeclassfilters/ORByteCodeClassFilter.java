package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.bytecodeclassfilters;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AByteCodeClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.BasicClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ByteCodeClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.RuntimeClassInfo;

/**
 * An AByteCodeClassFilter which is the logical OR combination of two filters.
 */
public class ORByteCodeClassFilter extends AByteCodeClassFilter
{
    private AByteCodeClassFilter filter1;

    private AByteCodeClassFilter filter2;


    /**
     * Null filters are refused so matching, equality and hashing never need null checks.
     */
    public ORByteCodeClassFilter(AByteCodeClassFilter f1, AByteCodeClassFilter f2)
    {
        if (f1 == null || f2 == null)
        {
            throw new IllegalArgumentException("Non-NULL arguments required.");
        }

        this.filter1 = f1;
        this.filter2 = f2;
    }
    public boolean matchClass(BasicClassInfo basicClassInfo, RuntimeClassInfo runtimeClassInfo,
            ByteCodeClassInfo byteCodeClassInfo)
    {
        // The second filter is evaluated and logged only when the first rejects the class.
        return (this.filter1.matchClassWithLogging(basicClassInfo, runtimeClassInfo, byteCodeClassInfo) ||
                this.filter2.matchClassWithLogging(basicClassInfo, runtimeClassInfo, byteCodeClassInfo));
    }

    
    public boolean equals(Object o)
    {
        if (o != null && o instanceof ORByteCodeClassFilter)
        {
            ORByteCodeClassFilter m = (ORByteCodeClassFilter) o;

            // Equality ignores operand order, so an OR of (a, b) equals an OR of (b, a).
            return (m.filter1.equals(this.filter1) && m.filter2.equals(this.filter2) ||
                    (m.filter1.equals(this.filter2) && m.filter2.equals(this.filter1)));
        }

        return false;
    }


    public int hashCode()
    {
        /* allocate the starting value 17 to a variable */
        int result = 17;

        /* compute a hashCode based on the data type */
        result = 37 * result + Math.min(this.filter1.hashCode(), this.filter2.hashCode());
        // The hash ignores operand order, as equals does, so filters with swapped operands hash
        // the same.
        result = 37 * result + Math.max(this.filter1.hashCode(), this.filter2.hashCode());

        return result;
    }

}
