/*
 * Registers objects whose public methods carry NodeProperty and pushes configuration values to
 * them by key. registerNodePropertyListener scans an object's public methods, takes each key from
 * the annotation or derives it from the setter name, and adds a PropertySetter to a concurrent set
 * stored under that key in props. propagate later looks up a key and calls every setter in its
 * set, so several objects or several methods can listen to one key. props is the state shared by
 * these two paths.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.acnp;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentSet;
import com.fenvetra.ee.util.javaspecific.collections.ADIterator;
import com.fenvetra.ee.util.reflect.ReflectionUtilityCommon;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class AnnotationPropertyListenerManager {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.CONFIG.AnnotationPropertyListenerManager");

    public static final String SET = "set";
    private final AnnotationPropertyListenerHelper propertyHelper;
    private final ADConcurrentHashMap<String, ADConcurrentSet<AnnotationPropertyListenerHelper.PropertySetter>> props;

    public AnnotationPropertyListenerManager() {
        propertyHelper = new AnnotationPropertyListenerHelper();
        props = new ADConcurrentHashMap(256);
    }

    public boolean containsProperty(String property) {
        return props.containsKey(property);
    }

    /**
     * Returns one key per annotated method, with repeats if two methods map to the same key. The
     * listener name is the NodePropertyListener id, or the simple class name when the annotation
     * is absent or its id is empty. A method that does not take exactly one parameter, a
     * non-setter with no explicit key, or an unsupported parameter type throws and stops the scan;
     * setters already added for earlier methods stay registered.
     */
    public List<String> registerNodePropertyListener(Object obj) {
        List<String> addedProperties = new ArrayList<>();
        NodePropertyListener listener = (NodePropertyListener) ReflectionUtility.getSingleAnnotation(obj.getClass(), NodePropertyListener.class);
        String listenerName;
        if (listener == null || AnnotationPropertyListenerHelper.getListenerId(listener).equals("")) {
            listenerName = ReflectionUtilityCommon.getClassSimpleName(obj.getClass());
        } else {
            listenerName = AnnotationPropertyListenerHelper.getListenerId(listener);
        }
        Method[] methods = ReflectionUtility.getPublicMethods(obj, logger);
        AnnotationPropertyListenerHelper.PropertySetter setter;
        String key;
        for (Method method : methods) {
            NodeProperty property = (NodeProperty) ReflectionUtility.getSingleAnnotation(method, NodeProperty.class);
            if (property != null) {
                Class[] pars = ReflectionUtility.getParameterTypes(method);
                if (pars.length != 1) {
                    throw new RuntimeException("NodeProperty annotations are expected only on setters with a single parameter. " +
                            "Method " + method + " of class " + obj.getClass() + " takes " + pars.length +
                            " parameters. This exception may prevent other listeners from being registered.");
                }
                Class paramType = pars[0];
                key = AnnotationPropertyListenerHelper.getNodeKey(property);
                if (key.length() == 0) {
                    key = convertSetterNameToKey(method, obj.getClass());
                }
                setter = propertyHelper.newPropertySetter(method, obj, AnnotationPropertyListenerHelper.getNodeDefaultValue(property), paramType, listenerName);
                // Calling putIfAbsent before get keeps one set per key, even when two
                // registrations add the same new key at once.
                props.putIfAbsent(key, new ADConcurrentSet());
                addedProperties.add(key);
                props.get(key).add(setter);
                logger.info("Registered NodeProperty [" + key + "] to method [" + method + "] in class " + obj.getClass() + " " + props.get(key).size());
            }
        }
        return addedProperties;
    }

    /**
     * Builds a dashed lowercase key from the part of the name after "set". Each non-lowercase
     * character there starts a new word, so setMaxPoolSize gives max-pool-size. The first
     * character is lowercased with no leading dash. Digits count as non-lowercase, so setPort8
     * gives port-8.
     */
    private String convertSetterNameToKey(Method method, Class clazz) {
        if (!ReflectionUtility.getMethodName(method).startsWith(SET)) {
            throw new RuntimeException("NodeProperty annotations are expected only on setters. Method " + method + " of class " + clazz + " should be renamed in the JavaBean setXxxYyyZzz style");
        }
        StringBuilder key = new StringBuilder();
        char[] arr = ReflectionUtility.getMethodName(method).toCharArray();
        for (int i = SET.length(); i < arr.length; i++) {
            char ch = arr[i];
            if (Character.isLowerCase(ch)) {
                key.append(ch);
            } else {
                if (i > SET.length()) key.append('-');
                key.append(Character.toLowerCase(ch));
            }
        }
        return key.toString();
    }

    /**
     * Returns true when at least one setter took the value. A failing setter is logged and the
     * remaining setters still run. An unknown key returns false after a debug log.
     */
    public boolean propagate(String key, String value) {
        boolean success = false;
        ADConcurrentSet<AnnotationPropertyListenerHelper.PropertySetter> setters = props.get(key);
        if (setters != null) {
            ADIterator<AnnotationPropertyListenerHelper.PropertySetter> iter = setters.itemsIterator();
            while (iter.hasNext()) {
                AnnotationPropertyListenerHelper.PropertySetter setter = iter.next();
                try {
                    logger.info("Propagating " + key + " value " + value);
                    setter.setValue(value);
                    logger.info("Set property " + key + "=" + value + " on " + setter.getName());
                    success = true;
                } catch (Exception e) {
                    logger.error("Error setting property " + key + " on object " + setter.getTargetName(), e);
                }
            }
        } else {
            logger.debug("Did not find any object to property " + key + ". Did you register the relevant object? \n");
        }
        return success;
    }
}
