/*
 * Tests that an AgentConfiguration built without instrumentation properties sets the OSGi boot
 * delegation property to the MT agent's package in setupForOSGIStandalone. The property's earlier
 * value is restored afterwards.
 */
package com.cisco.mtagent.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cisco.mtagent.boot.logging.Logger;

import org.junit.jupiter.api.Test;

class AgentConfigurationTest {

	@Test
	void standaloneWithoutInstrumentationPropertiesSetsTheOsgiBootDelegation() {
		// clearProperty returns the earlier value, so the finally block can put it back.
		String before = System.clearProperty(AgentConfiguration.OSGI_BOOT_DELEGATION_PROPERTY);
		try {
			// configured from a file without an agent-instrumentation-properties section: no exclusion list
			new AgentConfiguration(null, null, null, null, null, null, Logger.getLogger(), null).setupForOSGIStandalone();
			assertEquals(AgentConfiguration.MTAGENT_BOOT_DELEGATE_TO_PACKAGE, System.getProperty(AgentConfiguration.OSGI_BOOT_DELEGATION_PROPERTY));
		} finally {
			// The property was unset before the test, so it is cleared again and not left set for
			// other tests.
			if (before == null) System.clearProperty(AgentConfiguration.OSGI_BOOT_DELEGATION_PROPERTY);
			else System.setProperty(AgentConfiguration.OSGI_BOOT_DELEGATION_PROPERTY, before);
		}
	}
}
