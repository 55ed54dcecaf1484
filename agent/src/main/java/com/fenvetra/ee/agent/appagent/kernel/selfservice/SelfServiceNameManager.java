/*
 * Ties the agent's self-service name resolver to the rule applier matching its type. On
 * construction it observes the resolver and applies either the TIBCO rules or the socket listener
 * rules, or none if the resolver is neither kind. When the resolver later notifies it with
 * unapply, update removes that applier's rules and detaches every observer from the resolver, so
 * later notifications reach no observer.
 */
package com.fenvetra.ee.agent.appagent.kernel.selfservice;

import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.spi.IJavaAgent;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import dagger.CustomImpl;

import java.util.Observable;
import java.util.Observer;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Listener for subclasses of {@link ASelfServiceNameProvider} (TIBCO, SOCKET) and applies one
 * of the {@link ISelfServiceRuleApplier} rule appliers, removing its rules when notified.
 */
@Singleton
@CustomImpl
public class SelfServiceNameManager implements Observer {
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.ee.agent.appagent.kernel.selfservice.SelfServiceNameManager");

    private final TibcoSelfServiceRuleApplier tibcoSelfServiceRuleApplier;
    private final SelfServiceSocketListenerRuleApplier selfServiceSocketListenerRuleApplier;
    private final ASelfServiceNameProvider selfServiceNameProvider;

    @Inject
    public SelfServiceNameManager(TibcoSelfServiceRuleApplier tibcoSelfServiceRuleApplier, SelfServiceSocketListenerRuleApplier selfServiceSocketListenerRuleApplier,IJavaAgent javaAgent) {
        //Get the name resolver from the javaAgent
        this.selfServiceNameProvider =  (ASelfServiceNameProvider) ((JavaAgent) javaAgent).getSelfServiceNameResolver();
        // The resolver is cast without a check; an agent that is not a JavaAgent, or a resolver
        // that is not an ASelfServiceNameProvider, fails construction with ClassCastException.
        this.selfServiceNameProvider.addObserver(this);
        this.tibcoSelfServiceRuleApplier=tibcoSelfServiceRuleApplier;
        this.selfServiceSocketListenerRuleApplier=selfServiceSocketListenerRuleApplier;
        // The TIBCO type is tested first, so a resolver that is both kinds gets only the TIBCO
        // rules.
        if (this.selfServiceNameProvider instanceof TibcoSelfServiceNameResolver)
        {
            this.tibcoSelfServiceRuleApplier.applyRules();
            logger.info("In SelfServiceNameManager, applied the rule applier TibcoSelfServiceRuleApplier");
        }
        else if (this.selfServiceNameProvider instanceof SelfServiceNameResolver )
        {
            this.selfServiceSocketListenerRuleApplier.applyRules();
            logger.info("In SelfServiceNameManager, applied the rule applier SelfServiceSocketListenerRuleApplier");
        }
    }

    @Override
    public void update(Observable resolver, Object arg)
    {
        // Stays null for any other resolver type, in which case the notification is only logged.
        ISelfServiceRuleApplier ruleApplier=null;
        if (resolver instanceof TibcoSelfServiceNameResolver)
        {
            ruleApplier=tibcoSelfServiceRuleApplier;
        }
        else if (resolver instanceof SelfServiceNameResolver )
        {
            ruleApplier=selfServiceSocketListenerRuleApplier;
        }
        if (logger.isInfoEnabled()) {
             logger.info("SelfServiceNameManager update triggered with arg =" + arg);
        }
        if (arg!=null && ruleApplier!=null)
        {
            // A non-null arg that is not a SelfServiceNameType throws ClassCastException here.
            SelfServiceNameType action = (SelfServiceNameType)arg;
            switch (action) {
                case unapply:
                    clearRules(ruleApplier);
                    break;
                default:
                    logger.warn("SelfServiceNameManager triggered with an unsupported arg ");

            }
        }


    }

    private void clearRules(ISelfServiceRuleApplier ruleApplier) {
        logger.info("Remove the rules and delete observers");
        ruleApplier.removeRules();
        // Removes all observers of the manager's own resolver, not only this one, whichever
        // resolver sent the notification.
        this.selfServiceNameProvider.deleteObservers();
    }
}
