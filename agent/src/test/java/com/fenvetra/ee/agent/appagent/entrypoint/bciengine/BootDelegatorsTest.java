/*
 * Tests static entry points that instrumented code calls, each taking its behaviour from whatever
 * has been registered with it. The cases cover calls with nothing registered, the agent-wide
 * disable switch, which errors are passed on, the anonymous class transformer hook and
 * per-transformation breakers. Registrations and the switch are static, so each test clears what
 * it set.
 */
package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The boot-side entry points that instrumented code calls: safe before the agent registers, and
 * honouring the agent-wide switch once it has.
 */
class BootDelegatorsTest
{
    /**
     * Factory stub that counts how often it is asked and returns null.
     */
    private static final class RecordingFactory implements IMethodInterceptorDelegatorFactory
    {
        int created;

        public IMethodInterceptorDelegator createMethodDelegatorInterceptor(String[] names, int[] ids)
        {
            created++;
            return null;
        }
    }

    @Test
    void unregisteredFastDelegatorDoesNothing()
    {
        // Registering null leaves no delegator, so begin returns null, end does nothing and the
        // transformation id is 0.
        FastMethodInterceptorDelegatorBoot.register(null);
        assertNull(FastMethodInterceptorDelegatorBoot.safeOnMethodBegin(1, 2, this, "C", "m", null));
        FastMethodInterceptorDelegatorBoot.safeOnMethodEndNormal(1, 2, this, "C", "m", null, null, null);
        assertEquals(0, FastMethodInterceptorDelegatorBoot.getTransformationId());
    }

    @Test
    void disabledAgentGetsNoInterceptorDelegators()
    {
        RecordingFactory factory = new RecordingFactory();
        MethodInterceptorDelegatorBoot.registerFactory(factory);
        try
        {
            // While the agent is disabled, the boot class answers on its own with a disabled
            // delegator.
            BaseMethodInterceptorDelegatorBoot.setAgentDisabled(true);
            IMethodInterceptorDelegator d = MethodInterceptorDelegatorBoot.createMethodDelegatorInterceptor(new String[]{"X"}, new int[]{7});
            assertTrue(d.isDisabled());
            assertEquals(0, factory.created, "the factory is not asked while the agent is disabled");

            // Once re-enabled, the factory is asked; its null result is not checked here.
            BaseMethodInterceptorDelegatorBoot.setAgentDisabled(false);
            MethodInterceptorDelegatorBoot.createMethodDelegatorInterceptor(new String[]{"X"}, new int[]{7});
            assertEquals(1, factory.created);
        }
        finally
        {
            // Restores the static switch and factory even when an assertion fails.
            BaseMethodInterceptorDelegatorBoot.setAgentDisabled(false);
            MethodInterceptorDelegatorBoot.registerFactory(null);
        }
    }

    @Test
    void onlyFatalErrorsReachTheApplication()
    {
        // Out-of-memory and stack overflow errors are passed to the application; a
        // NoClassDefFoundError and runtime exceptions are not.
        assertTrue(BaseMethodInterceptorDelegatorBoot.shouldPropagateErrorToApplication(new OutOfMemoryError()));
        assertTrue(BaseMethodInterceptorDelegatorBoot.shouldPropagateErrorToApplication(new StackOverflowError()));
        assertFalse(BaseMethodInterceptorDelegatorBoot.shouldPropagateErrorToApplication(new NoClassDefFoundError()));
        assertFalse(BaseMethodInterceptorDelegatorBoot.shouldPropagateErrorToApplication(new RuntimeException()));
    }

    @Test
    void anonymousClassTrapKeepsBytesWhenTransformerFailsOrIsMissing()
    {
        byte[] data = {1, 2, 3};
        AnonymousClassDefTransformerBoot.register(null);
        // With no transformer registered, the trap returns the very same array it was given.
        assertSame(data, AnonymousClassDefTransformerBoot.classDefTrap(String.class, data, null));

        AnonymousClassDefTransformerBoot.register((host, bytes, patches) -> {
            throw new IllegalStateException("broken transformer");
        });
        // A transformer that throws also leaves the original bytes in place.
        assertSame(data, AnonymousClassDefTransformerBoot.classDefTrap(String.class, data, null));

        AnonymousClassDefTransformerBoot.register((host, bytes, patches) -> new byte[]{9});
        assertArrayEquals(new byte[]{9}, AnonymousClassDefTransformerBoot.classDefTrap(String.class, data, null));
        // Clears the static registration for later tests.
        AnonymousClassDefTransformerBoot.register(null);
    }

    @Test
    void breakersAreTrackedPerTransformationAndOutOfRangeIdsIgnored()
    {
        BreakTracker tracker = new BreakTracker();
        tracker.reset();
        tracker.throwBreaker(42);
        // An id past the tracked maximum is ignored rather than failing.
        tracker.throwBreaker(BreakTracker.MAX_TRACKED_TRANSFORMATION_ID + 1);
        assertTrue(tracker.isDisabled(42));
        assertTrue(BreakTracker.getBreakerArray()[42]);
        assertFalse(tracker.isDisabled(43));
        assertFalse(tracker.isDisabled(BreakTracker.MAX_TRACKED_TRANSFORMATION_ID + 1));
        // A hot disable of the transaction monitor clears the thrown breakers.
        tracker.onTransactionMonitorHotDisable();
        assertFalse(tracker.isDisabled(42));
    }
}
