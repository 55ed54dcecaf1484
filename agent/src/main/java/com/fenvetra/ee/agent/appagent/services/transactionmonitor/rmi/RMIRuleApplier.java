/*
 * Registers bytecode-instrumentation rules that attach interceptors to the client and server sides
 * of several remote-call stacks: JBoss Remoting and JRMP invokers, JBoss EJB remoting over
 * Remoting 3 and 5, WebSphere IIOP, WebLogic RMI, Spring remoting and plain JDK JRMP. start must
 * run before applyRules, because start is the only place the instrumentation engine is stored, and
 * every rule batch is sent to that engine. applyRules calls one builder per stack. Each builder
 * first binds its interceptor classes, or injected interceptor instances, in a registry, then
 * returns a labelled RuleSet of class-and-method filters paired with interceptor classes. apply
 * sends each RuleSet through its own BCIRuleApplier batch, so a retransform failure is logged
 * under that set's label and the remaining sets are still applied.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotServiceBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IEntryPointRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.instrumentation.DynamicRulesManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.jboss.JBossJRMPExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.jboss.JBossJRMPServerCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.jboss.JBossRemoting3ClientCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.jboss.JBossRemoting3ExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.jboss.JBossRemoting3ServerCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.jboss.JBossRemoting5ExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.jboss.JBossRemoting5ServerCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.jboss.JBossRemotingClientCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.jboss.JBossRemotingExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.jboss.JBossRemotingServerCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.spring.SpringRMIClientCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.spring.SpringRMIEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.spring.SpringRMIExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.sun.jrmp.JRMPExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.sun.jrmp.RMIConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.was.WASIIOPServerCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.was.WASRMIRemotingExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.wls.WLSRMIClientCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.wls.WLSRMIClientInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndPointConfiguration;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import static com.fenvetra.ee.util.dtobootimpl.StringMatchBootType.EQUALS;

/**
 * One shared instance is injected, and bciEngine is instance state written by start and read by
 * every apply call, so both calls must reach this same instance.
 */
@Singleton
public class RMIRuleApplier implements IEntryPointRuleApplier {

    /**
     * Stays null until start runs; apply passes it into every BCIRuleApplier it creates, so
     * calling applyRules first hands those appliers a null engine.
     */
    private IBCIEngineService bciEngine;
    private RMIConfiguration configuration;

    /**
     * Logger named by a fixed category string rather than the class; apply gives it to each
     * BCIRuleApplier and to the failure report for a set.
     */
    static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.rmi.RMIRuleApplier");

    /**
     * Fully qualified JBoss client-side class names targeted by filters below; each of these five
     * constants is used by exactly one filter.
     */
    private static final String JBOSS_CLIENT_MARSHALLER = "org.jboss.invocation.unified.marshall.InvocationMarshaller";
    private static final String JBOSS_SER_MARSHALLER = "org.jboss.remoting.marshal.serializable.SerializableMarshaller";
    private static final String JBOSS_CLIENT_CONNECTION = "org.jboss.remoting.transport.socket.MicroSocketClientInvoker";
    private static final String JBOSS_REMOTING_RECEIVER = "org.jboss.ejb.client.remoting.RemotingConnectionEJBReceiver";
    private static final String JBOSS_REMOTING_EJB_RECEIVER = "org.jboss.ejb.protocol.remote.RemoteEJBReceiver";

    /**
     * Server-side JBoss Remoting class whose invoke(InvocationRequest) returning Object gets the
     * server correlation interceptor.
     */
    private static final String JBOSS_SERVER_ENTRY_POINT = "org.jboss.remoting.ServerInvoker";
    /**
     * Client-side message writer whose writeAttachments method carries the Remoting 3 client
     * correlation rule.
     */
    private static final String JBOSS_MSG_WRITER = "org.jboss.ejb.client.remoting.AbstractMessageWriter";

    /**
     * Server-side targets for the Remoting 3 and Remoting 5 server correlation rules respectively.
     */
    private static final String JBOSS_MSG_HANDLER = "org.jboss.as.ejb3.remote.protocol.versionone.MethodInvocationMessageHandler";
    private static final String JBOSS_CURRENT_INVOCATION = "org.jboss.as.ejb3.component.interceptors.CurrentInvocationContextInterceptor";

