/*
 * Estimates the deep heap size of the root object held by the base class by walking its reference
 * graph with an explicit stack instead of recursion. calculateSize seeds the stack from the root,
 * then repeatedly pops an object, measures its shallow size with Instrumentation.getObjectSize,
 * and pushes what its fields or array elements reference. Strings, numbers, booleans, atomic
 * references and recognised map entry arrays are usually charged fixed estimates instead of being
 * traversed; noOptimization narrows these shortcuts. An identity-keyed visited map, the object and
 * stack limits, and the class filters in FieldCache and CalculatorClassNameConfig bound the walk.
 * Totals and per-class counters live in fields that are reset before and after each run, and
 * getObjectContentSummary reads them afterwards.
 */
package com.fenvetra.ee.util.memory.calc;

import com.fenvetra.ee.util.collections.ArrayStack;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicLongImpl;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.memory.AMemoryCalculator;
import com.fenvetra.ee.util.memory.ObjectHistogram;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;
import com.fenvetra.ee.util.spi.IAgentAtomicLong;
import com.fenvetra.ee.util.string.StringOperations;

import java.lang.instrument.Instrumentation;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Advanced deep retained heap size calculation impl
 */
public class AdvancedMemoryCalculator extends AMemoryCalculator {
    /**
     * Fixed part of the estimate for a String that is costed without traversal; the total is this
     * plus two bytes per char, so "abc" counts 64 + 3 * 2 = 70 bytes.
     */
    private static int STRING_BASE_SIZE = 64;
    /**
     * Flat estimate charged for each Number instance instead of measuring or pushing it.
     */
    private static int NUMBER_BASE_SIZE = 24;
    private static int BOOLEAN_BASE_SIZE = 24;
    /**
     * Charged once per entry of a recognised map entry array, before its key, value and chained
     * entry are handled.
     */
    private static int MAP_ENTRY_BASE_SIZE = 48;
    /**
     * Flat cost of an AtomicReference itself; its referent is still pushed and measured
     * separately.
     */
    private static int ATOMIC_REFERENCE_SIZE = 24;

    /**
     * When true, sizeOrPushItObject pushes every non-array value and object arrays skip the entry,
     * String, Boolean and Number shortcuts, going straight to defaultArrayObjectHandling.
     */
    private boolean noOptimization = false;


    private static final String NEW_LINE = "\n";
    /**
     * Placeholder value for visited: only key presence matters, and put returning null marks the
     * first visit.
     */
    private static final Object DUMMY = new Object();

    private String rootClassName;
    /**
     * Running byte sum of every increment in the current run; returned by calculateSize and
     * reported in histograms.
     */
    private long totalSize;
    /**
     * Pending work: plain objects have their fields walked, and ArrayMarker entries have their
     * elements walked instead.
     */
    private ArrayStack stack;

    /**
     * Identity-based, so distinct but equal objects are each counted, and equals or hashCode of
     * traversed objects is never called.
     */
    private Map<Object, Object> visited;
    /**
     * Per-class object counts keyed by getClassName; filled only when summary logging is enabled.
     */
    private Map<String, IAgentAtomicInteger> objectCountMap;
    private Map<String, IAgentAtomicLong> objectSizeMap;

    /**
     * Reused buffer for the debug line, emptied in postReset.
     */
    private StringBuilder contentSB;
    private boolean trace;
    private StringBuilder objectLogSummary;

    private FieldCache fieldCache;
    private CalculatorClassNameConfig classConfig;

    /**
     * Collects limit messages for the run; cleared in preReset and passed into every histogram.
     */
    private StringBuilder errorSummary;
    private boolean stackLimitReached;
    /**
     * Counts objects refused by pushToStack plus array elements cut off in
     * defaultArrayObjectHandling.
     */
    private int skippedObjectCount;
    private ContentDumpHelper contentDumpHelper;
    /**
     * Kept here because the helper is told to finish before calculateSize returns.
     */
    private String lastContentDumpFileName;


    /**
     * The field cache is given this instance's class config, so both share one set of include and
     * exclude decisions.
     */
    public AdvancedMemoryCalculator(Instrumentation instrumentation, ILogger logger) {
        super(instrumentation, logger);
        classConfig = new CalculatorClassNameConfig(logger);
        fieldCache = new FieldCache(logger, classConfig);

        visited = new IdentityHashMap<Object, Object>(4096);
        objectCountMap = new HashMap<String, IAgentAtomicInteger>();
        objectSizeMap = new HashMap<String, IAgentAtomicLong>();
        objectLogSummary = new StringBuilder(2048);
        errorSummary = new StringBuilder();
        stack = new ArrayStack(4096);
        contentSB = new StringBuilder(512);
        contentDumpHelper = new ContentDumpHelper();
    }


