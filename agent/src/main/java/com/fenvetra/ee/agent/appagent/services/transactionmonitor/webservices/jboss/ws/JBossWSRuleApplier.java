/*
 * Registers the JBoss web service instrumentation with the BCI engine. The constructor maps the
 * JBoss endpoint servlet to a servlet call type for snapshots and binds JBossWSServiceInterceptor
 * in the boot interceptor registry. applyRules then installs two rules as one set. The first puts
 * JBossWSEntryInterceptor on invoke of the service endpoint invoker class. The second puts
 * JBossWSServiceInterceptor on invoke of subclasses of the SPI InvocationHandler.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jboss.ws;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchSuperClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotServiceBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jboss.ws.entry.JBossWSEntryInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

/**
 * Registers BCI rules/interceptors for JBoss web services
 */
public class JBossWSRuleApplier {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.JBossWSRuleApplier");
    public static final String JBOSS_DISPATCHER_SERVLET = "org.jboss.wsf.stack.jbws.EndpointServlet";
    public static final String JBOSS_WS_SERVICE_INVOKER_CLASS = "org.jboss.ws.core.server.ServiceEndpointInvoker";
    public static final String JBOSS_SPI_INVOCATION_HANDLER_CLASS = "org.jboss.wsf.spi.invocation.InvocationHandler";
    public static final String INVOKE_METHOD = "invoke";
    private final BCIRuleApplier ruleApplier;

    public JBossWSRuleApplier(IBCIEngineService bciEngineService, ITransactionSnapshotServiceBase snapshotService) {
        ruleApplier = new BCIRuleApplier(logger, bciEngineService);
        // Snapshots label the JBoss endpoint servlet as a servlet call with this display text.
        snapshotService.addClassMapping(JBOSS_DISPATCHER_SERVLET, CallType.SERVLET, "JBoss Webservice Servlet");
        
        // The service interceptor class is bound under its class name so instrumented code can
        // find it through the boot registry.
        InterceptorClassRegistryBoot.bindClass(JBossWSServiceInterceptor.class.getName(), JBossWSServiceInterceptor.class);
    }

    /**
     * Applies BCI rules/interceptors for JBoss web services
     */
    public void applyRules() {
        try {
            // Starts a new rule set; the interceptors below belong to it until
            // finishApplyingNewSet.
            ruleApplier.startApplyingNewSet();
            // Entry marker on the service endpoint invoker
            MatchClassNameFilter jbossWSFilter = new MatchClassNameFilter(JBOSS_WS_SERVICE_INVOKER_CLASS,
                                                                          new StringMatchBoot(StringMatchBootType.EQUALS,
                                                                                              INVOKE_METHOD));
            // Matches only the exact class name and a method named exactly invoke.
            TransformationRule jbossWSRule = new TransformationRule(jbossWSFilter, JBossWSEntryInterceptor.class);
            ruleApplier.applyInterceptor(jbossWSRule);

			// This filter matches by superclass name, so it applies to every InvocationHandler
			// subclass rather than one concrete class.
			MatchSuperClassNameFilter jbossWSInvocationHandlerFilter =
					new MatchSuperClassNameFilter(JBOSS_SPI_INVOCATION_HANDLER_CLASS,
														new StringMatchBoot(StringMatchBootType.EQUALS, INVOKE_METHOD));
			TransformationRule jbossWSInvocationHandlerRule =
					new TransformationRule(jbossWSInvocationHandlerFilter, JBossWSServiceInterceptor.class);
			ruleApplier.applyInterceptor(jbossWSInvocationHandlerRule);

            // Skipped when a retransformation exception is thrown above, so the set is then left
            // unfinished.
            ruleApplier.finishApplyingNewSet();
        } catch (UnableToRetransformException e) {
            // The failure is reported through the exception's own sendError, tagged with this
            // class and method name.
            e.sendError(logger, getClass().getSimpleName() + ".applyRules()" );
        }
    }
}
