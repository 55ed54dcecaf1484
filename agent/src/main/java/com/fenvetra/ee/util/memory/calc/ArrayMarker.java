package com.fenvetra.ee.util.memory.calc;

// object array type marker
class ArrayMarker {
    /**
     * Wraps a non-primitive array so the main loop walks its elements, not its fields.
     */
    Object object;

    ArrayMarker(Object object) {
        this.object = object;
    }
}
