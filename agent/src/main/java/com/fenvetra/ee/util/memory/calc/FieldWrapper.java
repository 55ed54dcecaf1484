package com.fenvetra.ee.util.memory.calc;

import java.lang.reflect.Field;

/**
 * Convenience wrapper for a filtered, field of an object.
 */
class FieldWrapper {
    Field field;
    boolean isNonPrimitiveArray;

    FieldWrapper(Field field, boolean isNonPrimitiveArray) {
        this.field = field;
        this.isNonPrimitiveArray = isNonPrimitiveArray;
    }
}
