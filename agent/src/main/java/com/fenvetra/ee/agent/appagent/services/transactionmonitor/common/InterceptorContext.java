/*
 * String constants for names sharing the ROOT prefix; ENTRY_POINT ends with a dot, unlike the
 * other names.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

public class InterceptorContext
{
    public static final String ROOT="com.fenvetra.";

    public static final String ENTRY_POINT= "com.fenvetra.entry.";
    public static final String EXIT_POINT= "com.fenvetra.exit";
    public static final String LOGGER = "com.fenvetra.logger";
    public static final String MEMORY = "com.fenvetra.collection";
}
