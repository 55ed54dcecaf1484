package com.fenvetra.ee.util.dtoconvert;

import java.util.HashMap;
import java.util.Map;

/**
 * Super class for all the other Boot converters
 */
abstract class ABootConverter{
    /**
     * Builds a map from the name of each enum value to the value itself
     *
     * @param arrayOfValues all the different values for the enum that this map is being build on
     */
    protected static <T extends Enum> Map<String, T> createMapFromEnum(T[] arrayOfValues) {
        // Sized to the number of constants; enum names are unique, so no entry overwrites another.
        Map<String, T> returnMap = new HashMap<String, T>(arrayOfValues.length);
        for (T nextValue : arrayOfValues) {
            returnMap.put(nextValue.name(), nextValue);
        }
        return returnMap;
    }

    /**
     * Converts an an enum that has one nmae to another enum which also has the same name. <br/>
     * Will return a null if the conversionMap can't find a value,
     *
     * @param originalEnum the value to convert
     * @param returnValueMap list where the convertion will be made
     * @param <T> generic type to retrive calculated value, this is also based on the conversionMap parameter
     * @param <U> generic of the original value
     * @return a normal enum or null if the conversionMap can't find a match
     */
    protected static <T extends Enum, U extends Enum> T convertGeneric(U originalEnum, Map<String, T> returnValueMap) {
        // With no fallback, a name missing from the target enum yields null.
        return convertGeneric(originalEnum, returnValueMap, null);
    }

    /**
     * Converts an an enum that has one nmae to another enum which also has the same name.
     *
     * @param originalEnum the value to convert
     * @param returnValueMap list where the convertion will be made
     * @param undefinedValue what should be returned if the conversion map can't find a match
     * @param <T> generic type to retrive calculated value, this is also based on the conversionMap parameter
     * @param <U> generic of the original value
     * @return a normal enum or the "undefined" value if the conversionMap can't find a match
     */
    protected static <T extends Enum, U extends Enum> T convertGeneric(U originalEnum, Map<String, T> returnValueMap, T undefinedValue) {
        T returnValue;
        // A null input always yields null, even when an undefinedValue is supplied.
        if (originalEnum== null) {
            returnValue = null;
        } else {
            // Matches by constant name only, so renaming a constant on one side makes it fall to
            // undefinedValue. Example: a constant named X maps to the target's X.
            returnValue = returnValueMap.get(originalEnum.name());
            if (returnValue == null) {
                returnValue = undefinedValue;
            }
        }
        return returnValue;
    }
}
