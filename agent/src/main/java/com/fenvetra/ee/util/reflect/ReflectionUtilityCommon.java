package com.fenvetra.ee.util.reflect;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Class-name and class-kind helpers that need no caches and no logger.
 */
public class ReflectionUtilityCommon
{
    public static String getName(Class<?> aClass)
    {
        return aClass == null ? null : aClass.getName();
    }

    public static String getClassFullName(Class<?> aClass)
    {
        return getName(aClass);
    }

    /**
     * The runtime class name of the object, or the given declared class name when there is no
     * object (static methods).
     */
    public static String getClassFullName(Object object, String declaredClassName)
    {
        // For a null object the declared name is returned as is, which may itself be null.
        return object != null ? getName(object.getClass()) : declaredClassName;
    }

    /**
     * The name after the last '.' (and after the last '$' for nested classes), as getSimpleName
     * gives but without failing on odd class names; arrays get "[]" appended.
     */
    public static String getClassSimpleName(Class<?> aClass)
    {
        if (aClass == null)
        {
            return null;
        }
        if (aClass.isArray())
        {
            // Each array dimension adds "[]", so int[][] gives "int[][]".
            return getClassSimpleName(aClass.getComponentType()) + "[]";
        }
        String name = aClass.getName();
        // Example: "a.b.Outer$Inner" gives "Inner", and an anonymous "a.b.Outer$1" gives "1",
        // where getSimpleName would give an empty string.
        int i = Math.max(name.lastIndexOf('.'), name.lastIndexOf('$'));
        return i >= 0 ? name.substring(i + 1) : name;
    }

    public static String getClassCanonicalName(Class<?> aClass)
    {
        if (aClass == null)
        {
            return null;
        }
        String canonical = aClass.getCanonicalName();
        // Local and anonymous classes have no canonical name, so they fall back to the binary
        // name, e.g. "a.b.Outer$1".
        return canonical != null ? canonical : aClass.getName();
    }

    public static ClassLoader getClassLoader(Class<?> aClass)
    {
        // Classes of the bootstrap loader also give null, the same as a null class.
        return aClass == null ? null : aClass.getClassLoader();
    }

    public static ClassLoader getClassLoader(Object obj)
    {
        return obj == null ? null : obj.getClass().getClassLoader();
    }

    public static boolean isAnonymousClass(Class<?> aClass)
    {
        return aClass != null && aClass.isAnonymousClass();
    }

    public static boolean isArray(Object obj)
    {
        return obj != null && obj.getClass().isArray();
    }

    public static boolean isArray(Class<?> aClass)
    {
        return aClass != null && aClass.isArray();
    }

    public static boolean isNumber(Object obj)
    {
        return obj instanceof Number;
    }

    /**
     * A proxy implementing the given interfaces whose methods do nothing and return the default
     * value of their return type.
     */
    public static Object createEmptyProxyClass(ClassLoader loader, Class<?>... interfaces)
    {
        return Proxy.newProxyInstance(loader, interfaces, new InvocationHandler()
        {
            public Object invoke(Object proxy, Method method, Object[] args)
            {
                // equals, hashCode and toString answer by identity, so the proxy works as a map
                // key and prints readably.
                if ("equals".equals(method.getName()) && args != null && args.length == 1)
                {
                    return proxy == args[0];
                }
                if ("hashCode".equals(method.getName()) && (args == null || args.length == 0))
                {
                    return System.identityHashCode(proxy);
                }
                if ("toString".equals(method.getName()) && (args == null || args.length == 0))
                {
                    return "EmptyProxy@" + Integer.toHexString(System.identityHashCode(proxy));
                }
                // Methods with a primitive return type get 0 or false rather than null, which the
                // proxy could not unbox.
                return defaultValue(method.getReturnType());
            }
        });
    }

    /**
     * The default value of a type: 0, false, '\0' for primitives, null for the rest.
     */
    public static Object defaultValue(Class<?> type)
    {
        // isPrimitive is true for void, so void is excluded here before the primitive checks.
        if (type == null || !type.isPrimitive() || type == void.class)
        {
            return null;
        }
        if (type == boolean.class) return Boolean.FALSE;
        if (type == char.class) return Character.valueOf('\0');
        if (type == byte.class) return Byte.valueOf((byte) 0);
        if (type == short.class) return Short.valueOf((short) 0);
        if (type == int.class) return Integer.valueOf(0);
        if (type == long.class) return Long.valueOf(0L);
        if (type == float.class) return Float.valueOf(0f);
        // Only double is left here.
        return Double.valueOf(0d);
    }
}
