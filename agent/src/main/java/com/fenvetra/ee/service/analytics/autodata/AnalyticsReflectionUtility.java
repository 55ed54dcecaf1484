/*
 * Answers reflective questions about classes, fields and methods for the analytics introspector:
 * which types are leaf values worth recording, which are containers, which belong to JDK or agent
 * packages, and which methods look like getters. The public queries return false or null on null
 * input, except excludeFromAnalysis, which returns true. The membership, array, annotation and
 * member-listing queries call the inherited getJava9Permission on a class before inspecting it.
 * The field and method listings mark each member accessible, so private members can be read or
 * invoked afterwards.
 */
package com.fenvetra.ee.service.analytics.autodata;

import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

public class AnalyticsReflectionUtility extends ReflectionUtility {
    /**
     * Types whose instances are recorded as single values. A class counts when it is any entry or
     * a subtype of one, so Integer matches via Number and String via CharSequence. An enum
     * constant with its own body matches via Enum even though isEnum is false for its class.
     */
    private static final Class[] PRIMITIVE_OR_INTERESTING_CLASS = new Class[]{
            Boolean.class,
            Character.class,
            CharSequence.class,
            Date.class,
            Enum.class,
            Number.class,
            UUID.class
    };
    /**
     * Matched with startsWith, so "java" also covers javax packages.
     */
    private static final String[] SYSTEM_PACKAGE_PREFIXES = new String[]{
            "java"
    };
    private static final String[] APPDYNAMICS_PACKAGE_PREFIXES = new String[]{
            "com.fenvetra",
            "com.appdynamics"
    };
    private static final String BOOLEAN_GETTER_PREFIX = "is";
    private static final String OTHER_GETTER_PREFIX = "get";
    private static final String ARRAY_IDENTIFIER_SUFFIX = "[]";

    private AnalyticsReflectionUtility(){
    }

    /**
     * True for null and for annotations, anonymous classes, enums, interfaces, primitives and
     * classes with the static modifier, which for a class means a static nested one.
     */
    public static boolean excludeFromAnalysis(final Class clazz){
        if (clazz == null){
            return true;
        }
        getJava9Permission(clazz);
        return clazz.isAnnotation() || clazz.isAnonymousClass() || clazz.isEnum() ||
                clazz.isInterface() || clazz.isPrimitive() || Modifier.isStatic(clazz.getModifiers());
    }

    public static boolean isPrimitiveOrInterestingClass(final Class clazz){
        if (clazz == null){
            return false;
        }
        getJava9Permission(clazz);
        return clazz.isPrimitive() || clazz.isEnum() || isAssignableFrom(PRIMITIVE_OR_INTERESTING_CLASS, clazz);
    }

    /**
     * Unlike excludeFromAnalysis, null gives false here. It is true when the inherited
     * isObjectClass accepts the class, or when the class is an array, map or collection.
     */
    public static boolean isNotInterestingClass(final Class clazz){
        if (clazz == null){
            return false;
        }
        getJava9Permission(clazz);
        return isObjectClass(clazz) || clazz.isArray() || isMapClass(clazz) || isCollectionClass(clazz);
    }

    public static boolean isSystemClass(final Class clazz){
        if (clazz == null){
            return false;
        }
        getJava9Permission(clazz);
        return isSystemClass(getClassName(clazz));
    }

    public static boolean isSystemClass(final String className){
        if (className == null){
            return false;
        }
        for (final String systemPackagePrefixes : SYSTEM_PACKAGE_PREFIXES){
            if (className.startsWith(systemPackagePrefixes)){
                return true;
            }
        }
        return false;
    }

    public static boolean isAppdynamicsClass(final Class clazz){
        if (clazz == null){
            return false;
        }
        getJava9Permission(clazz);
        return isAppdynamicsClass(getClassName(clazz));
    }

    public static boolean isAppdynamicsClass(final String className){
        if (className == null){
            return false;
        }
        for (final String appdPackagePrefixes : APPDYNAMICS_PACKAGE_PREFIXES){
            if (className.startsWith(appdPackagePrefixes)){
                return true;
            }
        }
        return false;
    }

    public static boolean isComplexClass(final Class clazz){
        if (clazz == null){
            return false;
        }
        return isAssignableFrom(Object.class, clazz);
    }

    public static boolean hasAnnotation(final Class clazz){
        if (clazz == null){
            return false;
        }
        getJava9Permission(clazz);
        return clazz.getAnnotations().length > 0;
    }

    public static boolean isArray(final Class clazz){
        if (clazz == null){
            return false;
        }
        getJava9Permission(clazz);
        return clazz.isArray();
    }

    /**
     * Strips one array level only, so String[][] yields String[], not String.
     */
    public static Class getTypeOrComponentType(final Class clazz){
        if (clazz == null){
            return null;
        }
        if (isArray(clazz)){
            return getComponentType(clazz);
        }
        return clazz;
    }

