package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.spi.IAgentErrorHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.AgentInternalError;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.ITransactionMonitorBase;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.debug.spi.IAgentDebugEventSenderBase;
import com.fenvetra.ee.agent.util.log4j.IAgentLogger;
import com.fenvetra.ee.util.dtobootimpl.EventMessageBoot;
import com.fenvetra.ee.util.dtobootimpl.EventTypeBoot;
import com.fenvetra.ee.util.dtobootimpl.NotificationSeverityBoot;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

/**
 * Gives boot-loaded services access to kernel facilities without depending on the agent's own
 * classes.
 */
public interface IBootServiceProvider {

	/**
	 * The names are the constants in AgentServiceNames.
	 */
	public Service getServiceForName(String name);
	
	public void registerConfigPropertyChangeListener(String serviceName, String fieldName, IServicePropertyListener listener);
	
	IConfigManager getConfigManager();
	
	public boolean isInPreMain();

    public boolean isRunningAtJVMInit();

	public IAgentScheduledExecutorService getAgentGlobalScheduler();
	
	public IAgentSchedulerManager getAgentSchedulerManager();

	public void reportError(AgentInternalError error);
	
	public IConfigurationChannel getConfigChannel();

	/**
	 * Creates an object of the named class; the declared exceptions indicate a reflective,
	 * no-argument creation.
	 */
	public Object createObject(String className)
			throws ClassNotFoundException, IllegalAccessException,
			InstantiationException;

	/**
	 * For classes that are created through a static getInstance method instead of a constructor.
	 */
	public Object createObjectUsingGetInstanceMethod(String className)
			throws ClassNotFoundException, IllegalAccessException,
			InstantiationException, NoSuchMethodException,
			InvocationTargetException;
	
	/**
	 * Lets callers skip building debug events when nobody is listening for them.
	 */
	public boolean agentDebugEventSenderHasLogListeners();
	
	public IAgentDebugEventSenderBase getDebugEventSender();
	
	/**
	 * Method to report Instrumentation related errors to the Interceptor Status Manager. Use this method to only report errors in invoking the method.
	 * 
	 * @param className
	 * @param methodName
	 * @param errorCode
	 * @param throwableThrownByInvokedMethod 
	 * 				The actual throwable if any thrown by the instrumented method.
	 */
	public void safeReportStatusToInterceptorStatusMediator(String className, String methodName, int errorCode, Class throwableThrownByInvokedMethod);

	/**
	 * This is provided to a boot service so that it can properly invoke the method. If the boot services invokes the instrumented method via reflection
	 * it could use this to report any InvocationTargetException with the target exception in the MethodExecutionEnvironment.
	 * @param methodExecutionEnvironment
	 * 				The MethodExecutionEnvironment created by the instrumentation call.
	 */
	public void safeReportStatusToInterceptorStatusMediator(MethodExecutionEnvironment methodExecutionEnvironment);

	public ITransactionMonitorBase getTransactionMonitor();

	/**
	 * Replaces the monitor that getTransactionMonitor returns to every caller.
	 */
	public void setTransactionMonitor(ITransactionMonitorBase transactionMonitor);
	
	public IAgentErrorHandler createAgentErrorHandler(IAgentLogger logger);
	
    /**
     * allow boot services to write notifications
     * @param creationTime
     * @param severity
     * @param eventType
     * @param summaryMessage
     */
    public void writeAgentEventData(long creationTime, NotificationSeverityBoot severity, EventTypeBoot eventType, Map<String,String> uniqueEventValues,  String summaryMessage, long ttl, String componentName);

    /**
     * allow boot services to write notifications
     * @param creationTime
     * @param severity
     * @param eventType
     * @param summaryMessage
     */
    public void writeAgentEventData(long creationTime, NotificationSeverityBoot severity, EventTypeBoot eventType, Map<String,String> uniqueEventValues,  String summaryMessage);
    
    /**
     * allow boot services to write notifications
     * @param creationTime
     * @param severity
     * @param eventType
     * @param eventMessage
     */
    public void writeAgentEventData(long creationTime, NotificationSeverityBoot severity, EventTypeBoot eventType,  Map<String,String> uniqueEventValues, EventMessageBoot eventMessage);    
    
    /**
     * This is the same JVM Instrumentation handle that IAgentServiceContext exposes.
     */
    public Instrumentation getInstrumentation();

    /**
     * Reports an error together with its cause.
     */
    void reportDetailedError(AgentInternalError agentInternalError, Throwable t);
	
}
