/*
 * Flattens an object graph into PrimitiveData entries for analytics, each carrying an attribute
 * name, a rendered value, a type name, the collection type and a dotted path.
 * getPrimitiveDataOnRuntime starts a recursive walk whose depth is the configured traversal depth.
 * Each step records the value as a leaf, skips it, or descends into its declared and inherited
 * instance fields. createPrimitiveData renders leaves, showing at most the first element of an
 * array, collection or map and passing scalar values through the injected sanitizer. The
 * configuration supplies the depth limit and the class-name exclusions checked for objects and
 * fields.
 */
package com.fenvetra.ee.service.analytics.autodata.collection;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.service.analytics.autodata.AnalyticsAutoDataCollectionConfiguration;
import com.fenvetra.ee.service.analytics.autodata.AnalyticsReflectionUtility;
import com.fenvetra.ee.service.analytics.autodata.model.PrimitiveData;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataCollectionIntrospector implements IDataCollectionIntrospector {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.analytics.DataCollectionIntrospector");

    /**
     * Containers render as their first element between "[" and ", ...]", and maps as
     * "[{key=value}, ...]". The ellipsis appears even when there is only one element.
     */
    protected static final String ARRAY_OPEN_PARENTHESIS = "[";
    protected static final String ARRAY_CLOSE_PARENTHESIS = ", ...]";
    protected static final String MAP_OPEN_BRACKETS = "{";
    protected static final String MAP_CLOSE_BRACKETS = "}";
    protected static final String MAP_KEY_VALUE_PAIR_DELIMITER = "=";
    protected static final String NULL_STR = "null";

    private final AnalyticsAutoDataCollectionConfiguration configuration;
    private final IAttributeValueSanitizer valueSanitizer;

    public DataCollectionIntrospector(final AnalyticsAutoDataCollectionConfiguration configuration,
                                      final IAttributeValueSanitizer valueSanitizer) {
        this.configuration = configuration;
        this.valueSanitizer = valueSanitizer;
    }

    /**
     * Null input gives an empty immutable list. Otherwise the root gets a null attribute name and
     * the caller's path, which may itself be null.
     */
    @Override
    public List<PrimitiveData> getPrimitiveDataOnRuntime(final Object object, final String collectionType,
                                                         final String path) {
        if (object == null){
            if (logger.isDebugEnabled()){
                logger.debug("Object with collection type " + collectionType + " is null.");
            }
            return Collections.emptyList();
        }
        final List<PrimitiveData> primitiveData = new ArrayList<PrimitiveData>();
        getPrimitiveDataHelper(null,  object, object.getClass(), collectionType, path,
                configuration.getTraversalDepthForIntrospection(), primitiveData);
        return primitiveData;
    }

    /**
     * Checks run in a fixed order. Leaf and container types are recorded before exclusions and
     * depth are considered, so they are kept at any depth and never filtered here. Next, excluded
     * classes are dropped, depth 0 records the object as a whole, and only then does the walk
     * descend. Example with depth 2 and a null root path: an Order's customer field descends at
     * depth 1, and customer's String name is recorded at depth 0 with path customer.name.
     */
    protected void getPrimitiveDataHelper(final String attributeName, Object object,
                                          Class type, final String collectionType, String path, final int depth,
                                          final List<PrimitiveData> primitiveDataList){
        if (object == null){
            if (logger.isTraceEnabled()){
                logger.trace("Attribute with name " + attributeName + " has value of null, so skipping.");
            }
            return;
        }
        // For arrays the component type decides the branch, so a String[] is recorded as one leaf
        // entry rather than walked.
        final Class typeOrComponentType = AnalyticsReflectionUtility.getTypeOrComponentType(type);
        final String  typeOrComponentTypeClassName = AnalyticsReflectionUtility.getClassName(typeOrComponentType);
        if (AnalyticsReflectionUtility.isPrimitiveOrInterestingClass(typeOrComponentType) ||
                AnalyticsReflectionUtility.isCollectionClass(typeOrComponentType) ||
                AnalyticsReflectionUtility.isMapClass(typeOrComponentType)){
            primitiveDataList.add(createPrimitiveData(attributeName, object, type, collectionType, path));
            if (logger.isTraceEnabled()){
                logger.trace("Attribute with name " + attributeName + " is primitive or interesting, collection," +
                        "or a map, so collecting attribute data.");
            }
            return;
        }
        if (configuration.excludeClass(typeOrComponentTypeClassName)){
            if (logger.isTraceEnabled()){
                logger.trace("Skipping attribute with name " + attributeName + " as it is excluded.");
            }
            return;
        }
        // Out of depth: a non-leaf object becomes one entry whose value is "Instance of" plus its
        // simple class name. An array shows its first element that way, inside brackets.
        if (depth == 0){
            primitiveDataList.add(createPrimitiveData(attributeName, object, type, collectionType, path));
            if (logger.isTraceEnabled()){
                logger.trace("Attribute with name " + attributeName + " has been added to primitive data list.");
            }
            return;
        }
        // Only the first element is descended into, with ".[0]" appended to the path. Arrays of
        // primitives never reach this cast, because their primitive component type was already
        // recorded as a leaf above.
        if (AnalyticsReflectionUtility.isArray(type)){
            final Object[] arr = (Object[]) object;
            // An empty array or a null first element yields no entries at all.
            if (arr.length == 0 || arr[0] == null){
                return;
            }
            path = path + ".[0]";
            type = AnalyticsReflectionUtility.getComponentType(type);
            object = arr[0];
        }
        final List<Field> fields = new ArrayList<Field>();
        // Fields come in subclass-first order, followed by each superclass in turn.
        collectAllFieldsFromClass(type, fields);
        for (final Field field : fields){
            try{
                String newPath;
                if (path == null){
                    newPath = field.getName();
                }else{
                    newPath = path + "." + field.getName();
                }
                final Object fieldValue = AnalyticsReflectionUtility.getValueFromField(field, object);
                getPrimitiveDataHelper(field.getName(), fieldValue, field.getType(), collectionType, newPath,
                        depth-1, primitiveDataList);
            }catch (final Exception e){
                logger.error("Failed to get field value for field " + field.getName());
            }
        }
    }

    /**
     * Recurses up the superclass chain and stops at null, at Object, or at a class whose name
     * isSystemClass matches, so JDK base classes contribute no fields. Static fields are dropped.
     * A field is also dropped when its type is not a leaf type and its type name matches the
     * configured exclusions; a leaf-typed field is kept even if its class is excluded.
     */
    protected void collectAllFieldsFromClass(final Class clazz, final List<Field> allFields){
        if (clazz == null || clazz == Object.class || AnalyticsReflectionUtility.isSystemClass(clazz)){
            return;
        }
        final Field[] fields = AnalyticsReflectionUtility.getDeclaredFields(clazz);
        for (final Field field : fields){
            try{
                final int mods = field.getModifiers();
                if (Modifier.isStatic(mods)){
                    if (logger.isTraceEnabled()){
                        logger.trace("Skipping collection on field " + field.getName() + " as it is a static field " +
                                "within class " + AnalyticsReflectionUtility.getClassName(clazz));
                    }
                }else if (!AnalyticsReflectionUtility.isPrimitiveOrInterestingClass(field.getType()) &&
                        configuration.excludeClass(field.getType().getName())){
                    if (logger.isTraceEnabled()){
                        logger.trace("Skipping collection of field " + field.getName() + " with type " +
                                field.getType().getName() + " as it is excluded using filters");
                    }
                }else{
                    allFields.add(field);
                }
            }catch (final Exception e){
                if (logger.isDebugEnabled()){
                    logger.debug("Failed to capture field " + field.getName() + " due to some exception.");
                }
            }
        }
        collectAllFieldsFromClass(clazz.getSuperclass(), allFields);
    }

    /**
     * Arrays go through java.lang.reflect.Array so primitive arrays work too. Collections use
     * their iterator's first element, and maps use their first key and the value stored for it. An
     * empty array, collection or map renders as "[]". Example: a Map holding "k" to 5 yields
     * "[{a=0}, ...]" with the simple sanitizer. Anything else falls through to getAttributeValue.
     */
    private PrimitiveData createPrimitiveData(final String attributeName, final Object attribute,
                                              final Class type, final String collectionType,
                                              final String path){
        String attributeValue = null;
        if (AnalyticsReflectionUtility.isArray(type)){
            // reflective access so that primitive arrays are handled as well
            final int length = Array.getLength(attribute);
            if (length == 0){
                attributeValue = "[]";
            }else{
                final Object first = Array.get(attribute, 0);
                final String valueStr;
                if (first == null){
                    valueStr = NULL_STR;
                }else{
                    // Array elements are rendered by the declared component type, so an Object[]
                    // holding a String shows "Instance of Object".
                    valueStr = getAttributeValue(first, AnalyticsReflectionUtility.getComponentType(type));
                }
                // Capacity is the exact combined length of the three parts, so the builder never
                // grows.
                final StringBuilder builder = new StringBuilder(
                        ARRAY_OPEN_PARENTHESIS.length() +
                        valueStr.length() +
                        ARRAY_CLOSE_PARENTHESIS.length());
                builder.append(ARRAY_OPEN_PARENTHESIS).append(valueStr).append(ARRAY_CLOSE_PARENTHESIS);
                attributeValue = builder.toString();
            }
        }else if (AnalyticsReflectionUtility.isCollectionClass(type)){
            final Collection collection = (Collection) attribute;
            final Iterator iterator = collection.iterator();
            if (iterator == null || !iterator.hasNext()){
                attributeValue = "[]";
            }else{
                Object element = iterator.next();
                final String valueStr;
                if (element == null){
                    valueStr = NULL_STR;
                }else{
                    // Collection elements, unlike array elements, are rendered by their runtime
                    // class.
                    valueStr = getAttributeValue(element, element.getClass());
                }
                final StringBuilder builder = new StringBuilder(
                        ARRAY_OPEN_PARENTHESIS.length() +
                        valueStr.length() +
                        ARRAY_CLOSE_PARENTHESIS.length());
                builder.append(ARRAY_OPEN_PARENTHESIS).append(valueStr).append(ARRAY_CLOSE_PARENTHESIS);
                attributeValue = builder.toString();
            }
        }else if (AnalyticsReflectionUtility.isMapClass(type)){
            final Map map = (Map) attribute;
            final Set keySet = map.keySet();
            final Iterator iterator = keySet.iterator();
            if (iterator == null || !iterator.hasNext()){
                attributeValue = "[]";
            }else{
                final Object key = iterator.next();
                final Object value = map.get(key);
                final String keyStr;
                if (key == null){
                    keyStr = NULL_STR;
                }else{
                    keyStr = getAttributeValue(key, key.getClass());
                }
                final String valueStr;
                if (value == null){
                    valueStr = NULL_STR;
                }else{
                    valueStr = getAttributeValue(value, value.getClass());
                }
                final StringBuilder builder = new StringBuilder(
                        ARRAY_OPEN_PARENTHESIS.length() +
                        MAP_OPEN_BRACKETS.length() +
                        keyStr.length() +
                        MAP_KEY_VALUE_PAIR_DELIMITER.length() +
                        valueStr.length() +
                        MAP_CLOSE_BRACKETS.length() +
                        ARRAY_CLOSE_PARENTHESIS.length());
                builder.append(ARRAY_OPEN_PARENTHESIS).append(MAP_OPEN_BRACKETS).append(keyStr)
                        .append(MAP_KEY_VALUE_PAIR_DELIMITER).append(valueStr).append(MAP_CLOSE_BRACKETS)
                        .append(ARRAY_CLOSE_PARENTHESIS);
                attributeValue = builder.toString();
            }
        }
        if (attributeValue == null){
            attributeValue = getAttributeValue(attribute, type);
        }
        // The type name comes from getTypeName, so arrays carry one "[]" per dimension.
        return new PrimitiveData(attributeName, attributeValue, AnalyticsReflectionUtility.getTypeName(type),
                collectionType, path);
    }

    /**
     * Only leaf types reach the sanitizer; other values expose just their simple class name, never
     * their contents.
     */
    private String getAttributeValue(final Object attribute, final Class type){
        if (AnalyticsReflectionUtility.isPrimitiveOrInterestingClass(type)){
            return valueSanitizer.getSanitizedAttributeValue(attribute, type);
        }
        return "Instance of " + AnalyticsReflectionUtility.getSimpleClassName(type);
    }
}