    /**
     * Counts nested array levels down to the innermost component, then appends one "[]" per level
     * to that component's class name. For example, a two-dimensional String array becomes the name
     * getClassName gives for String followed by "[][]". Any failure falls back to getClassName of
     * the array class itself.
     */
    public static String getTypeName(final Class clazz){
        if (clazz == null){
            return null;
        }
        if (isArray(clazz)){
            try {
                Class cl = clazz;
                int dimensions = 0;
                while (cl.isArray()){
                    dimensions++;
                    cl = getComponentType(cl);
                }
                StringBuilder sb = new StringBuilder();
                sb.append(getClassName(cl));
                for (int i=0; i<dimensions; i++){
                    sb.append(ARRAY_IDENTIFIER_SUFFIX);
                }
                return sb.toString();
            }catch (Throwable e){
                //swallow and fall back to the plain class name
            }
        }
        return getClassName(clazz);
    }

    public static Class getComponentType(final Class clazz){
        if (clazz == null){
            return null;
        }
        getJava9Permission(clazz);
        return clazz.getComponentType();
    }

    public static String getSimpleClassName(final Class clazz){
        if (clazz == null){
            return null;
        }
        return clazz.getSimpleName();
    }

    /**
     * Returns only the class's own fields, not inherited ones, so callers walk superclasses
     * themselves. Each returned field is made accessible first.
     */
    public static Field[] getDeclaredFields(final Class clazz){
        if (clazz == null){
            return null;
        }
        getJava9Permission(clazz);
        final Field[] fields = clazz.getDeclaredFields();
        for (final Field field : fields){
            if (!field.isAccessible()){
                field.setAccessible(true);
            }
        }
        return fields;
    }

    public static Method[] getDeclaredMethods(final Class clazz){
        if (clazz == null){
            return null;
        }
        getJava9Permission(clazz);
        final Method[] methods = clazz.getDeclaredMethods();
        for (final Method method : methods){
            if (!method.isAccessible()){
                method.setAccessible(true);
            }
        }
        return methods;
    }

    /**
     * Builds the expected getter name from the field's type and name, then compares it
     * case-insensitively with each method that passes the getter shape test. A boolean field
     * active matches isActive and a String field name matches getName. A boolean field read
     * through getActive is not matched, because the boolean prefix is only "is".
     */
    public static boolean hasMatchingGetterForField(final Field field, final Method[] methods){
        if (field == null || methods == null){
            return false;
        }
        final String prefix = getPotentialGetterPrefix(field.getType());
        for (final Method method : methods) {
            if (isPotentialGetter(method, prefix)) {
                final String potentialGetterName = prefix + field.getName();
                if (potentialGetterName.equalsIgnoreCase(method.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Chooses the prefix from the method's own return type, so isReady returning boolean and
     * getName returning String qualify, while getFlag returning boolean does not.
     */
    public static boolean isPotentialGetter(final Method method){
        if (method == null){
            return false;
        }
        final String prefix = getPotentialGetterPrefix(method.getReturnType());
        return isPotentialGetter(method, prefix);
    }

    /**
     * A getter here returns something, is neither private nor static, takes no parameters and
     * starts with the given prefix.
     */
    private static boolean isPotentialGetter(final Method method, final String prefix){
        if (method == null){
            return false;
        }
        final int mods = method.getModifiers();
        if (method.getReturnType() == Void.TYPE){
            return false;
        }
        if (Modifier.isPrivate(mods) || Modifier.isStatic(mods)){
            return false;
        }
        if (method.getParameterTypes().length > 0){
            return false;
        }
        return method.getName().startsWith(prefix);
    }

    public static boolean isMapClass(final Class clazz){
        if (clazz == null){
            return false;
        }
        return isAssignableFrom(Map.class, clazz);
    }

    public static boolean isCollectionClass(final Class clazz){
        if (clazz == null){
            return false;
        }
        return isAssignableFrom(Collection.class, clazz);
    }

    /**
     * Gives "is" for primitive boolean and for Boolean, and "get" for every other type.
     */
    private static String getPotentialGetterPrefix(final Class clazz){
        if (clazz == null){
            return null;
        }
        if (clazz == Boolean.TYPE || isAssignableFrom(Boolean.class, clazz)){
            return BOOLEAN_GETTER_PREFIX;
        }
        return OTHER_GETTER_PREFIX;
    }

    /**
     * True when srcClass is the same as, or a subtype of, any target; stops at the first match.
     */
    private static boolean isAssignableFrom(final Class[] targetClasses, final Class srcClass){
        getJava9Permission(srcClass);
        for (final Class targetClass : targetClasses){
            getJava9Permission(targetClass);
            if (targetClass.isAssignableFrom(srcClass)){
                return true;
            }
        }
        return false;
    }

}
