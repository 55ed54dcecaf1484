package com.fenvetra.ee.agent.appagent.boot.intf;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks task classes whose execution methods are instrumented for async correlation; the
 * instrumentation adds it to the task classes it rewrites.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TaskExecutionInterceptable
{
}
