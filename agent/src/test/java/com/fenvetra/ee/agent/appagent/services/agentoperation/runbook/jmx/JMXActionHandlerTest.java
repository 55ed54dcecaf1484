package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenvetra.ee.agent.runbook.ActionResult;
import com.fenvetra.ee.controller.api.dto.AppAgentOperation;
import com.fenvetra.ee.controller.api.dto.NameValuePair;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

class JMXActionHandlerTest
{
    /**
     * The interface is public and named after Level plus "MBean", as standard MBean registration
     * requires.
     */
    public interface LevelMBean
    {
        long getLevel();

        void setLevel(long level);
    }

    public static class Level implements LevelMBean
    {
        private long level = 10;

        public long getLevel()
        {
            return level;
        }

        public void setLevel(long level)
        {
            this.level = level;
        }
    }

    /**
     * The operation carries no id or name; the handler works from its properties alone.
     */
    private static ActionResult run(JMXActionHandler handler, String name, String operation, String value)
    {
        Map<String, String> props = new HashMap<String, String>();
        props.put("action-guid", "g");
        props.put("jmx-action-mbean-name", name);
        props.put("jmx-action-attribute-name", "Level");
        props.put("jmx-action-operation", operation);
        // The value arrives as text and is converted to the attribute's long.
        props.put("jmx-action-operation-value", value);
        AppAgentOperation op = new AppAgentOperation();
        op.setProperties(NameValuePair.convertMap(props));
        return handler.execute(op);
    }

    @Test
    void incrementAndDecrementStepByTheGivenValue() throws Exception
    {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = new ObjectName("test.jmxaction:type=Level");
        server.registerMBean(new Level(), name);
        try
        {
            JMXActionHandler handler = new JMXActionHandler();
            handler.disableNotifications();
            // Both calls act on one MBean instance, so the state carries over: 10 + 5 = 15, then
            // 15 - 3 = 12.
            assertEquals("15", run(handler, name.toString(), "increment", "5").getProperties().get("jmx-operation-result"));
            assertEquals("12", run(handler, name.toString(), "decrement", "3").getProperties().get("jmx-operation-result"));
        }
        finally
        {
            // Unregistering in finally keeps a failed assertion from leaving the name taken in the
            // shared platform server.
            server.unregisterMBean(name);
        }
    }
}
