/*
 * Gives services in isolated class loaders access to kernel resources: running services, the
 * config manager and channel, schedulers, instrumentation, debug senders and agent event
 * reporting. The transaction monitor arrives later through setTransactionMonitor; until then
 * getTransactionMonitor hands out a delegator that re-reads the volatile monitor field on each
 * call, returns null or false while it is unset, and queues dev-mode observers.
 * setTransactionMonitor registers those queued observers with the new monitor and then empties the
 * queue. The writeAgentEventData overloads convert boot-side severity, type and message values
 * into an AgentEventData and start a send on the agent global scheduler.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.AgentEntryPoint;
import com.fenvetra.ee.agent.appagent.boot.transactionmonitor.IBootTransactionContext;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.spi.IBootServiceProvider;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IErrorSender;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.Service;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety.AgentErrorHandler;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety.InterceptorStatusMediator;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.spi.IAgentErrorHandler;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.AgentInternalError;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.AgentInternalThrowableErrorObject;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.ICurrentTransactionContextBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.ITransactionMonitorBase;
import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerManager;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.debug.spi.IAgentDebugEventSenderBase;
import com.fenvetra.ee.agent.util.log4j.IAgentLogger;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.dtobootimpl.EventMessageBoot;
import com.fenvetra.ee.util.dtobootimpl.EventTypeBoot;
import com.fenvetra.ee.util.dtobootimpl.NotificationSeverityBoot;
import com.fenvetra.ee.util.dtoconvert.EventMessageConverter;
import com.fenvetra.ee.util.dtoconvert.EventTypeConverter;
import com.fenvetra.ee.util.dtoconvert.NotificationSeverityConverter;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observer;

/**
 * Implementation of the IBootServiceProvider interface which is used by various services in order to access
 * resources from the Kernel that they would otherwise not have visibility to due to the isolated classloaders.
 *
 */
public class BootServiceProvider implements IBootServiceProvider
{
    /**
     * Source of the kernel for every config manager, lifecycle manager and scheduler lookup below,
     * and of the instrumentation captured in the constructor.
     */
    private final JavaAgent javaAgent;

    /**
     * Volatile so that a monitor published by setTransactionMonitor on one thread is seen by
     * delegator calls on other threads; it stays null until that setter runs.
     */
    private volatile ITransactionMonitorBase transactionMonitor;
    /**
     * Stable object handed out while no monitor is set, so callers that keep this reference still
     * reach the real monitor once one is published.
     */
    private final ITransactionMonitorBase transactionMonitorDelegator;
    /**
     * Observers registered through the delegator before a monitor exists; setTransactionMonitor
     * drains this list.
     */
    private final List<Observer> devModeObservers = new ArrayList<Observer>();
    private Instrumentation instrumentation;

    /**
     * Standard Constructor
     * @param javaAgent the javaagent instance which this provider is being created for
     */
    BootServiceProvider(JavaAgent javaAgent)
    {
        this.javaAgent = javaAgent;
        // Captured once here; getInstrumentation returns this value rather than asking the agent
        // again.
        this.instrumentation = javaAgent.getInstrumentation();

        transactionMonitorDelegator = new ITransactionMonitorBase()
        {
            public IErrorMonitor getErrorMonitorIntf()
            {
                // Copies the volatile field into a local first, so the null check and the
                // forwarded call use the same value even if the monitor is set between them; the
                // other delegator methods follow the same pattern.
                ITransactionMonitorBase tempTxMonitor = transactionMonitor;
                return tempTxMonitor == null ? null : tempTxMonitor.getErrorMonitorIntf();
            }

            public IBCIEngineService getBciEngine()
            {
                ITransactionMonitorBase tempTxMonitor = transactionMonitor;
                return tempTxMonitor == null ? null : tempTxMonitor.getBciEngine();
            }

            public ICurrentTransactionContextBase getCurrentTransactionBase()
            {
                ITransactionMonitorBase tempTxMonitor = transactionMonitor;
                return tempTxMonitor == null ? null : tempTxMonitor.getCurrentTransactionBase();
            }

            public boolean isDevMode()
            {
                ITransactionMonitorBase tempTxMonitor = transactionMonitor;
                // Reports false, not in dev mode, until a monitor is set.
                return tempTxMonitor == null ? false : tempTxMonitor.isDevMode();
            }

            public void registerDevModeListener(Observer observer)
            {
                ITransactionMonitorBase tempTxMonitor = transactionMonitor;
                if (tempTxMonitor == null)
                {
                    // No monitor yet, so the observer is kept and replayed when
                    // setTransactionMonitor is called.
                    devModeObservers.add(observer);
                }
                else
                {
                    tempTxMonitor.registerDevModeListener(observer);
                }
            }

            public long getNodeID()
            {
                // Does not depend on the monitor; it goes through the config channel, so it
                // answers even before a monitor is set.
                return BootServiceProvider.this.getConfigChannel().getNodeID();
            }

            public IBootTransactionContext getBootCurrentTransaction()
            {
                ITransactionMonitorBase tempTxMonitor = transactionMonitor;
                return tempTxMonitor == null ? null : tempTxMonitor.getBootCurrentTransaction();
            }
        };

    }

