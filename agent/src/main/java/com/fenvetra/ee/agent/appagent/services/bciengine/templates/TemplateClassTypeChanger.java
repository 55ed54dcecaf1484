/*
 * Runtime-retained annotation whose elements are all type names held as strings; argTypes defaults
 * to a one-element array, not a zero-length one.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.templates;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface TemplateClassTypeChanger {
	String type() default "";
	String returnType() default "";
	String[] argTypes() default "";
}
