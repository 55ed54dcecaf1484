/*
 * Defines and applies the bytecode rules for the webMethods broker:
 * BrokerTransport.publish(DispatcherMessage[]) is routed to BrokerExit, and
 * Trigger.processMessage(IMessage) is routed to BrokerEntry. The rule set is built once, when the
 * class is initialised, and shared by every applier. bindInterceptors registers the interceptor
 * instances with the boot registry, and applyRules hands the set to the BCI engine; the code
 * itself does not enforce an order between the two.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.broker.webmethods;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.HashSet;
import java.util.Set;

public class BrokerRuleApplier
{

    /**
     * Built during static initialisation, so createBrokerRules runs once per loaded class.
     */
    public final static RuleSet SET = createBrokerRules();

    private final RuleSetApplier rules;


    public BrokerRuleApplier(IADLogger logger, IBCIEngineService bciEngine)
    {
        this.rules = new RuleSetApplier(logger, bciEngine, SET);
    }

    public void bindInterceptors()
    {
        // BrokerEntry needs constructor arguments from the injector; when no injector is available
        // it is not bound, while BrokerExit, which has a no-arg constructor, is always bound.
        ServiceComponent dagger = LifeCycleManager.getInjector();
        if (dagger != null)
        {
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.getBrokerEntry());
        }
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new BrokerExit());
    }

    static RuleSet createBrokerRules()
    {
        Set<TransformationRule> rules = new HashSet<>();

        String toTransform = "com.wm.app.b2b.server.dispatcher.comms.BrokerTransport";
        String methodName = "publish";
        String methodArgs = "com.wm.app.b2b.server.dispatcher.DispatcherMessage[]";
        // The argument type is written as a fully qualified name with [] for arrays; the two rules
        // reuse these local variables.
        MethodInfo methodInfo = new MethodInfo(methodName, new String[]{methodArgs});

        MatchClassNameFilter classNameFilter = new MatchClassNameFilter(toTransform, methodInfo);
        TransformationRule rule = new TransformationRule(classNameFilter, BrokerExit.class);
        rules.add(rule);

        toTransform = "com.wm.app.b2b.server.dispatcher.trigger.Trigger";
        methodName = "processMessage";
        methodArgs = "com.wm.msg.IMessage";

        methodInfo = new MethodInfo(methodName, new String[]{methodArgs});
        classNameFilter = new MatchClassNameFilter(toTransform, methodInfo);
        rule = new TransformationRule(classNameFilter, BrokerEntry.class);
        rules.add(rule);

        return new RuleSet("WebMethods Message Broker rules", rules);
    }

    public void applyRules()
    {
        rules.applyRules();
    }

}
