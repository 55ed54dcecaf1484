/*
 * Checks that getYamlEntry follows a key path through a parsed YAML string to a nested scalar.
 */
package com.cisco.mtagent.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cisco.mtagent.boot.utils.EncryptUtils;

import org.junit.jupiter.api.Test;

class YAMLUtilsTest {

	@Test
	void entryPathDescendsToTheNestedValue() throws Exception {
		YAMLUtils yamlUtils = new YAMLUtils(new EncryptUtils(), null, null);
		Object config = yamlUtils.parseYamlString("agent-logging:\n  level: debug\n  file: agent.log\n");
		// The path agent-logging then level picks debug, and the sibling file key is ignored.
		assertEquals("debug", yamlUtils.getYamlEntry(config, new String[]{"agent-logging", "level"}));
	}
}
