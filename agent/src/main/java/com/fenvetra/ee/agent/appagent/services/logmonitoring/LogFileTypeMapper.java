/*
 * Maps short log type keys to path names and returns the key itself when it is unknown. For
 * example, "BCI" gives "ByteCodeTransformer", while "foo" gives "foo".
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring;

import java.util.HashMap;
import java.util.Map;

public class LogFileTypeMapper
{
    private static final Map<String, String> keysToPaths = new HashMap<>();

    public static final String BCI = "BCI";
    public static final String AGENT = "AGENT";
    public static final String JMX = "JMX";
    public static final String THREAD = "THREAD";

    static {
        keysToPaths.put("BCI", "ByteCodeTransformer");
        keysToPaths.put("AGENT", "agent");
        keysToPaths.put("JMX", "jmx");
        keysToPaths.put("THREAD", "thread-dump");
    }

    public static String getLogPath(String typeKey)
    {
        String result = keysToPaths.get(typeKey);
        if (result == null)
            result = typeKey;
        return result;
    }
}
