/*
 * Tests the deserialization rule by calling the SerializableMethodHandler's exit hook directly, as
 * if ObjectInputStream.resolveClass had returned a class. The resulting events are read from the
 * non-transaction security event of the EventProcessor's current batch. That batch is shared in
 * the JVM, so the counts are compared with a starting size. Each test loads its own policy first,
 * because the handler's behaviour depends on it.
 */
package com.cisco.argento.methodhandlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.argento.ArgentoTestSupport;
import com.cisco.argento.core.ArgentoPicoContainer;
import com.cisco.argento.core.ArgentoSecurityException;
import com.cisco.argento.core.SecurityEvent;
import com.cisco.argento.events.GenericEvent;
import com.cisco.argento.events.InfrequentEvents;
import com.cisco.argento.events.process.EventProcessor;

import java.io.Serializable;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The deserialization rule: a class resolved by an ObjectInputStream becomes an "Unsafe
 * Deserialization" generic event in the current security event, once per quiet period.
 */
class SerializableMethodHandlerTest {

	/**
	 * Three distinct classes: one to be reported, one listed in ignoreClasses, and one to be
	 * refused under a blocking policy.
	 */
	static class Gadget implements Serializable {
	}

	static class IgnoredGadget implements Serializable {
	}

	static class BlockedGadget implements Serializable {
	}

	private static SerializableMethodHandler handler;

	@BeforeAll
	static void init() throws Exception {
		ArgentoTestSupport.initTenant();
		// The handler is taken from the tenant container, or built there on first use, and not
		// created directly.
		handler = (SerializableMethodHandler) ArgentoTestSupport.handler(SerializableMethodHandler.class.getName());
	}

	private static List<GenericEvent> deserializationEvents() {
		// Only events named UNSAFE_SERIALIZATION_EVENT are kept, since the shared non-transaction
		// event also holds other generic events.
		SecurityEvent se = ArgentoPicoContainer.getInstance(EventProcessor.class).getCurrentSecurityEventBatch().getNonTransactionEvent();
		return se.transaction_generic_event_list.stream()
				.filter(ge -> InfrequentEvents.UNSAFE_SERIALIZATION_EVENT.equals(ge.name)).collect(Collectors.toList());
	}

	private static void resolve(Class<?> resolved) {
		// The resolved class is passed as the hook's first argument, together with the owner, name
		// and descriptor of ObjectInputStream.resolveClass.
		handler.handlerExit(resolved, null, new Object[0], "java.io.ObjectInputStream", "resolveClass",
				"(Ljava/io/ObjectStreamClass;)Ljava/lang/Class;", "argento-deserialization");
	}

	@Test
	void resolvedClassIsReportedOncePerQuietPeriodAndIgnoredClassesNever(@TempDir Path dir) throws Exception {
		// The quiet period of 600000 ms spans the whole test. ignoreClasses lists only the simple
		// name IgnoredGadget, while the class's own name is the full nested name.
		ArgentoTestSupport.loadPolicy(dir, "events:\n  securityEventFrequencyMs: 600000\nserialization:\n  active: true\n"
				+ "  ignoreClasses: [\"IgnoredGadget\"]\n", "{}");
		int before = deserializationEvents().size();

		resolve(Gadget.class);
		resolve(Gadget.class);
		resolve(IgnoredGadget.class);

		List<GenericEvent> events = deserializationEvents();
		// Of the three resolutions, only the first Gadget adds an event. The second falls inside
		// the quiet period, and IgnoredGadget is ignored.
		assertEquals(before + 1, events.size());
		assertTrue(events.get(events.size() - 1).msg.contains(Gadget.class.getName()));
	}

	@Test
	void blockingPolicyRefusesTheClass(@TempDir Path dir) throws Exception {
		// Serialization blocking is on in the static file, and blocking is enabled in the dynamic
		// one. BlockedGadget's name does not start with java.lang., so it is not ignored.
		ArgentoTestSupport.loadPolicy(dir, "serialization:\n  active: true\n  block: true\n  ignoreClasses: [\"java.lang.\"]\n", "{\"blocking\":{\"enabled\":true}}");

		assertThrows(ArgentoSecurityException.class, () -> resolve(BlockedGadget.class));
	}
}
