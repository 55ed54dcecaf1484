package com.fenvetra.ee.util.collections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.EmptyStackException;
import org.junit.jupiter.api.Test;

class ArrayStackTest {

    @Test
    void peekCountsDownFromTheTop() {
        ArrayStack<String> stack = new ArrayStack<>();
        stack.push("bottom");
        stack.push("middle");
        stack.push("top");
        assertEquals("top", stack.peek());
        assertEquals("top", stack.peek(0));
        assertEquals("bottom", stack.peek(stack.size() - 1));
        assertEquals("top", stack.pop());
        assertEquals("middle", stack.peek());
        assertThrows(EmptyStackException.class, () -> stack.peek(2));
        assertThrows(EmptyStackException.class, () -> stack.peek(-1));
    }
}
