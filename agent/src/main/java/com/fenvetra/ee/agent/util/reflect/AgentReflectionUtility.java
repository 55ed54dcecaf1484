/*
 * Looks up fields and methods by name, makes them accessible, and reads field values or invokes
 * methods, caching every lookup per class. Before each lookup or setAccessible call,
 * getJava9Permission asks Java9ModuleStaticDelegate for module access to the class involved. A
 * lookup that fails is cached as the sentinel member noSuchField or noSuchMethod, so later calls
 * for that name throw one shared, pre-built exception without reflecting again. Type checks
 * (superclass, interface and annotation tests) compare fully qualified names, either exactly or
 * through a StringMatchBoot matcher, and use their own per-class caches. flushCaches empties every
 * cache.
 */
package com.fenvetra.ee.agent.util.reflect;

import com.fenvetra.ee.agent.appagent.kernel.boot.Java9ModuleStaticDelegate;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentReferenceHashMapBuilder;
import com.fenvetra.ee.agent.util.io.Console;
import com.fenvetra.ee.util.collections.AdaptableConcurrentHashMap;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.logging.SysOutLogger;
import com.fenvetra.ee.util.reflect.MethodCacheEntry;

import java.lang.annotation.Annotation;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

public class AgentReflectionUtility extends Types {

    /**
     * Used only for the debug message when static initialisation fails and for trace messages when
     * a cached miss is thrown.
     */
    protected static volatile ILogger logger = new SysOutLogger("com.fenvetra.ReflectionUtility", Console.out());

    /**
     * Sentinel stored as a method-cache value to mark a failed lookup; lookups compare it by
     * identity (==), so it must never be a method that callers could really ask for.
     */
    protected static Method noSuchMethod = null;
    /**
     * Sentinel stored as a field-cache value to mark a failed lookup; it is compared by identity,
     * like noSuchMethod.
     */
    protected static Field noSuchField = null;
    /**
     * Exists only so the static initialiser can find it reflectively and use it as the noSuchField
     * sentinel.
     */
    private static int dummyField = 0;

    public static final int REFLECTION_CACHE_UPPER_LIMIT = 2000;
    public static final String REFLECTION_CACHE_LIMIT_PROPERTY = "reflection-cache-limit";

    /**
     * One shared instance of each is thrown for every cached miss, so a single exception object
     * reaches many callers and threads.
     */
    protected static ReflectionException cachedNoSuchFieldException;
    protected static ReflectionException cachedNoSuchMethodException;

    /**
     * Exists only so the static initialiser can find it reflectively and use it as the
     * noSuchMethod sentinel.
     */
    private static void dummyMethod() {
    }

    public static String getName(Class aClass) {
        return aClass.getName();
    }

    public static String getClassName(Class<?> aClass) {
        return aClass.getName();
    }

    public static ClassLoader getClassLoader(Object obj) {
        return obj.getClass().getClassLoader();
    }

    static {
        // Resolves the two sentinels from this class's own private members; any failure becomes an
        // IllegalStateException, which makes initialisation of the whole class fail.
        try {
            dummyMethod();
            noSuchMethod = AgentReflectionUtility.class.getDeclaredMethod("dummyMethod");
            noSuchField = AgentReflectionUtility.class.getDeclaredField("dummyField");
            if ((noSuchField == null) || (noSuchMethod == null)) {
                throw new IllegalStateException("static variables could not be initialized");
            }
        } catch (Exception e) {
            logger.debug("Cannot initialize AgentReflectionUtility", e);
            throw new IllegalStateException(e);
        }
        // The shared exceptions are built only after both sentinels resolved, since a failure
        // above aborts the initialiser.
        cachedNoSuchFieldException = new ReflectionException("cached - no such field", true);
        cachedNoSuchMethodException = new ReflectionException("cached - no such method", true);
    }


