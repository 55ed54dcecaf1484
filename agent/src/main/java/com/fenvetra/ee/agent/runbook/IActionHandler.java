package com.fenvetra.ee.agent.runbook;

import com.fenvetra.ee.controller.api.dto.AppAgentOperation;

/**
 * Runs one runbook action received as an agent operation.
 */
public interface IActionHandler
{
    ActionResult execute(AppAgentOperation op);

    /**
     * Stops the start and finish events for every later execute call.
     */
    void disableNotifications();

    /**
     * Results of executed actions are passed on through this responder.
     */
    IActionResponder getResponder();
}
