/*
 * Builds reflective lookups used while walking and dumping object graphs. These cover the map
 * entry classes of Hashtable, HashMap and ConcurrentHashMap with their key, value and next Field
 * handles, the ReentrantLock sync classes, and a per-class list of reference fields worth
 * traversing. All of it lives in static fields, so the first constructor call fills it once for
 * the JVM; later instances only store their logger and class config. getAllFilteredDeclaredFields
 * computes a class's list on first request and then serves it from a shared map. isFilteredClass
 * builds on that list to decide which classes are not descended into.
 */
package com.fenvetra.ee.util.memory.calc;

import com.fenvetra.ee.agent.util.reflect.AgentReflectionUtility;
import com.fenvetra.ee.util.collections.AdaptableConcurrentHashMap;
import com.fenvetra.ee.util.logging.ILogger;

import java.lang.ref.Reference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This class represents a cache of fields.
 * <p/>
 * Whenever we called reflection APIs like Field[] getDeclaredFields() on a Class object, the JVM returns
 * a clone copy(!) and hands it to you. This is both expensive and redundant;
 * imagine when you need to look up information in the same class fields repeatedly over
 * a large Object graph.
 * <p/>
 * Hence, we cache the values that are reused in later iterations.
 *
 */
public class FieldCache {

    /**
     * Guards the one-time static setup. The first constructor sets it whether or not setup
     * succeeds, so a failure is logged once and not retried.
     */
    static AtomicBoolean initialized = new AtomicBoolean(false);
    final static String HASHTABLE_ENTRY = "java.util.Hashtable$Entry";
    final static String HASHMAP_ENTRY = "java.util.HashMap$Entry";
    final static String HASHMAP_ENTRY_JAVA_18 = "java.util.HashMap$Node";
    final static String CONCURRENT_HASHMAP_ENTRY = "java.util.concurrent.ConcurrentHashMap$HashEntry";
    final static String CONCURRENT_HASHMAP_SEGMENT = "java.util.concurrent.ConcurrentHashMap$Segment";
    final static String CONCURRENT_HASHMAP_ENTRY_JAVA_18 = "java.util.concurrent.ConcurrentHashMap$Node";
    final static String REENTRANT_LOCK_SYNC = "java.util.concurrent.locks.ReentrantLock$Sync";
    final static String REENTRANT_LOCK_NFSYNC = "java.util.concurrent.locks.ReentrantLock$NonfairSync";
    final static String REENTRANT_LOCK_FSYNC = "java.util.concurrent.locks.ReentrantLock$FairSync";

    /**
     * Found at setup by class name. One stays null when the running JDK has no class matching its
     * listed name.
     */
    static Class htEntryClazz = null;
    static Class hmEntryClazz = null;
    static Class chmEntryClazz = null;
    static Class chmSegmentClazz = null;
    static Class rlNonfairSync = null;
    static Class rlFairSync = null;

    /**
     * Classes whose instances are not descended into. Only the keys matter; every value is null.
     */
    static IdentityHashMap<Class, Object> filteredClasses = new IdentityHashMap<Class, Object>(16);

    /**
     * Key, value and next Field handles for each entry class, read by ContentDumpHelper when it
     * dumps entry arrays.
     */
    static EntryFieldWrapper htEntryFields = null;
    static EntryFieldWrapper hmEntryFields = null;
    static EntryFieldWrapper chmEntryFields = null;

    /**
     * Classes whose declared fields could not be read. Lookups that start at them return no
     * fields.
     */
    static Map<Class, Object> forbiddenClasses = new AdaptableConcurrentHashMap();

    private static Field[] EMPTY_FIELD_ARRAY = new Field[0];
    private static FieldWrapper[] EMPTY_FIELD_WRAPPER = new FieldWrapper[0];
    private static Object DUMMY = new Object();


    private CalculatorClassNameConfig classConfig;

    private ILogger logger;

    FieldCache(ILogger iLogger, CalculatorClassNameConfig classNameConfig) {
        this.logger = iLogger;
        this.classConfig = classNameConfig;
        // Only the first caller runs the setup below, and compareAndSet keeps that true when
        // constructors race.
        if (!initialized.compareAndSet(false, true)) {
            return;
        }
        try {
            initEntryClassAndFields();

            filteredClasses.put(htEntryClazz, null);
            filteredClasses.put(hmEntryClazz, null);
            filteredClasses.put(chmEntryClazz, null);
            filteredClasses.put(chmSegmentClazz, null);

            // Lock sync objects and the big-number classes are treated as leaves, like the entry
            // and segment classes.
            filteredClasses.put(rlNonfairSync, null);
            filteredClasses.put(rlFairSync, null);
            filteredClasses.put(rlNonfairSync, null);

            filteredClasses.put(BigInteger.class, null);
            filteredClasses.put(BigDecimal.class, null);

        } catch (Exception e) {
            logger.error("Error in initializing map field cache", e);
        }
    }

