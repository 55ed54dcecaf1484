/*
 * Turns JMX-based GC visibility on or off from the enable-jmx-gc-visibility setting. configure
 * sets the shared enabled flag, and start fetches the metric handler and config manager, then
 * registers this object for changes to that property. allServicesStarted, hotEnable and property
 * changes apply the flag, while stop and hotDisable always turn visibility off. setServiceContext
 * must run before start.
 */
package com.fenvetra.ee.agent.appagent.services.java17;

import com.fenvetra.ee.agent.appagent.kernel.AgentServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentService;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ConfigException;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ServiceStartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ServiceStopException;
import com.fenvetra.ee.agent.appagent.services.gcvisibility.GCUtility;
import com.fenvetra.ee.agent.appagent.services.gcvisibility.JvmType;
import com.fenvetra.ee.agent.appagent.services.java17.jmx.gc.GCVisibilityInitializer;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.concurrent.atomic.AtomicBoolean;

public class Java17AgentService implements IAgentService, IServicePropertyListener {
	
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.Java17AgentService.");
	private static final String DEFAULT_IS_JMX_GCVISIBILITY_ACTIVE = "true";
    private IServiceContext serviceContext;
	private volatile IMetricHandler metricHandler;
	private volatile IConfigManager configManager;	
	/**
	 * Holds the current status of the service.  GC Visibility is either active or inactive.
	 */
	private AtomicBoolean gcVisibilityActiveStatus = new AtomicBoolean(false);
	
	/**
	 * Being static, the flag is shared by every instance. It starts as true, so allServicesStarted
	 * turns visibility on unless the config has set it to false.
	 */
	private static volatile boolean serviceEnabledFlag = true;
	
	public String getName() {
		return "Agent17Service";
	}

	@Override
	public void setServiceContext(IServiceContext serviceContext) {
		this.serviceContext = serviceContext;
	}

	@Override
	public void configure(IServiceConfig serviceConfig) throws ConfigException {
		if (serviceConfig.getConfigProperties() != null) {
			// Only the flag changes here; nothing starts until allServicesStarted or a later
			// property change. true is the parse default, matching
			// DEFAULT_IS_JMX_GCVISIBILITY_ACTIVE.
			final boolean enabled = StringOperations.safeParseBoolean(serviceConfig.getConfigProperties().get("enable-jmx-gc-visibility"), true);
			setServiceEnabledFlag(enabled);
		}
	}

	@Override
	public void start() throws ServiceStartException {
		// The cast throws ClassCastException unless the context is an AgentServiceContext.
		// metricHandler has to be set before visibility starts, because registerGCEventListener
		// passes it on.
		metricHandler = ((AgentServiceContext)serviceContext).getMetricHandler();
		configManager = serviceContext.getKernel().getConfigManager();
	    initialize();
	}

    @Override
    public void allServicesStarted() {
        // Now all services are started and we know the config properties
        // so following is safeguard if the property is set to false.
        startOrStopJMXGCVisibilityBasedOnConfig();
    }

	public void stop() throws ServiceStopException {
		stopGCVisibilityJMX();
	}

	@Override
	public void hotDisable() {
		stopGCVisibilityJMX();
		logger.info(" Service hot disabled. ");
	}

	@Override
	public void hotEnable() {
		startOrStopJMXGCVisibilityBasedOnConfig();
		logger.info(" Service hot enabled.  ");
	}

	@Override
	public void servicePropertyChanged(String serviceName, String propertyName, String newPropertyValue) {
		if (logger.isDebugEnabled()) {
			logger.debug("Service property " + propertyName + " changed, new value=" + newPropertyValue);
		}
		// Changes to any other property are only logged.
		if (propertyName.equals("enable-jmx-gc-visibility")) {
			setup(newPropertyValue);
		}
	}
	
	/**
	 * public Boolean isGCVisibilityActive()
	 *    
	 * @return true if GC Visibility is active on the agent.
	 */
	public Boolean isGCVisibilityActive() {
		return gcVisibilityActiveStatus.get();
	}
	
	private void initialize() {
		String[] propNames = {"enable-jmx-gc-visibility"};
		configManager.registerConfigPropertyChangeListener("Agent17Service", propNames, this);
	}
	
	@NodeProperty(description = "Flag to switch ON/OFF JMX based GC Visibility for Java 1.7 and above", key = "enable-jmx-gc-visibility", defaultValue = DEFAULT_IS_JMX_GCVISIBILITY_ACTIVE)
	private synchronized void setup(String isEnable) {
		final boolean enable = StringOperations.safeParseBoolean(isEnable.trim(), true);
		setServiceEnabledFlag(enable);
		startOrStopJMXGCVisibilityBasedOnConfig();
	}
	private void startOrStopJMXGCVisibilityBasedOnConfig() {
		if (serviceEnabledFlag) {
			startGCVisibilityJMX();
		} else {
			stopGCVisibilityJMX();
		}
	}	
	/**
	 * private void startGCVisibilityJMX
	 *    
	 * Starts GC Visibility if it is not already ON 
	 */
	private void startGCVisibilityJMX() {		
		// getAndSet checks and flips the state in one atomic step. Only the caller that moves it
		// from false to true registers listeners; for example, hotEnable while already active
		// returns without registering again.
		if (!gcVisibilityActiveStatus.getAndSet(true)) {
			logger.info("Starting the GC Visibility Service.");
			registerGCEventListener();
		}		
	}
	
	/**
	 * private void stopGCVisibilityJMX
	 *    
	 * Stops GC Visibility if it is not already OFF
	 */
	private void stopGCVisibilityJMX() {		
		// Symmetric to the start path: only the caller that moves the state from true to false
		// unregisters, so stop after hotDisable does nothing more.
		if (gcVisibilityActiveStatus.getAndSet(false)) {
			logger.info("Stopping the GC Visibility Service.");
			unregisterGCEventListener();
		}		
	}
	
	private void setServiceEnabledFlag(boolean status){
		serviceEnabledFlag = status;
	}
	
	private void registerGCEventListener() {		
		JvmType jvmType = GCUtility.getJvmType();
    	// The JVM type and major version are looked up on every start and passed on to
    	// GCVisibilityInitializer.
    	Double jvmVersion =  GCUtility.getJvmMajorVersion();
    	GCVisibilityInitializer.registerGCListenersPerMBean(metricHandler, jvmType, jvmVersion);	
	}
	private void unregisterGCEventListener() {		
    	GCVisibilityInitializer.unregisterGCListenersPerMBean();	
	}
}
