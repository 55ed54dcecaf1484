package com.fenvetra.ee.controller.api.dto.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Position of a data object field in its serialized message. Positions are unique within one class
 * and its superclasses; a map-valued field sets isMap.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface FieldPosition {
    // Changing a number moves the field within the serialized message and so changes its layout.
    int value();

    boolean isMap() default false;
}
