/*
 * Registers the multi-tenant agent with a host agent kernel as a dynamic service, and starts it
 * once per JVM when it is enabled. The kernel calls setDynamicServiceManager first: a system
 * property and a node property decide whether the static enabled flag is set. setServiceContext
 * then records the directories and passes the logs directory to AgentStartupHookAdaptor. start()
 * runs the startup hook only when enabled and never started before. stop, hotDisable and hotEnable
 * pass a change string to a Controller class found by reflection. Logging goes to System.out in
 * unit-test mode, otherwise to AgentStartupHookAdaptor only while enabled.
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

public class AgentDynamicServiceAdaptor implements IDynamicService{
	
    private IDynamicServiceManager serviceManager;

	
    private Map<String, String> serviceProps = null;       
    private String installDir;
    private Instrumentation instrumentation;
    private boolean isDisabled = false;
    private boolean isStopped = false;
    private boolean isStarted = false;
    private boolean isUnitTest = false;
    private IServiceContext serviceContext;
    private String 	apmLogsDir;
    private String runtimeDir;
    
    /**
     * These three strings are the values passed to the controller's notifyServiceChange by
     * hotEnable, hotDisable and stop.
     */
    private static final String SERVICE_CHANGE_HOT_ENABLE = "ENABLED"; 
    private static final String SERVICE_CHANGE_HOT_DISABLED = "DISABLED";
    private static final String SERVICE_CHANGE_STOP = "STOP";

    /**
     * If this system property equals "true" in any case, setDynamicServiceManager leaves the
     * service disabled.
     */
    private final static String MT_AGENT_NO_SERVICE_STARTUP_PROPERTY = "multi.tenant.agent.no.service.startup";
	/**
	 * Only the value "false" (any case) in this node property disables the service; a missing
	 * property leaves it enabled.
	 */
	private final static String MT_AGENT_NO_SERVICE_NODE_PROPERTY = "multi-tenant-agent-enabled";

    // fields for holding initialized status 
    private static boolean wasEverStarted = false;
    /**
     * Both flags are static, so they are shared by every instance in the JVM.
     * isDynamicServiceEnabled gates both start() and log().
     */
    private static boolean isDynamicServiceEnabled = false;
	

	@Override
	public String getName() {
	    return this.getClass().getName();
	}
	
    public void setServiceContext(IServiceContext serviceContext)
    {
    	
        this.installDir = serviceContext.getInstallDir();
        this.instrumentation = serviceContext.getKernel().getInstrumentation();
			
		// With runtime dir /opt/agent and node dir n1 this gives /opt/agent/logs/n1 on a '/'
		// platform.
		apmLogsDir = serviceContext.getAgentRuntimeDir() + File.separator + "logs" + 
								File.separator + 
								serviceContext.getNodeDirName();


		runtimeDir = serviceContext.getAgentRuntimeDir();
		// Set here, before start(), so that the startup hook writes its logs under the node's
		// directory.
		AgentStartupHookAdaptor.setOverrideDefaultLogsDir(apmLogsDir);
		this.serviceContext = serviceContext;
    }
	
    /**
     * Reads the directories from the given context, but the logs entry comes from the apmLogsDir
     * field set by setServiceContext.
     */
    public String getServiceContextInfo(IServiceContext serviceContext){
    	
    	StringBuilder sbuf = new StringBuilder();
    	sbuf.append("\nAPM Service Info==> \n");
    	sbuf.append("Installation Dir: " + serviceContext.getInstallDir() + "\n");
    	sbuf.append("Agent Runtime Dir: " + serviceContext.getAgentRuntimeDir() + "\n");
    	sbuf.append("Config Dir: " + serviceContext.getConfDir() + "\n");
    	sbuf.append("Runtime Config Dir: " + serviceContext.getRuntimeConfDir() + "\n");
    	sbuf.append("Base Config Dir: " + serviceContext.getBaseConfDir() + "\n");
    	sbuf.append("Installation Dir: " + serviceContext.getInstallDir() + "\n");
    	sbuf.append("Node Dir: " + serviceContext.getNodeDirName() + "\n");
    	sbuf.append("Logs Dir: " + apmLogsDir + "\n");
    	return sbuf.toString();
    }
    
    /**
     * Test setup: it bypasses setServiceContext, and the unit-test flag makes log() print even
     * when the service is not enabled.
     */
    public void setForUT(Instrumentation instrumentation, String installDir)
    {
    	this.installDir = installDir;
    	this.instrumentation = instrumentation;
    	this.isUnitTest = true;
    }
    
    @Override
    public void configure(IServiceConfig serviceConfig) throws ConfigException
    {
        this.serviceProps = serviceConfig.getConfigProperties();
    }

    @Override
    public void start() throws ServiceStartException
    {
    	try{
    	
    	// Returns silently when setDynamicServiceManager did not enable the service, or has not
    	// run yet.
    	if(!isDynamicServiceEnabled){
    		return;
    	}

    	// can only start once
    	if(wasEverStarted){
    		log("Only one startup can be made with this Dynamic Service...");
    		return;
    	}
    	// set flag
		wasEverStarted = true;
    	
    	log("Multi-Tenant-Agent-Dynamic-Service: starting service...");
    	
		// Needs instrumentation and runtimeDir from setServiceContext; if they are missing, the
		// failure is caught below.
		AgentStartupHookAdaptor.fromService(instrumentation, runtimeDir);
		log("Multi-Tenant-Agent-Dynamic-Service: service started successfully...");
		log(getServiceContextInfo(serviceContext));
    		
		this.isStarted = true;
    	}catch(Throwable e){
    		// Every Throwable is caught and logged, so no ServiceStartException reaches the
    		// kernel, and isStarted stays false.
    		logError("Multi-Tenant-Agent-Dynamic-Service: unable to start service: " + e);
    	}

    }

    @Override
    public void allServicesStarted() 
    {
    	
    }
    
    @Override
    public void stop() throws ServiceStopException
    {
    	// The controller is notified before the flag changes; a failed notification is only logged
    	// and the flag is still set.
    	notifyServiceChange(SERVICE_CHANGE_STOP);
    	isStopped = true;
    }

   
    public void hotDisable()
    {	
    	// signal registered listeners that service is disabling
		notifyServiceChange(AgentDynamicServiceAdaptor.SERVICE_CHANGE_HOT_DISABLED);
    	isDisabled = true;
    }
    
    public void hotEnable()
    {
    	// signal registered listeners that service is enabling
		notifyServiceChange(AgentDynamicServiceAdaptor.SERVICE_CHANGE_HOT_ENABLE);
    	isDisabled = false;
    }

	@Override
	public void setDynamicServiceManager(IDynamicServiceManager serviceManager) {
		// The manager is stored before the checks, so it is kept even when the service stays
		// disabled.
		this.serviceManager = serviceManager;	
		
		// first check system property; if it's set, don't enable the service
		String property = System.getProperty(MT_AGENT_NO_SERVICE_STARTUP_PROPERTY,
				"false");
		// The default is "false", so the service is enabled unless the property is explicitly
		// "true".
		if("true".equalsIgnoreCase(property)){
			return;
		}
		
		property = serviceManager.getNodeProperty(MT_AGENT_NO_SERVICE_NODE_PROPERTY);
		if((property != null) && property.equalsIgnoreCase("false")){
			return;
		}
		
		isDynamicServiceEnabled = true;
		
		// set flag to say startup may be called.
		log("Now initializing the Argento Dynamic Service");
		
	}
	
    private Method loggerMethod = null;
    private void logError(String msg){
    	log(true, msg);
    }
    
    private void log(String msg){
    	log(false, msg);
    }
    
    /**
     * Unit-test mode wins over the enabled check, so tests see every message on stdout.
     */
    private void log(boolean isError, String msg){
    	if(isUnitTest){
    		System.out.println("Multi-Tenant-Agent-Dynamic-Service: " + msg);
    		return;
    	}
    	
    	// When the service is disabled, all messages are dropped, errors included (for example
    	// from notifyServiceChange).
    	if(!isDynamicServiceEnabled){
    		return;
    	}
    	
    	if(isError){
    		AgentStartupHookAdaptor.getInstance().logError(msg);
    	}else{
    		AgentStartupHookAdaptor.getInstance().log(msg);
    	}
    }

	  private Method notifyServiceChangeMethod = null;
	  private Object controllerInstance = null;
	  
	  private void notifyServiceChange(String change){
        try {
          // The controller singleton (from its static getController) and its notifyServiceChange
          // method are looked up on first use and cached. A failed lookup leaves
          // controllerInstance null, so the next call tries again.
          if (this.controllerInstance == null) {
            Class cl = Class.forName("com.cisco.mtagent.boot.Controller");
            Method m = cl.getDeclaredMethod("getController", new Class[0]);
            m.setAccessible(true);
            this.controllerInstance = m.invoke(null, new Object[0]);
           
            this.notifyServiceChangeMethod = cl.getDeclaredMethod("notifyServiceChange", new Class[] { String.class });
            this.notifyServiceChangeMethod.setAccessible(true);
          }
          log("Multi-Tenant-Agent-Dynamic-Service: Dynamic Service change requested: " + change);
          this.notifyServiceChangeMethod.invoke(controllerInstance, new Object[]{change});
       
		}catch(Throwable t){
			// Failures are logged, not thrown, so stop, hotDisable and hotEnable always complete.
			logError("Unable to create notification on enable or disable the Agent, Error: " + t);
		}
	  }
}
