/*
 * Holds the separator strings shared by both serializers and the set of value classes that
 * JsonArray.add and JsonObject.put accept.
 */
package com.fenvetra.ee.service.analytics.autodata.json;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * JSON serialization constants.
 */
public class JsonConstants {

    public static final String ELEMENT_SEPARATOR = ",";
    public static final String ELEMENT_SPACER = " ";

    /**
     * Matched by exact class through contains, so only these six classes pass and their subclasses
     * do not.
     */
    public static final Set<Class> supportedTypes;
    static {
        supportedTypes = new HashSet<Class>();
        supportedTypes.addAll(Arrays.<Class> asList(new Class[]{
                String.class,
                Integer.class,
                Boolean.class,
                Long.class,
                JsonObject.class,
                JsonArray.class
        }));
    }

}