    /**
     * Returns a flag indicating whether object of this class needs to be accounted for
     * in the object graph traversal, and hence its fields evaluated.
     *
     * @param cls Class
     * @return true if instances of this class need to be excluded.
     */
    boolean isFilteredClass(Class cls) {
        // A class counts as filtered when it was registered above, or when it has no fields left
        // to traverse, for example when all its fields are static or primitive.
        return filteredClasses.containsKey(cls) || getAllFilteredDeclaredFields(cls).length == 0;
    }

    void setCustomExcludes(Set<String> customExcludes) {
        classConfig.setCustomExcludes(customExcludes);
    }

    void setCustomIncludes(Set<String> customIncludes) {
        classConfig.setCustomIncludes(customIncludes);
    }

    /**
     * Scans the declared fields of each collection class. Entry classes are found through the
     * element types of array fields, and lock sync classes through the type of the field that
     * holds them.
     */
    void initEntryClassAndFields() throws IllegalAccessException {

        set(Hashtable.class.getDeclaredFields());
        set(HashMap.class.getDeclaredFields());
        set(ConcurrentHashMap.class.getDeclaredFields());
        set(TreeMap.class.getDeclaredFields());
        set(ReentrantLock.class.getDeclaredFields());

    }

    /**
     * Recursive: a ConcurrentHashMap segment array leads into the segment class's own fields,
     * where its entry table array is found.
     */
    private void set(Field[] fields) throws IllegalAccessException {

        for (final Field fld : fields) {
            // Access is opened before setAccessible so the field reads below do not throw.
            AgentReflectionUtility.obtainAccessToClass(fld.getDeclaringClass());
            fld.setAccessible(true);
            Class type = fld.getType();
            // Entry classes are reached as component types of table arrays, so arrays are matched
            // by component class name. HashMap and ConcurrentHashMap entries each have two
            // accepted names.
            if (type.isArray()) {
                if (type.getComponentType().getName().equals(HASHTABLE_ENTRY)) {
                    htEntryClazz = type.getComponentType();
                    htEntryFields = new EntryFieldWrapper();
                    initEntryFields(getKeyValueNextFields(htEntryClazz), htEntryFields);
                } else if (type.getComponentType().getName().equals(HASHMAP_ENTRY) || type.getComponentType().getName().equals(HASHMAP_ENTRY_JAVA_18)) {
                    hmEntryClazz = type.getComponentType();
                    hmEntryFields = new EntryFieldWrapper();
                    initEntryFields(getKeyValueNextFields(hmEntryClazz), hmEntryFields);
                } else if (type.getComponentType().getName().equals(CONCURRENT_HASHMAP_ENTRY) || type.getComponentType().getName().equals(CONCURRENT_HASHMAP_ENTRY_JAVA_18)) {
                    chmEntryClazz = type.getComponentType();
                    chmEntryFields = new EntryFieldWrapper();
                    // Only the entry class's own fields are searched here, while the other two
                    // entry classes also search their superclass.
                    initEntryFields(chmEntryClazz.getDeclaredFields(), chmEntryFields);
                } else if (type.getComponentType().getName().equals(CONCURRENT_HASHMAP_SEGMENT)) {
                    chmSegmentClazz = type.getComponentType();
                    set(chmSegmentClazz.getDeclaredFields());
                }
            } else if (fld.getType().getName().equals(REENTRANT_LOCK_SYNC)) {
                Object val = fld.get(new ReentrantLock(true));
                if (val.getClass().getName().equals(REENTRANT_LOCK_FSYNC)) {
                    rlFairSync = val.getClass();
                }
                val = fld.get(new ReentrantLock(false));
                if (val.getClass().getName().equals(REENTRANT_LOCK_NFSYNC)) {
                    rlNonfairSync = val.getClass();
                }
            }
        }
    }

