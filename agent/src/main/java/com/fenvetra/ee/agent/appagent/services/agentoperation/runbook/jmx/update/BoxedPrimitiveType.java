/*
 * The eight wrapper types, each holding its canonical class name such as "java.lang.Integer".
 * BoxedPrimitiveUtil uses these names as lookup keys.
 */
package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.update;

public enum BoxedPrimitiveType
{
   BOOLEAN(Boolean.class.getCanonicalName()),
   SHORT(Short.class.getCanonicalName()),
   INTEGER(Integer.class.getCanonicalName()),
   LONG(Long.class.getCanonicalName()),
   FLOAT(Float.class.getCanonicalName()),
   DOUBLE(Double.class.getCanonicalName()),
   CHARACTER(Character.class.getCanonicalName()),
   BYTE(Byte.class.getCanonicalName());

   private String className;

   BoxedPrimitiveType(String className)
   {
      this.className = className;
   }

   public String getClassName()
   {
      return className;
   }
}
