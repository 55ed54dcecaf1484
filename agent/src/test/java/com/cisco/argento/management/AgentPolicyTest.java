/*
 * Tests AgentPolicy loading: a dynamic JSON policy is merged over a static YAML one, and the
 * loaded policy becomes current. A policy pushed later as JSON replaces the dynamic layer as a
 * whole, and its file is written. A push that is not JSON throws and leaves both the current
 * policy and the target file untouched. Settings absent from both files keep their defaults.
 */
package com.cisco.argento.management;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.argento.ArgentoTestSupport;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AgentPolicyTest {

	/**
	 * The static layer used by two tests. It sets the registration URL, the heartbeat, one event
	 * URL, a flush size of 100 and a flush time of 5000, plus one FilePermission execute filter
	 * whose single section blocks targets under /bin/.
	 */
	static final String STATIC_POLICY = String.join("\n",
			"version: \"1\"",
			"management:",
			"  registrationURL: http://localhost:8090/argento/v1/agent/heartbeat",
			"  heartbeatSec: 15",
			"events:",
			"  securityEventURLs: [http://localhost:8090/argento/v1/events/security]",
			"  batchFlushSize: 100",
			"  batchFlushTimeMs: 5000",
			"permissions:",
			"  filters:",
			"    - permission: java.io.FilePermission",
			"      action: execute",
			"      sections:",
			"        - message: Process execution",
			"          block: true",
			"          targets: [\"/bin/\"]",
			"");

	@BeforeAll
	static void init() throws Exception {
		ArgentoTestSupport.initTenant();
	}

	@Test
	void dynamicPolicyMergesOverStaticAndAPushedPolicyReplacesIt(@TempDir Path dir) throws Exception {
		AgentPolicy policy = ArgentoTestSupport.loadPolicy(dir, STATIC_POLICY,
				"{\"version\":\"3\",\"events\":{\"batchFlushSize\":10},\"blocking\":{\"inboundURLs\":[\"/blocked\"]}}");

		assertSame(policy, AgentPolicy.getPolicy());
		assertEquals("3", policy.getVersion());
		// The dynamic value 10 overrides the static 100. The flush time of 5000 and heartbeat of
		// 15, which the dynamic JSON does not set, come from the static file.
		assertEquals(10, policy.getEventBatchFlushSize());
		assertEquals(5000, policy.getEventBatchFlushTimeMs());
		assertEquals(15, policy.getManagementServerHeartbeatSec());
		assertEquals("http://localhost:8090/argento/v1/agent/heartbeat", policy.getSendRegistrationMgmtServiceURL());
		assertArrayEquals(new String[]{"http://localhost:8090/argento/v1/events/security"}, policy.getSendEventSecurityMgmtServiceURLs());
		assertEquals(1, policy.getEventBlockInboundURLs().length);
		// The inbound URL /blocked from the dynamic policy matches a full URL that has a host, a
		// port and a query string.
		assertTrue(policy.getEventBlockInboundURLs()[0].doesMatch("http://localhost:8080/blocked?x=1"));
		// The filter key is the permission's simple class name followed by its action:
		// java.io.FilePermission with execute gives FilePermissionexecute.
		AgentPolicy.PermissionFilter filter = policy.getPermissionFilterMap().get("FilePermissionexecute");
		assertTrue(filter.permissionFilteringSections[0].isBlock());
		assertFalse(filter.permissionFilteringSections[0].isAdditionalMatchInfo());

		// The path is under an updatedConfig folder. The test checks afterwards that the pushed
		// JSON was written there.
		Path pushedFile = dir.resolve("updatedConfig").resolve("argentoPolicy.json");
		AgentPolicy pushed = AgentPolicy.getNewPolicy();
		pushed.updateDynamicPolicyFileFromMgmtServer(null, true, "{\"version\":\"4\",\"events\":{\"batchFlushTimeMs\":250}}", pushedFile.toString());

		assertSame(pushed, AgentPolicy.getPolicy());
		assertTrue(Files.exists(pushedFile));
		assertEquals("4", pushed.getVersion());
		assertEquals(250, pushed.getEventBatchFlushTimeMs());
		// the pushed policy replaces the dynamic one as a whole: the static value is back
		assertEquals(100, pushed.getEventBatchFlushSize());
		// The /blocked inbound URL came only from the earlier dynamic policy, so it is gone after
		// the push.
		assertEquals(0, pushed.getEventBlockInboundURLs().length);
		assertEquals("http://localhost:8090/argento/v1/agent/heartbeat", pushed.getSendRegistrationMgmtServiceURL());
	}

	@Test
	void aPushedPolicyThatIsNotJsonLeavesTheCurrentPolicyAndFile(@TempDir Path dir) throws Exception {
		// The dynamic version 5 becomes current, so the failed push below can be checked against
		// it.
		AgentPolicy policy = ArgentoTestSupport.loadPolicy(dir, STATIC_POLICY, "{\"version\":\"5\"}");
		Path pushedFile = dir.resolve("pushed.json");

		// The text version: 6 is YAML, not JSON, so the update throws.
		assertThrows(Exception.class, () -> AgentPolicy.getNewPolicy()
				.updateDynamicPolicyFileFromMgmtServer(null, true, "version: 6", pushedFile.toString()));

		assertSame(policy, AgentPolicy.getPolicy());
		assertEquals("5", AgentPolicy.getPolicy().getVersion());
		assertFalse(Files.exists(pushedFile));
	}

	@Test
	void settingsMissingFromBothFilesKeepTheirDefaults(@TempDir Path dir) throws Exception {
		// The static file holds only a version and the dynamic file is empty, so every other value
		// below is a default.
		AgentPolicy policy = ArgentoTestSupport.loadPolicy(dir, "version: \"2\"\n", "{}");

		assertEquals("2", policy.getVersion());
		// The defaults are: no registration URL, no event URLs, a flush size of 100, learned-event
		// tracking on, and no permission filters.
		assertNull(policy.getSendRegistrationMgmtServiceURL());
		assertEquals(0, policy.getSendEventSecurityMgmtServiceURLs().length);
		assertEquals(100, policy.getEventBatchFlushSize());
		assertTrue(policy.isEventTrackLearnedEvents());
		assertTrue(policy.getPermissionFilterMap().isEmpty());
	}
}
