/*
 * Each Class array lists a parameter signature in order for method lookups such as
 * Class.getMethod, and the field name spells those parameter types from left to right.
 */
package com.fenvetra.ee.agent.util.reflect;

import java.io.Serializable;
import java.security.PrivilegedExceptionAction;
import java.util.Map;

/**
 * Parameter type and argument arrays shared by reflective calls, so callers do not build a new
 * array for every call.
 */
public class Types
{
    /**
     * Use this for a lookup of a method with no parameters; EMPTY_OBJECT_ARRAY is the matching
     * argument array for the invoke call.
     */
    public static final Class[] EMPTY_CLASS_ARRAY = new Class[0];
    public static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];
    public static final Class[] STRING_CLASS_ARRAY = new Class[]{String.class};
    public static final Class[] STRING_STRING_CLASS_ARRAY = new Class[]{String.class, String.class};
    public static final Class[] STRING_OBJECT_CLASS_ARRAY = new Class[]{String.class, Object.class};
    public static final Class[] OBJECT_CLASS_ARRAY = new Class[]{Object.class};
    public static final Class[] OBJECT_OBJECT_CLASS_ARRAY = new Class[]{Object.class, Object.class};
    /**
     * Holds the primitive int.class, so a lookup matches only methods declared with int, not
     * Integer; the long and boolean arrays below work the same way.
     */
    public static final Class[] INT_CLASS_ARRAY = new Class[]{int.class};
    public static final Class[] LONG_CLASS_ARRAY = new Class[]{long.class};
    public static final Class[] BOOLEAN_CLASS_ARRAY = new Class[]{boolean.class};
    public static final Class[] MAP_CLASS_ARRAY = new Class[]{Map.class};
    public static final Class[] CLASS_CLASS_ARRAY = new Class[]{Class.class};
    public static final Class[] THREAD_CLASS_ARRAY = new Class[]{Thread.class};
    public static final Class[] THREADLOCAL_CLASS_ARRAY = new Class[]{ThreadLocal.class};
    public static final Class[] PRIVILEGED_EXCEPTION_ACTION_CLASS_ARRAY = new Class[]{PrivilegedExceptionAction.class};
    /**
     * Order matters: this matches a method that takes a String first and a Serializable second.
     */
    public static final Class[] STRING_AND_SERIALIZABLE = new Class[]{String.class, Serializable.class};
    public static final Class[] BYTE_ARRAY_CLASS_ARRAY = new Class[]{byte[].class};
}
