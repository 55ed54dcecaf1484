/*
 * Finds the values of named static fields in application classes and passes each value found to an
 * IFieldListener. A fixed-delay task retries until the classes are resolvable and the fields are
 * non-null. setFieldNames parses className#fieldName entries into fieldNames and raises
 * isModified. The next scheduled run then resolves class objects through the BCI engine, reads
 * each static field reflectively, and keeps only a weak reference to each value. Fields found null
 * or later collected wait in toBeInitFields, and classes not yet resolved wait in toBeLoadedClass;
 * runs without a new field set retry only those. hotDisable halts the work and empties every
 * collection until hotEnable.
 */
package com.fenvetra.ee.agent.util.rule.reflect;

import com.fenvetra.ee.agent.appagent.kernel.boot.IJavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.kernel.boot.JavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.boot.ObjectMonitoringServiceConfig;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.collections.AdaptableConcurrentHashMap;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.string.StringOperations;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class is to find static fields from provided classes. The field can be of any type.
 * Found field values are handed to the supplied field listener.
 * <p/>
 * A task scheduled at a fixed delay keeps retrying to scan the classes from within the application VM.
 */
public class FieldReflector implements IAgentRunnable {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.diagnostics.FieldReflector");

    private static final int INTERVAL = 60; //seconds

    public static final char CLASS_FIELD_DELIMITER = '#';
    public static final String DELIMITER = ",";

    /**
     * The configured fields; replaced wholesale by setFieldNames and walked in full by
     * processFields.
     */
    private final Set<ClassAndFieldName> fieldNames;
    /**
     * Weak references let a tracked value be collected; checkIfObjectWasGC looks for cleared
     * references to queue the field for another read.
     */
    private final Map<ClassAndFieldName, WeakReference> fieldNameToObjectMap;
    private final IBCIEngineService bciEngine;
    private final IFieldListener fieldListener;
    /**
     * Class name to resolved class, built with the WEAK reference type for both arguments; a
     * NoClassFound value marks a name not resolved.
     */
    private final AdaptableConcurrentHashMap<String, Class> classCache;
    /**
     * Class names queued for a later lookup through the BCI engine; loadPendingClassesIfAny drains
     * it into classCache.
     */
    private final AdaptableConcurrentHashMap<String, Class> toBeLoadedClass;
    /**
     * Fields whose value was null or was collected, retried by processPendingInitFieldsIfAny on
     * runs where isModified is not set.
     */
    private final Set<ClassAndFieldName> toBeInitFields;
    private static final IJavaAgentBootExtension javaAgentBootExtension = JavaAgentBootExtension.getInstance();
    private AtomicBoolean isModified;
    private volatile boolean disabled = false;


    public FieldReflector(IBCIEngineService bciEngineService, IAgentScheduledExecutorService scheduler, IFieldListener fieldListener) {
        this.bciEngine = bciEngineService;
        this.fieldListener = fieldListener;
        this.fieldNames = new HashSet<ClassAndFieldName>();
        this.fieldNameToObjectMap = new HashMap<ClassAndFieldName, WeakReference>();
        this.toBeInitFields = new HashSet<ClassAndFieldName>();
        this.classCache = new AdaptableConcurrentHashMap<String, Class>(AdaptableConcurrentHashMap.ReferenceType.WEAK, AdaptableConcurrentHashMap.ReferenceType.WEAK);
        this.toBeLoadedClass = new AdaptableConcurrentHashMap<String, Class>(AdaptableConcurrentHashMap.ReferenceType.WEAK, AdaptableConcurrentHashMap.ReferenceType.WEAK);
        // Starts true, so the first scheduled run takes the full populate-and-process path.
        this.isModified = new AtomicBoolean(true);
        // The first run comes INTERVAL seconds after construction, and each later run comes
        // INTERVAL seconds after the previous one ends.
        scheduler.scheduleWithFixedDelay(this, INTERVAL, INTERVAL, AgentTimeUnit.SECONDS);
    }

