/*
 * Tests that MTAgent's class loader, when built with the flag true, returns classes from its
 * parent.
 */
package com.cisco.mtagent.entry;

import static org.junit.jupiter.api.Assertions.assertSame;

import com.cisco.mtagent.boot.logging.Logger;

import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.jupiter.api.Test;

class MTAgentTest {

	@Test
	void parentFirstLoaderTakesClassesFromTheParent() throws Exception {
		// Fills MTAgent's private static logger with the shared Logger before the loader is built.
		// setAccessible is needed because the field is private.
		Field logger = MTAgent.class.getDeclaredField("logger");
		logger.setAccessible(true);
		logger.set(null, Logger.getLogger());
		// With an empty URL list, the loader has no classes of its own, so both lookups go through
		// the parent. assertSame checks that the very same Class objects come back.
		try (URLClassLoader loader = new MTAgent.MultiTenantAgentClassLoader(new URL[0], getClass().getClassLoader(), true)) {
			assertSame(String.class, loader.loadClass("java.lang.String"));
			assertSame(MTAgentTest.class, loader.loadClass(MTAgentTest.class.getName()));
		}
	}
}