    /**
     * Concatenates superclass fields, then the class's own fields. initEntryFields keeps the last
     * match for each name, so a field in the class itself wins over a same-named field in its
     * superclass.
     */
    Field[] getKeyValueNextFields(Class cls) {
        Field[] sfields = cls.getSuperclass().getDeclaredFields();
        Field[] cfields = cls.getDeclaredFields();
        Field[] _fields = new Field[sfields.length + cfields.length];
        System.arraycopy(sfields, 0, _fields, 0, sfields.length);
        System.arraycopy(cfields, 0, _fields, sfields.length, cfields.length);

        return _fields;
    }

    /**
     * Matches by name only. "next" is stored in the entry slot, and a name that is not found
     * leaves its slot null.
     */
    private void initEntryFields(Field[] entryFlds, EntryFieldWrapper fldWrapper) {
        for (final Field entryFld : entryFlds) {
            entryFld.setAccessible(true);
            if (entryFld.getName().equals("key")) {
                fldWrapper.key = entryFld;
            } else if (entryFld.getName().equals("value")) {
                fldWrapper.value = entryFld;
            } else if (entryFld.getName().equals("next")) {
                fldWrapper.entry = entryFld;
            }
        }
    }


    /**
     * Shared across instances and never emptied. Include or exclude changes made later through
     * setCustomExcludes or setCustomIncludes therefore affect only classes not yet cached.
     */
    private static Map<Class, FieldWrapper[]> fldCache = new AdaptableConcurrentHashMap();

    /**
     * The lookup and the store are separate steps, so two threads may both build the list for one
     * class; the later put replaces the earlier one.
     */
    FieldWrapper[] getAllFilteredDeclaredFields(Class cls) {
        FieldWrapper[] fields = fldCache.get(cls);
        if (fields == null) {
            fields = _getAllFilteredDeclaredFields(cls);
            fldCache.put(cls, fields);
        }
        return fields;
    }

    /**
     * Walks the class and each superclass up to Object. It collects instance fields whose type, or
     * array component type, is a non-enum reference type that the class config includes. The
     * forbidden check applies only to the starting class.
     */
    private FieldWrapper[] _getAllFilteredDeclaredFields(Class cls) {
        /**
         * Return only non static, non primitive and non enum fields
         */
        if (forbiddenClasses.containsKey(cls)) {
            return EMPTY_FIELD_WRAPPER;
        }
        ArrayList<FieldWrapper> allFields = new ArrayList<FieldWrapper>();
        for (; cls != null; cls = cls.getSuperclass()) {

            // Reference's own fields, such as its referent, are skipped so weak, soft and phantom
            // referents are not followed. Fields declared by its subclasses still count.
            if (cls == Reference.class) {
                continue;
            }
            Field[] fields = EMPTY_FIELD_ARRAY;

            try {
                fields = cls.getDeclaredFields();
            } catch (Throwable t) { //declared fields of this class cannot be read
                logger.warn("Couldn't get declared fields for class " + cls + ". Error : " + t);
                // Marking the class forbidden makes later lookups that start at it return no
                // fields. This walk treats it as having none and moves on to the superclass.
                forbiddenClasses.put(cls, FieldCache.DUMMY);
            }
            AgentReflectionUtility.obtainAccessToClass(cls);
            for (final Field field : fields) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                /**
                 * Ignore inner class' parent reference.
                 */
                if (field.getName().startsWith("this$")) {
                    continue;
                }

                field.setAccessible(true);

                FieldWrapper fieldWrapper = null;

                Class fieldClass = field.getType();
                Class compType = fieldClass.getComponentType();

                // Reference arrays get isNonPrimitiveArray set to true. A primitive array fails
                // this test and falls to the next one, where it is judged as its own array class.
                // An array of enums does the same and is kept with the flag false if the config
                // includes it.
                if (compType != null && !compType.isPrimitive() && !Enum.class.isAssignableFrom(compType)
                        && classConfig.includeClass(compType)) {
                    fieldWrapper = new FieldWrapper(field, true);
                } else if (!fieldClass.isPrimitive() && !Enum.class.isAssignableFrom(fieldClass)
                        && classConfig.includeClass(fieldClass)) {
                    fieldWrapper = new FieldWrapper(field, false);
                }
                if (fieldWrapper != null) {
                    allFields.add(fieldWrapper);
                }
            }
        }
        // An empty result, as for Object or a forbidden class, makes isFilteredClass report the
        // class as filtered.
        return allFields.toArray(new FieldWrapper[allFields.size()]);
    }


}
