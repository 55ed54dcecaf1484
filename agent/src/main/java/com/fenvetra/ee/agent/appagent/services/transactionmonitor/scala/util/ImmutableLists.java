package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.util;

import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * BE CAREFUL ImmutableLists<String> DOES NOT EXIST!!!!!
 */
public class ImmutableLists {

    // common scala "singleton classes"
    private static final String NIL_LIST = "scala.collection.immutable.Nil$";
    private static final String IMMUTABLE_LIST = "scala.collection.immutable.List";
    private static final String CONS_CELL = "scala.collection.immutable.$colon$colon";
    private static final String CONS_SINGLETON = "scala.collection.immutable.$colon$colon$";

    // methods and fields
    private static final String TL_EQ = "tl_$eq";

    // name
    private static final String SINGLETON_REF = "MODULE$";

    /**
     * Walks cells until null or Nil$. A null list gives an empty result. A failed head call adds
     * null, and a failed tail call ends the walk.
     */
    public static <T> List<T> scalaListToJavaList(IADLogger logger, Object list) {
        final List<T> result = new ArrayList<T>();

        Object currentCell = list;
        while (currentCell != null && !currentCell.getClass().getName().equals(NIL_LIST)) {
            Object value = ReflectionUtility.call(logger, currentCell, "head");
            result.add((T) value);
            currentCell = call(logger, currentCell, "tail");
        }
        return result;
    }

    /**
     * Array length equals the number of cells; clazz must fit every head value or toArray throws
     * ArrayStoreException.
     */
    public static <T> T[] scalaListToArray(IADLogger logger, Object list, Class<T> clazz) {
        final List<T> result = scalaListToJavaList(logger, list);
        if (result == null) {
            return null;
        }
        final int size = result.size();
        return result.toArray((T[]) Array.newInstance(clazz, size));
    }

    /**
     * Swallows and logs every Throwable, including class-loading and reflection failures.
     */
    public static void safeAppend(IADLogger logger, Object list, Object toAppend) {
        try {
            append(logger, list, toAppend);
        } catch (Throwable t) {
            logger.error("Error appending to list", t);
        }
    }

    /**
     * This method DOES NOT support appending to an empty list. An empty list here is defined as a object with class
     * name of Nil$.
     *
     *
     * This is equivalent to the following scala code:

     // either;
     val tail: Cons[A] = list.tail.asInstanceOf[Cons[A]]
     tail.tl = new Cons[A](toAppend, Nil)
     // or
     val tail: List[A] = to.tail.asInstanceOf[List[KeyWrapper]]
     val clz = classOf[Cons[KeyWrapper]]
     tail(tail.length - 1).tl = clz.getConstructor(clz, typeOf[List[KeyWrapper]]).newInstance(newcell, tail.tl).asInstanceOf[List[KeyWrapper]]
     // or
     list.foldLeft((v1: List[KeyWrapper], v2: KeyWrapper) => new Cons(v1, v2))

     * @param logger logger to log to
     * @param list to append toAppend to
     * @param toAppend to append to list
     * @throws ClassNotFoundException
     * @throws ReflectionException
     */
    public static void append(IADLogger logger, Object list, Object toAppend) throws  ClassNotFoundException, ReflectionException {

        final boolean debug = logger.isDebugEnabled();
        if (list == null) {
            logger.debug("list is null");
            return;
        }

        if (!ReflectionUtility.isAssignableFrom(IMMUTABLE_LIST, list)) {
            if (debug) {
                logger.debug("list of unexpected type " + list.getClass());
            }
            return;
        }

        // Nil has no cell whose tail can be reassigned, so appending here is refused.
        if (ReflectionUtility.isAssignableFrom(NIL_LIST, list)) {
            logger.debug("Cannot append to a Nil list");
            return;
        }

        // Finds the cell whose tail is Nil. The search walks the whole list, so the cost is linear
        // in its length.
        final Object lastCell = cellSearch(logger, list, LAST_CELL_MATCH);

        if (lastCell == null) {
            logger.debug("Last cell cannot be null!");
        }

        // Classes come from the context loader, so they must match the loader that created the
        // list, or the tl_$eq lookup fails.
        final ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
        final Class listClass = Class.forName(IMMUTABLE_LIST, false, contextClassLoader);
        final Class consCellClass = Class.forName(CONS_CELL, false, contextClassLoader);

        Class[] types = new Class[]{Object.class, listClass };
        final Object nil = getNilSingletonRef();
        // The new cell ends in the Nil singleton, so it becomes the list's new last cell.
        Object[] values = new Object[] {toAppend, nil};
        final Object singleCell = ReflectionUtility.newInstance(consCellClass, types, values);
        types = new Class[]{listClass};
        values = new Object[]{singleCell};
        // Changes the existing list in place; every holder of this list sees the added element.
        ReflectionUtility.invokeMethod(lastCell, TL_EQ, types, values);

    }

    public static Object getNilSingletonRef() throws ReflectionException {
        final ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
        return ReflectionUtility.getStaticField(NIL_LIST, contextClassLoader, SINGLETON_REF);
    }

    /**
     * This method deals with all possible scenarios for the adding a value to existing List. For instance, prepend
     * would work if the list was Nil.

     * @param logger
     * @param list list to prepend toPrepend to
     * @param toPrepend value to prepend
     * @return
     */
    public static Object safePrepend(IADLogger logger, Object list, Object toPrepend) {
        // Returns null on any failure; the result is a new list and the argument is left as it
        // was.
        Object result = null;
        try {
            result = prepend(logger, list, toPrepend);
        } catch (Throwable t) {
            logger.error("Error occurred in prepending to list", t);
        }
        return result;
    }

