package com.fenvetra.ee.controller.api.dto.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a holder of an array of data objects that travels as the list message of the named element
 * type instead of a message of its own.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD})
public @interface UseList {
    /** Simple name of the element type. */
    String type();
}
