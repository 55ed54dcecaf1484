/*
 * Value key for a method made from its name and descriptor, with equality on both and a hash
 * computed once and cached.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm;

import com.fenvetra.ee.util.collections.EqualsUtil;

/**
 *
 * Simple class representing methods which contain unreachable instructions.
 */
class MethodContainingUnreachableInstructions
{

    private final String methodName;
    private final String desc;
    private Integer hashValue;

    MethodContainingUnreachableInstructions(String methodName, String desc)
    {
        this.methodName = methodName;
        this.desc = desc;

    }

    public int hashCode()
    {

        // Computed as name hash times 31 plus descriptor hash; both fields are final, so the
        // cached value cannot go stale.
        if (null == hashValue)
        {
            int iHashValue = methodName.hashCode();
            iHashValue = iHashValue * 31 + desc.hashCode();
            hashValue = iHashValue;
        }

        return hashValue;
    }

    public boolean equals(Object o)
    {
        boolean bReturn = this == o;

        if (!bReturn)
        {

            if (o instanceof MethodContainingUnreachableInstructions)
            {
                MethodContainingUnreachableInstructions other = (MethodContainingUnreachableInstructions) o;

                // Comparing hashes first rules out most unequal pairs cheaply before the string
                // comparisons.
                bReturn = hashCode() == other.hashCode()
                    && EqualsUtil.safeCompareStrings(methodName, other.methodName)
                    && EqualsUtil.safeCompareStrings(this.desc, other.desc);
            }
        }

        return bReturn;

    }
}
