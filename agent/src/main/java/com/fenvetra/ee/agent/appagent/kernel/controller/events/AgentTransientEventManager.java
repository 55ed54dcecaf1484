/*
 * Receives transient operation session requests that arrive piggybacked on agent REST responses
 * and passes them to a TransientEventChannel, which is given a map from session type to handler.
 * The constructor takes four handlers by injection and builds the metric-stream and log-stream
 * handlers itself. It fills the map with those handlers and only then creates the channel with
 * that map. It registers itself with the REST request factory as its last step, so responses can
 * reach handleResponsePiggyBackObject only once the channel field is set. Handler lookups by
 * session type read the same map that was passed to the channel.
 */
package com.fenvetra.ee.agent.appagent.kernel.controller.events;

import com.fenvetra.ee.agent.appagent.kernel.AgentRestRequestFactory;
import com.fenvetra.ee.agent.appagent.kernel.controller.metrics.MetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.jmxservice.transientoperations.JMXTransientOperationsHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations.LiveModeOperationsHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations.TransientBTDiscoveryOperationsHandler;
import com.fenvetra.ee.agent.appagent.services.transientchannel.logs.LogStreamOperationsHandler;
import com.fenvetra.ee.agent.appagent.services.transientchannel.metrics.MetricStreamOperationsHandler;
import com.fenvetra.ee.agent.commonservices.IResponsePiggyBackObjectHandler;
import com.fenvetra.ee.agent.commonservices.transientoperations.ITransientEventChannel;
import com.fenvetra.ee.agent.commonservices.transientoperations.ITransientSessionOperationsHandler;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.TransientOperationConstants;
import com.fenvetra.ee.events.ResponsePiggyBackObject;
import com.fenvetra.ee.events.TransientEventData;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AgentTransientEventManager
						implements IResponsePiggyBackObjectHandler
{
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.transientevent.AgentTransientEventManager");

	private final JMXTransientOperationsHandler jmxTransientOperationsHandler;
	private final IConfigurationChannel configurationChannel;

	private final ITransientEventChannel		    				eventChannel;
	/**
	 * Shared by the metric-stream and log-stream handlers built in the constructor; the event
	 * channel runs on a different scheduler.
	 */
	private final IAgentScheduledExecutorService    			globalScheduler;
	private final LogStreamOperationsHandler      	 			logStreamOperationsHandler;
	private final TransientBTDiscoveryOperationsHandler			transientBTDiscoveryOperationsHandler;
	private final MetricStreamOperationsHandler 				metricStreamOperationsHandler;
	private final LiveModeOperationsHandler 					transientLiveModeOperationsHandler;
	/**
	 * Holds one handler per session type, and a second put for the same key would replace the
	 * first. It is not final because registerOperationHandlers creates it lazily rather than the
	 * constructor assigning it.
	 */
	private Map<TransientOperationConstants.SESSION_TYPE, ITransientSessionOperationsHandler> 	handlers;
	
	@Inject
	public AgentTransientEventManager(IAgentSchedulerManager agentSchedulerManager,
									  MetricHandler metricHandler,
									  JMXTransientOperationsHandler jmxTransientOperationsHandler,
									  IConfigurationChannel configurationChannel,
									  TransientBTDiscoveryOperationsHandler transientBTDiscoveryOperationsHandler,
									  LiveModeOperationsHandler liveModeOperationsHandler) {
		// Must be read before the metric and log handlers below are built, because both receive
		// this scheduler.
		this.globalScheduler = agentSchedulerManager.getAgentGlobalScheduler();
		this.configurationChannel = configurationChannel;
		this.jmxTransientOperationsHandler = jmxTransientOperationsHandler;
		this.transientBTDiscoveryOperationsHandler = transientBTDiscoveryOperationsHandler;
		this.transientLiveModeOperationsHandler = liveModeOperationsHandler;
		// The metric-stream handler shares the configuration channel's skew handler and takes its
		// aggregator factory from the injected MetricHandler's metric service.
		this.metricStreamOperationsHandler = new MetricStreamOperationsHandler(this.configurationChannel.getSkewHandler(), globalScheduler, metricHandler.getMetricService().getMetricAggregatorFactory());
		
		logStreamOperationsHandler = new LogStreamOperationsHandler(globalScheduler);

		// Must run after every handler field above is assigned, because it copies the fields into
		// the map; a field still unset here would be stored as null.
		registerOperationHandlers();

		// The map must be complete before this point, since the channel receives it here. The
		// channel also gets the same skew handler and its own transient-event scheduler rather
		// than the global one.
		eventChannel = new TransientEventChannel(logger, this.configurationChannel.getSkewHandler(), handlers,
									this.configurationChannel, agentSchedulerManager.getTransientEventChannelScheduler());

		// Kept last so that no piggybacked response can call back into this object while
		// eventChannel is still null.
		AgentRestRequestFactory.getAgentRESTRequestFactory().registerResponsePiggyBackObjectHandler(this);
	}

	private void registerOperationHandlers(){
		// Only the first call finds the map missing; a later call would reuse the map and
		// overwrite the same keys.
		if (null == handlers){
			handlers = new HashMap<TransientOperationConstants.SESSION_TYPE, ITransientSessionOperationsHandler> (1);
		}

		// Registers five session types in all: JMX, BT_DISCOVERY, LIVE_MODE, METRIC_STREAM and
		// LOGS. The JMX and live-mode entries go through the helper, and the other three are put
		// directly.
		AgentTransientEventManagerHelper.registerJMXOperationHandlers(handlers, jmxTransientOperationsHandler);
		handlers.put(TransientOperationConstants.SESSION_TYPE.BT_DISCOVERY, transientBTDiscoveryOperationsHandler);
		AgentTransientEventManagerHelper.registerLiveModeOperationHandlers(handlers, transientLiveModeOperationsHandler);
		handlers.put(TransientOperationConstants.SESSION_TYPE.METRIC_STREAM, metricStreamOperationsHandler);
		handlers.put(TransientOperationConstants.SESSION_TYPE.LOGS, logStreamOperationsHandler);
	}

	@Override
	public void handleResponsePiggyBackObject(ResponsePiggyBackObject responsePiggyBackObject)
	{

		List<TransientEventData> newSessionRequests = responsePiggyBackObject.getTransientOperationSessions();
		
		// A response with no session list, or an empty one, returns without touching the channel.
		if (null == newSessionRequests || newSessionRequests.size() <= 0)
		{
			return;
		}
		
		eventChannel.handleOperations(newSessionRequests);
	}

    public TransientBTDiscoveryOperationsHandler getTransientBTDiscoveryOperationsHandler()
    {
        // The cast holds because BT_DISCOVERY is mapped to a TransientBTDiscoveryOperationsHandler
        // in registerOperationHandlers. Mapping that key to another type would make this throw
        // ClassCastException.
        return (TransientBTDiscoveryOperationsHandler) getOperationsHandler(TransientOperationConstants.SESSION_TYPE.BT_DISCOVERY);
    }
    
    public ITransientSessionOperationsHandler getOperationsHandler(TransientOperationConstants.SESSION_TYPE type){

        // Returns null for a session type that has no registered handler.
        return handlers.get(type);
    }
}
