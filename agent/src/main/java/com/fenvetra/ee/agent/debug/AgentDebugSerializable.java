package com.fenvetra.ee.agent.debug;

import java.io.Serializable;

/**
 * Marks what may be sent to an attached agent debugger.
 */
public interface AgentDebugSerializable extends Serializable {
}
