/*
 * Adds nothing of its own, so it names transactions exactly as URINamingScheme does.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming;

public class ControllerActionFallbackToURINamingScheme extends URINamingScheme {
}
