/*
 * Tests that events switched off for the current thread can be turned back on through EventUtils,
 * and that passing false to enableEventsForThread leaves them off.
 */
package com.cisco.argento.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.argento.ArgentoTestSupport;
import com.cisco.argento.core.ArgentoPicoContainer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EventUtilsTest {

	@BeforeAll
	static void init() throws Exception {
		ArgentoTestSupport.initTenant();
	}

	@Test
	void enablingEventsForAThreadTurnsThemBackOn() {
		EventUtils eventUtils = ArgentoPicoContainer.getInstance(EventUtils.class);
		eventUtils.disableEventsForThread(Thread.currentThread());
		assertTrue(eventUtils.isEventsDisabledForThread());

		eventUtils.enableEventsForThread(Thread.currentThread(), true);
		assertFalse(eventUtils.isEventsDisabledForThread());

		// With false as the second argument, the call does not turn events back on.
		eventUtils.enableEventsForThread(Thread.currentThread(), false);
		assertTrue(eventUtils.isEventsDisabledForThread());
		// Turns events back on, so other tests that run on this thread are not left with events
		// disabled.
		eventUtils.enableEventsForThread(Thread.currentThread(), true);
	}
}
