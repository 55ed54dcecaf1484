package com.fenvetra.ee.util.memory.calc;

import java.lang.reflect.Field;

/**
 * This is a convenience wrapper which holds the key, value and next fields of
 * a map entry
 */
class EntryFieldWrapper {

    Field key;
    Field value;
    Field entry;
}