    /**
     * Class keys are weak and list values strong; each list holds weak references to the
     * annotations, and a stored empty list records that the class has none. Declared and all
     * annotations need separate maps because the same class gives different results for each.
     */
    protected static final AdaptableConcurrentHashMap<Class<?>, List<WeakReference<Annotation>>> mapOfDeclaredClassAnnotations =
            new AdaptableConcurrentHashMap<Class<?>, List<WeakReference<Annotation>>>(AdaptableConcurrentHashMap.ReferenceType.WEAK, AdaptableConcurrentHashMap.ReferenceType.STRONG);
    protected static final AdaptableConcurrentHashMap<Class<?>, List<WeakReference<Annotation>>> mapOfClassAnnotations =
            new AdaptableConcurrentHashMap<Class<?>, List<WeakReference<Annotation>>>(AdaptableConcurrentHashMap.ReferenceType.WEAK, AdaptableConcurrentHashMap.ReferenceType.STRONG);
    /**
     * Caches the interface-name array per class, so the hierarchy is walked only once for each
     * class.
     */
    protected static AdaptableConcurrentHashMap<Class, String[]> clazzToAllInterfaces = new AdaptableConcurrentHashMap<Class, String[]>();
    /**
     * Keyed by Class identity; each per-class map sends a field name to its Field, or to
     * noSuchField after a failure.
     */
    protected static ConcurrentMap<Class, ConcurrentMap<String, Field>> fieldCache = new AdaptableConcurrentHashMap<Class, ConcurrentMap<String, Field>>(AdaptableConcurrentHashMap.Option.IDENTITY_COMPARISONS);
    /**
     * Keyed by Class identity; each per-class map sends a MethodCacheEntry (name plus parameter
     * type names) to its Method, or to noSuchMethod after a failure.
     */
    protected static ConcurrentMap<Class, ConcurrentMap<MethodCacheEntry, Method>> methodCache = new AdaptableConcurrentHashMap<Class, ConcurrentMap<MethodCacheEntry, Method>>(AdaptableConcurrentHashMap.Option.IDENTITY_COMPARISONS);

    /**
     * Returns the accessible Field itself, not a field value, and it neither reads nor fills
     * fieldCache.
     */
    public static Object getFieldFromSpecifiedClassWithoutReporting(Class cls, String fieldName, boolean scanSuperClass) throws ReflectionException {
        try {
            return getDeclaredField(cls, fieldName, scanSuperClass);
        } catch (NoSuchFieldException e) {
            throw new ReflectionException("Field [" + fieldName + "] of class [" + cls.getName() + "] does not exist in class hierarchy", e);
        }
    }

    /**
     * With scanSuperClass, walks from cls up through its superclasses and stops at the first class
     * that declares the name, so a subclass field hides a superclass field of the same name: if B
     * extends A and both declare x, B's x is returned. If no class declares it, a message-less
     * NoSuchFieldException is thrown. Without scanSuperClass only cls itself is searched. Runtime
     * exceptions from setAccessible propagate to the caller.
     */
    public static Field getDeclaredField(Class cls, String fieldName, boolean scanSuperClass) throws NoSuchFieldException {
        Field field = null;
        if (scanSuperClass) {
            // scan class hierarchy
            while (cls != null) {
                try {
                    getJava9Permission(cls);
                    field = cls.getDeclaredField(fieldName);
                    if (field != null) {
                        break;
                    }
                } catch (NoSuchFieldException e) {

                    // field might exist in super-classes ...
                }
                cls = cls.getSuperclass();
            }
            if (field == null) {

                // not found in class hierarchy ...
                throw new NoSuchFieldException();
            } else {

                // make sure we get the permission from declaring class
                getJava9Permission(field.getDeclaringClass());
            }
            field.setAccessible(true);
        } else {
            field = cls.getDeclaredField(fieldName);
            getJava9Permission(cls);
            field.setAccessible(true);
        }
        return field;
    }

    protected static List<Annotation> getDeclaredAnnotationsForClass(Class cls) {
        return getAnnotationsForClass(cls, AnnotationType.DECLARED_ANNOTATIONS, mapOfDeclaredClassAnnotations);
    }