    /**
     * JDK RMI call class whose executeCall method jrmpRules instruments.
     */
    private static final String STREAM_REMOTE_CALL = "sun.rmi.transport.StreamRemoteCall";
    /**
     * Method name matched in three filters: the Remoting 3 receiver, the Remoting 5 receiver and
     * the Remoting 5 server interceptor class.
     */
    private static final String PROCESS_INVOCATION = "processInvocation";

    /**
     * Parameter type shared by all three Spring client-side method signatures in springRMIRules.
     */
    private static final String AOP_METHOD_INVOCATION_CLASS = "org.aopalliance.intercept.MethodInvocation";
    private static final String SPRING_RMI_INVOKE_METHOD = "invoke";

    /**
     * Injected instances, unlike the other interceptors, which are bound by class; springRMIRules
     * and jrmpRules register these exact objects with the fast registry.
     */
    private final SpringRMIClientCorrelationInterceptor springRMIClientCorrelationInterceptor;
    private final JRMPExitPointInterceptor jrmpExitPointInterceptor;


    /**
     * Only stores collaborators; no interceptor is bound and no rule is built until applyRules
     * runs.
     */
    @Inject
    public RMIRuleApplier(RMIConfiguration configuration,
                          SpringRMIClientCorrelationInterceptor springRMIClientCorrelationInterceptor,
                          JRMPExitPointInterceptor jrmpExitPointInterceptor) {
        this.configuration = configuration;
        this.springRMIClientCorrelationInterceptor = springRMIClientCorrelationInterceptor;
        this.jrmpExitPointInterceptor = jrmpExitPointInterceptor;
    }


    /**
     * Does nothing: every target class and method is fixed in the builders below rather than read
     * from configuration.
     */
    public void init(IServiceConfig serviceConfig, IConfigManager configManager) {
    }

    /**
     * Keeps only the engine; the rules manager, snapshot service, match-point and endpoint
     * configurations are not kept. Must be called before applyRules.
     */
    public void start(DynamicRulesManager dynamicRulesManager, IBCIEngineService bciEngine, ITransactionSnapshotServiceBase snapshotService, TransactionMatchPointConfig matchPointConfig, ServiceEndPointConfiguration serviceEndPointConfig) {
        this.bciEngine = bciEngine;
    }

    /**
     * Batches run in this order: the JBoss group, which also carries the WebSphere and WebLogic
     * sets, then Spring, then JDK JRMP. Each set is finished before the next one starts.
     */
    public void applyRules() {
        applyJBossRemotingRules();
        applySpringRMIRemotingRules();
        applyJRMPRules();
    }

    /**
     * Empty, so transient match-point settings have no effect on the rules this class applies.
     */
    public void setTransientBTMatchPointConfig(TransactionMatchPointConfig transientBTMatchPointConfig) {

    }

    private void applySpringRMIRemotingRules() {
        apply(springRMIRules());
    }

    /**
     * Eight separate batches, one per builder, so a retransform failure for one stack is reported
     * under its own label and the later builders still run.
     */
    private void applyJBossRemotingRules() {
        apply(jBossClientRemotingRules());
        apply(jBossServerRemotingRules());
        apply(jBossJRMPClientRules());
        apply(jBossJRMPServerRules());
        apply(remoting3Rules());
        apply(remoting5Rules());
        apply(wasRMIRules());
        apply(weblogicRMIRules());
    }

    private void applyJRMPRules() {
        apply(jrmpRules());
    }

    /**
     * A fresh BCIRuleApplier per set groups all its rules into one start/finish batch. Only
     * finishApplyingNewSet is guarded: an UnableToRetransformException is caught and reported with
     * the set's context label instead of propagating, so applyRules carries on with the next set.
     */
    private void apply(RuleSet ruleSet) {
        BCIRuleApplier ruleApplier = new BCIRuleApplier(logger, bciEngine);
        ruleApplier.startApplyingNewSet();
        for (TransformationRule rule : ruleSet.rules) {
            ruleApplier.applyInterceptor(rule);
        }
        try {
            ruleApplier.finishApplyingNewSet();
        } catch (UnableToRetransformException e) {
            e.sendError(logger, ruleSet.context);
        }
    }