    /**
     * Sets the fields to find from application VM
     * @param fieldsToCapture comma separated list of fields to capture in the
     *                        format className#fieldName. For example to get instances of
     *                        keepAliveList field from class sun.nio.ch.Iocp, specify
     *                        sun.nio.ch.Iocp#keepAliveList
     */
    public void setFieldNames(String fieldsToCapture) {
        // An empty string returns before the clear, so the previously configured fields stay in
        // effect.
        if (StringOperations.isEmpty(fieldsToCapture)) {
            return;
        }
        fieldNames.clear();
        StringTokenizer st = new StringTokenizer(fieldsToCapture, DELIMITER);
        while (st.hasMoreTokens()) {
            String clsAndFieldName = st.nextToken().trim();
            if (clsAndFieldName.length() == 0) {
                continue;
            }
            int inx = clsAndFieldName.indexOf(CLASS_FIELD_DELIMITER);
            if (inx == -1) {
                logger.warn("Class field definitions to track memory must include both class and field name separated by " + CLASS_FIELD_DELIMITER + ", the following doesn't :" + clsAndFieldName);
                continue;
            }
            String clsName = clsAndFieldName.substring(0, inx);
            String fieldName = clsAndFieldName.substring(inx + 1, clsAndFieldName.length());
            // Both parts must be non-empty: "sun.nio.ch.Iocp#keepAliveList, bad, #x" keeps one
            // entry; "bad" is warned for missing '#', and "#x" for its empty class name.
            if (!StringOperations.isEmpty(clsName) && !StringOperations.isEmpty(fieldName)) {
                fieldNames.add(new ClassAndFieldName(clsName, fieldName));
            } else {
                logger.warn("Class Name [" + clsName + "] or static field Name[" + fieldName + "] can't be empty");
            }
        }
        // The next run reloads only if at least one valid entry was parsed; a string of invalid
        // entries leaves fieldNames empty and isModified unchanged.
        if (fieldNames.size() > 0) {
            this.isModified.set(true);
        }
        logger.info("Memory tracking fields to capture set to " + fieldNames);
    }

    /**
     * Setting the flag first makes any later run skip its work even while the collections are
     * being emptied.
     */
    public void hotDisable() {
        disabled = true;
        fieldNames.clear();
        fieldNameToObjectMap.clear();
        classCache.clear();
        toBeInitFields.clear();
        toBeLoadedClass.clear();
    }

    public void hotEnable() {
        disabled = false;
    }

    public void run() {
        try {
            if (!disabled && ObjectMonitoringServiceConfig.isObjectSizeMonitoringEnabled()) {
                // No class lookups or field reads are made while the agent is still in its premain
                // phase; the task tries again on its next run.
                if (javaAgentBootExtension.isInPreMain()) {
                    return;
                }
                // Runs before either branch, so a value collected since the last run is already
                // queued when the pending retries execute.
                checkIfObjectWasGC();
                if (isModified.get()) {
                    // reset before processing so that fields set meanwhile are picked up on the next run
                    isModified.set(false);
                    logger.info("New fields were set, will reload class cache map " + fieldNames);
                    populateClassCache();
                    processFields();
                } else {
                    // Pending field reads come before pending class loads, so a class queued by
                    // processPendingInitFieldsIfAny is looked up again in the same run.
                    processPendingInitFieldsIfAny();
                    loadPendingClassesIfAny();
                }
            }
        } catch (Throwable t) {
            logger.error("Error in processing class static fields " + fieldNames, t);
        }
    }

    private void checkIfObjectWasGC() {
        for (ClassAndFieldName name : fieldNameToObjectMap.keySet()) {
            // A null from the reference means the value was collected; the field is queued for a
            // fresh read, and its map entry stays until a new value replaces it.
            if (fieldNameToObjectMap.get(name).get() == null) {
                toBeInitFields.add(name);
                logger.info("Field object for " + name + " was garbage collected adding to pending init field list");
            }
        }
    }

    /**
     * Every configured class name is first put with the NoClassFound placeholder; an entry still
     * holding it after getClassObjects counts as unresolved.
     */
    private void populateClassCache() {
        classCache.clear();
        for (ClassAndFieldName name : fieldNames) {
            classCache.put(name.className, NoClassFound.class);
        }
        // Without a BCI engine the placeholders remain, so processFields will queue every class in
        // toBeLoadedClass.
        if ((bciEngine != null) && (classCache.size() > 0)) {
            bciEngine.getClassObjects(classCache);
            logger.info("Populated class cache with " + classCache);
        } else if (classCache.size() > 0) {
            logger.info("BCIEngine not initialized yet");
        }
    }

