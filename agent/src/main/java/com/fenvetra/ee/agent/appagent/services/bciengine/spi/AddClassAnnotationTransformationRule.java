/*
 * Transformation rule that stores an annotation type alongside the filter and interceptor class of
 * TransformationRule. It makes that type part of equals and hashCode, so two rules that differ
 * only in annotation stay distinct as keys and set members.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;

import java.lang.annotation.Annotation;

public class AddClassAnnotationTransformationRule extends TransformationRule {

    private final Class<? extends Annotation> classAnnotationToAdd;

    public AddClassAnnotationTransformationRule(ClassMethodFilter filter, Class interceptorClass,
            Class<? extends Annotation> annotationType) {
        super(filter, interceptorClass);
        // equals and hashCode call methods on this field, so annotationType must be non-null.
        classAnnotationToAdd = annotationType;
    }

    public Class<? extends Annotation> getAnnotationType() {
        return classAnnotationToAdd;
    }

    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }

        // if NULL or not same class exactly, return false.
        if (o == null || getClass() != o.getClass())
            return false;

        // The exact-class check above makes the cast below safe; super.equals compares the
        // inherited fields.
        if (!super.equals(o)) {
            return false;
        }

        AddClassAnnotationTransformationRule that = (AddClassAnnotationTransformationRule) o;

        if (!classAnnotationToAdd.equals(that.classAnnotationToAdd)) {
            return false;
        }

        return true;
    }

    public int hashCode() {
        // Combines the annotation hash with the inherited hash using the usual 31 multiplier, so
        // rules that are equal get equal hashes.
        return 31*super.hashCode() + classAnnotationToAdd.hashCode();
    }
}