    /**
     * A label for failure reports plus the rule list the builders append to. The list starts
     * empty, and a set with no rules would still be sent as an empty batch.
     */
    private class RuleSet {
        private final List<TransformationRule> rules;
        private final String context;

        private RuleSet(String context) {
            this.context = context;
            rules = new ArrayList<TransformationRule>();
        }
    }

    /**
     * The same invoke signature is matched on both the basic and the clusterable remote reference,
     * so clustered stubs get the same client interceptor. Correlation goes only on
     * BasicRemoteRef.transferContext(OutboundRequest).
     */
    private RuleSet weblogicRMIRules() {
        RuleSet ruleSet = new RuleSet("Weblogic RMI Rules");
        // Each interceptor class is bound under its own name before the rules that refer to it
        // reach the engine; every builder follows this pattern.
        InterceptorClassRegistryBoot.bindClass(WLSRMIClientInterceptor.class.getName(), WLSRMIClientInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(WLSRMIClientCorrelationInterceptor.class.getName(), WLSRMIClientCorrelationInterceptor.class);

        // Name and parameter types only; the JBoss MethodInfo calls below also pin
        // java.lang.Object as the return type.
        MethodInfo invokeInfo = new MethodInfo("invoke", new String[]{
                "java.rmi.Remote", "weblogic.rmi.extensions.server.RuntimeMethodDescriptor", "java.lang.Object[]",
                "java.lang.reflect.Method"});

        MatchClassNameFilter filter =
                new MatchClassNameFilter("weblogic.rmi.internal.BasicRemoteRef", invokeInfo);
        TransformationRule rule = new TransformationRule(filter, WLSRMIClientInterceptor.class);
        ruleSet.rules.add(rule);


        MatchClassNameFilter filter1 =
                new MatchClassNameFilter("weblogic.rmi.cluster.ClusterableRemoteRef", invokeInfo);
        TransformationRule rule1 = new TransformationRule(filter1, WLSRMIClientInterceptor.class);
        ruleSet.rules.add(rule1);

        MethodInfo info = new MethodInfo("transferContext", new String[]{
                "weblogic.rmi.spi.OutboundRequest"});

        MatchClassNameFilter filter2 =
                new MatchClassNameFilter("weblogic.rmi.internal.BasicRemoteRef", info);
        TransformationRule rule2 = new TransformationRule(filter2, WLSRMIClientCorrelationInterceptor.class);
        ruleSet.rules.add(rule2);

        return ruleSet;
    }

    /**
     * Client JRMP invoker proxy: Object invoke(Invocation) gets the exit-point interceptor.
     */
    private RuleSet jBossJRMPClientRules() {
        RuleSet ruleSet = new RuleSet("JBoss JRMP Client Rules");
        InterceptorClassRegistryBoot.bindClass(JBossJRMPExitPointInterceptor.class.getName(), JBossJRMPExitPointInterceptor.class);
        MethodInfo jbossMarshallMethodInfo = new MethodInfo("invoke", "java.lang.Object",
                new String[] { "org.jboss.invocation.Invocation" } );
        MatchClassNameFilter filter =
                new MatchClassNameFilter("org.jboss.invocation.jrmp.interfaces.JRMPInvokerProxy", jbossMarshallMethodInfo);
        TransformationRule rule = new TransformationRule(filter, JBossJRMPExitPointInterceptor.class);
        ruleSet.rules.add(rule);
        return ruleSet;
    }

    /**
     * Server counterpart of the JRMP client rule, with the same signature on JRMPInvoker but a
     * correlation interceptor instead of an exit point.
     */
    private RuleSet jBossJRMPServerRules() {
        RuleSet ruleSet = new RuleSet("JBoss JRMP Server Rules");
        InterceptorClassRegistryBoot.bindClass(JBossJRMPServerCorrelationInterceptor.class.getName(),
                JBossJRMPServerCorrelationInterceptor.class);
        MethodInfo jbossJRMPServerMethodInfo = new MethodInfo("invoke", "java.lang.Object",
                new String[] { "org.jboss.invocation.Invocation" } );
        MatchClassNameFilter filter =
                new MatchClassNameFilter("org.jboss.invocation.jrmp.server.JRMPInvoker", jbossJRMPServerMethodInfo);
        TransformationRule rule = new TransformationRule(filter, JBossJRMPServerCorrelationInterceptor.class);
        ruleSet.rules.add(rule);
        return ruleSet;
    }

    /**
     * Three rules: exit point on the EJB receiver's processInvocation, client correlation on the
     * writer's writeAttachments, and server correlation on the handler's invokeMethod. These
     * filters match on the method name alone with EQUALS, so no parameter or return types are
     * given.
     */
    private RuleSet remoting3Rules() {

        RuleSet ruleSet = new RuleSet("Remoting3 Rules");

        InterceptorClassRegistryBoot.bindClass(JBossRemoting3ExitPointInterceptor.class.getName(),
                                               JBossRemoting3ExitPointInterceptor.class);

            // Intercept Protocol exit point on the client side
            MatchClassNameFilter receiverFilter =
                    new MatchClassNameFilter(JBOSS_REMOTING_RECEIVER, new StringMatchBoot(EQUALS, PROCESS_INVOCATION));
            TransformationRule processInvocationRule =
                    new TransformationRule(receiverFilter, JBossRemoting3ExitPointInterceptor.class);
            ruleSet.rules.add(processInvocationRule);

            // Apply Correlation Configuration for remoting 3 -  Client Side
            InterceptorClassRegistryBoot.bindClass(JBossRemoting3ClientCorrelationInterceptor.class.getName(),
                                                   JBossRemoting3ClientCorrelationInterceptor.class);

            MatchClassNameFilter senderFilter =
                    new MatchClassNameFilter(JBOSS_MSG_WRITER, new StringMatchBoot(EQUALS, "writeAttachments"));
            TransformationRule senderRule =
                    new TransformationRule(senderFilter, JBossRemoting3ClientCorrelationInterceptor.class);
            ruleSet.rules.add(senderRule);

            // Apply Correlation Configuration for remoting 3 -  Server Side
            MatchClassNameFilter handlerFilter =
                    new MatchClassNameFilter(JBOSS_MSG_HANDLER, new StringMatchBoot(EQUALS, "invokeMethod"));
            TransformationRule receiverRule =
                    new TransformationRule(handlerFilter, JBossRemoting3ServerCorrelationInterceptor.class);
            ruleSet.rules.add(receiverRule);


        return ruleSet;
    }

    /**
     * Two rules reuse PROCESS_INVOCATION: an exit point on the newer EJB receiver and server
     * correlation on the current-invocation interceptor class. Both match by name only.
     */
    RuleSet remoting5Rules() {

        RuleSet ruleSet = new RuleSet("Remoting5 Rules");

        InterceptorClassRegistryBoot.bindClass(JBossRemoting5ExitPointInterceptor.class.getName(),
                                               JBossRemoting5ExitPointInterceptor.class);

        // Intercept Protocol exit point on the client side
        MatchClassNameFilter receiverFilter =
                new MatchClassNameFilter(JBOSS_REMOTING_EJB_RECEIVER, new StringMatchBoot(EQUALS, PROCESS_INVOCATION));
        TransformationRule processInvocationRule =
                new TransformationRule(receiverFilter, JBossRemoting5ExitPointInterceptor.class);
        ruleSet.rules.add(processInvocationRule);

        // Apply Correlation Configuration for remoting 5 - Server Side

        MatchClassNameFilter handlerFilter =
                new MatchClassNameFilter(JBOSS_CURRENT_INVOCATION, new StringMatchBoot(EQUALS, PROCESS_INVOCATION));
        TransformationRule receiverRule =
                new TransformationRule(handlerFilter, JBossRemoting5ServerCorrelationInterceptor.class);
        ruleSet.rules.add(receiverRule);

        return ruleSet;
    }

    /**
     * Client side of JBoss Remoting. Correlation is attached to two marshallers: one by full
     * signature, Object addDecoration(Object), and one by the method name write alone. An exit
     * point is attached to the socket invoker's transport method.
     */
    private RuleSet jBossClientRemotingRules() {
        RuleSet ruleSet = new RuleSet("JBoss Client Remoting Rules");
        logger.info("Applying JBoss Remoting Rules");

        // Apply Correlation Configuration for JBoss Invoker 1
        InterceptorClassRegistryBoot.bindClass(JBossRemotingClientCorrelationInterceptor.class.getName(),
                JBossRemotingClientCorrelationInterceptor.class);
        MethodInfo jbossMarshallMethodInfo = new MethodInfo("addDecoration", "java.lang.Object",
                new String[] { "java.lang.Object" } );
        MatchClassNameFilter filter =
                new MatchClassNameFilter(JBOSS_CLIENT_MARSHALLER, jbossMarshallMethodInfo);
        TransformationRule rule = new TransformationRule(filter, JBossRemotingClientCorrelationInterceptor.class);
        ruleSet.rules.add(rule);

        MatchClassNameFilter filter1 =
                new MatchClassNameFilter(JBOSS_SER_MARSHALLER, new StringMatchBoot(EQUALS, "write"));
        TransformationRule rule1 = new TransformationRule(filter1, JBossRemotingClientCorrelationInterceptor.class);
        ruleSet.rules.add(rule1);

        InterceptorClassRegistryBoot.bindClass(JBossRemotingExitPointInterceptor.class.getName(),
                JBossRemotingExitPointInterceptor.class);
        MatchClassNameFilter jbossClientConnectFilter =
                new MatchClassNameFilter(JBOSS_CLIENT_CONNECTION, new StringMatchBoot(EQUALS, "transport"));
        TransformationRule jbossClientConnectRule =
                new TransformationRule(jbossClientConnectFilter, JBossRemotingExitPointInterceptor.class);
        ruleSet.rules.add(jbossClientConnectRule);

        return ruleSet;
    }

    /**
     * A single server rule, matched by full signature, so only the Object
     * invoke(InvocationRequest) overload on ServerInvoker is a target.
     */
    private RuleSet jBossServerRemotingRules() {
        RuleSet ruleSet = new RuleSet("JBoss Server Remoting Rules");
        InterceptorClassRegistryBoot.bindClass(JBossRemotingServerCorrelationInterceptor.class.getName(),
                JBossRemotingServerCorrelationInterceptor.class);
        MethodInfo jbossServerMethodInfo = new MethodInfo("invoke", "java.lang.Object",
                new String[] { "org.jboss.remoting.InvocationRequest" } );
        MatchClassNameFilter filter1 =
                new MatchClassNameFilter(JBOSS_SERVER_ENTRY_POINT, jbossServerMethodInfo);
        TransformationRule rule = new TransformationRule(filter1, JBossRemotingServerCorrelationInterceptor.class);
        ruleSet.rules.add(rule);

        return ruleSet;
    }

    /**
     * Client exit point on the WLM request interceptor's send_request, matched by name. Server
     * correlation goes on ServerDelegate.dispatch, pinned by its ServerResponse return type and
     * single ServerRequest parameter.
     */
    private RuleSet wasRMIRules() {
        RuleSet ruleSet = new RuleSet("WAS RMI Rules");

        // client side behavior
        logger.info("Applying Websphere RMI-IIOP Rules");
        InterceptorClassRegistryBoot.bindClass(WASRMIRemotingExitPointInterceptor.class.getName(),
                WASRMIRemotingExitPointInterceptor.class);
        MatchClassNameFilter filter =
                new MatchClassNameFilter("com.ibm.ws.wlm.client.WLMClientRequestInterceptor",
                        new StringMatchBoot(EQUALS, "send_request"));
        TransformationRule rule = new TransformationRule(filter, WASRMIRemotingExitPointInterceptor.class);
        ruleSet.rules.add(rule);

        // server side behavior
        InterceptorClassRegistryBoot.bindClass(WASIIOPServerCorrelationInterceptor.class.getName(), WASIIOPServerCorrelationInterceptor.class);

        MethodInfo wasServerInvokeInfo = new MethodInfo("dispatch", "com.ibm.CORBA.iiop.ServerResponse", new String[] { "com.ibm.CORBA.iiop.ServerRequest" } );
        MatchClassNameFilter serverFilter =
                new MatchClassNameFilter("com.ibm.CORBA.iiop.ServerDelegate", wasServerInvokeInfo);
        TransformationRule rule1 = new TransformationRule(serverFilter, WASIIOPServerCorrelationInterceptor.class);
        ruleSet.rules.add(rule1);
        return ruleSet;
    }


    /**
     * Four rules: correlation where RemoteInvocationBasedAccessor builds the RemoteInvocation,
     * exit points on invoke(MethodInvocation) for both the RMI and the HTTP invoker client
     * interceptors, and an entry point on the exporter's invoke(RemoteInvocation, Object).
     */
    private RuleSet springRMIRules() {
        RuleSet ruleSet = new RuleSet("Spring RMI Rules");
        // CLIENT SIDE BEHAVIOR
        // RemoteInvocationBasedAccessor
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(springRMIClientCorrelationInterceptor);

        MethodInfo methodInfo = new MethodInfo("createRemoteInvocation",
                                               new String[]{AOP_METHOD_INVOCATION_CLASS});
        MatchClassNameFilter filter =
                new MatchClassNameFilter("org.springframework.remoting.support.RemoteInvocationBasedAccessor",
                                         methodInfo);
        TransformationRule rule = new TransformationRule(filter, SpringRMIClientCorrelationInterceptor.class);
        ruleSet.rules.add(rule);

        // Reg ExitPoint
        InterceptorClassRegistryBoot.bindClass(SpringRMIExitPointInterceptor.class.getName(),
                                               SpringRMIExitPointInterceptor.class);

        MethodInfo methodInfo1 = new MethodInfo(SPRING_RMI_INVOKE_METHOD, new String[]{AOP_METHOD_INVOCATION_CLASS});
        MatchClassNameFilter filter1 =
                new MatchClassNameFilter("org.springframework.remoting.rmi.RmiClientInterceptor", methodInfo1);
        TransformationRule rule1 = new TransformationRule(filter1, SpringRMIExitPointInterceptor.class);
        ruleSet.rules.add(rule1);

        InterceptorClassRegistryBoot.bindClass(SpringRMIExitPointInterceptor.class.getName(),
                                               SpringRMIExitPointInterceptor.class);

        // Same signature and interceptor as the RMI client rule, applied to the HTTP invoker
        // client so both Spring transports get the exit point.
        MethodInfo methodInfo2 = new MethodInfo(SPRING_RMI_INVOKE_METHOD, new String[]{AOP_METHOD_INVOCATION_CLASS});
        MatchClassNameFilter filter2 =
                new MatchClassNameFilter("org.springframework.remoting.httpinvoker.HttpInvokerClientInterceptor",
                                         methodInfo2);
        TransformationRule rule2 = new TransformationRule(filter2, SpringRMIExitPointInterceptor.class);
        ruleSet.rules.add(rule2);


        // Server Side Behavior
        InterceptorClassRegistryBoot.bindClass(SpringRMIEntryPointInterceptor.class.getName(),
                                               SpringRMIEntryPointInterceptor.class);
        // Server entry point: the exporter's invoke taking the incoming RemoteInvocation and the
        // target object.
        MethodInfo methodInfo3 =
                new MethodInfo("invoke",
                               new String[]{"org.springframework.remoting.support.RemoteInvocation", "java.lang.Object"});
        MatchClassNameFilter filter3 =
                new MatchClassNameFilter("org.springframework.remoting.support.RemoteInvocationBasedExporter",
                                         methodInfo3);
        TransformationRule rule3 = new TransformationRule(filter3, SpringRMIEntryPointInterceptor.class);
        ruleSet.rules.add(rule3);

        return ruleSet;
    }

    /**
     * One rule on the JDK StreamRemoteCall.executeCall, matched by name, served by the injected
     * JRMP exit-point instance bound to the fast registry.
     */
    private RuleSet jrmpRules() {
        RuleSet ruleSet = new RuleSet("JRMP RMI Rules");
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(jrmpExitPointInterceptor);

        MatchClassNameFilter filter;
        TransformationRule rule;
        StringMatchBoot methodMatch;

        methodMatch = new StringMatchBoot(EQUALS, "executeCall");
        filter = new MatchClassNameFilter(STREAM_REMOTE_CALL, methodMatch);
        rule = new TransformationRule(filter, JRMPExitPointInterceptor.class);
        ruleSet.rules.add(rule);

        return ruleSet;
    }

}