    /**
     * Forwarded to the field cache; this class never reads the set itself.
     */
    public void setCustomExcludes(Set<String> customExcludes) {
        fieldCache.setCustomExcludes(customExcludes);
    }

    public void setCustomIncludes(Set<String> customIncludes) {
        fieldCache.setCustomIncludes(customIncludes);
    }

    public void setNoOptimization(boolean noOptimization) {
        this.noOptimization = noOptimization;
    }


    /**
     * Returns 0 for a null root without touching any state. preReset clears the previous run's
     * counters first, and postReset in the finally block empties visited and the stack even when
     * traversal throws, so the next run starts empty and no graph references are kept. A String
     * root goes through sizeOrPushItObject, is charged its estimate without being pushed, and the
     * loop body never runs.
     */
    @Override
    protected final long calculateSize() {
        if (root == null) return 0;

        trace = logger.isTraceEnabled();
        preReset();

        totalSize = 0;
        rootClassName = root.getClass().getName();

        int maxStackSize = 0;
        if (enableContentLogging) {
            contentDumpHelper.beforeStartingObjectGraphTraversal(((ObjectLogger) contentLogger).getLogsDir(), name, fieldCache,
                    logger);
        }

        if (enableSummaryLogging) {
            objectLogSummary.setLength(0);
            objectLogSummary.append(NEW_LINE).append("Object Content summary of ").append(rootClassName).append(" at ")
                    .append(new Date()).append(NEW_LINE);
        }

        long startTime = System.currentTimeMillis();
        try {
            // A root that is an array of references is wrapped so its elements get traversed; a
            // primitive array or plain object is handled like any field value.
            Class compType = root.getClass().getComponentType();

            if (enableContentLogging) contentDumpHelper.writeContent(root);

            if (compType != null && !compType.isPrimitive()) {
                pushToStack(new ArrayMarker(root));
                if (trace) logger.trace("Pushing " + compType.getSimpleName() + "[]" + NEW_LINE);
            } else {
                sizeOrPushItObject(root);
            }

            // main loop for size calculation
            while (!stack.isEmpty()) {

                // Checked before each pop; with objectLimit 1000 the loop stops once 1001 distinct
                // objects are in visited, and -1 disables the check.
                if (visited.size() > objectLimit && objectLimit != -1) {
                    errorSummary.append("Reached max OBJECT limit of ").append(objectLimit).append(", will terminate calculation. Current size ")
                            .append(StringOperations.formatInput(totalSize)).append(", time to compute ")
                            .append(System.currentTimeMillis() - startTime).append(". ");
                    break;
                }

                Object obj = stack.pop();

                // stack size control
                if (stack.size() > stackDepthLimit && stackDepthLimit != -1) {
                    stackLimitReached = true;
                    logger.info("Reached max STACK depth limit of " + stackDepthLimit + " for root " + getName() +
                            ", will skip this object " + obj.getClass().getName());
                    continue;
                }


                boolean isArray = false;
                if (obj instanceof ArrayMarker) {
                    obj = ((ArrayMarker) obj).object;
                    isArray = true;
                }

                // Objects of a filtered class never enter visited, so each pop of one measures it
                // and walks its fields again; other objects are processed only on their first pop,
                // since put returns null only then.
                Class cls = obj.getClass();

                // filtered classes skip the visited check
                if (fieldCache.isFilteredClass(obj.getClass()) || visited.put(obj, DUMMY) == null) {
                    // add object to visited list if class not filtered

                    long size = instrumentation.getObjectSize(obj);
                    // getObjectSize is shallow, so the deep total comes from summing every object
                    // reached.
                    incrementSize(obj.getClass(), size);

                    // The root was already dumped before the loop started.
                    if (enableContentLogging && root != obj) contentDumpHelper.writeContent(obj);

                    if (isArray) {
                        // Only arrays of references are ever wrapped in ArrayMarker, so this cast
                        // holds; the array's own shallow size was counted just above.
                        Object[] leafArray = (Object[]) obj;
                        sizeOrPushItArray(leafArray);

                        if (debug && stack.size() > maxStackSize) {
                            maxStackSize = stack.size();
                        }

                        // An array has no declared fields to walk once its elements are handled.
                        continue;
                    }

					/*
                     * Iterate thr. the filtered declared fields of obj
					 */

                    FieldWrapper[] fields = fieldCache.getAllFilteredDeclaredFields(cls);

                    // Fields are pushed from last to first, so after last-in-first-out popping the
                    // earlier fields are processed first.
                    for (int i = fields.length - 1; i >= 0; i--) {
                        FieldWrapper wrapper = fields[i];

                        try {
                            // An IllegalAccessException here is logged for this field only, and
                            // the remaining fields are still read.
                            Object val = wrapper.field.get(obj);
                            if (val != null) {
                                // non-primitive arrays are marked for element traversal
                                if (wrapper.isNonPrimitiveArray) {
                                    pushToStack(new ArrayMarker(val));
                                    if (trace) logger.trace("Pushing " + wrapper.field + "[]" + NEW_LINE);
                                } else {
                                    sizeOrPushItObject(val);
                                    if (debug && stack.size() > maxStackSize) {
                                        maxStackSize = stack.size();
                                    }
                                }
                            }
                        } catch (IllegalAccessException e) {
                            logger.error("Exception in accessing the value for " + wrapper, e);
                        }
                    }
                }
            }

            // Objects discarded at the pop-time depth check set the flag but do not add to this
            // count.
            if (stackLimitReached) {
                errorSummary.append("Reached max STACK depth limit of " + stackDepthLimit + ". Skipped " +
                        skippedObjectCount + " objects from calculation.");
            }

            if (errorSummary.length() > 0) {
                logger.info("For " + getName() + " error in calc : " + errorSummary.toString());
            }

            // Only the summary is emitted here; content dumps were already written during
            // traversal.
            if (enableSummaryLogging || enableContentLogging) {
                logObjectContents(name);
            }
        } finally {
            if (enableContentLogging) {
                lastContentDumpFileName = contentDumpHelper.getContentDumpFileName();
                contentDumpHelper.afterCompletionOfObjectGraphTraversal();
            }

            if (debug) {
              // Runs before postReset, so the visited count still reflects this run.
              logDebug(maxStackSize, startTime);
            }

            postReset();
        }

        return totalSize;
    }


