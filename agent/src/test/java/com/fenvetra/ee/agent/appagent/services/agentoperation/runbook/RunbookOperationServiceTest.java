package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.JMXActionHandler;
import com.fenvetra.ee.agent.runbook.ActionResult;
import com.fenvetra.ee.controller.api.constants.AppAgentOperationStatus;
import com.fenvetra.ee.controller.api.dto.AppAgentOperation;
import com.fenvetra.ee.controller.api.dto.NameValuePair;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RunbookOperationServiceTest
{
    /**
     * A standard MBean needs a public interface named after its class plus "MBean", or
     * registerMBean rejects it as not compliant.
     */
    public interface CounterMBean
    {
        int getCount();

        void setCount(int count);

        /**
         * Label has a getter and no setter, so JMX exposes it as read-only.
         */
        String getLabel();
    }

    public static class Counter implements CounterMBean
    {
        /**
         * Starts at 5, so one increment with no value gives the 6 checked below.
         */
        private int count = 5;

        public int getCount()
        {
            return count;
        }

        public void setCount(int count)
        {
            this.count = count;
        }

        public String getLabel()
        {
            return "fixed";
        }
    }

    private static final String NAME = "test.runbook:type=Counter";

    private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();

    @BeforeEach
    void register() throws Exception
    {
        server.registerMBean(new Counter(), new ObjectName(NAME));
    }

    @AfterEach
    void unregister() throws Exception
    {
        server.unregisterMBean(new ObjectName(NAME));
    }

    /**
     * Arguments alternate name, value. An odd count throws ArrayIndexOutOfBoundsException on the
     * last name.
     */
    private static AppAgentOperation operation(long id, String... nameValues)
    {
        Map<String, String> props = new HashMap<String, String>();
        for (int i = 0; i < nameValues.length; i += 2)
        {
            props.put(nameValues[i], nameValues[i + 1]);
        }
        AppAgentOperation op = new AppAgentOperation();
        op.setId(id);
        op.setOperationName(RunbookOperationService.OPERATION_RUNBOOK_JMX_ACTION);
        op.setProperties(NameValuePair.convertMap(props));
        return op;
    }

    private static RunbookOperationService service()
    {
        JMXActionHandler handler = new JMXActionHandler();
        // start and finish events need the running transaction monitor
        handler.disableNotifications();
        return new RunbookOperationService(handler);
    }

    @Test
    void incrementAndSetChangeTheAttributeAndReportStatus() throws Exception
    {
        RunbookOperationService service = service();
        // Both operations go in one batch and each gets its own status by id.
        service.addOperations(Arrays.asList(
            operation(1, "action-guid", "g1", "jmx-action-mbean-name", NAME, "jmx-action-attribute-name", "Count",
                      "jmx-action-operation", "increment"),
            operation(2, "action-guid", "g2", "jmx-action-mbean-name", NAME, "jmx-action-attribute-name", "Count",
                      "jmx-action-operation", "set")));
        assertEquals(6, server.getAttribute(new ObjectName(NAME), "Count"));
        // Reading the updates clears them, so the read checked below comes back empty.
        Map<Long, AppAgentOperationStatus> status = service.getOperationStatusUpdates();
        assertEquals(AppAgentOperationStatus.SUCCESSFUL, status.get(1L));
        // "set" without a value fails before touching the MBean
        assertEquals(AppAgentOperationStatus.FAILED, status.get(2L));
        assertTrue(service.getOperationStatusUpdates().isEmpty());
    }

    @Test
    void setConvertsToDeclaredTypeAndReadOnlyAttributeFails()
    {
        JMXActionHandler handler = new JMXActionHandler();
        handler.disableNotifications();
        ActionResult set = handler.execute(operation(3, "action-guid", "g3", "jmx-action-mbean-name", NAME,
            "jmx-action-attribute-name", "Count", "jmx-action-operation", "set", "jmx-action-operation-value", "41"));
        assertTrue(set.isSuccessful());
        // The result holds the new value as a string, converted from "41" to the attribute's int.
        assertEquals("41", set.getProperties().get("jmx-operation-result"));

        ActionResult readOnly = handler.execute(operation(4, "action-guid", "g4", "jmx-action-mbean-name", NAME,
            "jmx-action-attribute-name", "Label", "jmx-action-operation", "set", "jmx-action-operation-value", "x"));
        assertFalse(readOnly.isSuccessful());

        // Without a guid, attribute or operation, execute returns a failed result instead of
        // throwing.
        assertFalse(handler.execute(operation(5, "jmx-action-mbean-name", NAME)).isSuccessful());
    }
}
