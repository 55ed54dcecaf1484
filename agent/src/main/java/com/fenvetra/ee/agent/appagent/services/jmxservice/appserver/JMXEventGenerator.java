/*
 * Scans the managed objects in ManagedObjectFactory's shared registry. For each one whose
 * hasReachedThreshold() returns true, it reports a resource-pool-limit error through the injected
 * agent event handler, with the object's summary for its instance name as the message. It keeps no
 * state between calls, so an object still past its threshold is reported again on every call.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IAgentEventDataHandler;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.ManagedObjectFactory;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.ManagedObjectKey;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.statistics.AManagedObject;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.dtobootimpl.EventTypeBoot;
import com.fenvetra.ee.util.uuid.UUIDUtils;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class JMXEventGenerator
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.JMX.JMXEventGenerator");
    private final ManagedObjectFactory managedObjectFactory;
    private final IAgentEventDataHandler agentEventDataHandler;

    @Inject
    public JMXEventGenerator(ManagedObjectFactory managedObjectFactory, IAgentEventDataHandler agentEventDataHandler)
    {
        this.managedObjectFactory = managedObjectFactory;
        this.agentEventDataHandler = agentEventDataHandler;
    }

    public void checkAndPostResourceLimitViolations()
    {

        Map<ManagedObjectKey, AManagedObject> managedObjects = ManagedObjectFactory.getManagedObjects();
        // An empty registry returns before any iteration or event work.
        if (managedObjects.size() == 0)
        {
            return;
        }
        try
        {
            // Each value is fetched by its own key from the same map, so the summary always pairs
            // an object with its own instance name.
            for (ManagedObjectKey managedObjectKey : managedObjects.keySet())
            {
                String instanceName = managedObjectKey.getInstanceName();
                AManagedObject managedObject = managedObjects.get(managedObjectKey);
                if (managedObject.hasReachedThreshold())
                {
                    //report AgentEventData
                    String summaryString = managedObject.getSummaryString(instanceName);
                    AgentEventData agentEventData = new AgentEventData(System.currentTimeMillis(),
                            NotificationSeverity.ERROR, EventType.RESOURCE_POOL_LIMIT, null, summaryString);
                    String guid = UUIDUtils.getRandomUUID().toString();
                    agentEventData.setGuid(guid);

                    // The summary string built above is the only object-specific data handed to
                    // the handler.
                    agentEventDataHandler.onErrorEvent(EventTypeBoot.RESOURCE_POOL_LIMIT,
                                null,
                                null,
                                summaryString,
                                true);

                    if (logger.isDebugEnabled())
                    {
                        logger.debug("JMXEventGenerator reported JMX Metric event :" + summaryString);
                    }
                }
            }
        }
        catch (Throwable t)
        {
            // A Throwable from any object ends the scan for the remaining objects in this pass and
            // is logged rather than rethrown, so the caller never sees it.
            logger.error("JMXEventGenerator Error while reporting jmx metric events", t);
        }
    }
}
