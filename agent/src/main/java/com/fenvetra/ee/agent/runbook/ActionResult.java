package com.fenvetra.ee.agent.runbook;

import java.util.HashMap;
import java.util.Map;

/**
 * Outcome of one runbook action: whether it succeeded and the properties it reports back (sent
 * with the action's finish event). Each factory call returns a new instance, so callers may add
 * properties to it.
 */
public class ActionResult
{
    /**
     * Fixed at construction, so a failed result cannot later be marked successful.
     */
    private final boolean successful;

    /**
     * A plain HashMap, which is not safe for concurrent changes. Fill it from one thread.
     */
    private final Map<String, String> properties = new HashMap<String, String>();

    public ActionResult(boolean successful)
    {
        this.successful = successful;
    }

    public static ActionResult getSuccessfulActionResult()
    {
        return new ActionResult(true);
    }

    public static ActionResult getFailedActionResult()
    {
        return new ActionResult(false);
    }

    public boolean isSuccessful()
    {
        return successful;
    }

    /**
     * The live property map of this result.
     */
    public Map<String, String> getProperties()
    {
        return properties;
    }

    @Override
    public String toString()
    {
        return "ActionResult[successful=" + successful + ", properties=" + properties + "]";
    }
}
