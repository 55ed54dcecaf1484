package com.fenvetra.ee.agent.runbook;

/**
 * Receives the result of each runbook action a handler ran, to pass it on (for example into the
 * operation's status). The default keeps the last result per action guid.
 */
public interface IActionResponder
{
    /**
     * Records the result of the action with the given guid.
     */
    default void respond(String actionGuid, ActionResult result)
    {
        // A null guid or result is dropped silently. getResult() then returns an older result or
        // null.
        if (actionGuid != null && result != null)
        {
            ActionResults.put(actionGuid, result);
        }
    }

    /**
     * The last result recorded for the guid, or null.
     */
    default ActionResult getResult(String actionGuid)
    {
        return actionGuid == null ? null : ActionResults.get(actionGuid);
    }

    /**
     * Last results by action guid, bounded so old actions drop out.
     */
    final class ActionResults
    {
        private static final int MAX_RESULTS = 100;

        /**
         * One static map is shared by every responder using these defaults, so all handlers share
         * the 100 slots. With insertion order, re-putting a known guid keeps its old place in the
         * eviction order. The synchronized wrapper keeps put and eviction atomic.
         */
        private static final java.util.Map<String, ActionResult> RESULTS =
            java.util.Collections.synchronizedMap(new java.util.LinkedHashMap<String, ActionResult>(16, 0.75f, false)
            {
                private static final long serialVersionUID = 1L;

                @Override
                protected boolean removeEldestEntry(java.util.Map.Entry<String, ActionResult> eldest)
                {
                    // Runs after each put. The 101st entry evicts the earliest inserted one,
                    // keeping 100.
                    return size() > MAX_RESULTS;
                }
            });

        private ActionResults()
        {
        }

        static void put(String guid, ActionResult result)
        {
            RESULTS.put(guid, result);
        }

        static ActionResult get(String guid)
        {
            return RESULTS.get(guid);
        }
    }
}
