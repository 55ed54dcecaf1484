/*
 * Installs bytecode rules for JDK thread pools and JNDI lookups, and binds the interceptor
 * instances those rules call. applyRules builds one batch between startApplyingNewSet and
 * finishApplyingNewSet. Three rules target java.util.concurrent.ThreadPoolExecutor, each routed
 * through a ResourceMonitorMethodConfig that ties the matched method to the shared
 * JavaThreadPoolInterceptorHandler. A fourth rule targets lookup(String) on javax.naming.Context
 * implementations and goes straight to JNDILookupInterceptor. The rules name interceptor classes
 * only; bindInterceptors registers the injected instances of those same four classes with
 * FastInterceptorClassRegistryBoot.
 */
package com.fenvetra.ee.agent.appagent.services.resources.java;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchInterfaceFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.resources.AResourceRuleApplier;
import com.fenvetra.ee.agent.appagent.services.resources.ResourceMetricHome;
import com.fenvetra.ee.agent.appagent.services.resources.common.ResourceMonitorMethodConfig;
import com.fenvetra.ee.agent.appagent.services.resources.common.ThreadPoolAfterExecuteInterceptor;
import com.fenvetra.ee.agent.appagent.services.resources.common.ThreadPoolBeforeExecuteInterceptor;
import com.fenvetra.ee.agent.appagent.services.resources.common.ThreadPoolExecuteInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.Arrays;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class JavaResourceInterceptorRuleApplier extends AResourceRuleApplier
{
	
	private static final IADLogger logger =
	        ADLoggerFactory.getLogger("com.fenvetra.tm.resource.JavaResourceInterceptorRuleApplier");

	private static final String THREAD_POOL_CLASS_NAME = "java.util.concurrent.ThreadPoolExecutor";
	private static final String RUNNABLE_CLASS_NAME = "java.lang.Runnable";
	private static final String NAMING_CONTEXT_CLASS_NAME = "javax.naming.Context";
	private static final String LOOKUP_METHOD_NAME = "lookup";
	
	private static final String CONSTRUCTOR_NAME = "<init>";
	private static final MethodInfo CONSTRUCTOR_METHOD_INFO = new MethodInfo(CONSTRUCTOR_NAME, "null", 
            new String[]{"int", "int", "long", "java.util.concurrent.TimeUnit", "java.util.concurrent.BlockingQueue", 
	        "java.util.concurrent.ThreadFactory", "java.util.concurrent.RejectedExecutionHandler"});
			
	private static final String BEFORE_EXECUTE_METHOD_NAME = "beforeExecute";
	/**
	 * Matches beforeExecute(Thread, Runnable), which ThreadPoolExecutor calls on the worker thread
	 * just before running each task; afterExecute below is its counterpart, called after the task
	 * with any Throwable it threw.
	 */
	private static final MethodInfo BEFORE_EXECUTE_METHOD_INFO = new MethodInfo(BEFORE_EXECUTE_METHOD_NAME, "null",
							new String[]{"java.lang.Thread", RUNNABLE_CLASS_NAME});
								
	private static final String AFTER_EXECUTE_METHOD_NAME = "afterExecute";
	private static final MethodInfo AFTER_EXECUTE_METHOD_INFO = new MethodInfo(AFTER_EXECUTE_METHOD_NAME, "null",
        					    new String[]{RUNNABLE_CLASS_NAME, "java.lang.Throwable"});
	
	private static final String EXECUTE_METHOD_NAME = "execute";
	/**
	 * execute(Runnable) is where tasks enter the pool, including those passed to submit; the three
	 * void methods matched here carry the return-type string "null", while lookup below carries
	 * java.lang.Object.
	 */
	private static final MethodInfo EXECUTE_METHOD_INFO = new MethodInfo(EXECUTE_METHOD_NAME, "null",
									 new String[]{RUNNABLE_CLASS_NAME});

    /**
     * Only the String overload of Context.lookup is matched; lookup(Name) is not, so a DataSource
     * obtained through a Name gets no linkage.
     */
    private static final MethodInfo LOOKUP_METHOD_INFO = new MethodInfo(LOOKUP_METHOD_NAME, "java.lang.Object",
            new String[]{"java.lang.String"});


	
	private final ResourceMetricHome resourceMetricHome;
	private final JNDILookupInterceptor jndiLookupInterceptor;
	private final JavaThreadPoolInterceptorHandler javaThreadPoolInterceptorHandler;
	
	/**
	 * Kept only so bindInterceptors can register these exact instances; applyRules refers to their
	 * classes, not to these objects.
	 */
	private final ThreadPoolExecuteInterceptor threadPoolExecuteInterceptor;
	private final ThreadPoolBeforeExecuteInterceptor threadPoolBeforeExecuteInterceptor;
	private final ThreadPoolAfterExecuteInterceptor threadPoolAfterExecuteInterceptor;

	@Inject
    public JavaResourceInterceptorRuleApplier(ResourceMetricHome resourceMetricHome,
            JNDILookupInterceptor jndiLookupInterceptor,
            JavaThreadPoolInterceptorHandler javaThreadPoolInterceptorHandler,
            ThreadPoolExecuteInterceptor threadPoolExecuteInterceptor,
            ThreadPoolBeforeExecuteInterceptor threadPoolBeforeExecuteInterceptor,
            ThreadPoolAfterExecuteInterceptor threadPoolAfterExecuteInterceptor)
    {
        this.resourceMetricHome = resourceMetricHome;
	    this.jndiLookupInterceptor = jndiLookupInterceptor;
        this.javaThreadPoolInterceptorHandler = javaThreadPoolInterceptorHandler;

        this.threadPoolExecuteInterceptor = threadPoolExecuteInterceptor;
        this.threadPoolBeforeExecuteInterceptor = threadPoolBeforeExecuteInterceptor;
        this.threadPoolAfterExecuteInterceptor = threadPoolAfterExecuteInterceptor;
    }

	

	@Override
	public void applyRules()
	{

		try
		{

            // One applier wraps the inherited bciEngine and collects all four rules; each
            // applyInterceptor call below must fall between startApplyingNewSet and
            // finishApplyingNewSet.
            BCIRuleApplier bciRuleApplier = new BCIRuleApplier(logger, bciEngine, true);
            bciRuleApplier.startApplyingNewSet();

		    ClassMethodFilter classMethodFilter = new MatchClassNameFilter(THREAD_POOL_CLASS_NAME, Arrays.asList(EXECUTE_METHOD_INFO));
            // The same javaThreadPoolInterceptorHandler is passed for all three pool rules, so the
            // execute, before-execute and after-execute interceptors all report through one
            // handler.
            ResourceMonitorMethodConfig resourceMonitorMethodConfig = resourceMetricHome.createResourceMonitorMethodConfig(
                classMethodFilter, javaThreadPoolInterceptorHandler);

            TransformationRule transformationRule = resourceMonitorMethodConfig.createTransformationRule(ThreadPoolExecuteInterceptor.class);

            bciRuleApplier.applyInterceptor(transformationRule);

            classMethodFilter = new MatchClassNameFilter(THREAD_POOL_CLASS_NAME, Arrays.asList(BEFORE_EXECUTE_METHOD_INFO));
            resourceMonitorMethodConfig = resourceMetricHome.createResourceMonitorMethodConfig(
                    classMethodFilter, javaThreadPoolInterceptorHandler);
            transformationRule = resourceMonitorMethodConfig.createTransformationRule(ThreadPoolBeforeExecuteInterceptor.class);

            bciRuleApplier.applyInterceptor(transformationRule);

            classMethodFilter = new MatchClassNameFilter(THREAD_POOL_CLASS_NAME, Arrays.asList(AFTER_EXECUTE_METHOD_INFO));
            resourceMonitorMethodConfig = resourceMetricHome.createResourceMonitorMethodConfig(
                    classMethodFilter, javaThreadPoolInterceptorHandler);

            transformationRule = resourceMonitorMethodConfig.createTransformationRule(ThreadPoolAfterExecuteInterceptor.class);

            bciRuleApplier.applyInterceptor(transformationRule);

            // This filter selects classes by the Context interface rather than by one class name,
            // and no handler config is built because JNDILookupInterceptor holds its own
            // ResourceMetricHome.
            classMethodFilter = new MatchInterfaceFilter(NAMING_CONTEXT_CLASS_NAME, LOOKUP_METHOD_INFO);

            transformationRule = new TransformationRule(classMethodFilter, JNDILookupInterceptor.class);
            bciRuleApplier.applyInterceptor(transformationRule);

            bciRuleApplier.finishApplyingNewSet();
		}
		catch(UnableToRetransformException utre)
		{
			utre.sendError(logger, this.getClass().getName());
		}


	}

	@Override
	public void bindInterceptors()
	{
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(threadPoolBeforeExecuteInterceptor);
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(threadPoolExecuteInterceptor);
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(threadPoolAfterExecuteInterceptor);
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(jndiLookupInterceptor);
	}
}
