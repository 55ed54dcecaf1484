/*
 * Combines two non-null filters so that a class matches only when both accept it, asking them left
 * to right and stopping at the first rejection. Operand order does not affect identity: equals
 * accepts swapped operands, and hashCode folds the two operand hashes by min and max.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.bytecodeclassfilters;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AByteCodeClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.BasicClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ByteCodeClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.RuntimeClassInfo;

public class ANDByteCodeClassFilter extends AByteCodeClassFilter
{
    private AByteCodeClassFilter filter1;

    private AByteCodeClassFilter filter2;


    public ANDByteCodeClassFilter(AByteCodeClassFilter f1, AByteCodeClassFilter f2)
    {
        // Rejecting null here lets matchClass, equals and hashCode dereference both fields without
        // checks.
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
        // If filter1 rejects, filter2 is never consulted. Both operands are called through
        // matchClassWithLogging rather than matchClass.
        return (this.filter1.matchClassWithLogging(basicClassInfo, runtimeClassInfo, byteCodeClassInfo) &&
                this.filter2.matchClassWithLogging(basicClassInfo, runtimeClassInfo, byteCodeClassInfo));
    }


    public boolean equals(Object o)
    {
        if (o != null && o instanceof ANDByteCodeClassFilter)
        {
            ANDByteCodeClassFilter m = (ANDByteCodeClassFilter) o;

            // && binds tighter than ||, so this reads as (same order) or (swapped order).
            return (m.filter1.equals(this.filter1) && m.filter2.equals(this.filter2) ||
                    (m.filter1.equals(this.filter2) && m.filter2.equals(this.filter1)));
        }

        return false;
    }


    /**
     * Example: operand hashes 5 and 9, in either order, give 629 + 5 = 634, then 634 * 37 + 9 =
     * 23467; int arithmetic wraps on overflow.
     */
    public int hashCode()
    {
        /* allocate the starting value 17 to a variable */
        int result = 17;

        /* compute a hashCode based on the data type */
        result = 37 * result + Math.min(this.filter1.hashCode(), this.filter2.hashCode());
        // This hash ignores operand order, as equals does, so two equal filters with swapped
        // operands hash the same.
        result = 37 * result + Math.max(this.filter1.hashCode(), this.filter2.hashCode());

        return result;
    }
}
