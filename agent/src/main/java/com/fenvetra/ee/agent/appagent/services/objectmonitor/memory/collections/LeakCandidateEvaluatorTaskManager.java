/*
 * Holds the event service passed to its constructor and an evaluator reference that stop clears.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.agent.commonservices.eventgeneration.IEventGenerationService;

public class LeakCandidateEvaluatorTaskManager {
	private LeakCandidateEvaluator leakCandidateEvaluator;
	private IEventGenerationService eventService;

	public LeakCandidateEvaluatorTaskManager(IEventGenerationService eventService) {
		this.eventService = eventService;
	}

	public void startLeakCandidateEvaluatorIfNotAlreadyRunning(int startUpDelayInMins, CollectionReaper reaper) {
	}

	/**
	 * Only drops the held evaluator reference; it does not call the evaluator's own stop.
	 */
	public void stop() {
		if (null != this.leakCandidateEvaluator) {
			this.leakCandidateEvaluator = null;
		}
	}
}
