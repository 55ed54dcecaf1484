/*
 * Responder for JMX actions; it declares no members beyond implementing IActionResponder.
 */
package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx;

import com.fenvetra.ee.agent.runbook.IActionResponder;

public class JMXActionResponder implements IActionResponder
{
}
