/*
 * Adapts the multi-tenant agent to the host agent's dynamic-service lifecycle.
 * setDynamicServiceManager decides from system properties or environment and node properties
 * whether the service is enabled, and records that in static flags. start then launches the agent
 * once through AgentStartupHookAdaptor, using the instrumentation and runtime directory taken
 * earlier from setServiceContext. stop, hotDisable and hotEnable each forward a change string to
 * the boot Controller, which is reached by reflection.
 */
package com.cisco.mtagent.adaptors;

import com.fenvetra.ee.agent.appagent.kernel.spi.IDynamicService;
import com.fenvetra.ee.agent.appagent.kernel.spi.IDynamicServiceManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ConfigException;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ServiceStartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ServiceStopException;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.util.Map;

public class AgentDynamicServiceAdaptor implements IDynamicService {
	private IDynamicServiceManager serviceManager;

	private Map<String, String> serviceProps = null;
	private String installDir;
	private Instrumentation instrumentation;
	private boolean isDisabled = false;
	private boolean isStopped = false;
	private boolean isStarted = false;
	private boolean isUnitTest = false;
	private IServiceContext serviceContext;
	private String apmLogsDir;
	private String runtimeDir;
	
	private static final String SERVICE_CHANGE_HOT_ENABLE="ENABLED";
	private static final String SERVICE_CHANGE_HOT_DISABLED="DISABLED";
	private static final String SERVICE_CHANGE_STOP="STOP";
	

    private static final String FOR_SPECIFIC = "SPECIFIC";
	private static final String MT_AGENT_NO_SPECIFIC_SERVICE_STARTUP_PROPERTY = "multi.tenant.agent.no."+FOR_SPECIFIC+".service.startup";
	private static final String MT_AGENT_NO_SERVICE_STARTUP_PROPERTY = "multi.tenant.agent.no.service.startup";
	private static final String MT_AGENT_NO_SERVICE_NODE_PROPERTY = "multi-tenant-agent-enabled";
	private static final String MT_AGENT_SET_ON_PREM_NODE_PROPERTY = "enable-secapp-service";




	
	/**
	 * Static, so these flags are shared by every instance in the class loader; a second adaptor
	 * instance sees the first one's enablement and start.
	 */
	private static boolean wasEverStarted = false;
	private static boolean isDynamicServiceEnabled = false;
	private static boolean isOnPremSet=false;

	public String getName() {
		return getClass().getName();
	}

	@Override
	public void setServiceContext(IServiceContext serviceContext) {

		installDir = serviceContext.getInstallDir();
		instrumentation = serviceContext.getKernel().getInstrumentation();
		// Derived as runtimeDir/logs/nodeDirName; for example, runtime dir "/rt" and node "n1"
		// give "/rt/logs/n1" on a '/' separator platform.
		apmLogsDir=serviceContext.getAgentRuntimeDir() + File.separator + "logs" + File.separator + serviceContext.getNodeDirName();
		runtimeDir=serviceContext.getAgentRuntimeDir();
		this.serviceContext=serviceContext;
	}

	/**
	 * Every line reads from the argument except "Logs Dir", which uses the field computed in
	 * setServiceContext.
	 */
	public String getServiceContextInfo(IServiceContext serviceContext) {
		StringBuilder sbuf = new StringBuilder();
		sbuf.append("\nAPM Service Info==> \n");
		sbuf.append("Installation Dir: " + serviceContext.getInstallDir()
				+ "\n");
		sbuf.append("Agent Runtime Dir: " + serviceContext.getAgentRuntimeDir()
				+ "\n");
		sbuf.append("Config Dir: "
				+ serviceContext.getConfDir() + "\n");
		sbuf.append("Runtime Config Dir: "
				+ serviceContext.getRuntimeConfDir() + "\n");
		sbuf.append("Base Config Dir: "
				+ serviceContext.getBaseConfDir() + "\n");
		sbuf.append("Installation Dir: " + serviceContext.getInstallDir()
				+ "\n");
		sbuf.append("Node Dir: " + serviceContext.getNodeDirName()
				+ "\n");
		sbuf.append("Logs Dir: " + apmLogsDir+ "\n");
		return sbuf.toString();
	}

	/**
	 * Sets unit-test mode, which makes log print to stdout even when the service was never
	 * enabled.
	 */
	public void setForUT(Instrumentation instrumentation, String installDir) {
		this.installDir = installDir;
		this.instrumentation = instrumentation;
		isUnitTest = true;
	}

	public void configure(IServiceConfig serviceConfig) throws ConfigException {
		serviceProps = serviceConfig.getConfigProperties();
	}

