/*
 * Instruments two Infinispan methods by building transformation rules and handing them to a
 * BCIRuleApplier, but only when the injected InfinispanConfiguration reports that it is enabled.
 * bindInterceptors registers the two interceptor instances taken from the LifeCycleManager
 * injector. applyRules then opens a new rule set, applies the entry rule and then the exit rule,
 * and closes the set. The one BCIRuleApplier holds the state shared across every applyRules call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.grid.infinispan;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

public class InfinispanRuleApplier {

    /**
     * Built once in the constructor from the given logger and engine, and reused for every rule
     * set applied afterwards.
     */
    private final BCIRuleApplier statefulRuleApplier;

    public InfinispanRuleApplier(IADLogger logger, IBCIEngineService bciEngine) {
        statefulRuleApplier = new BCIRuleApplier(logger, bciEngine);
    }

    public void bindInterceptors() {
        // With no injector there is nothing to bind, so the method does nothing.
        ServiceComponent dagger = LifeCycleManager.getInjector();
        if (dagger != null) {
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.infinispanExitInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.infinispanEntryInterceptor());
        }
    }

    public void applyRules(IADLogger logger) {
        boolean infinispanEnabled = false;

        if(LifeCycleManager.getInjector() != null) {
            InfinispanConfiguration config = LifeCycleManager.getInjector().infinispanConfiguration();
            // A missing injector or a null configuration both leave infinispanEnabled false, which
            // skips instrumentation below.
            infinispanEnabled = config != null?config.isEnabled():false;
        }

        if(!infinispanEnabled) {
            logger.debug("Infinispan is disabled, skipping instrumentation");
            return;
        }

        try {
            // startApplyingNewSet and finishApplyingNewSet bracket both applyInterceptor calls. If
            // a retransform fails, the exception skips finishApplyingNewSet and the error is
            // reported through the logger rather than thrown.
            statefulRuleApplier.startApplyingNewSet();
            applyEntryRules();
            applyExitRules();
            statefulRuleApplier.finishApplyingNewSet();
        } catch (UnableToRetransformException e) {
            e.sendError(logger, "Failed to retransform Infinispan rules");
        }
    }

    private void applyEntryRules() {

        // Matches invokeRemotely(Collection, ReplicableCommand, RpcOptions) on RpcManagerImpl; the
        // rule below attaches InfinispanExitInterceptor to it.
        MethodInfo methodInfo = new MethodInfo("invokeRemotely", new String[] {"java.util.Collection",
                "org.infinispan.commands.ReplicableCommand", "org.infinispan.remoting.rpc.RpcOptions"});
        MatchClassNameFilter rpcManagerFilter =
                new MatchClassNameFilter("org.infinispan.remoting.rpc.RpcManagerImpl", methodInfo);
        TransformationRule rule = new TransformationRule(rpcManagerFilter, InfinispanExitInterceptor.class);
        statefulRuleApplier.applyInterceptor(rule);
    }

    private void applyExitRules() {

        // Matches perform(InvocationContext) on DistributedExecuteCommand; the rule below attaches
        // InfinispanEntryInterceptor to it.
        MethodInfo methodInfo = new MethodInfo("perform", new String[] {"org.infinispan.context.InvocationContext"});
        MatchClassNameFilter commandPerformFilter =
                new MatchClassNameFilter("org.infinispan.commands.read.DistributedExecuteCommand", methodInfo);
        TransformationRule rule = new TransformationRule(commandPerformFilter, InfinispanEntryInterceptor.class);
        statefulRuleApplier.applyInterceptor(rule);
    }

}
