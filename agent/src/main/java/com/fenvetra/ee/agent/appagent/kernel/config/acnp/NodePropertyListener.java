package com.fenvetra.ee.agent.appagent.kernel.config.acnp;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class whose {@link NodeProperty} setters are registered for node property changes;
 * the id names the listener in logs.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface NodePropertyListener
{
    /**
     * Label for the listener in logs; the setter keys come from each NodeProperty.
     */
    String id();
}
