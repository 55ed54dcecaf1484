/*
 * Sink for diagnostic text, either file-based or Log4j-based in this service.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics;

public interface IDiagnosticLogger {
    void print(String content);

    void close();
}
