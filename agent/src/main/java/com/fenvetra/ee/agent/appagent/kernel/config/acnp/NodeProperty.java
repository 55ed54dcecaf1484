package com.fenvetra.ee.agent.appagent.kernel.config.acnp;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a one-parameter setter that receives the value of a node property from the controller,
 * converted to the parameter's type; the default is used while the property is unset or its value
 * cannot be converted.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface NodeProperty
{
    /**
     * Name of the node property whose value is passed to the setter.
     */
    String key();

    /**
     * Text converted and passed to the setter while the property is unset.
     */
    String defaultValue() default "";

    String description() default "";
}