    private void processFields() {
        for (ClassAndFieldName name : fieldNames) {
            logger.info("Processing field " + name);
            Class clazz = classCache.get(name.className);
            if (clazz != null && clazz != NoClassFound.class) {
                try {
                    // Passing null as the instance reads the static field of the resolved class.
                    Object field = ReflectionUtility.getFieldFromSpecifiedClass(clazz, null, name.fieldName);
                    if (field != null) {
                        logger.info("Adding field " + field.getClass().getName() + " from " + name);
                        fieldListener.setFieldValue(field, name.className, name.fieldName);
                        fieldNameToObjectMap.put(name, new WeakReference(field));
                    } else {
                        // A null value means the static field has not been assigned yet; the name
                        // is queued for processPendingInitFieldsIfAny to retry.
                        toBeInitFields.add(name);
                        logger.info("Field " + name + " is not initialized yet, will try after " + INTERVAL + " seconds.");
                    }
                } catch (ReflectionException e) {
                    logger.error("Error in getting static " + name.fieldName + " from class " + name.className + ", error :" + e);
                }
            } else {
                logger.info("Class Object not found for " + name.className + " will retry after " + INTERVAL);
                // The class goes to toBeLoadedClass, and loadPendingClassesIfAny looks it up again
                // on a later run.
                toBeLoadedClass.put(name.className, null);
            }
        }
    }

    /**
     * Resolves the queued classes, merges the results into classCache, then calls processFields
     * for every configured field. Fields already found are therefore read and passed to the
     * listener again.
     */
    private void loadPendingClassesIfAny() {
        if (toBeLoadedClass.isEmpty()) {
            return;
        }
        bciEngine.getClassObjects(toBeLoadedClass);
        classCache.putAll(toBeLoadedClass);
        toBeLoadedClass.clear();
        processFields();
    }

    private void processPendingInitFieldsIfAny() {
        if (toBeInitFields.isEmpty()) {
            return;
        }
        // Iterates over a copy because entries are removed from toBeInitFields inside the loop,
        // which would break iteration of the HashSet itself.
        Set<ClassAndFieldName> pendingInitFieldsCopy = new HashSet<ClassAndFieldName>(toBeInitFields);
        for (ClassAndFieldName name : pendingInitFieldsCopy) {
            try {
                Class clazz = classCache.get(name.className);
                // On success the field leaves the pending set and its value is tracked again; a
                // null value leaves it pending for the next run.
                if (clazz != null && clazz != NoClassFound.class) {
                    Object field = ReflectionUtility.getFieldFromSpecifiedClass(clazz, null, name.fieldName);
                    if (field != null) {
                        logger.info("On retry adding field " + field + " from " + name);
                        fieldListener.setFieldValue(field, name.className, name.fieldName);
                        fieldNameToObjectMap.put(name, new WeakReference(field));
                        toBeInitFields.remove(name);
                    } else {
                        logger.info("Field " + name + " is yet to be  initialized yet, will try after " + INTERVAL + " seconds.");
                    }
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Class Object was probably Garbage Collected for " + name);
                    }
                    // With no usable class in the cache, the field leaves this set and its class
                    // is queued for a fresh lookup in toBeLoadedClass.
                    toBeInitFields.remove(name);
                    toBeLoadedClass.put(name.className, NoClassFound.class);
                }
            } catch (ReflectionException e) {
                logger.error("Error in getting static " + name.fieldName + " from class " + name.className + ", error :" + e);
            }
        }
    }

    /**
     * Placeholder class value that marks a class name whose class object has not been resolved.
     */
    private static class NoClassFound {
    }


    /**
     * Identifies one configured static field; value equality lets the field set and the
     * weak-reference map treat equal class/field pairs as one entry.
     */
    private static class ClassAndFieldName {
        final String className;
        final String fieldName;

        public ClassAndFieldName(String clsName, String fieldName) {
            this.className = clsName;
            this.fieldName = fieldName;
        }

        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(" ");
            sb.append("[className='").append(className).append('\'');
            sb.append(", static fieldName='").append(fieldName).append('\'');
            sb.append(']');
            return sb.toString();
        }

        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            ClassAndFieldName that = (ClassAndFieldName) o;

            if (className != null ? !className.equals(that.className) : that.className != null) {
                return false;
            }
            if (fieldName != null ? !fieldName.equals(that.fieldName) : that.fieldName != null) {
                return false;
            }

            return true;
        }

        /**
         * Combines both names with the factor 31 and uses 0 for a null name, which keeps the hash
         * consistent with equals.
         */
        public int hashCode() {
            int result = (className != null ? className.hashCode() : 0);
            result = 31 * result + (fieldName != null ? fieldName.hashCode() : 0);
            return result;
        }
    }
}
