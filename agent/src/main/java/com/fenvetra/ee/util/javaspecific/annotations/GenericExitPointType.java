package com.fenvetra.ee.util.javaspecific.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Put on a generic exit point type constant: names the exit point delegate class (a no-argument
 * constructible exit point delegate) that handles exits of that type.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface GenericExitPointType {
    /**
     * Runtime retention lets this class name be read reflectively from the annotated field.
     */
    String delegateClassName();
}