    /**
     * On the first call for a class, the annotations are read reflectively, returned as a
     * fixed-size Arrays.asList view and stored as weak references. Later calls rebuild a strong
     * list from the references that are still alive, so a later result can be shorter than the
     * first if annotations were collected. The get-then-put is not atomic, so two threads may both
     * compute a list; the last put wins and both lists hold the same content.
     */
    protected static List<Annotation> getAnnotationsForClass(Class cls, AnnotationType annotationType, Map<Class<?>, List<WeakReference<Annotation>>> mapOfClassAnnotations) {
        List<WeakReference<Annotation>> weakRefToAnnotationsList = mapOfClassAnnotations.get(cls);
        List<Annotation> returnList;
        if (weakRefToAnnotationsList == null) {
            // Not in the map. retrieve from physical class annotations
            Annotation[] annotations = (annotationType == AnnotationType.ALL_ANNOTATIONS) ? cls.getAnnotations() : cls.getDeclaredAnnotations();
            if (annotations.length > 0) {
                returnList = Arrays.asList(annotations);
                // fill map
                weakRefToAnnotationsList = new LinkedList<WeakReference<Annotation>>();
                for (Annotation nextAnnotation : annotations) {
                    weakRefToAnnotationsList.add(new WeakReference<Annotation>(nextAnnotation));
                }
                mapOfClassAnnotations.put(cls, weakRefToAnnotationsList);
            } else {
                // neither map nor physical class have annotations
                returnList = Collections.emptyList();
                //  store empty list in the map to signal that class has no annotations
                mapOfClassAnnotations.put(cls, Collections.<WeakReference<Annotation>>emptyList());
            }
        } else if (weakRefToAnnotationsList.size() > 0) {
            returnList = convertToStrongReferenceList(weakRefToAnnotationsList);
        } else {
            // empty list (signals class with no annotations)
            returnList = Collections.emptyList();
        }
        return returnList;
    }

    /**
     * Keeps the original order and silently skips references whose annotation has been cleared.
     */
    private static <E> List<E> convertToStrongReferenceList(List<WeakReference<E>> weakReferenceList) {
        List<E> returnList = new LinkedList<E>();
        for (Iterator<WeakReference<E>> iter = weakReferenceList.iterator(); iter.hasNext(); ) {
            WeakReference<E> refToObject = iter.next();
            E obj = refToObject.get();
            if (obj != null) {
                returnList.add(obj);
            }
        }
        return returnList;
    }

    /**
     * Considers only annotations declared on cls itself and matches the fully qualified name of
     * each annotation type.
     */
    public static boolean hasDirectAnnotation(Class cls, StringMatchBoot annotationNameData) {
        List<Annotation> annos = getDirectAnnotations(cls);
        for (Annotation annotation : annos) {
            if (annotationNameData.matchString(annotation.annotationType().getName())) {
                return true;
            }
        }
        return false;
    }

    protected static List<Annotation> getDirectAnnotations(Class cls) {
        List<Annotation> annotations = getDeclaredAnnotationsForClass(cls);
        return annotations;
    }

    /**
     * Checks all annotations of cls, then recurses into its superclass, and returns false once
     * Object is reached. Example: for C extends B extends Object, C is checked, then B, then the
     * call on Object returns false.
     */
    public static boolean hasAnnotation(Class cls, StringMatchBoot annotationCls) {
        if (isObjectClass(cls)) {
            return false;
        }

        List<Annotation> annotations = getAllAnnotationsForClass(cls);
        for (Annotation annotation : annotations) {
            if (annotationCls.matchString(annotation.annotationType().getName())) {
                return true;
            }
        }

        return hasAnnotation(cls.getSuperclass(), annotationCls);
    }

    protected static boolean isObjectClass(Class clazz) {
        return clazz == Object.class;
    }

    static List<Annotation> getAllAnnotationsForClass(Class cls) {
        return getAnnotationsForClass(cls, AnnotationType.ALL_ANNOTATIONS, mapOfClassAnnotations);
    }

    /**
     * Tests only the superclasses, never cls itself, and Object's name is tested too. Example: for
     * ArrayList the matcher sees AbstractList, then AbstractCollection, then java.lang.Object, and
     * the call on Object returns false.
     */
    public static boolean extendsFromClass(Class cls, StringMatchBoot superClassMatchData) {
        if (cls.getName().equals("java.lang.Object")) {
            return false;
        }
        Class superClass = cls.getSuperclass();
        if (superClass == null) {
            return false;
        }
        if (superClassMatchData.matchString(superClass.getName())) {
            return true;
        }
        return extendsFromClass(cls.getSuperclass(), superClassMatchData);
    }

