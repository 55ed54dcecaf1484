/*
 * Checked wrapper for I/O errors JarChecker hits while reading jar entries.
 */
package com.fenvetra.ee.agent.appagent.services.instrumentationsdk.signing;

public class TamperedException extends Exception {
  public TamperedException(Exception e) {
    super(e);
  }
}
