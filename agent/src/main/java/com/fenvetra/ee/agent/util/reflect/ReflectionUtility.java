/*
 * Gives interceptors reflective access to fields, methods, constructors and annotations of objects
 * whose classes they cannot link against, turning every reflective failure into the unchecked
 * ReflectionException. Getter chains take this path: parseGetterChainMethods splits the text,
 * followChain walks the elements, and applyElement picks for each element a no-argument method, a
 * field, or an overload whose parameters accept the literal arguments converted by convertArgs.
 * Method lookups go through findMethod or findNoArgMethod, which call getJava9Permission before
 * setAccessible. invoke unwraps what the called method threw. The public wrappers differ only in
 * what they do on failure: throw, log, mark a DataGathererErrorCheck, or return null quietly.
 * State shared by all callers is the static logger and the inherited field and method caches.
 */
package com.fenvetra.ee.agent.util.reflect;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.reflect.DataGathererErrorCheck;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * The reflection helpers the interceptors use to reach into library objects they cannot link
 * against. Lookups go through the caches of AgentReflectionUtility where it has them.
 * <p>
 * Getter chains are written as elements joined by '.': "name()" calls a method without
 * arguments, "name(a,b)" calls a method with those literal arguments (converted to the parameter
 * types: String, the primitive types and their wrappers), and a bare "name" calls the method
 * name() if there is one, else reads the field name. Dots inside parentheses do not split.
 */
public class ReflectionUtility extends AgentReflectionUtility
{
    /**
     * Moves the helpers' logging from the console to the agent log, once logging is set up.
     */
    public static void initializeLogger()
    {
        // Every helper reads the static logger at each call, so after this switch later calls
        // write to the agent log without any reference being updated.
        logger = ADLoggerFactory.getLogger("com.fenvetra.ReflectionUtility");
    }

    public static void setLogger(ILogger newLogger)
    {
        // A null argument is ignored, so the shared logger is never set to null. logChainFailure
        // and printAllMethods use it without a null check.
        if (newLogger != null)
        {
            logger = newLogger;
        }
    }

    /**
     * Listener for the node property that sets the limit of the per-class reflection caches;
     * registered with the config manager by the transaction monitor. The limit applies to the
     * caches that exist and to those made later.
     */
    public static final class ReflectionUtilityNodeProperty
    {
        /**
         * Created eagerly when the class loads, and the constructor is private, so getInstance
         * always returns this one object.
         */
        private static final ReflectionUtilityNodeProperty INSTANCE = new ReflectionUtilityNodeProperty();

        private ReflectionUtilityNodeProperty()
        {
        }

        public static ReflectionUtilityNodeProperty getInstance()
        {
            return INSTANCE;
        }

        /**
         * Applies a new limit to every per-class field and method cache; a limit below 0 removes
         * the bound.
         */
        public void setReflectionCacheLimit(int limit)
        {
            // Walks the values of both inherited cache maps. An entry that is not a bounded
            // collection is skipped rather than cast, so it keeps whatever size it has.
            for (Object cache : fieldCache.values())
            {
                if (cache instanceof com.fenvetra.ee.util.collections.bounded.IBoundedCollection)
                {
                    ((com.fenvetra.ee.util.collections.bounded.IBoundedCollection) cache).setNewUpperBound(limit);
                }
            }
            for (Object cache : methodCache.values())
            {
                if (cache instanceof com.fenvetra.ee.util.collections.bounded.IBoundedCollection)
                {
                    ((com.fenvetra.ee.util.collections.bounded.IBoundedCollection) cache).setNewUpperBound(limit);
                }
            }
        }
    }

    // ------------------------------------------------------------------ names

    public static String getClassName(Object object)
    {
        // A null object gives null rather than a NullPointerException.
        return object == null ? null : object.getClass().getName();
    }

    public static String getClassSimpleName(Class<?> aClass)
    {
        return com.fenvetra.ee.util.reflect.ReflectionUtilityCommon.getClassSimpleName(aClass);
    }

    public static String getClassSimpleName(Object object)
    {
        // Null-safe like getClassName; the simple name itself comes from the shared common helper.
        return object == null ? null : getClassSimpleName(object.getClass());
    }

    public static String getMethodName(Method method)
    {
        return method.getName();
    }

    public static Class[] getParameterTypes(Method method)
    {
        return method.getParameterTypes();
    }

    public static String getCodeSource(Class<?> clazz)
    {
        // The protection domain, its code source and the source's location may each be absent. Any
        // of them missing gives null rather than an exception.
        if (clazz.getProtectionDomain() == null)
        {
            return null;
        }
        CodeSource cs = clazz.getProtectionDomain().getCodeSource();
        return cs == null || cs.getLocation() == null ? null : cs.getLocation().toString();
    }

    // ------------------------------------------------------------------ classes

    public static Class<?> classForName(String className, boolean initialize, ClassLoader loader) throws ClassNotFoundException
    {
        return Class.forName(className, initialize, loader);
    }

    /**
     * Loads the class through the loader of the given class.
     */
    public static Class<?> classForName(String className, boolean initialize, Class<?> loaderOf) throws ClassNotFoundException
    {
        // A null loaderOf passes a null loader, which Class.forName treats as the bootstrap
        // loader, so then only core platform classes are found.
        return Class.forName(className, initialize, loaderOf == null ? null : loaderOf.getClassLoader());
    }

    public static boolean isInstance(Class<?> cls, Object object)
    {
        return cls != null && cls.isInstance(object);
    }

    public static boolean isAssignableFrom(Class targetClass, Object srcObject)
    {
        // Tests the runtime class of srcObject, so an instance of a subclass counts. Either
        // argument null gives false.
        return targetClass != null && srcObject != null && targetClass.isAssignableFrom(srcObject.getClass());
    }

    /**
     * Whether cls's direct superclass has the given name.
     */
    public static boolean declaresSuperClass(Class<?> cls, String superClassName)
    {
        // Only one level is checked: a class whose grandparent has the name gives false.
        // Interfaces and Object have a null superclass and also give false.
        Class<?> superClass = cls == null ? null : cls.getSuperclass();
        return superClass != null && superClass.getName().equals(superClassName);
    }

