/*
 * Sets up XFire instrumentation. The constructor registers the XFire configurable servlet class as
 * a servlet call type with the snapshot service. It also binds XFireServiceInterceptor by class
 * name and binds the injector-built XFireClientInterceptor instance when an injector exists.
 * applyRules then installs two transformation rules in one batch. The service rule matches invoke
 * methods of AbstractInvoker by name. The client rule matches Invocation.invoke only with the
 * exact signature built by getClientStubInvokeMethodInfo.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.xfire;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotServiceBase;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

public class XFireRuleApplier {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.XFireRuleApplier");

    public final static String XFIRE_DISPATCHER_SERVLET = "org.codehaus.xfire.transport.http.XFireConfigurableServlet";

    public final static String XFIRE_SERVICE_INVOKER_CLASS = "org.codehaus.xfire.service.invoker.AbstractInvoker";

	public final static String XFIRE_CLIENT_INVOCATION_STUB_CLASS = "org.codehaus.xfire.client.Invocation";

    public final static String XFIRE_OPERATION_INFO_PARAM = "org.codehaus.xfire.service.OperationInfo";

    public final static String OBJECT_ARRAY = "java.lang.Object[]";

    public final static String INVOKE_METHOD = "invoke";

    /**
     * Wraps the BCI engine with this class's logger. Each applyRules call groups its rules between
     * startApplyingNewSet and finishApplyingNewSet on this object.
     */
    private final BCIRuleApplier ruleApplier;

    public XFireRuleApplier(IBCIEngineService bciEngineService,
                            ITransactionSnapshotServiceBase snapshotService) {
        ruleApplier = new BCIRuleApplier(logger, bciEngineService);

        snapshotService.addClassMapping(XFIRE_DISPATCHER_SERVLET,
                CallType.SERVLET,
                "XFire Webservice Servlet");

		// The service interceptor is bound as a class. The client interceptor is bound as a ready
		// instance because its constructor needs arguments, such as the backend resolver, that
		// only the injector supplies.
		InterceptorClassRegistryBoot.bindClass(
                XFireServiceInterceptor.class.getName(),
                XFireServiceInterceptor.class);

		final ServiceComponent dagger = LifeCycleManager.getInjector();
		// With no injector, the client instance binding is skipped silently, and nothing in this
		// class retries it later.
		if (null != dagger) {
			FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.xFireClientInterceptor());
		}
    }

    public void applyRules() {
        try {
            // Start and finish bracket the batch. If either applyInterceptor call throws
            // UnableToRetransformException, finishApplyingNewSet is not reached, and the error is
            // reported through sendError with this method's name.
            ruleApplier.startApplyingNewSet();
            // Apply Rules to XFire Service Entry Point
            MatchClassNameFilter xFireFilter = new MatchClassNameFilter(XFIRE_SERVICE_INVOKER_CLASS,
                    new StringMatchBoot(StringMatchBootType.EQUALS, INVOKE_METHOD));

            // Pairs the name filter with the interceptor class to run on every matched method.
            TransformationRule xFireRule = new TransformationRule(xFireFilter, XFireServiceInterceptor.class);

            ruleApplier.applyInterceptor(xFireRule);

			// This filter matches by full method description rather than name alone, so invoke
			// overloads with other parameter lists are not selected.
			MatchClassNameFilter xFireClientFilter =
                new MatchClassNameFilter(XFIRE_CLIENT_INVOCATION_STUB_CLASS,
                    getClientStubInvokeMethodInfo());
            TransformationRule xFireClientRule =
                new TransformationRule(xFireClientFilter, XFireClientInterceptor.class);
            ruleApplier.applyInterceptor(xFireClientRule);

            ruleApplier.finishApplyingNewSet();
        } catch (UnableToRetransformException e) {
            e.sendError(logger, getClass().getSimpleName() + ".applyRules()");
        }
    }

    private MethodInfo getClientStubInvokeMethodInfo() {

        // The constructor takes the name invoke and java.lang.Object[]. Parameters are added in
        // declaration order, OperationInfo then Object[], so swapping the two addParam calls would
        // describe a different signature.
        MethodInfo invokeMethodInfo = new MethodInfo(INVOKE_METHOD, OBJECT_ARRAY);
        invokeMethodInfo.addParam(XFIRE_OPERATION_INFO_PARAM);
        invokeMethodInfo.addParam(OBJECT_ARRAY);
        return  invokeMethodInfo;
    }
}