    /**
     * Copies both maps so the histogram keeps the counter objects after preReset clears the
     * originals; totalSize is not reset, so a second call reports the same total with empty maps.
     */
    @Override
    public ObjectHistogram getObjectContentSummary() {

        ObjectHistogram histogram = new ObjectHistogram(id, name, root.getClass().getName(), totalSize,
                new HashMap<String, IAgentAtomicInteger>(objectCountMap),
                new HashMap<String, IAgentAtomicLong>(objectSizeMap), errorSummary.toString());

        // clear the counters once the summary has been taken
        preReset();
        return histogram;
    }

    /**
     * Clears per-run counters, errors and limit flags; runs at the start of each calculation and
     * after a summary is taken.
     */
    private void preReset() {
        objectCountMap.clear();
        objectSizeMap.clear();

        errorSummary.setLength(0);
        skippedObjectCount = 0;
        stackLimitReached = false;
    }

    /**
     * Drops every reference to traversed objects so the measured graph is not kept alive by this
     * calculator.
     */
    private void postReset() {
        visited.clear();
        stack.clear();

        contentSB.setLength(0);
    }

    private void logDebug(int maxStackSize, long start) {
        contentSB.append("## For [").append(rootClassName).append("], time [")
                .append((System.currentTimeMillis()) - start)
                .append("], bytes [")
                .append(totalSize);

        contentSB.append("], visited objects [")
                .append(visited.size())
                .append("], max stack size [")
                .append(maxStackSize).append("] ##\n");

        logger.debug(contentSB.toString());
    }


    /**
     * Passes the live maps rather than copies, unlike getObjectContentSummary.
     */
    private void logObjectContents(String name) {
        if (enableSummaryLogging && summaryLogger != null) {
            ObjectHistogram summary = new ObjectHistogram(id, name, root.getClass().getName(), totalSize,
                    objectCountMap, objectSizeMap, errorSummary.toString());
            summaryLogger.logObjectSummary(summary);
        }
    }

    private void incrementSize(Class cls, long sz) {
        incrementSize(cls, sz, 1);
    }

