/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.instrumentationutil;

public class ClassInfo {
}
