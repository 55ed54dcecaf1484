package com.fenvetra.ee.util.memory.calc;

import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.memory.AMemoryCalculator;

import java.lang.instrument.Instrumentation;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.Stack;

/**
 * Computes size of leaf objects traversing only a depth 5.
 * Thus any transitively referenced objects beyond depth 5 is ignored.
 */
public class DepthBoundMemoryCalculator extends AMemoryCalculator {

    private static final String ROOT = "Root";
    private static final String ARRAY = "Array";
    private static final int DEFAULT_CLASS_DEPTH = 5;

    /**
     * Constructor
     *
     * @param instrumentation Instrumentation instance
     * @param logger          ILogger instance
     */
    public DepthBoundMemoryCalculator(Instrumentation instrumentation, ILogger logger) {
        super(instrumentation, logger);
    }

    @Override
    protected long calculateSize() {

        final int maxDepth = DEFAULT_CLASS_DEPTH;
        boolean traceEnabled = logger.isTraceEnabled();
        int currentDepth = 1;

        // caches the objects that we have seen so far, by identity, to avoid
        // counting again objects seen previously
        Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
        Stack<TargetObject> objectsToSize = new Stack<TargetObject>();
        objectsToSize.push(new TargetObject(root, currentDepth, ROOT));
        long totalSize = 0L;

        if (traceEnabled) {
            debugPrint("\n######################");
        }

        while (!objectsToSize.isEmpty()) {
            TargetObject targetObject = objectsToSize.pop();
            // Entries hold weak references, so an object collected while queued is skipped and not
            // counted.
            Object obj = targetObject.reference.get();
            if (obj == null) continue;
            currentDepth = targetObject.depth;

            // if the object is seen already, ignore
            if (!visited.add(obj)) continue;

            long size = instrumentation.getObjectSize(obj);
            totalSize += size;

            // Objects at the maximum depth are counted but their references are not followed.
            if (currentDepth == maxDepth)
                continue;

            // iteratively analyze the class and all its super classes
            Class cls = obj.getClass();

            // all the objects in an array should be traversed and visited
            final Class compType = cls.getComponentType();
            // Elements of an object array are pushed at the array's own depth, not one deeper.
            if (compType != null && !compType.isPrimitive()) {
                Object[] leafArray = (Object[]) obj;
                int length = leafArray.length;
                for (int j = 0; j < length; j++) {
                    Object leafElem = leafArray[j];
                    if (leafElem != null)
                        objectsToSize.push(new TargetObject(leafElem, currentDepth, ARRAY));
                }
            }
            // Depth also rises for each superclass walked, so fields of deeper superclasses are
            // pushed at greater depth and a deep hierarchy can cut the walk short.
            for (; cls != null; cls = cls.getSuperclass(), currentDepth++) {

                if (currentDepth == maxDepth)
                    break;

                if (traceEnabled) {
                    String fldType = compType == null ? cls.getName() : "[" + compType.getName() + "]";
                    debugPrint(currentDepth + " at " + targetObject.name + ", " + fldType);
                }
                // add the field values for the current class to be sized
                // recursively
                // for arrays, the field array will end up being empty
                Field[] fields = cls.getDeclaredFields();
                int fieldCount = fields.length;
                for (int i = 0; i < fieldCount; i++) {
                    Field fld = fields[i];
                    Class fieldClass = fld.getType();
                    //we avoid fields of primitive variety here
                    if (!fieldClass.isPrimitive() && !Modifier.isStatic(fld.getModifiers())) {
                        try {
                            fld.setAccessible(true);
                            Object val = fld.get(obj);
                            if (val != null) {
                                objectsToSize.push(new TargetObject(val, currentDepth + 1, fld.getName()));
                            }
                        } catch (IllegalAccessException e) {
                            logger.error("Error in accessing " + fld.getName() + " in " + cls, e);
                        } catch (RuntimeException e) {
                            logger.error("Error in accessing " + fld.getName() + " in " + cls, e);
                        }
                    }
                }
            }
        }

        if (traceEnabled) {
            debugPrint("###################### \n");
        }

        if (logger.isDebugEnabled()) {
            logger.debug("In " + this.getClass().getName() + " for " + root.getClass().getName() + " size [" + totalSize
                    + "]");
        }
        return totalSize;
    }


    private void debugPrint(String s) {
        logger.debug(s);
    }

    /**
     * Pending object with its depth and a label used only in trace output.
     */
    class TargetObject {

        Reference<Object> reference;
        int depth;
        String name;

        TargetObject(Object obj, int depth, String name) {
            this.reference = new WeakReference<Object>(obj);
            this.depth = depth;
            this.name = name;
        }
    }

}
