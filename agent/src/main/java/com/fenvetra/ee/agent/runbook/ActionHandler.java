/*
 * Runs a runbook action described by an AppAgentOperation. execute turns the operation's
 * name/value pairs into a map and requires a non-empty action-guid. It then calls the subclass's
 * _execute between optional start and finish events. Subclasses supply logging, event delivery and
 * timestamps, and read typed settings with the get*Parameter helpers, which log a config error on
 * bad input.
 */
package com.fenvetra.ee.agent.runbook;

import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.AppAgentOperation;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.HashMap;
import java.util.Map;

public abstract class ActionHandler implements IActionHandler
{

    private IActionResponder responder;

    /**
     * When false, execute still runs the action but sends neither the start nor the finish event.
     * disableNotifications sets it for all later executions.
     */
    private boolean sendNotification = true;

    public ActionHandler(IActionResponder responder)
    {
        this.responder = responder;
    }

    public IActionResponder getResponder()
    {
        return responder;
    }

    protected abstract ActionResult _execute(String actionGuid, Map<String, String> actionNameVsValue, AppAgentOperation operation);

    protected abstract void logErrorMessage(String msg);

    protected abstract void addApplicationEvent(AgentEventData agentEventData);

    protected abstract long getTimestamp();

    protected void sendStartEvent(String actionGuid)
    {
        Map<String, String> eventProperties = new HashMap<String, String>();
        eventProperties.put("action-guid", actionGuid);
        sendEvent("Runbook Action Started", eventProperties);
    }

    protected void sendFinishEvent(String actionGuid, ActionResult result)
    {
        Map<String, String> eventProperties = new HashMap<String, String>();
        eventProperties.put("action-guid", actionGuid);
        eventProperties.put("execute-action-status", String.valueOf(result.isSuccessful()));
        // Added after the fixed keys, so a result property named action-guid or
        // execute-action-status replaces the value set above.
        eventProperties.putAll(result.getProperties());
        sendEvent("Runbook Action Finished", eventProperties);
    }

    protected void sendEvent(String summary, Map<String, String> eventProperties)
    {
        // Both start and finish events use INFO severity and AGENT_EVENT type; only the summary
        // and properties differ.
        AgentEventData agentEventData = new AgentEventData(
                getTimestamp(),
                NotificationSeverity.INFO,
                EventType.AGENT_EVENT,
                eventProperties,
                summary);
        agentEventData.setSubType("Runbook Action Finished");

        addApplicationEvent(agentEventData);
    }

    protected String getErrorMessage(String name, String value)
    {
        String formatEntries = "Invalid action config [name,value]=[%s,%s]";
        return String.format(formatEntries, new Object[] { name, value });
    }

    /**
     * A null operation, or a missing or empty action-guid, is logged and returns a failed result
     * before _execute runs and before any event is sent.
     */
    public ActionResult execute(AppAgentOperation op)
    {
        if (op == null)
        {
            String errorMessage = "Operation is null";
            logErrorMessage(errorMessage);
            return ActionResult.getFailedActionResult();
        }

        Map<String, String> actionNameVsValue = getMapFromNameValuePairArray(op.getProperties());

        String actionContextGuid = actionNameVsValue.get("action-guid");
        if (StringOperations.isEmpty(actionContextGuid))
        {
            String errorMessage = getErrorMessage("action-guid", actionContextGuid);
            logErrorMessage(errorMessage);
            return ActionResult.getFailedActionResult();
        }

        if (sendNotification)
        {
            sendStartEvent(actionContextGuid);
        }
        // The finish event carries whatever result _execute returns, including a failed one.
        ActionResult result =  _execute(actionContextGuid, actionNameVsValue, op);
        if (sendNotification)
        {
            sendFinishEvent(actionContextGuid, result);
        }
        return result;
    }

    public void disableNotifications()
    {
        sendNotification = false;
    }
    protected long getLongParameter(String name, Map<String, String> properties)
    {
        String resultString = properties.get(name);
        // A result of -1 is logged as invalid config and returned as -1, so callers can't tell a
        // configured -1 from any input the parser maps to -1.
        long result = StringOperations.safeParseLong(resultString);
        if (result == -1)
        {
            String errorMessage = getErrorMessage(name, resultString);
            logErrorMessage(errorMessage);
            return -1;
        }
        return result;
    }

    protected boolean getBoolParameter(String name, Map<String, String> properties)
    {
        String resultString = properties.get(name);
        // false is passed as the default to the parser, and nothing is logged here for a missing
        // value.
        return StringOperations.safeParseBoolean(resultString, false);
    }

    protected int getIntParameter(String name, Map<String, String> properties)
    {
        String resultString = properties.get(name);
        // Same -1 rule as getLongParameter.
        int result = StringOperations.safeParseInteger(resultString);
        if (result == -1)
        {
            String errorMessage = getErrorMessage(name, resultString);
            logErrorMessage(errorMessage);
            return -1;
        }
        return result;
    }

    protected String getStringParameter(String name, Map<String, String> properties)
    {
        String result = properties.get(name);
        // Absent and empty values both log an error and return null.
        if (StringOperations.isEmpty(result))
        {
            String errorMessage = getErrorMessage(name, result);
            logErrorMessage(errorMessage);
            return null;
        }
        return result;
    }

    /**
     * A null array yields an empty map. With duplicate names the last pair wins, e.g. [a=1, a=2]
     * gives {a=2}.
     */
    protected Map<String, String> getMapFromNameValuePairArray(NameValuePair[] nvps)
    {
        Map<String, String> result = new HashMap<String, String>();
        if (nvps == null)
        {
            return result;
        }
        for (NameValuePair nvp : nvps)
        {
            result.put(nvp.getName(), nvp.getValue());
        }
        return result;
    }
}
