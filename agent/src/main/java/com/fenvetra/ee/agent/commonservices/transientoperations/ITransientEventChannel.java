package com.fenvetra.ee.agent.commonservices.transientoperations;

import com.fenvetra.ee.events.ITransientOperationInfo;

import java.util.List;

/**
 * The agent's channel for live (transient) sessions with the controller: takes operations the
 * controller sent (e.g. with an answer) and runs them in their sessions.
 */
public interface ITransientEventChannel {

    <T extends ITransientOperationInfo> void handleOperations(List<T> operations);

    void hotEnable();

    void hotDisable();
}
