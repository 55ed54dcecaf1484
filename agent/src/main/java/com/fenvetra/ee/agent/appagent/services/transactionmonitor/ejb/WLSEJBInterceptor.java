/*
 * Intercepts WebLogic EJB dispatch. On method begin it pops any pending exit call from the current
 * transaction. It then reads a correlation header from the inbound request by reflection and
 * stores it in the RMI correlation holder before handing off to the base class's tracking. When a
 * snapshot is taken, it takes the bean class from the first call parameter and registers two "EJB
 * - " display names with the snapshot service. Simple class names are cached in a static map
 * shared by all threads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.ejb;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.WLEJBMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.RMICorelationHolder;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;
import com.fenvetra.ee.controller.api.constants.CallType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * WebLogic specific AEJBInterceptor.
 */
public class WLSEJBInterceptor extends AEJBInterceptor {
    /**
     * The ordinal of this interceptor's entry in the registry enum. Reordering that enum changes
     * the value that getInterceptorId returns.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.WLSEJBInterceptor.ordinal();

    //Public flag to disable this interceptor.
    public static boolean disabled = false;

    //Map of Full Class Name to Simple Class Name for RMI BT Naming.  
    private static Map<String, String> fullToSimpleName = new ConcurrentHashMap<String, String>(128);
    /**
     * These are getter chains for invokeSimpleGetterRecursive, applied to the runtime descriptor:
     * getDeclaringClass() then getName() here, and getDeclaringClass() then getSimpleName() on the
     * next line.
     */
    private static final String[] beanClassNameMethods = {"getDeclaringClass", "getName"};
    private static final String[] beanClassSimpleNameMethods = {"getDeclaringClass", "getSimpleName"};

   /**
    * The payload instance comes from the context's per-class cache rather than a new allocation.
    * init loads this call's invoked object, names and parameters into it and returns the payload
    * to use.
    */
   @Override
   protected IMatchPointPayload initPayLoad(IBTContext btContext,Object invokedObject, String className, String methodName,
                                            Object[] paramValues, int transformationId)
   {
       WLEJBMatchPointPayload payload = (WLEJBMatchPointPayload) btContext.getCachedPayloadInstance(WLEJBMatchPointPayload.class);
       return payload.init(invokedObject, className, methodName, paramValues);
   }

    public int getInterceptorId() {
        return ID;
    }

    /**
     * The exit call must be popped before anything else, because the header lookup and the base
     * tracking both run against the same current transaction context.
     */
    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        IBTContext btContext = TransactionMonitoringService.getTransactionMonitor().getBTContext();
        ICurrentTransactionContext context = btContext.getCurrentTransaction();
        //Pop the exit call if one exists.
        super.popExitCallIfExists(context);
        //Get Header from Inbound Request
        Object inboundRequest = paramValues[1]; //The request is the second parameter in the method signature (at index 1)
        // If the getContext call fails, the method still continues to the base tracking. An
        // exception flagged as cached is not logged again.
        try {
            //Context id 31 holds the correlation header
            Object header = ReflectionUtility.invokeMethod(inboundRequest, "getContext", Types.INT_CLASS_ARRAY, new Object[]{Integer.valueOf(31)});
            // A null header leaves whatever the correlation holder already holds unchanged.
            if (header != null) {
                RMICorelationHolder.getRMICorelationHolder().setHeader(header.toString());
                if (logger.isDebugEnabled()) logger.debug("Weblogic RMI Correlation header set to " + header);
            }
        } catch (ReflectionException e) {
            //method may not be available, just continue.
            if (!e.isCached())
                logger.error("Error in retrieving header " + MethodExecutionEnvironment.toString(invokedObject, className, methodName, paramValues), e);
        }
        // This runs whether or not a header was found, and always after the header has been
        // stored.
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    @Override
     protected void addDisplayNameForSnapshot(IBTContext btContext, String className,IMatchPointPayload payload) {
        WLEJBMatchPointPayload wlePayload = (WLEJBMatchPointPayload) payload;
        MethodExecutionEnvironment env = wlePayload.getMethodEnv();
        // A null descriptor skips both class mappings, so no display name is added for this call.
        Object runtimeDescriptor = env.getParamValues()[0];
        if (runtimeDescriptor != null) {
            try {
                String beanClassName = (String) ReflectionUtility.invokeSimpleGetterRecursive(runtimeDescriptor, beanClassNameMethods);
                // This is the lookup cache for simple names. Two threads missing at the same time
                // both compute the simple name of the same class and put equal strings, so the
                // duplicate write does no harm.
                String simpleName = fullToSimpleName.get(beanClassName);
                if (simpleName == null) {  //The first time initialization of simple names for Beans in the RMI BT
                    simpleName = (String) ReflectionUtility.invokeSimpleGetterRecursive(runtimeDescriptor, beanClassSimpleNameMethods);
                    fullToSimpleName.put(beanClassName, simpleName);
                }
                ITransactionSnapshotService snapshotService = TransactionMonitoringService.getTransactionMonitor().getSnapshotService();
                // Example: a declaring class pkg.OrderBean maps to "EJB - OrderBean", while the
                // intercepted className keeps its full name, as in "EJB - " followed by className.
                snapshotService.addClassMapping(beanClassName, CallType.EJB, "EJB - " + simpleName);          //Populate the mapping for remote class call
                snapshotService.addClassMapping(className, CallType.EJB, "EJB - " + className);      //Populate the mapping for local Delegation Stub call.
            } catch (Exception e) {
                // Any failure here, including a bad cast, is logged and the method returns
                // normally. If the first addClassMapping succeeded, its mapping stays in place.
                logger.error("Error in adding display name to Snapshot " + env.toString(), e);
            }
        }
    }

    @Override
    public String getName() {
        return "com.fenvetra.WLSEJBInterceptor";
    }

    public String getDescription() {
        return "entry.ejb.WLS.Identifier";
    }

    @Override
    public String getLoggerName() {
        return "com.fenvetra.tm.WLSEJBInterceptor";
    }
}
