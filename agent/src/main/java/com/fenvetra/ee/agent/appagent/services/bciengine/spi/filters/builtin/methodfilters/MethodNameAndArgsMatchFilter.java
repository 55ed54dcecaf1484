/*
 * Method filter that accepts a method when its name passes a string matcher and, if argument types
 * were given, its parameter types equal them in order. Parameter types are read from the JVM
 * descriptor with ASM's Type. The hash is computed once and cached; equals uses it as a quick
 * first check before the field comparisons.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.methodfilters;

import com.fenvetra.asm.org.objectweb.asm.Type;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.MethodInfo;
import com.fenvetra.ee.util.collections.ArrayUtils;
import com.fenvetra.ee.util.collections.EqualsUtil;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;

import java.util.Arrays;

/**
 * A {@link com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AMethodFilter} provides
 * a filtering module that is based on both the name of the method and the arguments of the method.
 * When no argument types are given, only the name is matched.
 */
public class MethodNameAndArgsMatchFilter extends AMethodFilter {

    /**
     * Despite its name, this matcher is applied to the method name.
     */
    private final StringMatchBoot classMatch;

    /**
     * This is array is meant to represent the fully qualified class name of the
     * argument in string form.
     */
    private final String[] argTypes;


    /**
     * Lazily filled by hashCode; the fields it is derived from are final, so the cached value
     * stays valid.
     */
    private volatile Integer hashValue;

    private String toStringValue;

    public MethodNameAndArgsMatchFilter(StringMatchBoot classMatch, String[] argTypes) {
        this.classMatch = classMatch;
        this.argTypes = argTypes;
    }

    /**
     * {@inheritDoc}
     */
    public boolean matchMethod(MethodInfo methodInfo) {
        boolean bReturn = false;

        if (classMatch.matchString(methodInfo.getName())) {
            // A null array means any parameter list is accepted; an empty array means only methods
            // without parameters.
            if(this.argTypes != null) {
                // For the descriptor "(Ljava/lang/String;I)V" this yields types whose class names
                // are "java.lang.String" and "int".
                Type[] argTypes = Type.getArgumentTypes(methodInfo.getDesc());

                // Stays false on a length mismatch, so no element comparison is needed.
                if(argTypes.length == this.argTypes.length) {
                    bReturn = true;
                    for(int i = 0; i < argTypes.length; i++){
                        // The configured names must use ASM's getClassName form, such as "int[]"
                        // or "java.lang.String", not descriptor form.
                        if(!argTypes[i].getClassName().equals(this.argTypes[i])) {
                            bReturn = false;
                            break;
                        }
                    }
                }

            }else{
                bReturn = true;
            }
        }

        return bReturn;
    }

    public int hashCode() {
        if(hashValue == null) {
            int iHashValue = classMatch.hashCode();
            // Combines as 31 * matcher hash + array hash, using 0 for a null array.
            iHashValue = 31 * iHashValue + (argTypes != null?ArrayUtils.getHashCode(argTypes):0);
            hashValue = iHashValue;
        }

        return hashValue;
    }

    public boolean equals(Object obj) {
        boolean bReturn = this == obj;

        if (!bReturn && obj instanceof MethodNameAndArgsMatchFilter) {
            MethodNameAndArgsMatchFilter other = (MethodNameAndArgsMatchFilter) obj;
            // Unequal hashes reject early; the field comparisons still decide when the hashes
            // collide.
            bReturn = (hashCode() == other.hashCode()) &&
                    (classMatch.equals(other.classMatch)) &&
                    EqualsUtil.safeCompareArrays(argTypes, other.argTypes);
        }

        return bReturn;
    }

    public String toString() {
        if(toStringValue == null) {
            // Built once on first call and reused afterwards.
            toStringValue = String.format("MethodNameAndArgsMatchFilter:<matchType:<%s> args:<%s>>", classMatch.toString(), (this.argTypes != null ? Arrays.toString(argTypes) : "null"));
        }
        return toStringValue;
    }
}
