/*
 * Runtime-retained annotation that tags a template method with the method types it serves.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm.inline.template;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface TemplateMethodDef {

     public TemplateMethod.MethodType[] type();
}
