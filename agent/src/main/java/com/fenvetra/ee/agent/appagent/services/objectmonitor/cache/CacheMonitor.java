/*
 * Declares a public class with no fields, constructors or methods.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.cache;

public class CacheMonitor {
}
