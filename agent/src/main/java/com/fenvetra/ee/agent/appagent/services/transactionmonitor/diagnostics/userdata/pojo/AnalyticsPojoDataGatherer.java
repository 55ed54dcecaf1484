/*
 * Feeds values taken from instrumented method calls into the analytics collector of the current
 * transaction context, as the analytics-side variant of POJODataGatherer. shouldProcess reports
 * the context's analytics flag. transformObject applies the configured object transformer and
 * turns failures into null, with a capped number of warnings. shouldAdd accepts only valid
 * results. addData hands name/value pairs to the collector. The warning counter map is the only
 * mutable state declared here, and it is shared across threads because the instance is a
 * singleton.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.userdata.pojo;

import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.InstrumentationPointUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.userdata.POJODataGatherer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.util.javalang.ADInteger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.util.collections.AdaptableConcurrentHashMap;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.reflect.DataGathererErrorCheck;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * POJO Analytics Gatherer
 *
 */
@Singleton
public class AnalyticsPojoDataGatherer extends POJODataGatherer
{
    /**
     * Counts the failure warnings already logged, keyed by gatherer config; each count is replaced
     * with a new ADInteger rather than changed in place.
     */
    private final AdaptableConcurrentHashMap<MethodInvocationDataGathererConfig,ADInteger> warningsLogged = new AdaptableConcurrentHashMap<MethodInvocationDataGathererConfig,ADInteger>();
    private final static int WARNING_LIMIT = 5;

    private final ThreadLocalManager threadLocalManager;

	@Inject
    public AnalyticsPojoDataGatherer(ThreadLocalManager threadLocalManager) {
		this.threadLocalManager = threadLocalManager;
	}
	
	@Override
    public boolean shouldAdd(DataGathererErrorCheck result)
    {
        return result.isValid();
    }

    @Override
    public boolean addData(String name, Object value)
    {
        if(logger.isDebugEnabled())
        {
            logger.debug("Analytics: adding data to analytics: [" + name + "] [" + value + " ]");
        }
        IBTContext context = threadLocalManager.heavyDutyExtractOrCreateBTContext();
        context.getAnalyticsCollector().addUserData(name, value);
        // Always reports success; the value goes to the calling thread's context, which is created
        // if none is bound yet.
        return true;
    }

    @Override
    public Object transformObject(Object transformee, MethodInvocationDataGathererConfig invocationTransformerConfig, DataGathererErrorCheck result)
    {
        Object oResult = null;
        // A null input skips the transform and leaves the result null; whether that null is
        // returned then depends only on what result already holds.
        if (transformee != null)
        {
            oResult = InstrumentationPointUtil.transform(transformee,invocationTransformerConfig.getObjectDataTransformer(),result);
        }
        if (result.isValid())
        {
            return oResult;
        }

        // Log at most WARNING_LIMIT warnings per gatherer config
        int count = 0;
        ADInteger warningsLoggedAlready = (ADInteger) warningsLogged.get(invocationTransformerConfig);
        if (warningsLoggedAlready != null)
        {
           count = warningsLoggedAlready.get();
        }
        if (count < WARNING_LIMIT)
        {
            warningsLogged.put(invocationTransformerConfig,new ADInteger(count + 1));
            logger.warn("Failed to extract user data: " + result.getErrorMessage());
        }
        return null;
    }

	@Override
	protected boolean shouldProcess (
			MethodEnvironmentTransformationContext transformationContext) {
        if(logger.isTraceEnabled())
        {
            logger.traceParams("Analytics: analytics enabled : [{}] for method definition[{}] and gatherer config [{}]",
                                new Object[]{transformationContext.isEnabledForAnalytics(), transformationContext.getMethodDefinition(),
                                CollectionHelper.arrayToString(transformationContext.getTransformationConfig())});
        }
		return transformationContext.isEnabledForAnalytics();
	}
}
