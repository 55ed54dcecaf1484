/*
 * Exercises the string-driven reflection helpers. They cover dotted getter chains that read fields
 * and call methods with literal arguments, null results in place of exceptions when a step fails,
 * method calls whose parameter types are named as strings, and a superclass check. Holder supplies
 * a private field and a method that takes an int.
 */
package com.fenvetra.ee.agent.util.reflect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class ReflectionUtilityChainTest {

    static class Holder {
        /**
         * Because the field is private, the chain has to read fields directly, not only through
         * getters.
         */
        private final List<String> items = new ArrayList<>();

        Holder() {
            items.add("first");
        }

        public String label(int times) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < times; i++) {
                sb.append('x');
            }
            return sb.toString();
        }
    }

    @Test
    void chainReadsFieldsAndCallsMethodsWithLiteralArguments() {
        Holder h = new Holder();
        // items.size() reads the private list and then calls size on it, giving 1 for the element
        // added in the constructor.
        assertEquals(1, ReflectionUtility.invokeSimpleGetterRecursiveWithString(h, "items.size()"));
        assertEquals("first", ReflectionUtility.invokeSimpleGetterRecursiveWithString(h, "items.get(0)"));
        // The literal 3 in the parentheses is passed as an int argument, producing three x
        // characters.
        assertEquals("xxx", ReflectionUtility.invokeSimpleGetterRecursiveWithString(h, "label(3)"));
        // The array form takes one step per element, with this standing for the starting object.
        assertEquals(1, ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(h, new String[]{"this", "items", "size()"}));
    }

    @Test
    void failingChainGivesNullInsteadOfThrowing() {
        Holder h = new Holder();
        // A missing method partway through the chain yields null instead of an exception.
        assertNull(ReflectionUtility.invokeSimpleGetterRecursiveWithString(h, "items.noSuchMethod()"));
        assertNull(ReflectionUtility.getSimpleGetterChainWithoutLogsRecursive(h, "missingField"));
        // Even with a null first argument the field is looked up on h: a missing name gives null,
        // and an existing one gives the field's value.
        assertNull(ReflectionUtility.getField(null, h, "missingField"));
        assertEquals(h.items, ReflectionUtility.getField(null, h, "items"));
    }

    @Test
    void invokeMethodResolvesParameterTypesByName() {
        Holder h = new Holder();
        // Parameter types named as strings, including the primitive int, are resolved before the
        // lookup, and the boxed 2 is accepted for the int parameter.
        assertEquals("xx", ReflectionUtility.invokeMethod(h, "label", new String[]{"int"}, new Object[]{2}));
        StringBuilder sb = new StringBuilder("ab");
        assertEquals("abc", ReflectionUtility.invokeMethod(sb, "append", new String[]{"java.lang.String"}, new Object[]{"c"}).toString());
    }

    @Test
    void extendsFromClassMeansProperSuperclass() {
        assertTrue(ReflectionUtility.extendsFromClass(ArrayList.class, java.util.AbstractList.class));
        // The result is false both for the class itself and for an interface it implements; a
        // superclass gives true.
        assertFalse(ReflectionUtility.extendsFromClass(ArrayList.class, ArrayList.class));
        assertFalse(ReflectionUtility.extendsFromClass(ArrayList.class, List.class));
    }
}
