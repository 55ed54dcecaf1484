/*
 * Builds two diagnostic capture sessions from identical arguments, sharing one business
 * transaction instance. It then checks that they are equal and collapse to a single hash set
 * entry, which requires equals and hashCode to agree.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.sla.session;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class DiagnosticRequestCaptureSessionTest {

	@Test
	void equalSessionsAreOneEntryInAHashSet() {
		AgentBusinessTransaction bt = new AgentBusinessTransaction(7L, null);
		DiagnosticRequestCaptureSession first = new DiagnosticRequestCaptureSession(SnapshotPolicy.DIAGNOSTIC_SESSION, bt, false, "s1");
		DiagnosticRequestCaptureSession second = new DiagnosticRequestCaptureSession(SnapshotPolicy.DIAGNOSTIC_SESSION, bt, false, "s1");

		Set<DiagnosticRequestCaptureSession> sessions = new HashSet<>();
		sessions.add(first);
		// The set keeps one element only if the second session's hash code matches the first's and
		// equals holds between them.
		sessions.add(second);

		assertEquals(first, second);
		assertEquals(1, sessions.size());
	}
}