    /**
     * Uses the cached name list, which includes super-interfaces and the interfaces of
     * superclasses, not only those written on cls.
     */
    public static boolean implementsInterface(Class cls, StringMatchBoot matchIntfData) {
        String[] strings = getInterfacesForClass(cls);
        for (int i = 0; i < strings.length; i++) {
            if (matchIntfData.matchString(strings[i])) {
                return true;
            }
        }
        return false;
    }

    public static boolean implementsInterface(Class cls, String matchIntf) {
        String[] interfacesForClass = getInterfacesForClass(cls);
        for (int i = 0; i < interfacesForClass.length; i++) {
            if (interfacesForClass[i].equals(matchIntf)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every test is by name, so classes with the same name from different class loaders count as a
     * match. The order of checks is the class's own name, then all its interfaces, then its
     * superclasses.
     */
    public static boolean equalsOrIsAssignableFrom(Class cls, String className) {
        if (cls.getName().equals(className)) {
            return true;
        }
        if (implementsInterface(cls, className)) {
            return true;
        }
        if (extendsFromClass(cls, className)) {
            return true;
        }
        return false;
    }

    /**
     * Returns an array of fully qualified names of the interfaces implemented by a class
     *
     * @param clazz the class that implements the Interfaces
     * @return String[] array of fully qualified names of the interfaces implemented by a class
     */
    public static String[] getInterfacesForClass(Class clazz) {
        // The cached array is the same object on every call, so callers must not modify it. The
        // LinkedHashSet removes duplicates and keeps the order in which the names were first
        // found, depth first. For an interface argument, the interface itself is not in the
        // result, only the interfaces it extends.
        String[] strings = clazzToAllInterfaces.get(clazz);
        if (strings == null) {
            LinkedHashSet<String> intfNames = new LinkedHashSet<String>();
            if (clazz.isInterface()) {
                getInterfacesThatExtendsThisInterface(clazz, intfNames);
            } else {
                getInterfacesImplementedByThisClass(clazz, intfNames);
            }
            strings = intfNames.toArray(new String[intfNames.size()]);
            clazzToAllInterfaces.put(clazz, strings);
        }
        return strings;
    }

    /**
     * Recursion is depth first; an interface reached twice in a diamond is walked again, but the
     * set keeps its name only once.
     */
    protected static void getInterfacesThatExtendsThisInterface(Class intfClass, LinkedHashSet<String> intfClasseNames) {
        Class[] intfs = intfClass.getInterfaces();
        for (int j = 0; j < intfs.length; j++) {
            Class myIntf = intfs[j];
            intfClasseNames.add(myIntf.getName());
            getInterfacesThatExtendsThisInterface(myIntf, intfClasseNames);
        }
    }

    /**
     * The loop stops when a class has no superclass, so Object itself is never visited; every
     * class below it, and all their super-interfaces, are added.
     */
    private static void getInterfacesImplementedByThisClass(Class clazz, LinkedHashSet<String> intfClasseNames) {
        Class cls = clazz;
        while (cls.getSuperclass() != null) {
            Class[] interfaces = cls.getInterfaces();
            for (int i = 0; i < interfaces.length; i++) {
                intfClasseNames.add(interfaces[i].getName());
                getInterfacesThatExtendsThisInterface(interfaces[i], intfClasseNames);
            }
            cls = cls.getSuperclass();
        }
    }

    public static boolean isAssignableFrom(Class targetClass, Class srcClass) {
        return targetClass.isAssignableFrom(srcClass);
    }

    /**
     * Searches the runtime class of object, so a null object fails before any lookup.
     */
    public static Object getFieldWithoutReporting(Object object, String fieldName, boolean scanSuperClass) throws ReflectionException {
        return getFieldFromSpecifiedClassWithoutReporting(object.getClass(), object, fieldName, scanSuperClass);
    }


    /**
     * The cache key is only the field name; scanSuperClass is not part of it. Example: a first
     * call with scanSuperClass false for an inherited field fails and caches noSuchField, and a
     * later call with true then throws the cached exception without scanning. Every failure branch
     * caches the sentinel, so the name stays failed for this class until flushCaches.
     */
    public static Object getFieldFromSpecifiedClassWithoutReporting(Class cls, Object object, String fieldName, boolean scanSuperClass) throws ReflectionException {
        ConcurrentMap<String, Field> fieldMap = fieldCache.get(cls);
        if (fieldMap == null) {

            // init cache
            fieldCache.putIfAbsent(cls, new BoundedConcurrentReferenceHashMapBuilder().withUpperLimit(REFLECTION_CACHE_UPPER_LIMIT).withPolicy(BoundsPolicy.SILENT_FAIL_BOUND_EXCEEDED).withServiceName("TransactionMonitoringService").withPropertyName(REFLECTION_CACHE_LIMIT_PROPERTY).build());
            fieldMap = fieldCache.get(cls);
        }
        Field field = fieldMap.get(fieldName);
        if (field == noSuchField) {

            // return cached exception
            if (logger.isTraceEnabled()) {
                logger.trace("Field [" + fieldName + "] of class [" + cls.getName() + "] does not exist in class hierarchy");
            }
            throw cachedNoSuchFieldException;
        }
        try {
            // Two threads may resolve the same field at once; putIfAbsent keeps the first one
            // cached and returns it to the later thread.
            if (field == null) {
                field = getDeclaredField(cls, fieldName, scanSuperClass);

                // another thread may have cached a field in the meantime
                Field fieldFromMap = fieldMap.putIfAbsent(fieldName, field);
                if (fieldFromMap != null) {

                    // use the already cached field and drop this one
                    field = fieldFromMap;
                }
            }
            // For a static field the object argument is ignored; for an instance field the object
            // must be an instance of the field's declaring class.
            return field.get(object);
        } catch (NoSuchFieldException e) {

            // cache the "no-such-field" state
            if (scanSuperClass) {
                fieldMap.putIfAbsent(fieldName, noSuchField);
                throw new ReflectionException("Field [" + fieldName + "] of class [" + cls.getName() + "] does not exist in class hierarchy", e);
            }

            fieldMap.putIfAbsent(fieldName, noSuchField);
            throw new ReflectionException("Field [" + fieldName + "] of class [" + cls.getName() + "] does not exist", e);
        } catch (IllegalAccessException e) {

            // cache the inaccessible state
            fieldMap.putIfAbsent(fieldName, noSuchField);
            throw new ReflectionException("Error accessing field [" + fieldName + "] of class [" + cls.getName() + "]", e);
        } catch (IllegalArgumentException e) {

            // the field cannot be used to get the object value, e.g. due to differing class loaders
            String classLoaderMessage = "";
            // The message names both class loaders because a same-named class from another loader
            // is a common cause of this failure.
            if ((field != null) && (object != null)) {
                classLoaderMessage = "Field CL " + field.getDeclaringClass().getClassLoader() + ", object  CL " + object.getClass().getClassLoader();
            }

            // Caching the sentinel here means that a later call with a suitable object for this
            // class and name also fails, until the caches are flushed.
            fieldMap.putIfAbsent(fieldName, noSuchField);
            throw new ReflectionException("Error  accessing field [" + fieldName + "] of class [" + cls.getName() + "] " + classLoaderMessage, e);
        }
    }

    /**
     * Calls a zero-argument method, trying public lookup first, as invokeMethod does.
     */
    public static Object invokeSimpleGetterWithoutReporting(Object object, String methodName) throws ReflectionException {
        return invokeMethod(object, methodName, EMPTY_CLASS_ARRAY, EMPTY_OBJECT_ARRAY);
    }

    /**
     * Resolves the method on the runtime class of object.
     */
    public static Object invokeMethod(Object object, String methodName, Class[] paramCls, Object[] params) throws ReflectionException {
        if (object == null)
            throw new ReflectionException("Reflection target cannot be null");
        return invokeMethodOnSpecifiedClass(object.getClass(), object, methodName, paramCls, params);
    }

    private static Object invokeMethodOnSpecifiedClass(Class cls, Object object, String methodName, Class[] paramCls, Object[] params) throws ReflectionException {
        return doInvokeMethodOnSpecifiedClass(cls, object, methodName, paramCls, params, true);
    }

    /**
     * With publicAccess, getMethod finds public methods including inherited ones, and the fallback
     * getDeclaredMethod finds non-public methods declared on cls itself, not non-public methods
     * inherited from superclasses. Without publicAccess, only methods declared on cls are found.
     * The cache key holds neither publicAccess nor the parameter Class objects, only their names.
     */
    private static Object doInvokeMethodOnSpecifiedClass(Class cls, Object object, String methodName, Class[] paramCls, Object[] params, boolean publicAccess) throws ReflectionException {
        if (object == null)
            throw new ReflectionException("Object cannot be null");

        try {
            Method method = null;

            Map<MethodCacheEntry, Method> methodCacheSet = methodCache.get(cls);
            if (methodCacheSet == null) {

                // init
                methodCache.putIfAbsent(cls, new BoundedConcurrentReferenceHashMapBuilder().withUpperLimit(REFLECTION_CACHE_UPPER_LIMIT).withPolicy(BoundsPolicy.SILENT_FAIL_BOUND_EXCEEDED).withServiceName("TransactionMonitoringService").withPropertyName(REFLECTION_CACHE_LIMIT_PROPERTY).build());
                methodCacheSet = methodCache.get(cls);
            }
            // Parameter types are keyed by name, so same-named types from different class loaders
            // share one cache entry.
            method = methodCacheSet.get(new MethodCacheEntry(methodName, convertParams(paramCls)));
            if (method == noSuchMethod) {
                // return cached exception
                if (logger.isTraceEnabled()) {
                    logger.trace("Method [" + methodName + "] of class [" + cls.getName() + "] with param length " + paramCls.length + " does not exist.");
                }
                throw cachedNoSuchMethodException;
            }
            if (method == null) {
                try {
                    getJava9Permission(cls);
                    if (publicAccess) {
                        try {
                            method = cls.getMethod(methodName, paramCls);
                        } catch (NoSuchMethodException ex) {
                            try {
                                method = cls.getDeclaredMethod(methodName, paramCls);
                            } catch (NoSuchMethodException m) {
                                // This ReflectionException is caught again by the Throwable
                                // handler below, which caches the sentinel a second time and
                                // rethrows the exception unchanged.
                                methodCacheSet.put(new MethodCacheEntry(methodName, convertParams(paramCls)), noSuchMethod);
                                throw new ReflectionException("Method [" + methodName + "] of class [" + cls.getName() + "] with param length " + paramCls.length + " does not exist.", m);
                            }
                        }
                    } else {
                        method = cls.getDeclaredMethod(methodName, paramCls);
                    }
                    // an inherited method may be declared in another package (and module) than cls
                    getJava9Permission(method.getDeclaringClass());
                    method.setAccessible(true);

                    methodCacheSet.put(new MethodCacheEntry(methodName, convertParams(paramCls)), method);
                } catch (NoSuchMethodException e) {
                    methodCacheSet.put(new MethodCacheEntry(methodName, convertParams(paramCls)), noSuchMethod);
                    throw new ReflectionException("Method [" + methodName + "] of class [" + cls.getName() + "] with param length " + paramCls.length + " does not exist.", e);
                } catch (Throwable t) {
                    methodCacheSet.put(new MethodCacheEntry(methodName, convertParams(paramCls)), noSuchMethod);
                    if (t instanceof ReflectionException) {
                        throw (ReflectionException) t;
                    }
                    throw new ReflectionException("Error accessing method [" + methodName + "] of class [" + cls.getName() + "]", t);
                }
            }

            try {
                // An exception thrown by the invoked method is passed on as the cause of the
                // ReflectionException, and the Method stays cached, so later calls try again.
                return method.invoke(object, params);
            } catch (InvocationTargetException e) {
                throw new ReflectionException("Error invoking Method [" + methodName + "] of class [" + cls.getName() + "] ", e.getTargetException());
            } catch (IllegalAccessException e) {
                // An access failure at call time disables this method for the class until the
                // caches are flushed.
                methodCacheSet.put(new MethodCacheEntry(methodName, convertParams(paramCls)), noSuchMethod);
                throw new ReflectionException("Error accessing method [" + methodName + "] of class [" + cls.getName() + "]", e);
            } catch (IllegalArgumentException e) {
                String classLoaderMessage = "";
                if ((method != null) && (object != null)) {
                    classLoaderMessage = "Field CL " + method.getDeclaringClass().getClassLoader() + ", object  CL " + object.getClass().getClassLoader();
                }

                // A wrong argument count, wrong argument types or an object of the wrong class
                // also cache the sentinel, so one bad call makes every later call for this name
                // and these parameter types fail.
                methodCacheSet.put(new MethodCacheEntry(methodName, convertParams(paramCls)), noSuchMethod);
                throw new ReflectionException("Error  accessing field [" + methodName + "] of class [" + cls.getName() + "] " + classLoaderMessage, e);
            }
        } catch (Throwable e) {
            if (e instanceof ReflectionException) {
                throw (ReflectionException) e;
            }
            throw new ReflectionException("Error invoking Method [" + methodName + "] of class [" + cls.getName() + "] ", e);
        }
    }

    /**
     * Example: {String.class, int.class} gives ["java.lang.String", "int"]; an empty array gives
     * the shared empty list. A null array fails with an exception.
     */
    protected static List<String> convertParams(Class[] params) {
        if (params.length == 0) {
            return Collections.emptyList();
        } else {
            List<String> paramArray = new ArrayList<String>(params.length);
            for (Class param : params) {
                paramArray.add(param.getName());
            }
            return paramArray;
        }
    }

    /**
     * Chooses between getAnnotations and getDeclaredAnnotations in getAnnotationsForClass.
     */
    public enum AnnotationType {

        ALL_ANNOTATIONS,
        DECLARED_ANNOTATIONS
    }

    /**
     * Same walk as the matcher overload, but uses exact name equality; the argument's own name is
     * never compared.
     */
    public static boolean extendsFromClass(Class cls, String superClassName) {
        if (cls.getName().equals("java.lang.Object")) {
            return false;
        }
        Class superClass = cls.getSuperclass();
        if (superClass == null) {
            return false;
        }
        if (superClass.getName().equals(superClassName)) {
            return true;
        }
        return extendsFromClass(cls.getSuperclass(), superClassName);
    }

    /**
     * Looks only at public constructors, so a class whose only no-argument constructor is private
     * or protected returns false.
     */
    public static boolean hasNoArgConstructor(Class clazz) {
        Constructor[] constructors = clazz.getConstructors();
        for (Constructor c : constructors) {
            if (c.getParameterTypes().length == 0)
                return true;
        }
        return false;
    }

    /**
     * Loads and initialises the target class through the source object's class loader; if that
     * loader is null, Class.forName uses the bootstrap loader. ClassNotFoundException propagates
     * to the caller.
     */
    public static boolean isAssignableFrom(String targetClassName, Object srcObject) throws ClassNotFoundException {
        Class targetClass = Class.forName(targetClassName, true, srcObject.getClass().getClassLoader());
        return targetClass.isAssignableFrom(srcObject.getClass());
    }

    /**
     * Empties the field, method, interface and annotation caches (their negative entries too).
     */
    public static void flushCaches() {
        // The per-class maps are created again on the next lookup.
        fieldCache.clear();
        methodCache.clear();
        clazzToAllInterfaces.clear();
        mapOfClassAnnotations.clear();
        mapOfDeclaredClassAnnotations.clear();
    }

    /**
     * Called before each getDeclaredField, getDeclaredMethod and setAccessible in this class.
     */
    protected static void getJava9Permission(Class<?> clazz) {
        Java9ModuleStaticDelegate.getJava9Permission(clazz);
    }

    /**
     * Public form of getJava9Permission, for helpers outside this class that call setAccessible
     * on members of JDK classes.
     */
    public static void obtainAccessToClass(Class<?> clazz) {
        getJava9Permission(clazz);
    }


}