    /**
     * toAppend is a value.

     * @param logger
     * @param list
     * @param toAppend
     * @return
     * @throws ClassNotFoundException
     * @throws ReflectionException
     */
    private static Object prepend(IADLogger logger, Object list, Object toAppend)throws  ClassNotFoundException, ReflectionException {

        final boolean debug = logger.isDebugEnabled();
        if (list == null) {
            logger.debug("list is null");
            return null;
        }

        if (!ReflectionUtility.isAssignableFrom(IMMUTABLE_LIST, list)) {
            if (debug) {
                logger.debug("list of unexpected type " + list.getClass());
            }
            return null;
        }

        // Unlike append, this uses this class's own loader and Class.forName's default loader, not
        // the context loader.
        final ClassLoader classLoader = ImmutableLists.class.getClassLoader();
        final Object consCellRef = ReflectionUtility.getStaticField(CONS_SINGLETON, classLoader, SINGLETON_REF);
        if (consCellRef == null) {
            logger.debug("Cons cell singleton reference is null");
            return null;
        }
        final Class listClass = Class.forName(IMMUTABLE_LIST);
        final Class[] argTypes = new Class[]{Object.class, listClass};
        final Object[] argInstances = new Object[]{toAppend,list};
        // Calls the companion's apply(head, tail), which builds a new cell in front of the list,
        // so this also works when list is Nil.
        final Object newList = ReflectionUtility.invokeMethod(consCellRef, "apply", argTypes,argInstances);
        return newList;
    }

    private static final ImmutableListCellSearchMatch LAST_CELL_MATCH = new LastCell();
    private static final class LastCell implements ImmutableListCellSearchMatch {

        @Override
        public boolean match(IADLogger logger, Object cell) {
            final Object tail = ReflectionUtility.call(logger, cell, "tail");
            // A null tail means the tail call failed; that cell is treated as not last.
            if (tail == null) {
                logger.debug("Tail is null");
                return false;
            }
            if (tail.getClass().getName().equals(NIL_LIST)) {
                logger.debug("Found nil cell");
                return true;
            }

            return false;
        }
    }

    public static Object cellSearch(IADLogger logger, Object listHead, ImmutableListCellSearchMatch matcher) {
        Object currentCell = listHead;
        Object result = null;
        // Returns the first matching cell, or null if none matches or the list is Nil or null.
        while (currentCell != null && !currentCell.getClass().getName().equals(NIL_LIST)) {
            boolean match = matcher.match(logger, currentCell);
            if (match) {
                if (logger.isDebugEnabled()) {
                    final String template = "Found a match! [%s]";
                    logger.debug(String.format(template, currentCell));
                }
                result = currentCell;
                break;
            }
            currentCell = call(logger, currentCell, "tail");
        }

        return result;
    }


    /**
     * Collects every match unless returnOnFirstMatch is set, then returns the first one or null.
     */
    public static Object valueSearch(IADLogger logger, Object listHead, ImmutableListValueSearchMatch matcher) {
        // this can be replaced when you call collect with something like match.returnOnFirstMatch = true
        List results = collect(logger, listHead, matcher);
        if (results == null || results.isEmpty()) {
            return null;
        }
        return results.get(0);
    }

    public static <S,T> List<T> map(IADLogger logger, Object listHead, ImmutableListValueMapper<S,T> mapper) {
        List<T> result = new ArrayList<T>();

        Object currentCell = listHead;
        while (currentCell != null && !currentCell.getClass().getName().equals(NIL_LIST)) {
            Object currentValue = call(logger, currentCell, "head");

            if (logger.isDebugEnabled()) {
                final String template = "Found a match! [%s]";
                logger.debug(String.format(template, currentValue));
            }
            T mappedValue = mapper.apply((S) currentValue);
            // Null mapped values are skipped, so the result can be shorter than the list.
            if(mappedValue != null){
                result.add(mappedValue);
            }

            currentCell = call(logger, currentCell, "tail");
        }

        // The result cannot be modified, and it is never null.
        return Collections.unmodifiableList(result);
    }

    /**
     * Collect values
     * scalaList is the not the cell.
     * not for use generifying midstream

     * @param logger
     * @param matcher simple value match, head will presumably be called on the current cell
     * @returns non null list
     */
    public static <T> List<T> collect(IADLogger logger, Object listHead, ImmutableListValueSearchMatch matcher) {
        List<T> result = new ArrayList<T>();

        Object currentCell = listHead;
        while (currentCell != null && !currentCell.getClass().getName().equals(NIL_LIST)) {
            Object currentValue = call(logger, currentCell, "head");
            if (matcher.match(logger, currentValue)) {
                if (logger.isDebugEnabled()) {
                    final String template = "Found a match! [%s]";
                    logger.debug(String.format(template, currentValue));
                }
                result.add((T) currentValue);
                if (matcher.returnOnFirstMatch()) {
                    break;
                }
            }
            currentCell = call(logger, currentCell, "tail");
        }
        return Collections.unmodifiableList(result);
    }

    private static <T> T call(IADLogger logger, Object toIntrospect, final String methodName){
        // not for use generifying midstream
        T result = null;
        try {
            result = (T) ReflectionUtility.invokeMethod(toIntrospect, methodName);
        } catch (ReflectionException e) {
            // Errors already reported once, marked as cached, are not logged again. Null is
            // returned either way, which ends the caller's loop.
            if (!e.isCached()) {
                final String template = "Error occurred in calling method [%s]";
                logger.error(String.format(template, methodName), e);
            }
        }
        return result;
    }
}
