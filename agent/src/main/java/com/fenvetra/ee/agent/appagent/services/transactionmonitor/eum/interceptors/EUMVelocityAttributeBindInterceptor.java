/*
 * Before a Velocity template binding method runs, puts generated end-user-monitoring header and
 * footer script into the binding object, which is the third intercepted argument, so templates can
 * reference them. onMethodBeginTracked reads the EUM context from the transaction monitor and
 * writes only while that context reports a client request in progress. setProperty stores each
 * value by reflectively calling internalPut(String, Object) on the binding. Only the begin hook
 * does work: parameters are requested, the end hook is switched off and left empty, and no state
 * is passed between them.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.IEndUserDataContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.thread.ThreadUtil;

public class EUMVelocityAttributeBindInterceptor extends AFastTrackedMethodInterceptor
{

    private final static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.eum.EUMVelocityAttributeBind");

    /**
     * Returns null on every path, so there is never state for the end hook. A reflection failure
     * is caught here and logged only when the exception reports it is not cached.
     */
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId)
    {
        try
        {
            IEndUserDataContext eumContext = TransactionMonitoringService.getTransactionMonitor().getEUMContext();
            // Outside a client request nothing is written to the binding, and this branch only
            // logs, adding a stack summary at trace level.
            if (eumContext.isInClientRequest())
            {
                if (paramValues != null && paramValues[2] != null)
                {
                    if(logger.isDebugEnabled())
                    {
                        logger.debug("Adding Manual instrumentation attributes for velocity at" + className + "/" + methodName);
                    }
                    Object binding = paramValues[2];
                    // The header is written before the footer, so a reflection failure on the
                    // header skips the footer as well. generateFooter is called with null and its
                    // result is turned into a string before it is stored.
                    setProperty(binding, "AppDynamics_JS_HEADER",  eumContext.generateHeader());
                    setProperty(binding, "AppDynamics_JS_FOOTER",  eumContext.generateFooter(null).toString());
                }
                else
                {
                    if (logger.isTraceEnabled())
                    {
                        logger.trace("binding is null!\n" + ThreadUtil.getStackSummary(Thread.currentThread()));
                    }
                    else if (logger.isDebugEnabled())
                    {
                        logger.info("binding is null!");
                    }

                }
            }
            else
            {
                if (logger.isTraceEnabled())
                {
                    logger.trace("EUMContext is not initialized\n" + ThreadUtil.getStackSummary(Thread.currentThread()));
                }
                else if (logger.isDebugEnabled())
                {
                    logger.info("EUMContext is not initialized");
                }

            }
        }
        catch (ReflectionException e)
        {
            if(!e.isCached())
                logger.error("Error setting variables into groovy");
        }



        return null;
    }

    /**
     * Must stay true, because the binding is read from paramValues[2] in the begin hook.
     */
    public boolean shouldPassParamsToOnMethodBegin()
    {
        return true;
    }


    @Override
    public boolean shouldCallOnMethodEnd()
    {
        return false;
    }


    /**
     * Any failure of the reflective internalPut call surfaces as ReflectionException, which the
     * begin hook catches.
     */
    private void setProperty(Object paramValue, String key, Object value ) throws ReflectionException
    {
        ReflectionUtility.invokeMethod(paramValue, "internalPut", new Class[]{String.class,Object.class} ,new Object[]{key, value });
    }

    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues,
            Throwable thrownException, Object returnValue, int transformationId)
    {

    }




    /**
     * The id is the ordinal of the registry enum constant, so reordering those constants changes
     * the value returned.
     */
    public int getInterceptorId()
    {
        return FastInterceptorClassRegistry.Id.EUMVelocityAttributeBindInterceptor.ordinal();
    }

    @Override
    public String getName()
    {
        return "com.fenvetra.EUMVelocityAttributeBindInterceptor";
    }

    public String getDescription()
    {
        return "eum.manual.VelocityBind";
    }
}
