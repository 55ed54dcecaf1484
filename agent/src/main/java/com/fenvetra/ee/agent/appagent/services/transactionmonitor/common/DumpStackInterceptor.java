/*
 * Intercepts instrumented methods to log diagnostics. On entry it logs the thread, the call with
 * its arguments, any current transaction and a stack summary. On exit it logs the time elapsed
 * since the last entry, plus the return value or thrown exception. The begin and end hooks share
 * the startTime field, which is set at entry and read at exit. A static helper separately logs the
 * structure of loaded classes found by name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.thread.ThreadUtil;
import com.fenvetra.ee.util.clock.ClockUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DumpStackInterceptor extends AFastTrackedMethodInterceptor {
	private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.StackDump");
	/**
	 * Holds the time of the most recent onMethodBeginTracked on this instance; onMethodEndTracked
	 * subtracts it to report Time Taken.
	 */
	long startTime = ClockUtils.getCurrentTime();	

	private static final String NAME = "com.fenvetra.StackDumpInterceptor";
	private static final String DESCRIPTION = "data.DumpStack";

	public int getInterceptorId()
	  {
	    return FastInterceptorClassRegistry.getDumpStackInterceptorId();
	  }

	/**
	 * The begin hook logs the arguments and the end hook logs the return value, so these flags
	 * answer true.
	 */
	public boolean shouldPassParamsToOnMethodBegin()
	{
	return true;
	}

	@Override
	public boolean shouldCallOnMethodEnd()
	{
	return true;
	}

	public boolean shouldPassReturnValueToOnMethodEnd()
	{
	return true;
	}
	
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                            int transformationId)
    {
    	
    	ICurrentTransactionContext currentTransaction = TransactionMonitoringService.getTransactionMonitor().getCurrentTransaction();
    	// Overwritten on every entry, so Time Taken covers the span from the latest begin to this
    	// end.
    	startTime = ClockUtils.getCurrentTime();
    	logger.info("onMethodBeginTracked :: ########### BEGIN ##############");
    	
    	logger.info(">>> " + Thread.currentThread() + " <<<");
    	logger.info(">>> " + MethodExecutionEnvironment.toString(invokedObject, className, methodName, paramValues) + " <<<");
    	
    	
        if (currentTransaction != null)
        {
        	logger.info("%%% " + currentTransaction + " %%% ");
        }
        logger.info("\t" + ThreadUtil.getStackSummary(Thread.currentThread()));
        logger.info("onMethodBeginTracked :: ########### END ##############");
        // The end hook ignores its state argument, so this value carries no information.
        return true;
    }

    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                        Object[] paramValues, Throwable thrownException, Object returnValue,
                                        int transformationId)
    {
    	logger.info("onMethodEndTracked :: ******** BEGIN ***********");
    	// Elapsed time is the current clock minus startTime; for example, a begin at 1000 and an
    	// end at 1250 logs 250.
    	logger.info("Time Taken = " + (ClockUtils.getCurrentTime() - startTime));
        logger.info(">>> " + MethodExecutionEnvironment.toString(invokedObject, className, methodName, paramValues, thrownException, returnValue) + " <<<");
        logger.info("onMethodEndTracked :: ******** END ***********");
       
    }
    
	@Override
	public String getName() {
	    return NAME;
	}
	
	public String getDescription()
	{
		return DESCRIPTION;
	}
	
	public static void dumpClasses(IBCIEngineService bciEngine, List<String> classNames)
	{
		for (Iterator<String> i = classNames.iterator(); i.hasNext();)
		{
			// First, find the classes with that name
			String origClassName = i.next();
			// Names are trimmed and slashes become dots, so " java/util/Map " is looked up as
			// "java.util.Map".
			String className = origClassName.trim();
			className = className.replace("/", ".");
			Set<Class> classes = bciEngine.getClassesByName(className);
			// A null set means no class matched; when the set holds several classes, each one is
			// printed separately.
			if (classes != null)
			{
				logger.info("Found [" + classes.size() + "] objects for class ["+ className +"]");
				for (Class aClass: classes)
				{
					StringBuilder sb = new StringBuilder();
					try
					{
						ReflectionUtility.printClassStructure(aClass, sb);
					} catch (Throwable e)
					{
						// A failure while printing is logged, and whatever was already written to
						// the builder is still logged below.
						logger.error("Error printing class structure for ["+ className +"]" , e);
					}
					logger.info(sb.toString());
				}
			} else
			{
				logger.info("Found **NO** class objects for class ["+ className +"]");
			}
		}
		
	}
	
}
