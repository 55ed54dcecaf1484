package com.cisco.mtagent.boot.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URL;
import java.net.URLClassLoader;

import org.junit.jupiter.api.Test;

/**
 * logError forwards errors to the APM agent; with no APM agent present the forwarding must give up
 * quietly, not log its own failure back through logError. The boot classes are loaded afresh in a
 * loader that hides the APM agent's entry point, as in the MT agent run on its own.
 */
class LoggerErrorWithoutAPMAgentTest {

	@Test
	void logErrorWithoutAPMAgentReturnsAndTurnsForwardingOff() throws Exception {
		URL classes = Logger.class.getProtectionDomain().getCodeSource().getLocation();
		// Boot classes are loaded child-first from the same location, so Logger is a fresh copy
		// with its own singleton state. Everything else still comes from the parent.
		try (URLClassLoader noAPMAgent = new URLClassLoader(new URL[] {classes}, getClass().getClassLoader()) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				// Holds the per-name lock, as overriding loadClass requires, so concurrent loads
				// cannot define the same class twice.
				synchronized (getClassLoadingLock(name)) {
					// Any APM agent class fails to load, which makes the agent look absent to the
					// fresh Logger.
					if (name.startsWith("com.fenvetra.ee.agent.appagent.")) throw new ClassNotFoundException(name);
					if (!name.startsWith("com.cisco.mtagent.boot.")) return super.loadClass(name, resolve);
					// Reuses an earlier definition, because defining a class twice in one loader
					// throws LinkageError.
					Class<?> c = findLoadedClass(name);
					return c != null ? c : findClass(name);
				}
			}
		}) {
			Class<?> loggerClass = noAPMAgent.loadClass(Logger.class.getName());
			Object logger = loggerClass.getMethod("getLogger").invoke(null);
			loggerClass.getMethod("setEnableLoggingErrorsToAPM", boolean.class).invoke(logger, true);
			loggerClass.getMethod("logError", boolean.class, String.class).invoke(logger, false, "an error with no APM agent");
			// Forwarding was switched on before the call, so false here shows the failed forward
			// turned it off.
			assertEquals(false, loggerClass.getMethod("isEnableLoggingErrorsToAPM").invoke(logger));
		}
	}
}
