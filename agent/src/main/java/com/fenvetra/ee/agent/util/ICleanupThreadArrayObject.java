/*
 * Single-method contract for objects that release their state through cleanup.
 */
package com.fenvetra.ee.agent.util;

public interface ICleanupThreadArrayObject {
    void cleanup();
}
