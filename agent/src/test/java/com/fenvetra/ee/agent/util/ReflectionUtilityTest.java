/*
 * Checks that a getter chain can call a public method of a private nested class from another
 * package.
 */
package com.fenvetra.ee.agent.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import org.junit.jupiter.api.Test;

/** Outside the reflect package, as application classes are. */
class ReflectionUtilityTest {

    /**
     * Java denies reflective calls from outside to a public method of a private class unless
     * access is granted first.
     */
    private static class Hidden {
        public String getName() {
            return "hidden";
        }
    }

    @Test
    void chainCallsPublicGetterOfNonPublicClass() {
        assertEquals("hidden", ReflectionUtility.invokeSimpleGetterRecursiveWithString(new Hidden(), "getName"));
    }
}
