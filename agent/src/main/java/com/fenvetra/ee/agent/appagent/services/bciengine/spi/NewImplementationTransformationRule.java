/*
 * Carries the data for the rule described below: interface names, template class names and a
 * field-injection flag, all fixed at construction. The three constructors chain down to the last.
 * The filter-part forms wrap their filters in a ClassMethodFilter whose method filter is the
 * shared NullMethodFilter, and the shortest form passes false for field injection. Equality and
 * hashing extend the parent's with the flag and both arrays, compared by content.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ABasicClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AByteCodeClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ARuntimeClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.methodfilters.NullMethodFilter;

import java.util.Arrays;

/**
 *
 * Rule for implementing new interfaces in classes and appending methods from a template implementation of the interface.
 *
 * isShouldInjectField() tells whether a field for the interface should also be injected.
 *
 */
public class NewImplementationTransformationRule  extends AClassTransformationRule implements Cloneable
{
    /**
     * Static, so every rule built from separate filters reuses this one instance as its method
     * filter.
     */
    private static final AMethodFilter NULL_METHOD_FILTER = new NullMethodFilter();
    /**
     * The arrays are kept by reference, not copied, and the getters hand the same arrays out;
     * changing one after construction changes this rule's equals and hashCode results.
     */
    private final String []newInterfaces;
    private final String []newMethodTemplateClasses;
    private final boolean shouldInjectField;

    public NewImplementationTransformationRule(
            ABasicClassFilter basicClassFilter,
            ARuntimeClassFilter runtimeClassFilter,
            AByteCodeClassFilter byteCodeClassFilter,
            String[] newInterfaces,
            String[] newMethodTemplateClasses)
    {
        this(  basicClassFilter, runtimeClassFilter, byteCodeClassFilter, newInterfaces, newMethodTemplateClasses,false);
    }

    public NewImplementationTransformationRule(
            ABasicClassFilter basicClassFilter,
            ARuntimeClassFilter runtimeClassFilter,
            AByteCodeClassFilter byteCodeClassFilter,
            String[] newInterfaces,
            String[] newMethodTemplateClasses,
            boolean shouldInjectField)
    {
        this ( new ClassMethodFilter(basicClassFilter, runtimeClassFilter, byteCodeClassFilter, NULL_METHOD_FILTER),
                newInterfaces,newMethodTemplateClasses,shouldInjectField);
    }

    public NewImplementationTransformationRule(
            ClassMethodFilter filter,
            String[] newInterfaces,
            String[] newMethodTemplateClasses,
            boolean shouldInjectField)
    {
        // Supplies only the filter and the parent's default limiter; the remaining parent
        // parameters get null or false.
        super(filter, null, false, null,null ,DEFAULT_TRANSFORMATION_LIMITER);
        // Turns off the inherited logRetransformation flag for this rule type; it is set after
        // super() because a field can't be assigned before the parent constructor runs.
        logRetransformation = false;
        this.newInterfaces = newInterfaces;
        this.newMethodTemplateClasses = newMethodTemplateClasses;
        this.shouldInjectField = shouldInjectField;
    }

	public String[] getNewInterfaces() {
		return newInterfaces;
	}

	public String[] getNewMethodTemplateClasses() {
		return newMethodTemplateClasses;
	}

    public boolean isShouldInjectField() {
        return shouldInjectField;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same class, so a subclass instance is never equal to a plain one.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        NewImplementationTransformationRule that = (NewImplementationTransformationRule) o;

        if (shouldInjectField != that.shouldInjectField) return false;
        if (!Arrays.equals(newInterfaces, that.newInterfaces)) return false;
        return Arrays.equals(newMethodTemplateClasses, that.newMethodTemplateClasses);
    }

    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (shouldInjectField ? 1 : 0);
        result = 31 * result + Arrays.hashCode(newInterfaces);
        result = 31 * result + Arrays.hashCode(newMethodTemplateClasses);
        return result;
    }

    /**
     * Implementing Cloneable lets Object.clone copy the object instead of throwing; such a copy
     * shares the two arrays with the original.
     */
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
