/*
 * Tests the shared Logger's PII masking. The default groups mask e-mail addresses, IP lists and
 * password-like keys. Added agent phrase patterns join the defaults, while a tenant's named group
 * masks only when asked for by name and is gone once the tenant's masking is removed.
 */
package com.cisco.mtagent.boot.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoggerMaskingTest {

	@TempDir
	static Path logs;

	private static final Logger logger = Logger.getLogger();

	@BeforeAll
	static void initLogging() throws Exception {
		// The Logger is a JVM-wide singleton that another test may already have initialized, so
		// logging is set up only when it is not.
		if (!logger.isInitted()) logger.initLogging(logs.resolve("mt-agent-test.log").toString(), logs.toString());
	}

	@Test
	void defaultMasksHideEmailsAndPasswords() {
		String masked = logger.maskPIIUsingDefaultMaskingGroups("mail jane@example.com now");
		assertFalse(masked.contains("jane@example.com"), masked);
		assertTrue(masked.contains("????"), masked);
		// A key named like a password has its whole value replaced with the mask, while an
		// ordinary key such as count keeps its value.
		assertEquals("????", logger.maskPIIInKeyValuePairsUsingDefaultMasking("db.password", "abcd"));
		assertEquals("42", logger.maskPIIInKeyValuePairsUsingDefaultMasking("count", "42"));
		// a flagged message is left as it is
		assertEquals("mail jane@example.com", logger.maskPIIUsingDefaultMaskingGroups(logger.addNoLogMaskFlag("mail jane@example.com")));
	}

	@Test
	void agentPhraseAndTenantGroups() {
		// The PHRASE: prefix marks the pattern text. The call returns true when the pattern is
		// added to the agent's default group.
		assertTrue(logger.addMaskingPIIPatternToAgentDefaultMaskingGroup("TestAgentGroup", "PHRASE:order-code-[0-9]+", true));
		assertFalse(logger.maskPIIUsingDefaultMaskingGroups("got order-code-77 ok").contains("order-code-77"));

		// a tenant's specific group masks only when asked for by name
		logger.addMaskingPIIPatternToSpecificMaskingGroups("t1", "cards", "PHRASE:card-[0-9]+", false, null);
		assertTrue(logger.maskPIIUsingDefaultMaskingGroups("pay card-1234").contains("card-1234"));
		assertFalse(logger.maskPIIUsingThisMaskingGroup("t1", "cards", "pay card-1234").contains("card-1234"));
		// Only tenant t1 has a masking group at this point, so the count is 1, and it drops to 0
		// after removal.
		assertEquals(1, logger.getTenantMaskingGroupCount());
		logger.removeTenantMasking("t1");
		assertEquals(0, logger.getTenantMaskingGroupCount());
		// After removal, the tenant's group no longer masks card numbers.
		assertTrue(logger.maskPIIUsingThisMaskingGroup("t1", "cards", "pay card-1234").contains("card-1234"));
	}

	@Test
	void everyValueIsMaskedInListsAndAfterLongValues() {
		// Both addresses in the comma-separated list must be masked, not only the first one.
		String masked = logger.maskPIIUsingDefaultMaskingGroups("hosts 10.0.0.1,10.0.0.2 done");
		assertFalse(masked.contains("10.0.0.2"), masked);

		// a value longer than the mask, then another value
		String longMail = "a".repeat(150) + "@example.com";
		masked = logger.maskPIIUsingDefaultMaskingGroups("mail " + longMail + " from 10.1.2.3 ok");
		assertFalse(masked.contains("10.1.2.3"), masked);
		// The e-mail is much longer than the mask. The IP address after it must still be masked,
		// and the text that follows must be left intact.
		assertTrue(masked.endsWith(" ok"), masked);
	}
}
