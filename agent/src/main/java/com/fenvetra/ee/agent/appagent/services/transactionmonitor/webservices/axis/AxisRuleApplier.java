/*
 * Registers Axis 1.x instrumentation with the bytecode engine. The constructor maps the Axis
 * servlet class to the servlet call type for snapshots and binds the client and service
 * interceptors. applyRules then installs three transformation rules: one for the client invoke,
 * one for the server-side RPC invoke and one for the HTTP sender's socket write. Each interceptor
 * is bound before its rule is applied, the client and service ones in the constructor and the HTTP
 * one inside applyCorrelationRules.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotServiceBase;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

public class AxisRuleApplier {
    private static final IADLogger logger = ADLoggerFactory.getLogger(
            "com.fenvetra.AxisRuleApplier");
    public static final String AXIS_SERVLET_CLASS = "org.apache.axis.transport.http.AxisServlet";
    public static final String AXIS_CLIENT_INVOCATION_CLASS = "org.apache.axis.client.Call";
    public static final String AXIS_SERVICE_INVOCATION_CLASS = "org.apache.axis.providers.java.RPCProvider";
    public static final String AXIS_CLIENT_INVOKE_METHOD = "invokeEngine";
    public static final String AXIS_SERVICE_INVOKE_METHOD = "invokeMethod";
    public static final String AXIS_HTTP_SENDER = "org.apache.axis.transport.http.HTTPSender";
    public static final String WRITE_TO_SOCKET_METHOD = "writeToSocket";

    private final BCIRuleApplier ruleApplier;

    public AxisRuleApplier(IBCIEngineService bciEngineService, ITransactionSnapshotServiceBase snapshotService) {
        this.ruleApplier = new BCIRuleApplier(logger, bciEngineService);
        // Tells the snapshot service to report the Axis servlet class as a servlet call, labelled
        // "Axis Webservice Servlet".
        snapshotService.addClassMapping(AXIS_SERVLET_CLASS, CallType.SERVLET, "Axis Webservice Servlet");
        //Bind the interceptors to Pojo instances.
        ServiceComponent dagger = LifeCycleManager.getInjector();
        // When LifeCycleManager has no injector, the client interceptor instance is not bound in
        // this constructor.
        if (dagger != null) {
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.axisClientInterceptor());

        }
        // The service interceptor is bound by class rather than as an instance, so this step does
        // not depend on the injector.
        InterceptorClassRegistryBoot.bindClass(AxisServiceInterceptor.class.getName(), AxisServiceInterceptor.class);
    }

    public void applyRules() {
        try {
            // startApplyingNewSet and finishApplyingNewSet bracket the three rule groups so they
            // are applied as one set. Rules are handed to the applier in the order client, server,
            // correlation.
            this.ruleApplier.startApplyingNewSet();
            applyClientRules();
            applyServerRules();
            applyCorrelationRules();
            this.ruleApplier.finishApplyingNewSet();
        } catch (UnableToRetransformException e) {
            e.sendError(logger, getClass().getSimpleName() + ".applyRules()");
        }
    }

    private void applyCorrelationRules() {
        ServiceComponent dagger = LifeCycleManager.getInjector();
        // With an injector, the interceptor is bound as a ready-made instance. Without one, only
        // its class is registered under its name.
        if (dagger != null) {
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.axisHTTPCorrelationInterceptor());

        } else {
            InterceptorClassRegistryBoot.bindClass(AxisHTTPCorrelationInterceptor.class.getName(), AxisHTTPCorrelationInterceptor.class);
        }

        // Matches HTTPSender.writeToSocket by exact method name. The correlation interceptor reads
        // this method's arguments by index, so the filter and that index layout have to describe
        // the same method.
        MatchClassNameFilter httpSenderFilter = new MatchClassNameFilter(
                AXIS_HTTP_SENDER, new StringMatchBoot(StringMatchBootType.EQUALS, WRITE_TO_SOCKET_METHOD));

        TransformationRule httpSenderRule = new TransformationRule(httpSenderFilter, AxisHTTPCorrelationInterceptor.class);
        this.ruleApplier.applyInterceptor(httpSenderRule);
    }

    private void applyServerRules() {
        // Targets RPCProvider.invokeMethod by exact name, the server-side invocation of a service
        // method.
        MatchClassNameFilter axisServerFilter = new MatchClassNameFilter(
                AXIS_SERVICE_INVOCATION_CLASS, new StringMatchBoot(StringMatchBootType.EQUALS, AXIS_SERVICE_INVOKE_METHOD));

        TransformationRule axisServerRule = new TransformationRule(axisServerFilter, AxisServiceInterceptor.class);
        this.ruleApplier.applyInterceptor(axisServerRule);
    }

    private void applyClientRules() {
        // Targets Call.invokeEngine by exact name on the client side.
        MatchClassNameFilter axisClientFilter = new MatchClassNameFilter(
                AXIS_CLIENT_INVOCATION_CLASS, new StringMatchBoot(StringMatchBootType.EQUALS, AXIS_CLIENT_INVOKE_METHOD));
        TransformationRule axisClientRule = new TransformationRule(axisClientFilter, AxisClientInterceptor.class);
        this.ruleApplier.applyInterceptor(axisClientRule);
    }
}
