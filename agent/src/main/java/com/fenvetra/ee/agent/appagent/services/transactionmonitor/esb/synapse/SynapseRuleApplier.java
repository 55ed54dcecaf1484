/*
 * Registers the Synapse interceptor instances and instruments Synapse transport classes with them.
 * The constructor first binds the injector-built interceptor singletons into the fast interceptor
 * registry, then creates the BCIRuleApplier that applyRules uses. applyRules installs six rules,
 * each pairing a class name and an exact method name with an interceptor class. The targets are
 * the nhttp ServerWorker constructor and run, the passthru ServerWorker run,
 * Axis2FlexibleMEPClient.cloneForSend, Axis2HttpRequest.getRequest and
 * LoggingNHttpClientConnection.submitRequest. With no injector at construction nothing is bound,
 * but the rules are still applied.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.synapse;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.ABCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

/**
 * Applies interceptors for Synapse.
 */
public class SynapseRuleApplier extends ABCIRuleApplier
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.SynapseRuleApplier");
    /**
     * The JVM method name of a constructor, so the first rule matches construction of
     * ServerWorker.
     */
    private static final String CONSTRUCTOR_METHOD = "<init>";
    private static final String RUN_METHOD = "run";

    /**
     * Separate applier used only by applyRules; the inherited base receives the same logger and
     * engine.
     */
    private final BCIRuleApplier ruleApplier;

    public SynapseRuleApplier(IBCIEngineService bciEngine)
    {
        super(logger, bciEngine);
        // bindInterceptors does not touch ruleApplier, so it can run before that field is
        // assigned.
        bindInterceptors();
        ruleApplier = new BCIRuleApplier(logger, bciEngine);
    }

    public void applyRules()
    {
        {
            // http server
            MatchClassNameFilter workerFilter = new MatchClassNameFilter("org.apache.synapse.transport.nhttp.ServerWorker", new StringMatchBoot(StringMatchBootType.EQUALS, CONSTRUCTOR_METHOD));
            // SynapseHttpInterceptor wraps the nhttp worker constructor, so its end hook reads the
            // worker's msgContext field once construction returns.
            TransformationRule workerRule = new TransformationRule(workerFilter, SynapseHttpInterceptor.class);
            ruleApplier.applyInterceptor(workerRule);
        }
        {
            // http server
            MatchClassNameFilter workerFilter = new MatchClassNameFilter("org.apache.synapse.transport.nhttp.ServerWorker", new StringMatchBoot(StringMatchBootType.EQUALS, RUN_METHOD));
            // The same worker's run method gets the correlation interceptor, which reads incoming
            // headers through the worker's request field.
            TransformationRule workerRule = new TransformationRule(workerFilter, SynapseServerWorkerCorrelationInterceptor.class);
            ruleApplier.applyInterceptor(workerRule);
        }
        {
            // passthru server
            MatchClassNameFilter workerFilter = new MatchClassNameFilter("org.apache.synapse.transport.passthru.ServerWorker", new StringMatchBoot(StringMatchBootType.EQUALS, "run"));
            // For passthru, the correlation interceptor sees a request class name containing
            // "passthru" and resolves header getters on the request itself.
            TransformationRule workerRule = new TransformationRule(workerFilter, SynapseServerWorkerCorrelationInterceptor.class);
            ruleApplier.applyInterceptor(workerRule);
        }
        {
            MatchClassNameFilter cloneFilter = new MatchClassNameFilter("org.apache.synapse.core.axis2.Axis2FlexibleMEPClient",  new StringMatchBoot(StringMatchBootType.EQUALS, "cloneForSend"));
            TransformationRule cloneRule = new TransformationRule(cloneFilter, SynapseContextCloneInterceptor.class);
            ruleApplier.applyInterceptor(cloneRule);
        }
        {
            MatchClassNameFilter decoratorFilter = new MatchClassNameFilter("org.apache.synapse.transport.nhttp.Axis2HttpRequest", new StringMatchBoot(StringMatchBootType.EQUALS, "getRequest"));
            TransformationRule decoratorRule = new TransformationRule(decoratorFilter, SynapseHttpDecorator.class);
            ruleApplier.applyInterceptor(decoratorRule);
        }
        {
            // SynapseHttpNioDecorator acts at the beginning of submitRequest, taking the request
            // from its first argument and the message context from the connection.
            MatchClassNameFilter decoratorFilter = new MatchClassNameFilter("org.apache.synapse.transport.http.conn.LoggingNHttpClientConnection", new StringMatchBoot(StringMatchBootType.EQUALS, "submitRequest"));
            TransformationRule decoratorRule = new TransformationRule(decoratorFilter, SynapseHttpNioDecorator.class);
            ruleApplier.applyInterceptor(decoratorRule);
        }
    }

    private void bindInterceptors()
    {
        // A null injector means no instances are bound; applyRules still applies every rule.
        ServiceComponent dagger = LifeCycleManager.getInjector();
        if (dagger != null) {
            // One instance is bound for each of the five interceptor classes named in applyRules.
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.getSynapseHttpInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.getSynapseContextCloneInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.getSynapseHttpDecorator());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.getSynapseHttpNioDecorator());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance( dagger.getSynapseServerWorkerCorrelationInterceptor());
        }
    }
}
