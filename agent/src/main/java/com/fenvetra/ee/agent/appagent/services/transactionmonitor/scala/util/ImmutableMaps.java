package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.util;

import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.lang.reflect.Method;

public class ImmutableMaps {
    
    private static final String INTERNAL_TREE_FIELD = "tree";
    private static final String INTERNAL_ORDERING_FIELD = "ordering";

    private static final String REDBLACK_TREE_CLASS = "scala.collection.immutable.RedBlackTree";
    private static final String BLACK_TREE_CLASS = "scala.collection.immutable.RedBlackTree$BlackTree";
    private static final String INTERNAL_TREE_CLASS = "scala.collection.immutable.RedBlackTree$Tree";
    private static final String INTERNAL_ORDERING_CLASS = "scala.math.Ordering";
    private static final String INSERT_AND_BALANCE_METHOD = "update";


    /**
     * Returns null if the key list cannot be converted; the order follows the map's key set.
     */
    public static <T> T[] getKeys(IADLogger logger, Object map, final Class<T> clazz) {
        final Object keySet = ReflectionUtility.call(logger, map, "keySet");
        final Object keyList = ReflectionUtility.call(logger, keySet, "toList");
        return ImmutableLists.scalaListToArray(logger, keyList, clazz);
    }

    private static Class loadClass(String className) throws ClassNotFoundException {
        // Uses the context loader with initialization on; the map's Scala classes must be visible
        // from it.
        return Class.forName(className, true, Thread.currentThread().getContextClassLoader());
    }

    public static <K, V, M> Boolean insertIntoImmutableTreeMap(IADLogger logger, M map, K key, V value, Boolean overwrite) {
        Boolean isInserted = false;

        try {
            // Null keys and values are rejected. Returns false on any failure and true only after
            // the tree field has been set.
            if (map == null || key == null || value == null) {
                return isInserted;
            }

            // A map with no ordering field, such as a map type other than a TreeMap, is left alone
            // and false is returned.
            final Object ordering = ReflectionUtility.getField(map, INTERNAL_ORDERING_FIELD);
            if (ordering == null) {
                return isInserted;
            }

            final Class internalTreeClass = loadClass(INTERNAL_TREE_CLASS);
            final Object tree = ReflectionUtility.getField(map, INTERNAL_TREE_FIELD);
            Object updatedTree;
            // An empty map has no tree, so a single black node with empty children becomes the
            // root.
            if (tree == null) {
                //if there isn't a tree in the map, we use a constructor to create a blacktree
                final Class blackTreeClass = loadClass(BLACK_TREE_CLASS);
                updatedTree = ReflectionUtility.newInstance(blackTreeClass,
                        new Class[]{Object.class, Object.class, internalTreeClass, internalTreeClass},
                        new Object[]{key, value, null, null});
            } else {
                //we insert into the immutable TreeMap a new key-value-pair using the Scala internal method
                //we have to do it this ugly way because all methods from immutable TreeMap modify the heavily nested structure and return copy of TreeMap
                final Class redBlackTreeClass = loadClass(REDBLACK_TREE_CLASS);
                final Class internalOrderingClass = loadClass(INTERNAL_ORDERING_CLASS);
                // Static update(tree, key, value, overwrite, ordering). Its signature must match
                // the Scala runtime in use, or the lookup fails and false is returned.
                final Method method = ReflectionUtility.getMethodFromClass(redBlackTreeClass, INSERT_AND_BALANCE_METHOD, new Class[]{internalTreeClass, Object.class, Object.class, boolean.class, internalOrderingClass});
                // A null overwrite causes an exception on unboxing, which the generic handler
                // catches and logs at trace level.
                updatedTree = method.invoke(null, tree, key, value, overwrite, ordering);
            }

            //we assign the resulting balanced tree to the internal tree field
            ReflectionUtility.setField(map, INTERNAL_TREE_FIELD, updatedTree, true);

            //if no exceptions thrown, insertion was successful!
            isInserted = true;

        } catch (ReflectionException e) {
            // Repeated reflection failures already marked as cached are not logged again.
            if (!e.isCached()) {
                logger.warn("Could not insert into Scala TreeMap", e);
            }

        } catch (Exception e) {
            // Any other failure is logged only at trace level, so it is silent under default
            // logging.
            logger.trace("Could not insert into Scala TreeMap", e);
        }

        return isInserted;
    }
}