    /**
     * This retrieves the service with the specified name from the kernel.  Note that this is *not* the same as
     * retrieving an object with a specified name; the object retrieved is expected to be a Service.  If no such service
     * exists in the Kernel or none of that name are running, null is returned.
     *
     */
    public Service getServiceForName(String name)
    {
        Service returnService = null;
        // Only services the lifecycle manager reports as running are found; an unknown or stopped
        // name, or a null map, yields null.
        Map<String, Service> mapOfServices = javaAgent.getKernel().getLifeCycleManager().getRunningServices();
        if (mapOfServices != null)
        {
            returnService = mapOfServices.get(name);
        }

        return returnService;
    }

    /**
     * Registers a configuration property change listener on the config manager for a specifed service name
     *
     */
    public void registerConfigPropertyChangeListener(String serviceName, String propName,IServicePropertyListener listener)
    {
        javaAgent.getKernel().getConfigManager().registerConfigPropertyChangeListener(serviceName, propName, listener);
    }

    /**
     * @return The singleton IConfigManager instance from the kernel
     */
    public IConfigManager getConfigManager()
    {
        return javaAgent.getKernel().getConfigManager();
    }

    /**
     * @return true if the agent is in premain
     */
    public boolean isInPreMain()
    {
        return AgentProperties.getInstance().isInPreMain();
    }

    /**
     * @return true if the agent is running at JVM initialization
     */
    public boolean isRunningAtJVMInit()
    {
        return AgentEntryPoint.isRunningAtJVMInit();
    }

    public IAgentScheduledExecutorService getAgentGlobalScheduler()
    {
        // The cast requires the kernel to be an AgentKernel, because the scheduler manager
        // accessor is reached through that type; any other kernel fails with ClassCastException.
        return ((AgentKernel)javaAgent.getKernel()).getAgentSchedulerManager().getAgentGlobalScheduler();
    }

    public IAgentSchedulerManager getAgentSchedulerManager()
    {
        return ((AgentKernel)javaAgent.getKernel()).getAgentSchedulerManager();
    }

    public void reportError(AgentInternalError error)
    {
         // Reads the field directly rather than through the delegator, so a monitor must already
         // have been set before this is called.
         transactionMonitor.getErrorMonitorIntf().reportError(error);
    }

    public IConfigurationChannel getConfigChannel()
    {
        IConfigurationChannel channel = javaAgent.getKernel().getConfigManager().getIConfigChannel();
        return channel;
    }

    public IErrorSender createErrorSender(int maxAttempts, long timeBetweenAttempts, AgentEventData message,
                                          IAgentScheduledExecutorService executor)
    {
        return new ErrorSender(maxAttempts,timeBetweenAttempts, message, executor);
    }

    public IErrorSender createErrorSender(Object message, IAgentScheduledExecutorService executor)
    {
        // The message is cast to AgentEventData, so callers must pass one or a ClassCastException
        // is thrown.
        return new ErrorSender((AgentEventData)message,executor);
    }

    public Object createObject(String className) throws ClassNotFoundException, IllegalAccessException, InstantiationException
    {
        // Resolved through the loader that defined this class, and instantiated through the
        // class's accessible no-argument constructor.
        Class<?> clazz = Class.forName(className);
        return clazz.newInstance();
    }

    public Object createObjectUsingGetInstanceMethod(String className) throws ClassNotFoundException,
            IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException
    {
        Class<?> clazz = Class.forName(className);
        // getMethod finds only a public no-argument getInstance; invoking it with a null target
        // means it must be static.
        Method getInstanceMethod = clazz.getMethod("getInstance");
        return getInstanceMethod.invoke(null);
    }

