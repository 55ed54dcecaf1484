/*
 * Turns string property values into calls on annotated setter methods. Each PropertySetter binds
 * one method and its target to a converter chosen by the method's parameter type. The converter is
 * looked up first in a fixed read-only table for String, int, Integer, boolean and Boolean, then
 * in a concurrent custom table. PropertySetter is an inner class that reads its enclosing helper's
 * tables, so setters are made through newPropertySetter.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.acnp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.inject.Singleton;

@Singleton
class AnnotationPropertyListenerHelper {
    /**
     * The converter is resolved once, at construction, so a parameter type with no converter makes
     * registration fail here with a RuntimeException.
     */
    public class PropertySetter<T> {
        private final Method method;
        private final Object target;
        private final String defaultValue;
        private final String name;  // listener name, used in log messages
        private final IPropertyConverter<T> converter;

        PropertySetter(Method method, Object target, String defaultValue, Class paramType, String name) {
            this.method = method;
            this.target = target;
            this.defaultValue = defaultValue;
            this.name = name;
            converter = getConverter(paramType);
            if (converter == null) {
                throw new RuntimeException("No converter found to convert property of type " + paramType +
                        " in method " + method + " of class " + target.getClass());
            }
        }

        /**
         * If converting the value throws, for example Integer.parseInt on "abc" or on null, the
         * annotation default is converted instead; if that also throws, the exception leaves this
         * method. Boolean parsing never throws, so "yes" yields false, not the default.
         */
        public void setValue(String value) throws InvocationTargetException, IllegalAccessException {
            T t;
            try {
                t = converter.fromString(value);
            } catch (Exception e) {
                t = converter.fromString(defaultValue);
            }
            method.invoke(target, t);
        }

        public String getName() {
            return name;
        }

        public String getTargetName() {
            return target.toString();
        }
    }

    private final Map<Class, IPropertyConverter> defaultConverters;
    private final ConcurrentMap<Class, IPropertyConverter> customConverters = new ConcurrentHashMap<>();

    AnnotationPropertyListenerHelper() {
        HashMap<Class, IPropertyConverter> myConverters = new HashMap<>(5);
        myConverters.put(String.class, new StringPropertyConverter());
        myConverters.put(Integer.class, new IntPropertyConverter());
        myConverters.put(Integer.TYPE, new IntPropertyConverter());
        myConverters.put(Boolean.class, new BooleanPropertyConverter());
        myConverters.put(Boolean.TYPE, new BooleanPropertyConverter());
        defaultConverters = Collections.unmodifiableMap(myConverters);
    }

    PropertySetter newPropertySetter(Method method, Object target, String defaultVal, Class paramType, String name) {
        return new PropertySetter(method, target, defaultVal, paramType, name);
    }

    /**
     * A default converter wins over a custom one for the same type; null comes back when neither
     * table knows the type.
     */
    private IPropertyConverter getConverter(Class paramType) {
        if (defaultConverters.get(paramType) != null) {
            return defaultConverters.get(paramType);
        } else {
            return customConverters.get(paramType);
        }
    }

    static String getListenerId(NodePropertyListener npl) {
        return npl.id();
    }

    static String getNodeKey(NodeProperty np) {
        return np.key().trim();
    }

    /**
     * Trimmed, so a default of " 5 " parses as 5 for an int setter.
     */
    static String getNodeDefaultValue(NodeProperty np) {
        return np.defaultValue().trim();
    }
}
