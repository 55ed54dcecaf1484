/*
 * Restricts the inherited round-robin rate limiting to calls made inside a business transaction.
 * It also keeps the reap interval and suppression threshold in step with the analytics
 * configuration. The constructor seeds the parent from the configuration and registers this object
 * as its observer. Later configuration notifications therefore arrive in update, which copies the
 * changed value back into the parent.
 */
package com.fenvetra.ee.service.analytics.autodata;

import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.RoundRobinRateLimitManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.Observable;
import java.util.Observer;

public class AnalyticsRoundRobinRateLimitManager extends RoundRobinRateLimitManager implements Observer{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.analytics.AnalyticsRoundRobinRateLimitManager");

    private final AnalyticsAutoDataCollectionConfiguration configuration;
    private final ThreadLocalManager threadLocalManager;

    public AnalyticsRoundRobinRateLimitManager(final AnalyticsAutoDataCollectionConfiguration configuration,
                                               final ThreadLocalManager threadLocalManager) {
        super(configuration.getReapIntervalForDataCollectionInSeconds(), configuration.getNumberOfInvocationsTillSuppression());
        this.configuration = configuration;
        this.threadLocalManager = threadLocalManager;
        this.configuration.addObserver(this);
    }

    @Override
    //Rate limiting is only applied within the context of a business transaction
    public boolean isRateLimited(final int transformationId) {
        // Outside a business transaction the answer is always false, so invocations there are
        // never suppressed. A missing context and a missing current transaction both take this
        // path; only otherwise is the parent's counter consulted.
        final IBTContext btContext = threadLocalManager.heavyDutyExtractOrCreateBTContext();
        if (btContext == null){
            if (logger.isDebugEnabled()){
                logger.debug("BT context is unavailable for transformation id " + transformationId);
            }
            return false;
        }
        final ICurrentTransactionContext context = btContext.getCurrentTransaction();
        if(context == null){
            if (logger.isDebugEnabled()){
                logger.debug("Not in a context of a business transaction for transformation id " + transformationId);
            }
            return false;
        }
        return super.isRateLimited(transformationId);
    }

    public IADLogger getLogger() {
        return logger;
    }

    @Override
    public void update(final Observable observable, final Object o) {
        // The argument is compared by reference against the service's two marker objects, and any
        // other notification is ignored. After an interval change, reset is called only when the
        // parent's future field is already set.
        if (o == AnalyticsAutoDataCollectionService.REAPER_TASK_OBSERVER){
            setReapingIntervalInSeconds(configuration.getReapIntervalForDataCollectionInSeconds());
            if (future != null){
                reset();
            }
        }else if(o == AnalyticsAutoDataCollectionService.SUPPRESSION_OBSERVER){
            setNumberOfInvocationsTillSuppression(configuration.getNumberOfInvocationsTillSuppression());
        }
    }
}