	/**
	 * Does nothing unless setDynamicServiceManager enabled the service, and it relies on
	 * setServiceContext having supplied the instrumentation and runtime directory.
	 */
	public void start() throws ServiceStartException {
		try {
			if (!isDynamicServiceEnabled)
				return;

			// The guard is static, so only the first start in this class loader launches the
			// agent, even across instances.
			if (wasEverStarted) {
				log("Only one startup can be made with this Dynamic Service...");
				return;
			}
			wasEverStarted = true;
			log("Multi-Tenant-Agent-Dynamic-Service: starting service...");
			AgentStartupHookAdaptor.fromService(instrumentation, runtimeDir, false, isOnPremSet);

			if (AgentStartupHookAdaptor.didLaunch()) {
				log("Multi-Tenant-Agent-Dynamic-Service: service started successfully...");
			}
			if(serviceContext!=null){
				log(getServiceContextInfo(serviceContext));
			}
			isStarted = true;
		} catch (Throwable e) {
			logError("Multi-Tenant-Agent-Dynamic-Service: unable to start service: " + e);
		}
	}
	

	public void allServicesStarted() {

	}

	public void stop() throws ServiceStopException {
		notifyServiceChange(SERVICE_CHANGE_STOP);
		isStopped = true;
	}

	public void hotDisable() {
		notifyServiceChange(SERVICE_CHANGE_HOT_DISABLED);
		isDisabled = true;
	}

	public void hotEnable() {
		notifyServiceChange(SERVICE_CHANGE_HOT_ENABLE);
		isDisabled = false;
	}
	
	public void setDynamicServiceManager(IDynamicServiceManager serviceManager) {
		this.serviceManager = serviceManager;

		// Global opt-out: if the property or environment value is "true", the service stays
		// disabled.
		if(AgentStartupHookAdaptor.getInstance().getPropertyOrEnv(MT_AGENT_NO_SERVICE_STARTUP_PROPERTY, "false").equalsIgnoreCase("true"))
			return;
		
		String nodeProperty = serviceManager.getNodeProperty(MT_AGENT_NO_SERVICE_NODE_PROPERTY);
		// Only an explicit "false" disables the service; a missing node property leaves it on.
		if(nodeProperty!=null && nodeProperty.equalsIgnoreCase("false"))
			return;
		
		nodeProperty = serviceManager.getNodeProperty(MT_AGENT_SET_ON_PREM_NODE_PROPERTY);
		// This is recorded before the per-service opt-out check, so it is set even when the
		// service then stays disabled.
		isOnPremSet=(nodeProperty!=null && nodeProperty.equalsIgnoreCase("true")?true:false);
		
		String serviceName=new File(AgentStartupHookAdaptor.getInstance().getAdaptorLaunchDir()).getName();

		// The service name replaces SPECIFIC; for example, launch dir "/opt/agents/svcA" gives
		// "multi.tenant.agent.no.svcA.service.startup".
		final String pname = MT_AGENT_NO_SPECIFIC_SERVICE_STARTUP_PROPERTY.replace(FOR_SPECIFIC, serviceName);
		
		if(AgentStartupHookAdaptor.getInstance().getPropertyOrEnv(pname, "false").equalsIgnoreCase("true"))
			return;

		isDynamicServiceEnabled = true;
		log("Now initializing the Dynamic Service  " + serviceName);
	}

	private Method loggerMethod = null;

	private void logError(String msg) {
		log(true, msg);
	}

	private void log(String msg) {
		log(false, msg);
	}

	/**
	 * Outside unit tests, messages are dropped until the service is enabled, so anything logged
	 * before setDynamicServiceManager enables it is lost.
	 */
	private void log(boolean isError, String msg) {
		if (isUnitTest) {
			System.out.println("Multi-Tenant-Agent-Dynamic-Service: " + msg);
			return;
		}
			
		if (!isDynamicServiceEnabled)
			return;
		
		if (isError) {
			AgentStartupHookAdaptor.getInstance().logError(msg);
			return;
		}
		AgentStartupHookAdaptor.getInstance().log(msg);
	}
	
	
	private Method notifyServiceChangeMethod = null;
	private Object controllerInstance=null;
	/**
	 * The Controller instance and its notifyServiceChange(String) method are looked up on the
	 * first call and reused on later calls; any reflective failure is only logged.
	 */
	private void notifyServiceChange(String change) {
		
		try {
			
			
			if(controllerInstance==null) {
				Class cl = Class.forName("com.cisco.mtagent.boot.Controller");
				Method m = cl.getDeclaredMethod("getController");
				m.setAccessible(true);
				
				controllerInstance= m.invoke(null);
				
				notifyServiceChangeMethod = cl.getDeclaredMethod("notifyServiceChange", new Class[] { String.class });
				notifyServiceChangeMethod.setAccessible(true);
			}

			log("Multi-Tenant-Agent-Dynamic-Service: Dynamic Service change requested: " + change);
		
			// The change is passed to the Controller as one of "ENABLED", "DISABLED" or "STOP".
			notifyServiceChangeMethod.invoke(controllerInstance,change);
			
		} catch (Throwable t) {
			logError("Unable to create notification on enable or disable the Agent, Error: " + t);
		}
	}

}
