/*
 * Base type for per-transaction analytics collectors, with no-op hooks for transaction start and
 * end, user data, SQL parameters, servlet requests, end-user context and exit calls, which
 * subclasses override as needed. Only isEnabled and clear are abstract, and the factory calls
 * clear before caching a released collector, so a reused collector starts empty.
 */
package com.fenvetra.ee.agent.appagent.services.analytics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.IEndUserDataContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.controller.api.dto.SQLParameterType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.HTTPRequestDataGathererConfig;

import java.util.ArrayList;
import java.util.Collection;

public abstract class IAnalyticsCollector {

    /**
     * Generation object of the factory that created this collector; the factory caches a released
     * collector only when this is identical to its current generation.
     */
    public final Object factoryTag;

    protected IAnalyticsCollector(Object uniqueTag) {
        this.factoryTag = uniqueTag;
    }

    public void notifyTransactionStart(ICurrentTransactionContext currentTransactionContext) {
        // no-op
    }
    
    public void addUserData(final String key, final Object value) {
        // no-op
    }

    
    public void addSQLParameterInfo(final String paramName, final String paramValue, final SQLParameterType sqlParamType) {
        // no-op
    }

	
    public void processServletRequest(
                ArrayList<HTTPRequestDataGathererConfig> customDataGathererConfigs,
                ServletRequest servletRequest) {
        // no-op
    }

    public void addEumContext(IEndUserDataContext eumDataContext) {
        // no-op
    }

    public void addExitCall(IExitCall exitCall) {
        // no-op
    }

    public void notifyTransactionEnd(boolean siteOnTime, int totalMilliseconds, boolean error, Collection<IErrorObject> uncaughtExceptions) {
        // no-op
    }

    /**
     * Returns false for the factory's shared disabled collector.
     */
    public abstract boolean isEnabled();

    /**
     * Called by the factory on every non-disabled release, before the generation check, so it runs
     * even for collectors that are then dropped.
     */
    public abstract void clear();
}
