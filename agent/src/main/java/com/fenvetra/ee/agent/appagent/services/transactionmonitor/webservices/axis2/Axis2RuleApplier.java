/*
 * Registers bytecode-instrumentation rules that attach interceptors to Axis2 and Synapse classes.
 * The constructor records the main and admin Axis2 servlets as SERVLET call types in the snapshot
 * service. When the dependency graph is available, it also binds four interceptor instances into
 * the fast-interceptor registry. applyRules wraps the server, client, correlation and servlet
 * rules in one startApplyingNewSet/finishApplyingNewSet bracket, and every rule matches an exact
 * class name plus an exact method name. An UnableToRetransformException from any step is reported
 * through the logger instead of being thrown.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis2;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotServiceBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.synapse.SynapseWebServiceInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AWebserviceRuleApplier;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.HashSet;
import java.util.Set;

public class Axis2RuleApplier extends AWebserviceRuleApplier {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.Axis2RuleApplier");
    private static final String AXIS_2_SERVLET_CLASS = "org.apache.axis2.transport.http.AxisServlet";
    private static final String AXIS_2_ADMIN_SERVLET_CLASS = "org.apache.axis2.transport.http.AxisAdminServlet";
    private static final String AXIS_2_REST_SERVLET_CLASS = "org.apache.axis2.transport.http.AxisRESTServlet";
    /**
     * Static and filled once by the static block below, so every instance shares the same 16
     * receiver names and 4 client names. Because these are HashSets, the order in which rules are
     * applied across classes is not fixed.
     */
    private static Set<String> axisServerMessageReceiversClass = new HashSet<String>();
    private static Set<String> axisClientOperationClientClass = new HashSet<String>();
    /**
     * Created in the constructor from the logger and the engine. It tracks the rule set in
     * progress between startApplyingNewSet and finishApplyingNewSet, so rules must be applied
     * through it only inside that bracket.
     */
    private BCIRuleApplier ruleApplier;

    //Synapse Proxy Classes
    private static final String SYNAPSE_RECEIVER_CLASS = "org.apache.synapse.core.axis2.SynapseMessageReceiver";
    /**
     * Both Synapse receivers are routed to SynapseWebServiceInterceptor on receive instead of
     * Axis2ServiceInterceptor.
     */
    private static final String SYNAPSE_PROXY_RECEIVER_CLASS = "org.apache.synapse.core.axis2.ProxyServiceMessageReceiver";

    /**
     * The name of the method that is the entry-point to Axis2.
     */
    public static final String AXIS2_SERVICE_RECEIVER_METHOD = "receive";

    /**
     * The name of the method that is the entry-point to Axis2 on the client
     * side.
     */
    private static final String AXIS2_CLIENT_INVOKE_METHOD = "execute";


    /**
     * The name of the HTTPWorker class
     */
    private static final String AXIS_2_HTTP_WORKER_CLASS = "org.apache.axis2.transport.http.HTTPWorker";

    /**
     * The name of the method of the HTTPWorker class.
     */
    private static final String AXIS_2_HTTP_WORKER_SERVICE_METHOD = "service";

    /**
     * Kept alongside the copy given to the superclass, and used to build ruleApplier.
     */
    private IBCIEngineService bciEngine;

    static {
        // These are the message receiver classes that we're interested in.
        // The class names must match exactly, inheritance is not used.
        axisServerMessageReceiversClass.add("org.apache.axis2.rpc.receivers.AbstractMessageReceiver");
        axisServerMessageReceiversClass.add("org.apache.axis2.rpc.receivers.AbstractInMessageReceiver");
        axisServerMessageReceiversClass.add("org.apache.axis2.rpc.receivers.RPCInOnlyMessageReceiver");
        axisServerMessageReceiversClass.add("org.apache.axis2.rpc.receivers.RPCInOutAsyncMessageReceiver");
        axisServerMessageReceiversClass.add("org.apache.axis2.rpc.receivers.RPCMessageReceiver");
        axisServerMessageReceiversClass.add("org.apache.axis2.rpc.receivers.ejb.EJBInOnlyMessageReceiver");
        axisServerMessageReceiversClass.add("org.apache.axis2.rpc.receivers.ejb.EJBInOutAsyncMessageReceiver");
        axisServerMessageReceiversClass.add("org.apache.axis2.receivers.AbstractMessageReceiver");
        axisServerMessageReceiversClass.add("org.apache.axis2.receivers.AbstractInOutAsyncMessageReceiver");
        axisServerMessageReceiversClass.add("org.apache.axis2.receivers.AbstractInOutMessageReceiver");
        axisServerMessageReceiversClass.add("org.apache.axis2.receivers.AbstractInOutSyncMessageReceiver");
        axisServerMessageReceiversClass.add("org.apache.axis2.receivers.AbstractRobustInMessageReceiver");
        axisServerMessageReceiversClass.add("org.apache.axis2.receivers.RawXMLINOnlyMessageReceiver");
        axisServerMessageReceiversClass.add("org.apache.axis2.receivers.RawXMLINOutAsyncMessageReceiver");
        axisServerMessageReceiversClass.add("org.apache.axis2.receivers.RawXMLINOutMessageReceiver");
        axisServerMessageReceiversClass.add("org.apache.axis2.jaxws.server.JAXWSMessageReceiver");

        // Client-side classes, each matched on execute and routed to Axis2RPCClientInterceptor.
        axisClientOperationClientClass.add("org.apache.axis2.client.OperationClient");
        axisClientOperationClientClass.add("org.apache.axis2.description.OutInAxisOperationClient");
        axisClientOperationClientClass.add("org.apache.axis2.description.OutOnlyAxisOperationClient");
        axisClientOperationClientClass.add("org.apache.axis2.description.RobustOutOnlyOperationClient");
    }

    public Axis2RuleApplier(IBCIEngineService bciEngineService, ITransactionSnapshotServiceBase snapshotService) {
        super(bciEngineService);
        this.bciEngine = bciEngineService;
        this.ruleApplier = new BCIRuleApplier(logger, bciEngine);
        // Only these two servlets get a class mapping; the REST servlet constant is used solely by
        // the servlet rule in applyRules.
        snapshotService.addClassMapping(AXIS_2_SERVLET_CLASS, CallType.SERVLET, "Axis2 Webservice Servlet");
        snapshotService.addClassMapping(AXIS_2_ADMIN_SERVLET_CLASS, CallType.SERVLET, "Axis2 Webservice Admin Servlet");
        
        // getInjector can return null. In that case the four bindings are skipped without notice
        // and construction still completes, so the rules applied later refer to interceptor
        // classes that have no bound instance from here.
        ServiceComponent dagger = LifeCycleManager.getInjector();
        if (dagger != null) {
          FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(
              dagger.axis2ServiceInterceptor());
          FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(
              dagger.axis2RPCClientInterceptor());
          FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(
              dagger.axis2WorkerCorrelationInterceptor());
          
          FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.synapseWebServiceInterceptor());
        }
    }

    public void applyRules() {
        try {

            // All rules below belong to one set. If a step throws, control jumps to the catch and
            // finishApplyingNewSet is never called for this set.
            ruleApplier.startApplyingNewSet();
            applyServerRules();
            applyClientRules();
            applyCorrelationRules();
            // Passes the admin and REST servlets to the inherited servlet rule; the main
            // AxisServlet is not among them.
            applyServletRule(AXIS_2_ADMIN_SERVLET_CLASS, AXIS_2_REST_SERVLET_CLASS);
            ruleApplier.finishApplyingNewSet();


        } catch (UnableToRetransformException e) {
            // The context string uses the runtime class, so for this class it reads
            // "Axis2RuleApplier.applyRules()", and a subclass would report its own simple name
            // instead.
            e.sendError(logger, this.getClass().getSimpleName() + ".applyRules()");
        }
    }

    private void applyServerRules() {
        // One rule per receiver on receive. Together with the invokeBusinessLogic loop and the two
        // Synapse rules, this method applies 16 + 16 + 2 = 34 rules.
        for (String receiverClassName : axisServerMessageReceiversClass) {
            StringMatchBoot classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, receiverClassName);
            StringMatchBoot methodNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, AXIS2_SERVICE_RECEIVER_METHOD);
            MatchClassNameFilter serverFilter = new MatchClassNameFilter(classNameMatcher, methodNameMatcher);
            TransformationRule axis2ServerRule = new TransformationRule(serverFilter, Axis2ServiceInterceptor.class);
            ruleApplier.applyInterceptor(axis2ServerRule);
        }
        

        // Same receivers, intercepted at invokeBusinessLogic as well.
        for (String receiverClassName : axisServerMessageReceiversClass) {
            StringMatchBoot classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, receiverClassName);
            StringMatchBoot methodNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "invokeBusinessLogic");
            MatchClassNameFilter serverFilter = new MatchClassNameFilter(classNameMatcher, methodNameMatcher);
            TransformationRule axis2ServerRule = new TransformationRule(serverFilter, Axis2ServiceInterceptor.class);
            ruleApplier.applyInterceptor(axis2ServerRule);
        }
        
        // The matcher variables are reused for the proxy receiver below; each rule gets fresh
        // matcher objects, so reassigning them does not alter the rule already applied.
        StringMatchBoot classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS,SYNAPSE_RECEIVER_CLASS);
        StringMatchBoot methodNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS,AXIS2_SERVICE_RECEIVER_METHOD);
        MatchClassNameFilter synapseFilter = new MatchClassNameFilter(classNameMatcher, methodNameMatcher);
        TransformationRule synapseRule = new TransformationRule(synapseFilter,SynapseWebServiceInterceptor.class);
        ruleApplier.applyInterceptor(synapseRule);

        classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS,SYNAPSE_PROXY_RECEIVER_CLASS);
        methodNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS,AXIS2_SERVICE_RECEIVER_METHOD);
        MatchClassNameFilter proxyFilter = new MatchClassNameFilter(classNameMatcher, methodNameMatcher);
        TransformationRule proxyRule = new TransformationRule(proxyFilter,SynapseWebServiceInterceptor.class);
        ruleApplier.applyInterceptor(proxyRule);
            
    }

    /**
     * Applies 4 rules, one per client class, all on the method execute.
     */
    private void applyClientRules() {
        for (String clientClassName : axisClientOperationClientClass) {
            StringMatchBoot classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, clientClassName);
            StringMatchBoot methodNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, AXIS2_CLIENT_INVOKE_METHOD);
            MatchClassNameFilter clientFilter = new MatchClassNameFilter(classNameMatcher, methodNameMatcher);
            TransformationRule axis2ClientRule = new TransformationRule(clientFilter, Axis2RPCClientInterceptor.class);
            ruleApplier.applyInterceptor(axis2ClientRule);
        }
        	
    }

    /**
     * A single rule that routes HTTPWorker.service to Axis2WorkerCorrelationInterceptor, which
     * reads incoming HTTP headers.
     */
    private void applyCorrelationRules() {
        StringMatchBoot classNameMatcher  = new StringMatchBoot(StringMatchBootType.EQUALS, AXIS_2_HTTP_WORKER_CLASS);
        StringMatchBoot methodNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, AXIS_2_HTTP_WORKER_SERVICE_METHOD);
        MatchClassNameFilter workerFilter = new MatchClassNameFilter(classNameMatcher, methodNameMatcher);
        TransformationRule workerRule = new TransformationRule(workerFilter, Axis2WorkerCorrelationInterceptor.class);
        ruleApplier.applyInterceptor(workerRule);
    }

    /**
     * Supplies this class's static logger to the superclass.
     */
    @Override
    protected IADLogger getLogger() {
        return logger;
    }
}
