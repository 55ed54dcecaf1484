/*
 * Registers bytecode transformation rules for Tibco JMS receiving with the BCI engine. applyRules
 * adds one rule that attaches JMSEntryMarkerInterceptor to the run method of Tibco's
 * JMSReceiver$SessionController class.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.tibco;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.JMSEntryMarkerInterceptor;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

public class TibcoRuleApplier {

    /**
     * The $ marks SessionController as a nested class of JMSReceiver in its binary name.
     */
    public static final String TIBCO_SESSION_CONTROLLER = "com.tibco.plugin.share.jms.impl.JMSReceiver$SessionController";
    public static final String TIBCO_SESSION_CONTROLLER_METHOD = "run";

    private final IBCIEngineService bciEngine;

    public TibcoRuleApplier(IBCIEngineService bciEngine) {
        this.bciEngine = bciEngine;
    }

    public void applyRules() {
        applyReceiveMarkerRules();
    }


    private void applyReceiveMarkerRules() {
        // The method name is matched with EQUALS, so only methods named exactly "run" in that
        // class are selected.
        MatchClassNameFilter filter = new MatchClassNameFilter(TIBCO_SESSION_CONTROLLER, new StringMatchBoot(StringMatchBootType.EQUALS, TIBCO_SESSION_CONTROLLER_METHOD));
        TransformationRule rule = new TransformationRule(filter, JMSEntryMarkerInterceptor.class);
        bciEngine.geTransformationRuleEngine().registerTransformationRule(rule);
    }



}
