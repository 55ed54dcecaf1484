/*
 * Declares one accessor, getAddName, returning a String.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

interface IADDName {
    String getAddName();
}
