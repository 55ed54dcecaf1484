/*
 * Classifies a value's class by its canonical name through one static map built at class load from
 * the eight wrapper types. Lookups give null or false for any name that is not in the map,
 * including primitive names such as "int".
 */
package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.update;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps boxed primitive class names to their BoxedPrimitiveType.
 */
public class BoxedPrimitiveUtil
{
   /**
    * Filled once in the static block below and only read afterwards.
    */
   private static Map<String, BoxedPrimitiveType> nameVsBoxedPrimitive = new HashMap<String, BoxedPrimitiveType>();

   static
   {
      nameVsBoxedPrimitive.put(Boolean.class.getCanonicalName(), BoxedPrimitiveType.BOOLEAN);
      nameVsBoxedPrimitive.put(Short.class.getCanonicalName(), BoxedPrimitiveType.SHORT);
      nameVsBoxedPrimitive.put(Integer.class.getCanonicalName(), BoxedPrimitiveType.INTEGER);
      nameVsBoxedPrimitive.put(Long.class.getCanonicalName(), BoxedPrimitiveType.LONG);
      nameVsBoxedPrimitive.put(Float.class.getCanonicalName(), BoxedPrimitiveType.FLOAT);
      nameVsBoxedPrimitive.put(Double.class.getCanonicalName(), BoxedPrimitiveType.DOUBLE);
      nameVsBoxedPrimitive.put(Character.class.getCanonicalName(), BoxedPrimitiveType.CHARACTER);
      nameVsBoxedPrimitive.put(Byte.class.getCanonicalName(), BoxedPrimitiveType.BYTE);
   }

   public static BoxedPrimitiveType getType(String className)
   {
      return nameVsBoxedPrimitive.get(className);
   }

   /**
    * Returns only SHORT, INTEGER or LONG, the types AttributeUpdater can step. "java.lang.Byte" is
    * in the map but still gives null.
    */
   public static BoxedPrimitiveType getIntegerType(String className)
   {
      BoxedPrimitiveType boxedPrimitive = nameVsBoxedPrimitive.get(className);
      if (boxedPrimitive == null) return null;
      switch (boxedPrimitive)
      {
         case SHORT:
         case INTEGER:
         case LONG:
            return boxedPrimitive;
         default:
            return null;
      }
   }

   /**
    * True only for "java.lang.Float" and "java.lang.Double"; unknown names give false.
    */
   public static boolean isRealNumber(String className)
   {
      BoxedPrimitiveType boxedPrimitive = nameVsBoxedPrimitive.get(className);
      if (boxedPrimitive == null) return false;

      switch (boxedPrimitive)
      {
         case FLOAT:
         case DOUBLE:
            return true;
         default:
            return false;
      }
   }

   public static boolean isPrimitive(String className)
   {
      BoxedPrimitiveType boxedPrimitive = nameVsBoxedPrimitive.get(className);
      return boxedPrimitive == null;
   }
}