    /**
     * totalSize always grows, but per-class counters are skipped when summary logging is off, so a
     * summary taken then has empty maps.
     */
    private void incrementSize(Class cls, long sz, int counter) {
        if (trace) logger.trace("Incrementing Size " + cls + ", " + sz + ", " + counter);

        totalSize += sz;

        // return if the results will not be used
        if (!enableSummaryLogging) {
            return;
        }

        incrementSummaryCounters(cls, sz, counter);
    }

    /**
     * Counters are created on first use; counter is how many objects the size sz stands for.
     */
    private void incrementSummaryCounters(Class cls, long sz, int counter) {
        String className = getClassName(cls);

        IAgentAtomicInteger count = objectCountMap.get(className);
        if (count == null) {
            count = new AgentAtomicIntegerImpl(0);
            objectCountMap.put(className, count);
        }
        count.addAndGet(counter);

        IAgentAtomicLong size = objectSizeMap.get(className);
        if (size == null) {
            size = new AgentAtomicLongImpl(0L);
            objectSizeMap.put(className, size);
        }
        size.addAndGet(sz);
    }


    /**
     * Arrays are keyed by component name plus "[]", so String[] gives "java.lang.String[]" and
     * int[][] gives "[I[]" because the component int[] is named "[I".
     */
    private String getClassName(Class cls) {
        if (cls.getComponentType() != null)
            return cls.getComponentType().getName() + "[]";
        else
            return cls.getName();
    }

    /**
     * Handles only the elements, since the array's own size was counted by the caller. Entry array
     * types are matched by identity against the classes FieldCache resolved.
     */
    private void sizeOrPushItArray(Object[] arr) {
        Class type = arr.getClass().getComponentType();
        if (noOptimization) {
            defaultArrayObjectHandling(arr, type);
            return;
        }

        //handle hmEntries
        if (type == FieldCache.hmEntryClazz) {
            // map entry array, use field traversal
            introspectEntryFields(arr, FieldCache.hmEntryFields);

        } else if (type == FieldCache.htEntryClazz) {
            introspectEntryFields(arr, FieldCache.htEntryFields);

        } else if (type == FieldCache.chmEntryClazz) {
            introspectEntryFields(arr, FieldCache.chmEntryFields);

        } else if (type == String.class) { // take a shortcut for String arr
            // String elements are charged estimates and never pushed or marked visited, so a
            // string held twice is counted twice.
            for (int j = arr.length - 1; j >= 0; j--) {
                Object val = arr[j];
                if (val != null) {
                    long size = STRING_BASE_SIZE + ((String) val).length() * 2;
                    incrementSize(String.class, size);
                }
            }
        } else if (type == Boolean.class) {
            // Every non-null element is charged the flat size under the array's declared component
            // type, not the element's runtime class.
            incrementForArrayType(arr, type, BOOLEAN_BASE_SIZE);

        } else if (Number.class.isAssignableFrom(type)) {
            incrementForArrayType(arr, type, NUMBER_BASE_SIZE);
        } else {
            defaultArrayObjectHandling(arr, type);
        }
    }

    /**
     * Trims the low indices when pushing every element could exceed the stack limit. With limit
     * 10, stack size 4 and 10 elements, 4 + 10 > 10 gives endInx = 10 - 1 - (10 - 4) = 3, so
     * indices 9 down to 3 are handled and 3 are counted as skipped. With no limit or enough room,
     * endInx stays 0 and all elements are handled.
     */
    private void defaultArrayObjectHandling(Object[] arr, Class type) {
        int endInx = 0;
        if (stackDepthLimit != -1) {
            endInx = stack.size() + arr.length > stackDepthLimit ? arr.length - 1 - (stackDepthLimit - stack.size()) : 0;
        }
        if (endInx > 0) {
            logger.info("For [" + getName() + "] reached max stack depth limit " + stackDepthLimit + " while adding array " + type + " elements. SS "
                    + stack.size() + ", AL " + arr.length + ", EI " + endInx
                    + ", To Add " + (arr.length - 1 - endInx));
            stackLimitReached = true;
            skippedObjectCount += endInx;
        }
        for (int j = arr.length - 1; j >= endInx; j--) {
            Object val = arr[j];
            if (val != null) {
                Class cls = val.getClass();
                //simple types
                if (cls == String.class) {
                    long size = STRING_BASE_SIZE + ((String) val).length() * 2;
                    incrementSize(String.class, size);
                } else if (cls == Boolean.class) {
                    incrementSize(cls, BOOLEAN_BASE_SIZE);
                } else if (Number.class.isAssignableFrom(cls)) {
                    incrementSize(cls, NUMBER_BASE_SIZE);
                } else if (cls.isArray()) {
                    if (!cls.getComponentType().isPrimitive()) {
                        pushToStack(new ArrayMarker(val));
                    } else {
                        incrementSize(cls, instrumentation.getObjectSize(val));
                    }
                } else {
                    // arr of objects
                    pushToStack(val);
                }
            }
        }

        if (endInx > 0) {
            logger.info("After adding array elements SS " + stack.size());
        }
    }

