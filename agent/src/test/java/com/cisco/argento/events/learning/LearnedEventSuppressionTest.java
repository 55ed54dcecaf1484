/*
 * Tests how learned permission events are held back: repeats inside a quiet period are suppressed
 * and counted, and an event marked excluded is never sent. Both tests share one
 * LearnedEventExcludeUtils from the tenant container, which initTenant brings up once per JVM.
 */
package com.cisco.argento.events.learning;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cisco.argento.ArgentoTestSupport;
import com.cisco.argento.core.ArgentoPicoContainer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LearnedEventSuppressionTest {

	private static LearnedEventExcludeUtils excludeUtils;

	@BeforeAll
	static void init() throws Exception {
		ArgentoTestSupport.initTenant();
		excludeUtils = ArgentoPicoContainer.getInstance(LearnedEventExcludeUtils.class);
	}

	/**
	 * Sends one permission occurrence through the exclude utils. The result is either
	 * IS_EXCLUDED_OR_SUPPRESSED, when the occurrence is held back, or the number of suppressed
	 * repeats that it carries. The message is built from the args, so a given args array always
	 * maps to the same text.
	 */
	private long check(boolean blocking, String[] args, StackTraceElement[] stack, long quietPeriod) {
		return excludeUtils.isLearnedEventExcludedOrSuppressed(blocking, LearnedEvent.LEARNED_TYPE_PERMISSION, args,
				getClass().getName(), stack, "Permission " + String.join(",", args), quietPeriod);
	}

	@Test
	void repeatsWithinTheQuietPeriodAreSuppressedAndCountedOnTheNextEvent() {
		// The nanoTime suffix makes the target unique, so learned events left in the shared utils
		// by other tests in this JVM cannot change the counts below.
		String[] args = {"java.io.FilePermission", "execute", "/bin/true " + System.nanoTime()};
		StackTraceElement[] stack = new Throwable().getStackTrace();

		// The first sighting is sent and carries no suppressed repeats.
		assertEquals(0, check(false, args, stack, 60000));
		assertEquals(LearnedEventExcludeUtils.IS_EXCLUDED_OR_SUPPRESSED, check(false, args, stack, 60000));
		assertEquals(LearnedEventExcludeUtils.IS_EXCLUDED_OR_SUPPRESSED, check(false, args, stack, 60000));
		// a blocking occurrence is always sent, and carries the two suppressed before it
		assertEquals(2, check(true, args, stack, 60000));
		// once the quiet period has passed (0 here) the next one is sent again
		assertEquals(0, check(false, args, stack, 0));
	}

	@Test
	void anExcludedEventIsNeverSent() {
		// The nanoTime suffix keeps this event apart from any event recorded earlier in the JVM.
		String[] args = {"java.net.SocketPermission", "connect", "db.example:5432 " + System.nanoTime()};
		StackTraceElement[] stack = new Throwable().getStackTrace();
		// Records the event once, with quiet period 0, before it is looked up and marked excluded
		// below.
		check(false, args, stack, 0);
		LearnedEventUtils learnedEventUtils = ArgentoPicoContainer.getInstance(LearnedEventUtils.class);
		learnedEventUtils.getLearnedEvent(LearnedEvent.LEARNED_TYPE_PERMISSION, args, getClass().getName(), stack).setExcluded(true);

		// This occurrence is blocking, which would otherwise always be sent, and it still comes
		// back as excluded.
		assertEquals(LearnedEventExcludeUtils.IS_EXCLUDED_OR_SUPPRESSED, check(true, args, stack, 0));
	}
}
