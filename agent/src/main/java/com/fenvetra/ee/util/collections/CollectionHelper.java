package com.fenvetra.ee.util.collections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Collection helpers the agent uses in place of direct java.util calls, so that all such calls sit
 * in one place. The empty collections are the immutable, serializable ones of Collections.
 */
public final class CollectionHelper
{
    private CollectionHelper()
    {
    }

    // ------------------------------------------------------------ empty and fixed collections

    public static <T> List<T> emptyList()
    {
        return Collections.emptyList();
    }

    public static <T> Set<T> emptySet()
    {
        return Collections.emptySet();
    }

    public static <K, V> Map<K, V> emptyMap()
    {
        return Collections.emptyMap();
    }

    /**
     * These are the same instances as the plain empty collections, which are already serializable.
     */
    public static <T> List<T> emptySerializableList()
    {
        return Collections.emptyList();
    }

    public static <T> Set<T> emptySerializableSet()
    {
        return Collections.emptySet();
    }

    public static <K, V> Map<K, V> emptySerializableMap()
    {
        return Collections.emptyMap();
    }

    /**
     * A fixed-size list backed by the array (Arrays.asList); null gives an empty list.
     */
    @SafeVarargs
    public static <T> List<T> asList(T... array)
    {
        if (array == null)
        {
            return Collections.emptyList();
        }
        // Writes through set show in the array. add and remove throw
        // UnsupportedOperationException, and the empty list for null refuses set too.
        return Arrays.asList(array);
    }

    /**
     * A new HashSet of the array's elements; null gives an empty set.
     */
    public static <T> Set<T> asSet(T[] array)
    {
        Set<T> set = new HashSet<T>();
        if (array != null)
        {
            Collections.addAll(set, array);
        }
        return set;
    }

    public static <T> Set<T> asSet(Collection<? extends T> c)
    {
        return c == null ? new HashSet<T>() : new HashSet<T>(c);
    }

    public static <T> Set<T> createSingletonSet(T element)
    {
        // Immutable, and it may hold a null element.
        return Collections.singleton(element);
    }

    public static <T> List<T> unmodifiableList(List<? extends T> list)
    {
        // A view, so later changes to the source show through, unlike createUnmodifiableSet.
        return Collections.unmodifiableList(list);
    }

    public static <T> Set<T> unmodifiableSet(Set<? extends T> set)
    {
        return Collections.unmodifiableSet(set);
    }

    public static <K, V> Map<K, V> unmodifiableMap(Map<? extends K, ? extends V> map)
    {
        return Collections.unmodifiableMap(map);
    }

    /**
     * An unmodifiable copy, so later changes to the source do not show through.
     */
    public static <T> Set<T> createUnmodifiableSet(Collection<? extends T> c)
    {
        // Null gives the immutable empty set.
        return c == null ? Collections.<T>emptySet() : Collections.unmodifiableSet(new HashSet<T>(c));
    }

    // ------------------------------------------------------------ new collections

    public static <K, V> Map<K, V> createHashMap()
    {
        return new HashMap<K, V>();
    }

    public static <K, V> Map<K, V> createHashMap(int initialCapacity)
    {
        return new HashMap<K, V>(initialCapacity);
    }

    public static <T> Set<T> createHashSet(Collection<? extends T> c)
    {
        return c == null ? new HashSet<T>() : new HashSet<T>(c);
    }

    public static <T> Set<T> createHashSet(T[] array)
    {
        return asSet(array);
    }

    public static <T> Set<T> createHashSet(int initialCapacity)
    {
        return new HashSet<T>(initialCapacity);
    }

    /**
     * A new ArrayList holding the collection's elements; null gives an empty list.
     */
    public static <T> List<T> getNewList(Collection<? extends T> c)
    {
        return c == null ? new ArrayList<T>() : new ArrayList<T>(c);
    }

    public static <T> List<T> createLinkedList()
    {
        return new LinkedList<T>();
    }

    public static <T> Set<T> createSynchronizedHashSet()
    {
        // Iterating the returned set must be done while synchronized on it.
        return Collections.synchronizedSet(new HashSet<T>());
    }

    /**
     * The given set behind a synchronized view.
     */
    public static <T> Set<T> createSynchronizedHashSet(Set<T> set)
    {
        // All access must go through the returned view, because direct use of set bypasses its
        // lock.
        return Collections.synchronizedSet(set);
    }

    public static <T> List<T> createCopyOnWriteList()
    {
        return new CopyOnWriteArrayList<T>();
    }

    public static <K, V> Map<K, V> createCopyOnWriteMap()
    {
        return new CopyOnWriteMap<K, V>();
    }

    // ------------------------------------------------------------ changing collections

    public static <T> boolean addAll(Collection<? super T> target, T[] array)
    {
        if (target == null || array == null)
        {
            // False for a null target or array, the same answer as "nothing changed".
            return false;
        }
        return Collections.addAll(target, array);
    }

    public static <T> boolean addAll(Collection<T> target, Collection<? extends T> source)
    {
        if (target == null || source == null)
        {
            return false;
        }
        return target.addAll(source);
    }

    public static <T> boolean addToCollection(Collection<T> target, T element)
    {
        // A null target throws NullPointerException.
        return target.add(element);
    }