    private void incrementForArrayType(Object[] arr, Class type, int size) {
        for (int j = arr.length - 1; j >= 0; j--) {
            Object val = arr[j];
            if (val != null) {
                incrementSize(type, size);
            }
        }
    }

    private String getName() {
        StringBuilder sb = new StringBuilder(rootClassName + ", name " + name + ", id " + id);
        return sb.toString();
    }

    // field based introspection, used for arrays of map/hashtable/concurrenthashmap entries
    private void introspectEntryFields(Object[] arr, EntryFieldWrapper flds) {
        // A failure reading one entry is logged and the remaining entries are still processed.
        for (int j = arr.length - 1; j >= 0; j--) {
            Object entry = arr[j];
            if (entry != null) {
                try {
                    sizeOrPushItEntry(flds, entry);
                } catch (IllegalAccessException e) {
                    logger.error("Error in accessing map entry field " + entry, e);
                }
            }
        }
    }

    /**
     * The entry is charged a fixed size and never marked visited. Key and value go through
     * sizeOrPushItObject, and the chained entry is pushed as a plain object, so it is later
     * measured and field-walked normally. A null field handle skips that part.
     */
    private void sizeOrPushItEntry(EntryFieldWrapper fieldWrapper, Object entry) throws IllegalAccessException {
        incrementSize(entry.getClass(), MAP_ENTRY_BASE_SIZE);

        Object key, value;
        if (fieldWrapper.key != null && (key = fieldWrapper.key.get(entry)) != null) {
            sizeOrPushItObject(key);
        }
        if (fieldWrapper.value != null && (value = fieldWrapper.value.get(entry)) != null) {
            sizeOrPushItObject(value);
        }

        Object nestedEntry;
        if (fieldWrapper.entry != null && (nestedEntry = fieldWrapper.entry.get(entry)) != null) {
            pushToStack(nestedEntry);
        }

    }

    /**
     * Classes rejected by classConfig are ignored silently and not counted as skipped. The check
     * uses <=, so with a limit of 10 a push at size 10 is accepted and the stack reaches 11
     * entries.
     */
    private void pushToStack(Object obj) {
        if (classConfig.includeClass(obj.getClass())) {
            // apply stack limit logic
            if (stack.size() <= stackDepthLimit || stackDepthLimit == -1) {
                stack.push(obj);
                if (trace) logger.trace("Pushing " + obj.getClass().getSimpleName() + NEW_LINE);
            } else {
                stackLimitReached = true;
                skippedObjectCount++;
            }
        }
    }

    /**
     * The array check runs before noOptimization, so reference arrays are always wrapped. Strings
     * and numbers are charged estimates without being pushed, and an AtomicReference is charged
     * its flat size while only its referent is pushed.
     */
    private void sizeOrPushItObject(Object val) {
        // non-primitive arrays are marked for element traversal
        Class compType = val.getClass().getComponentType();
        if (compType != null && !compType.isPrimitive()) {
            pushToStack(new ArrayMarker(val));
            return;
        }

        // if there is a problem with retained heap size calculation,
        // take the optimization out of the equation to see if it is responsible
        if (noOptimization) {
            pushToStack(val);
            return;
        }

        //handle simple type: string
        if (val instanceof String) {
            long size = STRING_BASE_SIZE + ((String) val).length() * 2;
            incrementSize(String.class, size);

        } else if (val instanceof Number) {
            incrementSize(val.getClass(), NUMBER_BASE_SIZE);
        } else if (val instanceof AtomicReference) {
            incrementSize(val.getClass(), ATOMIC_REFERENCE_SIZE);
            Object obj = ((AtomicReference) val).get();
            if (obj != null) {
                pushToStack(obj);
            }
        } else {
            pushToStack(val);
        }

    }


    /**
     * Stays null until a run with content logging completes.
     */
    public String getLastContentDumpFileName() {
        return lastContentDumpFileName;
    }
}