    /**
     * Whether a superclass of cls, at any depth, matches.
     */
    public static boolean declaresSuperClassRecursively(Class<?> cls, StringMatchBoot superClassMatch)
    {
        // Starts at the superclass, not at cls, so a class never matches its own name. The loop
        // ends after Object, whose superclass is null.
        for (Class<?> c = cls == null ? null : cls.getSuperclass(); c != null; c = c.getSuperclass())
        {
            if (superClassMatch.matchString(c.getName()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether cls itself lists an interface of this name (not its superclasses or
     * super-interfaces).
     */
    public static boolean declaresInterface(Class<?> cls, String interfaceName)
    {
        if (cls == null)
        {
            return false;
        }
        // getInterfaces returns only the interfaces named in cls's own implements clause, or in an
        // interface's extends clause.
        for (Class<?> i : cls.getInterfaces())
        {
            if (i.getName().equals(interfaceName))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether cls or one of its superclasses lists an interface of this name, directly or
     * through a super-interface.
     */
    public static boolean declaresInterfaceRecursively(Class<?> cls, String interfaceName)
    {
        // Walks the superclass chain and recurses into each listed interface. An interface's
        // getSuperclass is null, so in the recursive call the outer loop runs once and covers only
        // that interface's own super-interfaces. For example, java.util.ArrayList matches
        // "java.util.Collection" because it lists List, and List extends Collection.
        for (Class<?> c = cls; c != null; c = c.getSuperclass())
        {
            for (Class<?> i : c.getInterfaces())
            {
                if (i.getName().equals(interfaceName) || declaresInterfaceRecursively(i, interfaceName))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same test as the String overload, except that the name comparison is left to matchString, so
     * a pattern can match several superclass names.
     */
    public static boolean declaresSuperClass(Class<?> cls, StringMatchBoot superClassMatch)
    {
        Class<?> superClass = cls == null ? null : cls.getSuperclass();
        return superClass != null && superClassMatch.matchString(superClass.getName());
    }

    public static boolean declaresInterface(Class<?> cls, StringMatchBoot interfaceMatch)
    {
        if (cls == null)
        {
            return false;
        }
        for (Class<?> i : cls.getInterfaces())
        {
            if (interfaceMatch.matchString(i.getName()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Same traversal as the String overload: the superclass chain, each listed interface, and
     * their super-interfaces through recursion, with matchString deciding each name.
     */
    public static boolean declaresInterfaceRecursively(Class<?> cls, StringMatchBoot interfaceMatch)
    {
        for (Class<?> c = cls; c != null; c = c.getSuperclass())
        {
            for (Class<?> i : c.getInterfaces())
            {
                if (interfaceMatch.matchString(i.getName()) || declaresInterfaceRecursively(i, interfaceMatch))
                {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean implementsInterface(Class cls, Class<?> intf)
    {
        // isAssignableFrom is also true when cls equals intf or extends a class intf, so any
        // supertype counts here, and so does intf itself. A null on either side gives false.
        return cls != null && intf != null && intf.isAssignableFrom(cls);
    }

    // ------------------------------------------------------------------ annotations

    /**
     * Whether cls or a superclass carries an annotation of this name directly.
     */
    public static boolean hasDirectAnnotationRecursively(Class<?> cls, String annotationName)
    {
        // Reads only getDeclaredAnnotations on each class and stops before Object. Interface
        // annotations are therefore never seen, and each class contributes only what it declares
        // itself.
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass())
        {
            for (Annotation a : c.getDeclaredAnnotations())
            {
                if (a.annotationType().getName().equals(annotationName))
                {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean hasDirectAnnotationRecursively(Class<?> cls, StringMatchBoot annotationMatch)
    {
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass())
        {
            for (Annotation a : c.getDeclaredAnnotations())
            {
                if (annotationMatch.matchString(a.annotationType().getName()))
                {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean hasDirectAnnotation(Class cls, String annotationName)
    {
        // Compares each annotation's fully qualified type name with annotationName.
        for (Annotation a : getDirectAnnotations(cls))
        {
            if (a.annotationType().getName().equals(annotationName))
            {
                return true;
            }
        }
        return false;
    }

    public static boolean hasAnnotation(Class cls, String annotationName)
    {
        for (Annotation a : getAllAnnotationsForClass(cls))
        {
            if (a.annotationType().getName().equals(annotationName))
            {
                return true;
            }
        }
        return false;
    }

    public static Annotation getSingleAnnotation(AnnotatedElement element, Class<? extends Annotation> annotationClass)
    {
        // For a class, Class.getAnnotation also returns annotations inherited through @Inherited
        // from superclasses.
        return element == null ? null : element.getAnnotation(annotationClass);
    }

    /**
     * The value of element elementName of the annotation of this name on the class or method,
     * or null.
     */
    public static Object getAnnotationElement(AnnotatedElement element, String annotationName, String elementName)
    {
        if (element == null)
        {
            return null;
        }
        // The first annotation whose type name matches decides the result. If that annotation
        // lacks the element, the result is null, the same as when no annotation matches.
        for (Annotation a : element.getAnnotations())
        {
            if (a.annotationType().getName().equals(annotationName))
            {
                return annotationValue(a, elementName);
            }
        }
        return null;
    }

    /**
     * As above, for the first annotation whose name is in the set.
     */
    public static Object getAnnotationElement(AnnotatedElement element, Set<String> annotationNames, String elementName)
    {
        if (element == null)
        {
            return null;
        }
        for (Annotation a : element.getAnnotations())
        {
            if (annotationNames.contains(a.annotationType().getName()))
            {
                return annotationValue(a, elementName);
            }
        }
        return null;
    }

    /**
     * As getAnnotationElement on the class, then its superclasses.
     */
    public static Object getAnnotationElementRecursively(Class<?> cls, Set<String> annotationNames, String elementName)
    {
        // A null result from one class, whether from no annotation or no such element, moves the
        // search to the superclass. Object is never examined.
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass())
        {
            Object value = getAnnotationElement(c, annotationNames, elementName);
            if (value != null)
            {
                return value;
            }
        }
        return null;
    }

    /**
     * Looks on the class, its superclasses and all the interfaces they implement.
     */
    public static Object getAnnotationElementForClassWithDeepSearch(Class<?> cls, String annotationName, String elementName)
    {
        // The search is depth-first: the class itself, then each interface it lists together with
        // that interface's super-interfaces through recursion, and only then the superclass. For
        // an interface the outer loop runs once, since its superclass is null.
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass())
        {
            Object value = getAnnotationElement(c, annotationName, elementName);
            if (value != null)
            {
                return value;
            }
            for (Class<?> i : c.getInterfaces())
            {
                value = getAnnotationElementForClassWithDeepSearch(i, annotationName, elementName);
                if (value != null)
                {
                    return value;
                }
            }
        }
        return null;
    }

    /**
     * Looks on the method, then on the methods of the same signature it overrides or implements.
     */
    public static Object getAnnotationElementForMethodWithDeepSearch(Method method, String annotationName, String elementName)
    {
        Object value = getAnnotationElement(method, annotationName, elementName);
        if (value != null)
        {
            return value;
        }
        // Starts from the declaring class, because the method's own annotations were read just
        // above.
        return deepMethodAnnotation(method.getDeclaringClass(), method, annotationName, elementName);
    }

    private static Object deepMethodAnnotation(Class<?> cls, Method method, String annotationName, String elementName)
    {
        // Collects the direct supertypes of cls in search order: the superclass first, then the
        // listed interfaces. Each supertype is checked for the method and then searched
        // recursively before the next supertype is tried, so the superclass line is searched to
        // its top before any interface of cls.
        List<Class<?>> supers = new ArrayList<Class<?>>();
        if (cls.getSuperclass() != null)
        {
            supers.add(cls.getSuperclass());
        }
        for (Class<?> i : cls.getInterfaces())
        {
            supers.add(i);
        }
        for (Class<?> s : supers)
        {
            try
            {
                // getDeclaredMethod needs the same name and identical parameter types, so only a
                // method of the same signature declared in that supertype counts. Its absence is
                // normal and only moves the search on.
                Method m = s.getDeclaredMethod(method.getName(), method.getParameterTypes());
                Object value = getAnnotationElement(m, annotationName, elementName);
                if (value != null)
                {
                    return value;
                }
            }
            catch (NoSuchMethodException e)
            {
                // keep looking further up
            }
            Object value = deepMethodAnnotation(s, method, annotationName, elementName);
            if (value != null)
            {
                return value;
            }
        }
        return null;
    }

    private static Object annotationValue(Annotation a, String elementName)
    {
        try
        {
            // Annotation elements are public no-argument methods of the annotation type.
            // setAccessible lets an element of a non-public annotation type be read. Any failure,
            // including a missing element, gives null through the catch below.
            Method m = a.annotationType().getMethod(elementName);
            m.setAccessible(true);
            return m.invoke(a);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    // ------------------------------------------------------------------ fields

    public static Object getField(Object object, String fieldName) throws ReflectionException
    {
        // Searches superclasses by default.
        return getField(object, fieldName, true);
    }

    public static Object getField(Object object, String fieldName, boolean scanSuperClass) throws ReflectionException
    {
        // The object is needed for its class, so null is rejected here before the inherited lookup
        // runs.
        if (object == null)
        {
            throw new ReflectionException("Reflection target cannot be null");
        }
        return getFieldWithoutReporting(object, fieldName, scanSuperClass);
    }

    public static Object getFieldFromSpecifiedClass(Class cls, Object object, String fieldName) throws ReflectionException
    {
        return getFieldFromSpecifiedClass(cls, object, fieldName, true);
    }

    public static Object getFieldFromSpecifiedClass(Class cls, Object object, String fieldName, boolean scanSuperClass) throws ReflectionException
    {
        return getFieldFromSpecifiedClassWithoutReporting(cls, object, fieldName, scanSuperClass);
    }

    /**
     * A static field of the class of this name, loaded through the loader (not initialised
     * again if already loaded).
     */
    @SuppressWarnings("unchecked")
    public static <T> T getStaticField(String className, ClassLoader loader, String fieldName) throws ReflectionException
    {
        try
        {
            // initialize=true runs the static initialiser on first load, so the field holds its
            // initialised value. An initialiser that throws surfaces as an Error, which none of
            // the catches below handle.
            Class<?> cls = Class.forName(className, true, loader);
            Field f = getDeclaredField(cls, fieldName, true);
            // get(null) reads a static field. The cast to T is unchecked, so a wrong T fails with
            // ClassCastException at the caller's assignment, not here.
            return (T) f.get(null);
        }
        catch (ClassNotFoundException e)
        {
            throw new ReflectionException("Class [" + className + "] not found", e);
        }
        catch (NoSuchFieldException e)
        {
            throw new ReflectionException("Field [" + fieldName + "] of class [" + className + "] does not exist", e);
        }
        catch (IllegalAccessException e)
        {
            throw new ReflectionException("Error accessing field [" + fieldName + "] of class [" + className + "]", e);
        }
    }

    public static Object getValueFromField(Field field, Object object) throws ReflectionException
    {
        try
        {
            // setAccessible is attempted on every call. Any failure, from it or from get (for
            // example an object of the wrong class), is wrapped with the original as the cause.
            field.setAccessible(true);
            return field.get(object);
        }
        catch (Exception e)
        {
            throw new ReflectionException("Error reading field [" + field.getName() + "]", e);
        }
    }

    /**
     * All fields declared by the class, and by its superclasses when asked.
     */
    public static List<Field> getDeclaredFields(Class<?> cls, boolean scanSuperClass)
    {
        List<Field> fields = new ArrayList<Field>();
        // The update expression yields null when superclasses are not wanted, so the body then
        // runs once, for cls only. With scanSuperClass the fields come subclass first, up to
        // Object. A null cls gives an empty list.
        for (Class<?> c = cls; c != null; c = scanSuperClass ? c.getSuperclass() : null)
        {
            getJava9Permission(c);
            for (Field f : c.getDeclaredFields())
            {
                fields.add(f);
            }
        }
        return fields;
    }

    public static void setField(Object object, String fieldName, Object value, boolean scanSuperClass) throws ReflectionException
    {
        if (object == null)
        {
            throw new ReflectionException("Reflection target cannot be null");
        }
        // The search starts at the object's runtime class, not at a declared type.
        setField(object.getClass(), object, fieldName, value, scanSuperClass);
    }

    /**
     * Sets the field of this name found from cls; object is null for a static field.
     */
    public static void setField(Class cls, Object object, String fieldName, Object value, boolean scanSuperClass) throws ReflectionException
    {
        try
        {
            // Field.set ignores object for a static field, so null works there. Only a missing
            // field and an access refusal are turned into ReflectionException here.
            Field f = getDeclaredField(cls, fieldName, scanSuperClass);
            f.set(object, value);
        }
        catch (NoSuchFieldException e)
        {
            throw new ReflectionException("Field [" + fieldName + "] of class [" + cls.getName() + "] does not exist", e);
        }
        catch (IllegalAccessException e)
        {
            throw new ReflectionException("Error setting field [" + fieldName + "] of class [" + cls.getName() + "]", e);
        }
    }

    /**
     * Sets a final instance field. Field.set can write a final instance field once it is made
     * accessible; static finals cannot be written and give a ReflectionException.
     */
    public static void setFinalField(Object object, String fieldName, Object value, boolean scanSuperClass) throws ReflectionException
    {
        setField(object, fieldName, value, scanSuperClass);
    }

    // ------------------------------------------------------------------ methods

    public static Object invokeMethod(Object object, String methodName) throws ReflectionException
    {
        // Empty arrays select the no-argument overload of the inherited invokeMethod.
        return invokeMethod(object, methodName, EMPTY_CLASS_ARRAY, EMPTY_OBJECT_ARRAY);
    }

    /**
     * Calls a method without arguments; a trailing "()" on the name is ignored.
     */
    public static Object invokeSimpleGetter(Object object, String methodName) throws ReflectionException
    {
        // For example, "getId()" becomes "getId"; a name without the parentheses passes unchanged.
        return invokeMethod(object, stripParens(methodName), EMPTY_CLASS_ARRAY, EMPTY_OBJECT_ARRAY);
    }

    /**
     * Calls the method of this name and parameter types found from cls up (declared methods of
     * any access); object may be the Class itself for a static method.
     */
    public static Object invokeMethodOnSpecifiedClass(Class cls, Object object, String methodName, Class[] paramCls, Object[] params) throws ReflectionException
    {
        // findMethod tries public methods first, then declared ones. invoke passes null as the
        // receiver for a static method, so object is then ignored.
        return invoke(findMethod(cls, methodName, paramCls, true), object, params);
    }

    /**
     * Calls the method declared by cls itself (of any access).
     */
    public static Object invokeDeclaredMethodOnSpecifiedClass(Class cls, Object object, String methodName, Class[] paramCls, Object[] params) throws ReflectionException
    {
        // With searchSuperClasses false, findMethod skips the public lookup and checks only cls,
        // so an inherited method is not found even when it is public.
        return invoke(findMethod(cls, methodName, paramCls, false), object, params);
    }

    public static Object invokeStaticMethod(String className, ClassLoader loader, String methodName, Class[] paramCls, Object[] params) throws ReflectionException
    {
        Class<?> cls;
        try
        {
            // The class is initialised before the call, just as a direct static call would do.
            cls = Class.forName(className, true, loader);
        }
        catch (ClassNotFoundException e)
        {
            throw new ReflectionException("Class [" + className + "] not found", e);
        }
        return invoke(findMethod(cls, methodName, paramCls, true), null, params);
    }

    /**
     * Calls the first method of this name whose parameters accept the given argument types
     * (assignment compatible, not only equal), looking from the object's class up.
     */
    public static Object findAndInvokeMethod(Object object, String methodName, Class[] paramCls, Object[] params) throws ReflectionException
    {
        if (object == null)
        {
            throw new ReflectionException("Reflection target cannot be null");
        }
        // Walks only the class chain, starting at the object's runtime class, so a method of a
        // subclass is found before one of a superclass. Interface default methods that a class
        // does not override are not in getDeclaredMethods and are not found. Within one class,
        // getDeclaredMethods returns methods in no particular order, so the first compatible
        // overload it yields is the one called.
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass())
        {
            for (Method m : c.getDeclaredMethods())
            {
                if (m.getName().equals(methodName) && parametersAccept(m.getParameterTypes(), paramCls))
                {
                    // As in every other lookup here, getJava9Permission is called on the declaring
                    // class before setAccessible.
                    getJava9Permission(c);
                    m.setAccessible(true);
                    return invoke(m, object, params);
                }
            }
        }
        throw new ReflectionException("Method [" + methodName + "] of class [" + object.getClass().getName() + "] with param length "
                + (paramCls == null ? 0 : paramCls.length) + " does not exist.");
    }

    private static boolean parametersAccept(Class<?>[] declared, Class<?>[] given)
    {
        // A null given array counts as no arguments. Both sides are wrapped, so primitive and
        // wrapper types meet as wrappers. For example, a declared int with a given Integer.class
        // compares Integer with Integer and passes. A declared long with a given int compares Long
        // with Integer and fails, because widening is not applied.
        int n = given == null ? 0 : given.length;
        if (declared.length != n)
        {
            return false;
        }
        for (int i = 0; i < n; i++)
        {
            if (!wrap(declared[i]).isAssignableFrom(wrap(given[i])))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Calls a method without arguments, logging and swallowing any failure (then null).
     */
    public static Object call(ILogger log, Object object, String methodName)
    {
        try
        {
            // Only ReflectionException is caught. Any other runtime exception from the inherited
            // invokeMethod reaches the caller.
            return invokeMethod(object, stripParens(methodName), EMPTY_CLASS_ARRAY, EMPTY_OBJECT_ARRAY);
        }
        catch (ReflectionException e)
        {
            if (log != null && !e.isCached() && log.isDebugEnabled())
            {
                log.debug("Could not call " + methodName + " on " + (object == null ? "null" : object.getClass().getName()), e);
            }
            return null;
        }
    }

    public static Method getMethodFromClass(Class<?> cls, String methodName, Class[] paramCls) throws ReflectionException
    {
        return findMethod(cls, methodName, paramCls, true);
    }

    public static Method[] getMethodsFromClass(Class<?> cls) throws ReflectionException
    {
        try
        {
            // Unlike getPublicMethods, any failure here, even an Error raised while resolving the
            // types in method signatures, is wrapped and thrown.
            getJava9Permission(cls);
            return cls.getMethods();
        }
        catch (Throwable t)
        {
            throw new ReflectionException("Cannot list methods of class [" + cls.getName() + "]", t);
        }
    }

    /**
     * The public methods of the object's class; an empty array (logged) if they cannot be read.
     */
    public static Method[] getPublicMethods(Object object, ILogger log)
    {
        try
        {
            // getMethods includes inherited public methods and those declared by implemented
            // interfaces.
            return object.getClass().getMethods();
        }
        catch (Throwable t)
        {
            if (log != null)
            {
                log.warn("Cannot list methods of " + object.getClass().getName(), t);
            }
            return new Method[0];
        }
    }

    public static Method getDeclaredMethodWithSpecifiedClassLoader(String className, String methodName, Object loaderOf, Class<?>[] paramCls) throws ReflectionException
    {
        // loaderOf may be a ClassLoader or any object whose class's loader should be used. Null
        // means the bootstrap loader.
        ClassLoader loader = loaderOf == null ? null
                : loaderOf instanceof ClassLoader ? (ClassLoader) loaderOf : loaderOf.getClass().getClassLoader();
        try
        {
            // The class is loaded without running its initialiser, since only the Method object is
            // needed.
            return findMethod(Class.forName(className, false, loader), methodName, paramCls, true);
        }
        catch (ClassNotFoundException e)
        {
            throw new ReflectionException("Class [" + className + "] not found", e);
        }
    }

    public static void printAllMethods(Class<?> cls)
    {
        // The listing is built as one string so that it forms a single debug entry, one method per
        // line.
        StringBuilder sb = new StringBuilder("Methods of ").append(cls.getName()).append(':');
        for (Method m : cls.getMethods())
        {
            sb.append("\n  ").append(m);
        }
        logger.debug(sb.toString());
    }

    /**
     * Appends the class's superclasses, interfaces, fields and methods to sb, for diagnostics.
     */
    public static void printClassStructure(Class<?> cls, StringBuilder sb)
    {
        sb.append("class ").append(cls.getName());
        // Every superclass up to Object gets its own "extends" line, nearest first. The fields and
        // methods listed below are only those declared by cls itself.
        for (Class<?> c = cls.getSuperclass(); c != null; c = c.getSuperclass())
        {
            sb.append("\n  extends ").append(c.getName());
        }
        for (String i : getInterfacesForClass(cls))
        {
            sb.append("\n  implements ").append(i);
        }
        for (Field f : cls.getDeclaredFields())
        {
            sb.append("\n  field ").append(f);
        }
        for (Method m : cls.getDeclaredMethods())
        {
            sb.append("\n  method ").append(m);
        }
        sb.append('\n');
    }

    // ------------------------------------------------------------------ construction

    @SuppressWarnings("unchecked")
    public static <T> T newInstance(Class<T> cls) throws ReflectionException
    {
        // The cast is unchecked, but the instance comes from cls's own constructor, so it has type
        // T.
        return (T) newInstance(cls, EMPTY_CLASS_ARRAY, EMPTY_OBJECT_ARRAY);
    }

    public static Object newInstance(Class<?> cls, Class[] paramCls, Object[] params) throws ReflectionException
    {
        try
        {
            getJava9Permission(cls);
            // getDeclaredConstructor finds a constructor of any access, but only one declared by
            // cls with exactly these parameter types. Null arrays mean no arguments.
            Constructor<?> c = cls.getDeclaredConstructor(paramCls == null ? EMPTY_CLASS_ARRAY : paramCls);
            c.setAccessible(true);
            return c.newInstance(params == null ? EMPTY_OBJECT_ARRAY : params);
        }
        catch (InvocationTargetException e)
        {
            // A constructor that throws is reported with what it threw as the cause, not the
            // InvocationTargetException wrapper, in the same way as invoke.
            throw new ReflectionException("Constructor of class [" + cls.getName() + "] threw", e.getTargetException());
        }
        catch (Exception e)
        {
            // Every other failure ends here: an abstract class (InstantiationException), a missing
            // constructor, refused access or an argument mismatch.
            throw new ReflectionException("Cannot create an instance of class [" + cls.getName() + "]", e);
        }
    }

    /**
     * An instance made with the constructor taking one argument of the given type.
     */
    public static Object newInstance(Class<?> cls, Class[] paramCls, Object singleParam) throws ReflectionException
    {
        // singleParam is put into a one-element array even when it is null, so the one-argument
        // constructor receives null instead of the call being treated as having no arguments.
        return newInstance(cls, paramCls, new Object[]{singleParam});
    }

    /**
     * An instance of the named class made with its no-argument constructor, or null on any
     * failure.
     */
    public static Object newInstanceNullOnException(String className, ClassLoader loader)
    {
        try
        {
            // Throwable is caught, so a missing class, a failing static initialiser and a linkage
            // error all give null.
            return newInstance(Class.forName(className, true, loader), EMPTY_CLASS_ARRAY, EMPTY_OBJECT_ARRAY);
        }
        catch (Throwable t)
        {
            return null;
        }
    }

    public static Object defaultValue()
    {
        return null;
    }

    // ------------------------------------------------------------------ getter chains

    /**
     * Splits a getter chain at the dots outside parentheses; empty elements are dropped.
     */
    public static String[] parseGetterChainMethods(String getterChain)
    {
        List<String> parts = new ArrayList<String>();
        if (getterChain == null)
        {
            return new String[0];
        }
        StringBuilder cur = new StringBuilder();
        int depth = 0;
        // depth counts open parentheses. For example, "getMap().get(a.b).size" splits into
        // "getMap()", "get(a.b)" and "size", because the dot in "a.b" is at depth 1. A ')' with no
        // open '(' leaves depth at 0, and an unclosed '(' keeps the rest of the text in one
        // element.
        for (int i = 0; i < getterChain.length(); i++)
        {
            char c = getterChain.charAt(i);
            if (c == '(')
            {
                depth++;
            }
            else if (c == ')' && depth > 0)
            {
                depth--;
            }
            // Separator dots are dropped. Every other character, parentheses included, stays in
            // the current element.
            if (c == '.' && depth == 0)
            {
                addPart(parts, cur);
                cur.setLength(0);
            }
            else
            {
                cur.append(c);
            }
        }
        addPart(parts, cur);
        return parts.toArray(new String[parts.size()]);
    }

    private static void addPart(List<String> parts, StringBuilder cur)
    {
        // Trimming removes spaces around an element, so "a. b" gives "a" and "b". An empty
        // element, as in "a..b", is not added.
        String s = cur.toString().trim();
        if (s.length() > 0)
        {
            parts.add(s);
        }
    }

    /**
     * Follows the chain (see the class comment) from object; a null anywhere gives null, and so
     * does a failing step (logged at debug level).
     */
    public static Object invokeSimpleGetterRecursiveWithString(Object object, String getterChain)
    {
        try
        {
            // A null or empty chain parses to no elements, and followChain then returns object
            // itself.
            return followChain(object, parseGetterChainMethods(getterChain));
        }
        catch (ReflectionException e)
        {
            logChainFailure(object, getterChain, e);
            return null;
        }
    }

    private static void logChainFailure(Object object, String getterChain, Exception e)
    {
        // Only the message is logged, without the stack, and the string is built only when debug
        // is enabled.
        if (logger.isDebugEnabled())
        {
            logger.debug("Getter chain [" + getterChain + "] failed on "
                    + (object == null ? "null" : object.getClass().getName()) + ": " + e.getMessage());
        }
    }

    /**
     * As above; a failure marks errorCheck invalid with its message and gives null.
     */
    public static Object invokeSimpleGetterRecursiveWithString(Object object, String getterChain, DataGathererErrorCheck errorCheck)
    {
        try
        {
            return followChain(object, parseGetterChainMethods(getterChain));
        }
        catch (ReflectionException e)
        {
            if (errorCheck != null)
            {
                // The check is marked before null is returned, so callers can tell a failing chain
                // from one that really reached a null value.
                errorCheck.setValid(false);
                errorCheck.setErrorMessage(e.getMessage());
            }
            return null;
        }
    }

    /**
     * Follows a chain given element by element.
     */
    public static Object invokeSimpleGetterRecursive(Object object, String... getters) throws ReflectionException
    {
        return followChain(object, getters);
    }

    public static Object invokeSimpleGetterRecursive(Object object, List<String> getters) throws ReflectionException
    {
        // getters must not be null: a null list throws NullPointerException before any step runs.
        return followChain(object, getters.toArray(new String[getters.size()]));
    }

    /**
     * Follows a chain given element by element; null when a step fails (logged at debug level).
     */
    public static Object invokeSimpleGetterRecursiveWithStringParam(Object object, String[] getters)
    {
        try
        {
            return followChain(object, getters);
        }
        catch (ReflectionException e)
        {
            // Arrays.toString renders the elements as "[a, b]" for the log message.
            logChainFailure(object, java.util.Arrays.toString(getters), e);
            return null;
        }
    }

    public static Object invokeSimpleGetterRecursiveWithStringParam(Object object, String[] getters, DataGathererErrorCheck errorCheck)
    {
        try
        {
            return followChain(object, getters);
        }
        catch (ReflectionException e)
        {
            if (errorCheck != null)
            {
                errorCheck.setValid(false);
                errorCheck.setErrorMessage(e.getMessage());
            }
            return null;
        }
    }

    /**
     * Follows the chain; null on any failure, with nothing logged.
     */
    public static Object getSimpleGetterChainWithoutExceptionAndLogsRecursive(Object object, String getterChain)
    {
        try
        {
            // Throwable is caught, so a getter that throws an Error or any runtime exception also
            // gives null here.
            return followChain(object, parseGetterChainMethods(getterChain));
        }
        catch (Throwable t)
        {
            return null;
        }
    }

    /**
     * Follows a chain given as its elements (each one element as in the class comment; "this"
     * stays on the current object); null on any failure, with nothing logged.
     */
    public static Object getSimpleGetterChainWithoutExceptionAndLogsRecursive(Object object, String[] getterChain)
    {
        try
        {
            // Same quiet behaviour as the String overload, except that the elements are used as
            // given, without splitting at dots.
            return followChain(object, getterChain);
        }
        catch (Throwable t)
        {
            return null;
        }
    }

    /**
     * The value of the field (searched in the class and its superclasses), or null when the
     * object is null or the field cannot be read; failures are logged at debug level on log.
     */
    public static Object getField(ILogger log, Object object, String fieldName)
    {
        if (object == null)
        {
            return null;
        }
        try
        {
            // Superclasses are searched, so a private field of a parent class is found too.
            return getFieldWithoutReporting(object, fieldName, true);
        }
        catch (Throwable t)
        {
            // Falls back to the shared logger when no log is given.
            ILogger l = log != null ? log : logger;
            if (l.isDebugEnabled())
            {
                l.debug("Could not read field [" + fieldName + "] of " + object.getClass().getName() + ": " + t);
            }
            return null;
        }
    }

    /**
     * invokeMethod with the parameter types given by name: primitive names, or class names
     * loaded through the target object's class loader (then the context class loader).
     */
    public static Object invokeMethod(Object object, String methodName, String[] paramTypeNames, Object[] params) throws ReflectionException
    {
        if (object == null)
        {
            throw new ReflectionException("Reflection target cannot be null");
        }
        // Type names are resolved relative to the target's class, so the target's own library
        // types can be named.
        return invokeMethod(object, methodName, resolveTypeNames(object.getClass(), paramTypeNames), params);
    }

    /**
     * The classes of the type names, loaded relative to loaderOf.
     */
    public static Class[] resolveTypeNames(Class<?> loaderOf, String[] typeNames) throws ReflectionException
    {
        if (typeNames == null || typeNames.length == 0)
        {
            return EMPTY_CLASS_ARRAY;
        }
        Class[] out = new Class[typeNames.length];
        for (int i = 0; i < typeNames.length; i++)
        {
            String name = typeNames[i] == null ? "" : typeNames[i].trim();
            // Each name is tried in order: primitives and java.lang names, then the loader of
            // loaderOf, then the thread's context loader. The first non-null class wins. For
            // example, "int" gives int.class at once. "Integer" is not a known short name, so it
            // is tried as a class named exactly "Integer" in the default package, and it fails
            // unless such a class exists.
            Class<?> c = primitiveOrClass(name);
            if (c == null)
            {
                c = loadByName(name, loaderOf == null ? null : loaderOf.getClassLoader());
            }
            if (c == null)
            {
                c = loadByName(name, Thread.currentThread().getContextClassLoader());
            }
            if (c == null)
            {
                throw new ReflectionException("Parameter type not found: " + name);
            }
            out[i] = c;
        }
        return out;
    }

    private static Class<?> loadByName(String name, ClassLoader loader)
    {
        try
        {
            // The class is loaded without being initialised. Any failure, a linkage error
            // included, becomes null so that the caller can try the next loader.
            return Class.forName(name, false, loader);
        }
        catch (Throwable t)
        {
            return null;
        }
    }

    /**
     * True when superClass is a proper superclass of cls (at any depth); compares by identity, so
     * a class of the same name from another loader does not count.
     */
    public static boolean extendsFromClass(Class cls, Class superClass)
    {
        if (cls == null || superClass == null)
        {
            return false;
        }
        // Starts from the superclass, so cls itself never counts.
        for (Class<?> c = cls.getSuperclass(); c != null; c = c.getSuperclass())
        {
            if (c == superClass)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * getAnnotationElement on the object's own class (superclasses are not searched).
     */
    public static Object getAnnotationElement(Object object, Set<String> annotationNames, String elementName) throws ReflectionException
    {
        if (object == null)
        {
            throw new ReflectionException("Reflection target cannot be null");
        }
        return getAnnotationElement((AnnotatedElement) object.getClass(), annotationNames, elementName);
    }

    /**
     * Follows the chain quietly: null on a failing step, with nothing logged (for objects that
     * often do not have the chain).
     */
    public static Object getSimpleGetterChainWithoutLogsRecursive(Object object, String getterChain)
    {
        try
        {
            // Only ReflectionException is caught. Unlike
            // getSimpleGetterChainWithoutExceptionAndLogsRecursive, other exceptions thrown by a
            // getter reach the caller.
            return followChain(object, parseGetterChainMethods(getterChain));
        }
        catch (ReflectionException e)
        {
            return null;
        }
    }

    /**
     * The parameter types of an operation written "name(arg,arg,...)", the arguments starting
     * after braceIndex: "type:value" names the type (a primitive or class name), otherwise it is
     * inferred: true/false is boolean, an integer is int (long when it does not fit in an int), a
     * decimal number is double, anything else is a String (quotes around it are dropped).
     */
    public static Class[] getParamClassList(String operation, int braceIndex)
    {
        // For example, "find(42, 'x', long:5)" with braceIndex at the '(' gives int, String and
        // long. getParamObjectList parses the same text in the same way, so the types and values
        // line up by index.
        String[] args = operationArgs(operation, braceIndex);
        Class[] out = new Class[args.length];
        for (int i = 0; i < args.length; i++)
        {
            out[i] = (Class) typedArg(args[i])[0];
        }
        return out;
    }

    /**
     * The argument values matching getParamClassList.
     */
    public static Object[] getParamObjectList(String operation, int braceIndex)
    {
        String[] args = operationArgs(operation, braceIndex);
        Object[] out = new Object[args.length];
        for (int i = 0; i < args.length; i++)
        {
            out[i] = typedArg(args[i])[1];
        }
        return out;
    }

    private static String[] operationArgs(String operation, int braceIndex)
    {
        // The last ')' ends the argument text; without one, the text runs to the end. The text is
        // split at every comma, with no regard for quotes, and the quotes stay on until typedArg
        // removes them.
        int close = operation.lastIndexOf(')');
        String inner = operation.substring(braceIndex + 1, close > braceIndex ? close : operation.length()).trim();
        if (inner.length() == 0)
        {
            return new String[0];
        }
        String[] args = inner.split(",");
        for (int i = 0; i < args.length; i++)
        {
            args[i] = args[i].trim();
        }
        return args;
    }

    /** {type, value} of one literal argument. */
    static Object[] typedArg(String arg)
    {
        // colon > 0, so a leading ':' is not read as a type prefix. An unknown prefix or a value
        // that does not convert lets the whole text, colon included, fall through to inference.
        // For example, "int:abc" fails Integer.valueOf and ends as the String "int:abc".
        int colon = arg.indexOf(':');
        if (colon > 0)
        {
            // primitiveOrClass knows only primitives, String and java.lang names, so a prefix like
            // "java.util.Date" is not a type here.
            Class<?> type = primitiveOrClass(arg.substring(0, colon).trim());
            if (type != null)
            {
                Object[] v = convertArgs(new Class<?>[]{type}, new String[]{unquote(arg.substring(colon + 1).trim())});
                if (v != null)
                {
                    return new Object[]{type, v[0]};
                }
            }
        }
        if ("true".equalsIgnoreCase(arg) || "false".equalsIgnoreCase(arg))
        {
            return new Object[]{boolean.class, Boolean.valueOf(arg)};
        }
        try
        {
            // For example, "42" gives int 42, and "3000000000" exceeds Integer.MAX_VALUE and gives
            // long. A number beyond long's range fails to parse, has no dot for the decimal
            // pattern, and ends as a String.
            long l = Long.parseLong(arg);
            if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE)
            {
                return new Object[]{int.class, Integer.valueOf((int) l)};
            }
            return new Object[]{long.class, Long.valueOf(l)};
        }
        catch (NumberFormatException e)
        {
            // not an integer
        }
        // The pattern needs a dot followed by digits. "1.5", ".5" and "-2.0e3" match, while "5."
        // and "1e3" do not and become Strings.
        if (arg.matches("[-+]?[0-9]*\\.[0-9]+([eE][-+]?[0-9]+)?"))
        {
            return new Object[]{double.class, Double.valueOf(arg)};
        }
        return new Object[]{String.class, unquote(arg)};
    }

    private static String unquote(String s)
    {
        // One matching pair of quotes is removed from both ends. For example, "'a'" gives a, while
        // "'a" and "'a\"" stay as they are.
        if (s.length() >= 2 && ((s.startsWith("\"") && s.endsWith("\"")) || (s.startsWith("'") && s.endsWith("'"))))
        {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }

    private static Class<?> primitiveOrClass(String name)
    {
        if ("int".equals(name)) return int.class;
        if ("long".equals(name)) return long.class;
        if ("boolean".equals(name)) return boolean.class;
        if ("short".equals(name)) return short.class;
        if ("byte".equals(name)) return byte.class;
        if ("double".equals(name)) return double.class;
        if ("float".equals(name)) return float.class;
        if ("char".equals(name)) return char.class;
        // Bare "String" is accepted as a short name. Other java.lang types need their full name
        // and are loaded through this class's own loader, so "Integer" alone gives null.
        if ("String".equals(name) || "java.lang.String".equals(name)) return String.class;
        if (name.startsWith("java.lang."))
        {
            try
            {
                return Class.forName(name);
            }
            catch (ClassNotFoundException e)
            {
                return null;
            }
        }
        return null;
    }

    /**
     * One element of a chain (see the class comment) applied to object.
     */
    public static Object getMethodOrField(Object object, String element) throws ReflectionException
    {
        // Applies a single element; the object must not be null, or ReflectionException is thrown.
        return applyElement(object, element);
    }

    private static Object followChain(Object object, String[] elements) throws ReflectionException
    {
        // A null elements array returns object unchanged, even when object is null.
        Object current = object;
        if (elements == null)
        {
            return current;
        }
        for (String element : elements)
        {
            // The test runs before each element, so a chain that reaches null stops and gives null
            // instead of throwing. A null start object with at least one element also gives null.
            if (current == null)
            {
                return null;
            }
            // Blank and "this" elements leave current as it is, so the chain "this.getName()"
            // gives the same result as "getName()".
            if (element == null || element.trim().length() == 0 || "this".equals(element.trim()))
            {
                continue;
            }
            current = applyElement(current, element.trim());
        }
        return current;
    }

    private static Object applyElement(Object object, String element) throws ReflectionException
    {
        if (object == null)
        {
            throw new ReflectionException("Reflection target cannot be null");
        }
        int open = element.indexOf('(');
        if (open < 0)
        {
            // A bare name prefers a no-argument method over a field of the same name; only when no
            // such method exists is the field read.
            Method m = findNoArgMethod(object.getClass(), element);
            if (m != null)
            {
                return invoke(m, object, EMPTY_OBJECT_ARRAY);
            }
            return getFieldWithoutReporting(object, element, true);
        }
        String name = element.substring(0, open).trim();
        int close = element.lastIndexOf(')');
        // This is the text between '(' and the last ')'. "get()" and "get( )" both give empty text
        // and take the no-argument path.
        String argText = element.substring(open + 1, close > open ? close : element.length()).trim();
        if (argText.length() == 0)
        {
            return invokeMethod(object, name, EMPTY_CLASS_ARRAY, EMPTY_OBJECT_ARRAY);
        }
        String[] args = splitArgs(argText);
        // Overloads are tried class by class from the runtime class up, public methods then
        // declared ones, and the first whose parameter count matches and whose parameters all
        // accept the literal text wins. For example, "get(0)" on a list finds get(int) and passes
        // Integer 0. "put(k,1)" on a map reaches put(Object,Object) and passes the Strings "k" and
        // "1".
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass())
        {
            for (Method m : c.isInterface() ? c.getMethods() : concat(c.getMethods(), c.getDeclaredMethods()))
            {
                if (!m.getName().equals(name) || m.getParameterTypes().length != args.length)
                {
                    continue;
                }
                Object[] converted = convertArgs(m.getParameterTypes(), args);
                if (converted != null)
                {
                    // Declared methods may be private or in a non-public class, so access is
                    // opened before the call.
                    getJava9Permission(m.getDeclaringClass());
                    m.setAccessible(true);
                    return invoke(m, object, converted);
                }
            }
        }
        throw new ReflectionException("Method [" + name + "] of class [" + object.getClass().getName() + "] with param length "
                + args.length + " does not exist.");
    }

    private static Method[] concat(Method[] a, Method[] b)
    {
        Method[] r = new Method[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static String[] splitArgs(String argText)
    {
        // Unlike operationArgs, quotes are removed during the split. String.split drops trailing
        // empty parts, so "f(1,)" passes one argument.
        String[] raw = argText.split(",");
        for (int i = 0; i < raw.length; i++)
        {
            String s = raw[i].trim();
            if (s.length() >= 2 && ((s.startsWith("\"") && s.endsWith("\"")) || (s.startsWith("'") && s.endsWith("'"))))
            {
                s = s.substring(1, s.length() - 1);
            }
            raw[i] = s;
        }
        return raw;
    }

    /**
     * The literal arguments converted to the parameter types, or null if one does not convert.
     */
    static Object[] convertArgs(Class<?>[] types, String[] args)
    {
        Object[] out = new Object[args.length];
        for (int i = 0; i < args.length; i++)
        {
            // Wrapping sends primitive and wrapper parameters down the same branch. String, Object
            // and CharSequence parameters get the text unchanged. Any type not listed, or a char
            // parameter given more than one character, makes the whole conversion return null, so
            // the caller moves on to the next overload.
            Class<?> t = wrap(types[i]);
            String a = args[i];
            try
            {
                if (t == String.class || t == Object.class || t == CharSequence.class)
                {
                    out[i] = a;
                }
                else if (t == Integer.class)
                {
                    out[i] = Integer.valueOf(a);
                }
                else if (t == Long.class)
                {
                    out[i] = Long.valueOf(a);
                }
                else if (t == Boolean.class)
                {
                    // Boolean.valueOf would turn any other text into false, so this test makes
                    // "yes" a failed conversion instead.
                    if (!"true".equalsIgnoreCase(a) && !"false".equalsIgnoreCase(a))
                    {
                        return null;
                    }
                    out[i] = Boolean.valueOf(a);
                }
                else if (t == Short.class)
                {
                    out[i] = Short.valueOf(a);
                }
                else if (t == Byte.class)
                {
                    out[i] = Byte.valueOf(a);
                }
                else if (t == Double.class)
                {
                    out[i] = Double.valueOf(a);
                }
                else if (t == Float.class)
                {
                    out[i] = Float.valueOf(a);
                }
                else if (t == Character.class && a.length() == 1)
                {
                    out[i] = Character.valueOf(a.charAt(0));
                }
                else
                {
                    return null;
                }
            }
            catch (NumberFormatException e)
            {
                // Text that does not parse, such as "x" for an int or "300" for a byte, rejects
                // this method instead of throwing.
                return null;
            }
        }
        return out;
    }

    static Class<?> wrap(Class<?> t)
    {
        // Null and non-primitive types come back unchanged. void is the only primitive left after
        // the eight checks below, and it maps to Void.
        if (t == null || !t.isPrimitive())
        {
            return t;
        }
        if (t == int.class) return Integer.class;
        if (t == long.class) return Long.class;
        if (t == boolean.class) return Boolean.class;
        if (t == short.class) return Short.class;
        if (t == byte.class) return Byte.class;
        if (t == double.class) return Double.class;
        if (t == float.class) return Float.class;
        if (t == char.class) return Character.class;
        return Void.class;
    }

    private static String stripParens(String name)
    {
        // Only one trailing "()" is removed; a name with arguments such as "get(1)" is left as it
        // is.
        return name != null && name.endsWith("()") ? name.substring(0, name.length() - 2) : name;
    }

    private static Method findNoArgMethod(Class<?> cls, String name)
    {
        try
        {
            // getMethod finds public methods, inherited and interface ones included. Making such a
            // method accessible lets a public method declared in a non-public class be called. If
            // setAccessible is refused, the method is still returned.
            Method found = cls.getMethod(name);
            try
            {
                getJava9Permission(found.getDeclaringClass());
                found.setAccessible(true);
            }
            catch (RuntimeException refused)
            {
                // setAccessible refused: the call reports any access error
            }
            return found;
        }
        catch (NoSuchMethodException e)
        {
            // Non-public methods are searched only when no public method exists, class by class
            // from cls upward, so a subclass's private getter wins over a superclass's. A refused
            // setAccessible here reaches the caller.
            for (Class<?> c = cls; c != null; c = c.getSuperclass())
            {
                try
                {
                    Method m = c.getDeclaredMethod(name);
                    getJava9Permission(c);
                    m.setAccessible(true);
                    return m;
                }
                catch (NoSuchMethodException ignored)
                {
                    // try the superclass
                }
            }
            // null tells applyElement to read a field instead.
            return null;
        }
    }

    /**
     * The method of this name and parameter types: public ones first (inherited included), then
     * declared ones of cls, and of its superclasses when searchSuperClasses.
     */
    private static Method findMethod(Class<?> cls, String methodName, Class[] paramCls, boolean searchSuperClasses) throws ReflectionException
    {
        if (cls == null)
        {
            throw new ReflectionException("Class cannot be null");
        }
        // Null paramCls means a method without parameters.
        Class[] types = paramCls == null ? EMPTY_CLASS_ARRAY : paramCls;
        if (searchSuperClasses)
        {
            try
            {
                // getMethod needs exact parameter types and finds public methods, inherited and
                // interface ones included.
                Method m = cls.getMethod(methodName, types);
                getJava9Permission(m.getDeclaringClass());
                m.setAccessible(true);
                return m;
            }
            catch (NoSuchMethodException e)
            {
                // look at the declared ones
            }
            catch (RuntimeException e)
            {
                // setAccessible refused: look at the declared ones
            }
        }
        // The update expression ends the loop after cls when superclasses are not searched.
        // getDeclaredMethod finds methods of any access level, but only on the class that declares
        // them.
        for (Class<?> c = cls; c != null; c = searchSuperClasses ? c.getSuperclass() : null)
        {
            try
            {
                Method m = c.getDeclaredMethod(methodName, types);
                getJava9Permission(c);
                m.setAccessible(true);
                return m;
            }
            catch (NoSuchMethodException e)
            {
                // try the superclass
            }
            catch (RuntimeException e)
            {
                // Unlike the public lookup, a refused setAccessible is an error here, because no
                // further fallback follows.
                throw new ReflectionException("Error accessing method [" + methodName + "] of class [" + c.getName() + "]", e);
            }
        }
        throw new ReflectionException("Method [" + methodName + "] of class [" + cls.getName() + "] with param length "
                + types.length + " does not exist.");
    }

    private static Object invoke(Method m, Object object, Object[] params) throws ReflectionException
    {
        try
        {
            // The receiver is dropped for static methods, so callers may pass a Class or any
            // object. Null params mean no arguments.
            return m.invoke(Modifier.isStatic(m.getModifiers()) ? null : object, params == null ? EMPTY_OBJECT_ARRAY : params);
        }
        catch (InvocationTargetException e)
        {
            // The cause is what the called method threw, unwrapped from InvocationTargetException.
            throw new ReflectionException("Error invoking Method [" + m.getName() + "] of class [" + m.getDeclaringClass().getName() + "] ",
                    e.getTargetException());
        }
        catch (Exception e)
        {
            // An argument count or type mismatch (IllegalArgumentException), a receiver of the
            // wrong class and refused access all end here.
            throw new ReflectionException("Error accessing method [" + m.getName() + "] of class [" + m.getDeclaringClass().getName() + "]", e);
        }
    }

    // ------------------------------------------------------------------ kinds of classes

    public static boolean isCollection(Object object)
    {
        // Only java.util.Collection counts: maps, arrays and null give false.
        return object instanceof Collection;
    }
}
