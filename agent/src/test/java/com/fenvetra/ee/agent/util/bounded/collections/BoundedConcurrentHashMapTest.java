package com.fenvetra.ee.agent.util.bounded.collections;

import com.fenvetra.ee.util.collections.bounded.BoundsExceededException;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.collections.bounded.IBoundedCollection;
import com.fenvetra.ee.util.collections.bounded.safety.ICustomAction;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BoundedConcurrentHashMapTest
{
    @AfterEach
    void clearNodeProperties()
    {
        BoundsEnforcer.updateNodeProperties(null);
    }

    @Test
    void silentPolicyRefusesNewKeysButReplacesExistingOnes()
    {
        BoundedConcurrentHashMap<String, Integer> map = new BoundedConcurrentHashMap<String, Integer>(2, BoundsPolicy.SILENT_FAIL_BOUND_EXCEEDED);
        map.put("a", 1);
        map.put("b", 2);
        assertNull(map.put("c", 3));
        assertEquals(2, map.size());
        assertEquals(Integer.valueOf(1), map.put("a", 10));
        assertEquals(Integer.valueOf(10), map.get("a"));
        assertNull(map.putIfAbsent("d", 4));
        assertEquals(2, map.size());
    }

    @Test
    void warnPolicyTakesTheEntryAnyway()
    {
        BoundedConcurrentHashMap<String, Integer> map = new BoundedConcurrentHashMap<String, Integer>(1, BoundsPolicy.WARN_IF_BOUND_EXCEEDED);
        map.put("a", 1);
        map.put("b", 2);
        assertEquals(2, map.size());
    }

    @Test
    void exceptionPolicyThrowsWithBoundsExceededCause()
    {
        BoundedConcurrentHashMap<String, Integer> map = new BoundedConcurrentHashMap<String, Integer>(1, BoundsPolicy.EXCEPTION_IF_BOUND_EXCEEDED);
        map.put("a", 1);
        RuntimeException e = assertThrows(RuntimeException.class, () -> map.put("b", 2));
        assertTrue(e.getCause() instanceof BoundsExceededException);
        assertEquals(1, map.size());
    }

    @Test
    void callActionPolicyTellsTheActionAndRefuses()
    {
        final AtomicInteger calls = new AtomicInteger();
        ICustomAction action = new ICustomAction()
        {
            public void aboveCapacity(IBoundedCollection collection)
            {
                calls.incrementAndGet();
            }

            public boolean isBarrierRaised()
            {
                return false;
            }

            public void reset()
            {
            }
        };
        BoundedConcurrentHashMap<String, Integer> map =
                new BoundedConcurrentHashMap<String, Integer>(1, BoundsPolicy.CALL_ACTION_IF_BOUND_EXCEEDED, action, "svc", "prop");
        map.put("a", 1);
        map.put("b", 2);
        assertEquals(1, calls.get());
        assertEquals(1, map.size());
    }

    @Test
    void nodePropertyOverridesTheLimitOfItsMaps()
    {
        BoundedConcurrentHashMap<String, Integer> map =
                new BoundedConcurrentHashMap<String, Integer>(1, BoundsPolicy.SILENT_FAIL_BOUND_EXCEEDED, "svc", "test-map-limit");
        map.put("a", 1);
        map.put("b", 2);
        assertEquals(1, map.size());
        BoundsEnforcer.updateNodeProperties(Collections.singletonMap("test-map-limit", "3"));
        map.put("b", 2);
        map.put("c", 3);
        map.put("d", 4);
        assertEquals(3, map.size());
    }

    @Test
    void referenceMapFromBuilderIsBoundedToo()
    {
        BoundedConcurrentReferenceHashMap<String, String> map = new BoundedConcurrentReferenceHashMapBuilder<String, String>()
                .withUpperLimit(1).withPolicy(BoundsPolicy.SILENT_FAIL_BOUND_EXCEEDED).build();
        String k1 = "k1";
        String k2 = "k2";
        map.put(k1, "v1");
        map.put(k2, "v2");
        assertEquals(1, map.size());
        assertEquals("v1", map.get(k1));
    }
}