    /**
     * Copies the collection's elements into the array, from index 0; the array must be large
     * enough.
     */
    public static <T> T[] addAllToArray(T[] array, Collection<? extends T> c)
    {
        // Slots past the last copied element keep their contents. An array that is too small
        // throws ArrayIndexOutOfBoundsException partway through.
        int i = 0;
        for (T t : c)
        {
            array[i++] = t;
        }
        return array;
    }

    public static <K, V> void putAll(Map<K, V> target, Map<? extends K, ? extends V> source)
    {
        if (target != null && source != null)
        {
            target.putAll(source);
        }
    }

    public static <T> T removeAt(List<T> list, int index)
    {
        return list.remove(index);
    }

    public static <T extends Comparable<? super T>> void sort(List<T> list)
    {
        // Stable: equal elements keep their order. Elements must be mutually Comparable.
        Collections.sort(list);
    }

    public static <T> void sort(List<T> list, Comparator<? super T> comparator)
    {
        Collections.sort(list, comparator);
    }

    public static <T> void sort(T[] array, Comparator<? super T> comparator)
    {
        Arrays.sort(array, comparator);
    }

    public static void reverse(List<?> list)
    {
        Collections.reverse(list);
    }

    /**
     * The first maxSize elements (a view), or the list itself when it is not longer.
     */
    public static <T> List<T> subList(List<T> list, int maxSize)
    {
        if (list == null || list.size() <= maxSize)
        {
            return list;
        }
        // With size 5 and maxSize 3, this gives a view of the first 3 elements backed by the list.
        // A negative maxSize gives an empty view. Structural changes to the list invalidate the
        // view.
        return list.subList(0, Math.max(0, maxSize));
    }

    // ------------------------------------------------------------ reading collections

    public static <T> T[] collectionToArray(Collection<? extends T> c, T[] array)
    {
        // An array large enough is filled and the slot after the last element set to null.
        // Otherwise a new array of the same runtime type is returned.
        return c.toArray(array);
    }

    public static long[] collectionToLongArray(Collection<Long> c)
    {
        long[] out = new long[c.size()];
        int i = 0;
        for (Long l : c)
        {
            // Null elements become 0.
            out[i++] = l == null ? 0L : l.longValue();
        }
        return out;
    }

    public static <K> Set<K> getAllKeys(Map<K, ?> map)
    {
        // A view: removing from it removes from the map.
        return map.keySet();
    }

    public static <V> Collection<V> getAllValues(Map<?, V> map)
    {
        return map.values();
    }

    public static int queueSize(Queue<?> queue)
    {
        return queue == null ? 0 : queue.size();
    }

    /**
     * Subclasses such as ArrayStack also count.
     */
    public static boolean IsArrayListInstance(Object o)
    {
        return o instanceof ArrayList;
    }

    public static boolean arrayEquals(Object[] a, Object[] b)
    {
        return Arrays.equals(a, b);
    }

    // ------------------------------------------------------------ hash codes

    /**
     * The hash code of List.hashCode applied to the array's elements.
     */
    public static int getJavaAlgorithmArrayHashCode(Object[] array)
    {
        // Equal to Arrays.asList(array).hashCode(). A null array gives 0.
        return Arrays.hashCode(array);
    }

    /**
     * The hash code of List.hashCode applied to the collection's elements in iteration order.
     */
    public static int getJavaAlgorithmCollectionHashCode(Collection<?> c)
    {
        if (c == null)
        {
            return 0;
        }
        // [a] gives 31 + "a".hashCode(). The result depends on iteration order, so for a Set it
        // differs from Set.hashCode.
        int h = 1;
        for (Object o : c)
        {
            h = 31 * h + (o == null ? 0 : o.hashCode());
        }
        return h;
    }

    /**
     * A hash of a String to String map that ignores the case of the values (keys keep their
     * case), matching an equality that compares values ignoring case.
     */
    public static int calculateCaseInsensitiveValueStringVsStringMapHash(Map<String, String> map)
    {
        if (map == null)
        {
            return 0;
        }
        int h = 0;
        for (Map.Entry<String, String> e : map.entrySet())
        {
            String k = e.getKey();
            String v = e.getValue();
            // Sums key hash XOR value hash, as Map.hashCode does, so iteration order does not
            // matter. {k=ABC} and {k=abc} hash alike. toLowerCase uses the default locale.
            h += (k == null ? 0 : k.hashCode()) ^ (v == null ? 0 : v.toLowerCase().hashCode());
        }
        return h;
    }

    // ------------------------------------------------------------ strings

    public static String arrayToString(Object[] array)
    {
        return Arrays.toString(array);
    }

    public static String intArrayToString(int[] array)
    {
        return Arrays.toString(array);
    }

    public static String longArrayToString(long[] array)
    {
        return Arrays.toString(array);
    }

    public static String collectionToString(Collection<?> c)
    {
        return String.valueOf(c);
    }

    public static String mapToString(Map<?, ?> map)
    {
        return String.valueOf(map);
    }

    /**
     * The elements of an iterator joined with ", " in brackets.
     */
    public static String iteratorToString(Iterator<?> it)
    {
        StringBuilder sb = new StringBuilder("[");
        // Consumes the iterator. The separator goes only between elements, and an empty iterator
        // gives "[]".
        while (it.hasNext())
        {
            sb.append(it.next());
            if (it.hasNext())
            {
                sb.append(", ");
            }
        }
        return sb.append(']').toString();
    }
}
