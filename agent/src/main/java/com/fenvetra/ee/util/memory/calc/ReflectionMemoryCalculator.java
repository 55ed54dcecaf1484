package com.fenvetra.ee.util.memory.calc;

import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.memory.AMemoryCalculator;

import java.lang.instrument.Instrumentation;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Stack;

/**
 * This class is responsible for finding size of a given Object using Reflection API.
 */
public final class ReflectionMemoryCalculator extends AMemoryCalculator
{

    private static final MemorySizes sizes = new MemorySizes();

    public ReflectionMemoryCalculator(Instrumentation instrumentation, ILogger logger)
    {
        super(instrumentation, logger);
    }


    /**
     * Size the objects hanging from root object
     *
     * @return the total size
     */
    protected long calculateSize()
    {
        /*
        * This stack keeps track of objects to be sized and is maintained to avoid recursive call.
        */
        Map<Object, Object> visited = new IdentityHashMap<Object, Object>();
        // Children are held weakly, so an object collected before it is popped yields null and
        // adds zero.
        Stack<WeakReference<Object>> objectsToSize = new Stack<WeakReference<Object>>();
        objectsToSize.add(new WeakReference<Object>(root));
        long result = 0;

        while (!objectsToSize.isEmpty())
        {
            // Pushes happen inside sizeOf, so the loop runs until no reachable unvisited reference
            // is left.
            result += sizeOf(objectsToSize.pop().get(), visited, objectsToSize);
        }

        // The map is local, so clearing it only drops references early.
        visited.clear();
        return result;
    }

    /**
     * Calculate the size of an Object using reflection
     *
     * @param obj
     * @param visited
     * @param objectsToSize
     * @return the size of the object
     */

    private long sizeOf(Object obj, Map<Object, Object> visited,
            Stack<WeakReference<Object>> objectsToSize)
    {
        // Objects are deduplicated by identity, so distinct objects that share an identity hash
        // code are each counted.
        if (obj == null || visited.containsKey(obj))
        {
            return 0;
        }
        else
        {
            visited.put(obj, null);
        }

        long result = 0;
        Class clazz = obj.getClass();

        if (clazz.isArray())
        {
            return sizeOfArray(obj, visited, objectsToSize);
        }

        while (clazz != null)
        {
            // Fields of each superclass are added too, walking up until Object's superclass is
            // null.
            Field[] fields = clazz.getDeclaredFields();

            for (int i = 0; i < fields.length; i++)
            {
                // TODO: Decide on how to add static field..?
                // for Singleton classes
                if (!Modifier.isStatic(fields[i].getModifiers()))
                {
                    if (fields[i].getType().isPrimitive())
                    {
                        result += sizes.getPrimitiveFieldSize(fields[i].getType());
                    }
                    else
                    {
                        // A reference field costs one pointer here; the object it points to is
                        // sized separately when popped.
                        result += sizes.getPointerSize();

                        try
                        {
                            //To allow private fields
                            fields[i].setAccessible(true);

                             // Each referenced object is pushed even if already visited; the
                             // visited check at pop time discards repeats.
                             Object toSize = fields[i].get(obj);
                            if (toSize != null)
                            {
                                objectsToSize.add(new WeakReference<Object>(toSize));
                            }
                        }
                        catch (IllegalAccessException ex)
                        {
                            this.logger.error("Error in accessing " + fields[i], ex);
                        }
                        catch (RuntimeException ex)
                        {
                            this.logger.error("Error in accessing " + fields[i], ex);
                        }
                    }
                }
            }
            clazz = clazz.getSuperclass();
        }
        // A per-object header cost is added once, after all fields.
        result += sizes.getClassSize();

        // For example, 12 bytes of fields plus header rounds up to the next multiple of eight.
        return roundUpToNearestEightBytes(result);
    }

    /**
     * Memory size is rounded to be multiple of 8 bytes This method is used to round-up
     */
    private long roundUpToNearestEightBytes(long result)
    {
        if (result % 8 != 0)
        {
            // Example: 21 becomes 21 + (8 - 5) = 24.
            result = result + (8 - (result % 8));
        }
        return result;
    }


    /**
     * Size of the array calculated recursively,
     * array header = 16 bytes
     * For each array element, it is in case of Non-Primitive array
     * calculate size of each array element and add to the result plus the pointer size
     * in case of primitives all the values should be added.
     * <p/>
     *
     * @param obj
     * @param visited
     * @param objectsToSize
     * @return the array size
     */
    protected long sizeOfArray(Object obj, Map<Object, Object> visited,
            Stack<WeakReference<Object>> objectsToSize)
    {
        // Fixed header of 16 bytes; an empty array reports only this, without rounding.
        long result = 16; // Array Header size
        int length = Array.getLength(obj);
        if (length != 0)
        {
            Class arrayElementClazz = obj.getClass().getComponentType();
            if (arrayElementClazz.isPrimitive())
            {
                // The product is computed in int before widening to long, so very large arrays can
                // overflow here.
                result += length * sizes.getPrimitiveArrayElementSize(arrayElementClazz);
            }
            else
            {
                for (int i = 0; i < length; i++)
                {
                    // Object elements are sized by direct recursion rather than through the stack,
                    // so deep chains of nested arrays grow the call stack.
                    result += sizes.getPointerSize()
                            + sizeOf(Array.get(obj, i), visited, objectsToSize);
                }
            }
        }

        return result;
    }

}
