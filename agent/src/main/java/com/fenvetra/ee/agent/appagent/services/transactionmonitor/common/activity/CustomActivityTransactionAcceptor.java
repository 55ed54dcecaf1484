/*
 * Resolves the business transaction for a custom-activity match. When the current BT context
 * already carries a cross-application breadcrumb, the transaction name is computed from the
 * intercepted method call with the rule's naming rules. Otherwise the POJO acceptor's normal
 * resolution runs.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BasicMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ResolvedTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IConfigHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.POJOTransactionAcceptor;
import com.fenvetra.ee.agent.util.collection.AgentCollectionHelper;
import com.fenvetra.ee.util.collections.CollectionHelper;

public class CustomActivityTransactionAcceptor extends POJOTransactionAcceptor
{
    public CustomActivityTransactionAcceptor(ITransactionMonitor transactionMonitor)
    {
        super(transactionMonitor);
    }

    /**
     * With a breadcrumb present, delegateId selects the CustomActivityContext whose naming rules,
     * together with the invoked object, class name, method name and argument values, feed
     * CustomActivityUtil.getName. matchPointPayload must be a BasicMatchPointPayload, or the cast
     * throws ClassCastException.
     */
    @Override
    protected ResolvedTransaction identifyBusinessTransaction(IMatchPointPayload matchPointPayload, int delegateId, ITransactionMonitor transactionMonitor, IConfigHolder configHolder)
    {
        IBTContext context = transactionMonitor.getBTContext();

        if (context.getCrossAppBreadCrumb() != null)
        {
            CustomActivityContext activityContext = CustomActivityUtil.getRuleContext(transactionMonitor, delegateId, CustomActivityContext.class);

            MethodExecutionEnvironment methodExecutionEnvironment = ((BasicMatchPointPayload) matchPointPayload).getMethodEnv();
            String txName = CustomActivityUtil.getName(methodExecutionEnvironment.getInvokedObject(),
                                                        methodExecutionEnvironment.getClassName(),
                                                        methodExecutionEnvironment.getMethodName(),
                                                        methodExecutionEnvironment.getParamValues(),
                                                        activityContext.getNamingRules());

            // The result gets an empty set in its constructor and exactly one matching name, the
            // computed txName.
            ResolvedTransaction resolvedTransaction = new ResolvedTransaction(AgentCollectionHelper.emptySet());
            resolvedTransaction.setMatchingNames(CollectionHelper.createSingletonSet(txName));
            return resolvedTransaction;
        }
        else
        {
            // Without a breadcrumb, the rule context is never looked up, and the payload does not
            // need to be a BasicMatchPointPayload.
            return super.identifyBusinessTransaction(matchPointPayload, delegateId, transactionMonitor, configHolder);
        }
    }
}
