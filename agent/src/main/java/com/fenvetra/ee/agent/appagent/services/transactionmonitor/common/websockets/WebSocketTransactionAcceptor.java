/*
 * Names each WebSocket receive transaction after the endpoint path stored for the invoked object.
 * identifyBusinessTransaction looks up the invoked listener in WebSocketSessions and uses a fixed
 * placeholder when nothing is stored. It returns a ResolvedTransaction whose single matching name
 * is "WebSocket." followed by that path. The result also carries a synthetic POJO match-point
 * definition, built on first use and cached in a field, so every transaction from one acceptor
 * shares the same definition object.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.websockets;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BasicMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ResolvedTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IConfigHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.POJOTransactionAcceptor;
import com.fenvetra.ee.agent.util.collection.AgentCollectionHelper;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.SplitConfig;

import java.util.Collections;

public class WebSocketTransactionAcceptor extends POJOTransactionAcceptor
{
    /**
     * Null until the first call to getEntryPointDefinition.
     */
    private CustomMatchPointDefinition definition;

    public WebSocketTransactionAcceptor(ITransactionMonitor transactionMonitor)
    {
        super(transactionMonitor);
    }

    @Override
    protected ResolvedTransaction identifyBusinessTransaction(IMatchPointPayload matchPointPayload,
                                                              int transformationId,
                                                              ITransactionMonitor txMonitor,
                                                              IConfigHolder entryPointDelegate)
    {
        // The cast assumes the payload is a BasicMatchPointPayload; the invoked object is the
        // handler or endpoint instance whose onMessage ran.
        BasicMatchPointPayload basicPayload = (BasicMatchPointPayload)matchPointPayload;
        Object listener = basicPayload.getMethodEnv().getInvokedObject();
        String endpoint = WebSocketSessions.getEndpointForMessageListener(listener);
        // Example: a message to an endpoint opened at /chat yields the name WebSocket./chat; an
        // instance that the open hook never recorded yields WebSocket.<Unknown endpoint>.
        if (endpoint == null)
        {
            endpoint = "<Unknown endpoint>";
        }
        // Built from an empty set and then given its name explicitly; the singleton means exactly
        // one candidate name.
        ResolvedTransaction resolvedTransaction = new ResolvedTransaction(AgentCollectionHelper.emptySet());
        resolvedTransaction.setMatchingNames(Collections.singleton("WebSocket." + endpoint));
        resolvedTransaction.setMatchedCustomMatchPointDefinition(getEntryPointDefinition());

        return resolvedTransaction;
    }

    private CustomMatchPointDefinition getEntryPointDefinition()
    {
        // Built only once; every later call skips this block.
        if (definition == null)
        {
            POJOMatchRule matchRule = new POJOMatchRule();
            matchRule.setEnabled(true);
            // Describes classes annotated with ServerEndpoint and methods named onMessage,
            // matching the same pair as the annotated-endpoint receive rule.
            matchRule.setMatchClassType(POJOMatchType.HAS_CLASS_ANNOTATION);
            matchRule.setClassMatch(new StringMatch(StringMatchType.EQUALS, WebSocketRuleApplier.WS_ENDPOINT_ANNOTATION));
            matchRule.setDisplayName("WebSocket");
            matchRule.setMethodMatch(new StringMatch[]{new StringMatch(StringMatchType.EQUALS, "onMessage")});
            SplitConfig annotationSplit = new SplitConfig();
            // The split operation is a getter chain that reads the value of the first declared
            // annotation on the invoked object's class.
            annotationSplit.setSplitOperation("getClass().getDeclaredAnnotations().[0].value");
            annotationSplit.setSplitOperationType(2);
            matchRule.setSplitConfig(new SplitConfig[]{annotationSplit});

            definition = new CustomMatchPointDefinition();
            definition.setEntryPointTypeString("POJO");
            definition.setAgentType(AgentType.APP_AGENT);
            definition.setBusinessTransactionName("WebSocket");
            definition.setMatchPointRule(matchRule);
            definition.setLocalToAgent();

        }

        // The same instance is returned on every call after the first.
        return definition;
    }
}