    public boolean agentDebugEventSenderHasTransformationListeners()
    {
        // Reads the static flag directly instead of going through the sender instance.
        return AgentDebugEventSender.hasTransformationListeners;
    }

    public IAgentDebugEventSenderBase getDebugEventSender()
    {
        return AgentDebugEventSender.getInstance();
    }

    public boolean agentDebugEventSenderHasLogListeners()
    {
        return AgentDebugEventSender.hasLogListeners;
    }

    public void safeReportStatusToInterceptorStatusMediator(String interceptorClassName, String interceptorTypeAsString,  int status, Class handlerClass)
    {
        InterceptorStatusMediator.safeReportStatus(interceptorClassName,interceptorTypeAsString,status, handlerClass);
    }

    public void safeReportStatusToInterceptorStatusMediator(MethodExecutionEnvironment env)
    {
        InterceptorStatusMediator.safeReportStatus(env);
    }

    public ITransactionMonitorBase getTransactionMonitor()
    {
        // Before a monitor is set this returns the delegator, afterwards the real monitor; either
        // way calls reach the real monitor once it exists.
        if (transactionMonitor == null)
        {
            return transactionMonitorDelegator;
        }
        else
        {
            return transactionMonitor;
        }
    }

    public void setTransactionMonitor(ITransactionMonitorBase transactionMonitor)
    {
        this.transactionMonitor = transactionMonitor;
        // Queued observers are registered on the new monitor here and the list is cleared
        // afterwards, so a later call does not register them a second time.
        for (Observer observer : devModeObservers)
        {
            transactionMonitor.registerDevModeListener(observer);
        }
        devModeObservers.clear();
    }

    public IAgentErrorHandler createAgentErrorHandler(IAgentLogger agentLogger)
    {
        return new AgentErrorHandler(agentLogger);
    }

    public void writeAgentEventData(long timeStamp, NotificationSeverityBoot severity, EventTypeBoot type,
            Map<String, String> details, String summaryMessage, long controllerEventID, String subtype)
    {
        // Boot-side severity and type values are converted to their controller-side forms before
        // the event is built.
        AgentEventData eventData = new AgentEventData(timeStamp, NotificationSeverityConverter.convert(severity), EventTypeConverter.convert(type), details, summaryMessage, controllerEventID);
        // The subtype is optional; a null subtype leaves the event without one.
        if (subtype != null)
        {
            eventData.setSubType(subtype);
        }
        // The event is sent through the agent global scheduler, obtained here through the static
        // accessor rather than the kernel instance.
        IAgentScheduledExecutorService scheduler = AgentSchedulerManager.getAgentGlobalScheduler();
        IErrorSender sender = this.createErrorSender(eventData, scheduler);
        sender.attemptToSend();
    }

    public void writeAgentEventData(long timeStamp, NotificationSeverityBoot severity, EventTypeBoot type,
            Map<String, String> details, String messageString)
    {
        // Fills in the extended overload's defaults: for example a call with a summary message
        // becomes controllerEventID 0L and a null subtype, so no subtype is set.
        writeAgentEventData(timeStamp,severity,type,details, messageString, 0L, null);
    }

    public void writeAgentEventData(long timeStamp, NotificationSeverityBoot severity, EventTypeBoot type,
            Map<String, String> details, EventMessageBoot message)
    {
        // This overload converts a structured boot message rather than taking a summary string,
        // and it sets neither a controller event ID nor a subtype.
        AgentEventData eventData = new AgentEventData(timeStamp, NotificationSeverityConverter.convert(severity), EventTypeConverter.convert(type), details, EventMessageConverter.convert(message));
        IAgentScheduledExecutorService scheduler = getAgentGlobalScheduler();
        IErrorSender sender = createErrorSender(eventData, scheduler);
        sender.attemptToSend();
    }

    public Instrumentation getInstrumentation()
    {
        return instrumentation;
    }

    public void reportDetailedError(final AgentInternalError error, final Throwable throwable) 
    {
        // Wraps the error with its throwable before reporting; like reportError, this needs a
        // monitor to have been set first.
        transactionMonitor.getErrorMonitorIntf().reportError(new AgentInternalThrowableErrorObject(error, throwable));
    }
}
