/*
 * Tests that with no OpenTelemetry resource settings in the environment or the system properties,
 * the converted resource map holds the SDK's default attributes.
 */
package com.cisco.mtagent.adaptors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

class AgentOSSAgentExtensionUtilTest {

	@Test
	void noEnvironmentResourceAttributesGiveTheDefaultOnes() {
		// The test is skipped when either environment variable or system property is set, since
		// those would change the map.
		Assumptions.assumeTrue(System.getenv("OTEL_RESOURCE_ATTRIBUTES") == null && System.getenv("OTEL_SERVICE_NAME") == null
				&& System.getProperty("otel.resource.attributes") == null && System.getProperty("otel.service.name") == null);
		Map<String, String> map = new AgentOSSAgentExtensionUtil().convertResourceToMap();
		assertEquals("opentelemetry", map.get("telemetry.sdk.name"));
	}
}
