/*
 * Registers the CXF interceptors and installs bytecode rules that attach them to CXF's server-side
 * message handling and to its client invoke methods. It also keeps the path-segment count used for
 * CXF service naming in step with a node property. The constructor binds the service interceptor
 * class and, when an injector exists, the client interceptor instance. applyRules then builds the
 * rules between startApplyingNewSet and finishApplyingNewSet. Property changes arrive through
 * servicePropertyChanged or setMaxSegments and are written into CXFPayLoadGenerator's static
 * count, which affects reflectors made after the change.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.cxf;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotServiceBase;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

/**
 * Applies instrumentation rules for the CXF service and client classes
 */
public class CXFRuleApplier implements IServicePropertyListener {

    public static final String CXF_SERVICE_INVOKER_CLASS = "org.apache.cxf.interceptor.ServiceInvokerInterceptor";

    public static final String HANDLE_MESSAGE_METHOD = "handleMessage";

    public static final String CXF_CLIENT_STUB_CLASS = "org.apache.cxf.endpoint.ClientImpl";

    public static final String CXF_CLIENT_STUB_CLASS_2 = "org.apache.cxf.endpoint.Client";

    public static final String CXF_CLIENT_STUB_INVOKE_METHOD = "invoke";

    public static final String CXF_BINDING_INFO_PARAM =
            "org.apache.cxf.service.model.BindingOperationInfo";

    public static final String OBJECT_ARRAY = "java.lang.Object[]";

    public static final String MAP_PARAM = "java.util.Map";

    public static final String CXF_MESSAGE_PARAM = "org.apache.cxf.message.Exchange";

    private static final String SEGMENT_PROP_NAME = "first-n-segments-in-cxf-path-name";

    /**
     * A default of 3 matches the initial count in CXFPayLoadGenerator and the annotation's
     * default, and invalid input restores it.
     */
    static final int MAX_SEGMENTS_DEFAULT = 3;


    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.CXFRuleApplier");

    private final BCIRuleApplier ruleApplier;

    public CXFRuleApplier(IBCIEngineService bciEngineService, ITransactionSnapshotServiceBase snapshotService) {
        ruleApplier = new BCIRuleApplier(logger, bciEngineService);
        // The service interceptor is registered by name and class, while the client interceptor
        // below is registered as a ready instance.
        InterceptorClassRegistryBoot.bindClass(CXFServiceInterceptor.class.getName(), CXFServiceInterceptor.class);
        final ServiceComponent dagger = LifeCycleManager.getInjector();
        // When no injector exists yet, no client interceptor instance is bound here.
        if (dagger != null) {
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.cxfClientInterceptor());
        }
    }

    public void applyRules() {
        // If any rule cannot be retransformed, the remaining rules and finishApplyingNewSet are
        // skipped, and the error is reported through the exception's own sendError.
        try {
            // Step 0. Initialize the BCIRuleApplier
            ruleApplier.startApplyingNewSet();
            // CXFService
            /* STEP 1: Define filter to match class and method on which to apply instrumentation */
            MatchClassNameFilter cxfFilter = new MatchClassNameFilter(CXF_SERVICE_INVOKER_CLASS,
                    new StringMatchBoot(StringMatchBootType.EQUALS, HANDLE_MESSAGE_METHOD));

            /* STEP 2: Define interceptor to insert on before/after this method */
            TransformationRule cxfRule = new TransformationRule(cxfFilter, CXFServiceInterceptor.class);

            /* STEP 3: Apply rule with bci agent's BCIEngine */
            ruleApplier.applyInterceptor(cxfRule);

            // CXFClientImpl
            /* STEP 1: Define filter to match class and method on which to apply instrumentation */
            MatchClassNameFilter clientInvokeFilter = new MatchClassNameFilter(CXF_CLIENT_STUB_CLASS, getClientStubInvokeMethodInfo());

            /* STEP 2: Define interceptor to insert on before/after this method */
            TransformationRule clientInvokeRule = new TransformationRule(clientInvokeFilter, CXFClientInterceptor.class);

            /* STEP 3: Apply rule with bci agent's BCIEngine */
            ruleApplier.applyInterceptor(clientInvokeRule);

            // CXFClient
            MatchClassNameFilter clientInvokeFilter2 = new MatchClassNameFilter(CXF_CLIENT_STUB_CLASS_2, getClientStubInvokeMethodInfo());
            // ClientImpl and Client are matched with the same invoke signature, and the same
            // interceptor class is attached to each.
            TransformationRule clientInvokeRule2 = new TransformationRule(clientInvokeFilter2, CXFClientInterceptor.class);
            ruleApplier.applyInterceptor(clientInvokeRule2);

            // Step 4. Finish applying the rules
            ruleApplier.finishApplyingNewSet();
        } catch (UnableToRetransformException e) {
            e.sendError(logger, this.getClass().getSimpleName() + ".applyRules()");
        }
    }

    private MethodInfo getClientStubInvokeMethodInfo() {
        // The parameter list is built in call order: BindingOperationInfo, Object[], Map,
        // Exchange. Changing the order of the addParam calls changes which method signature is
        // matched.
        MethodInfo invokeMethodInfo = new MethodInfo(CXF_CLIENT_STUB_INVOKE_METHOD, OBJECT_ARRAY);
        invokeMethodInfo.addParam(CXF_BINDING_INFO_PARAM);
        invokeMethodInfo.addParam(OBJECT_ARRAY);
        invokeMethodInfo.addParam(MAP_PARAM);
        invokeMethodInfo.addParam(CXF_MESSAGE_PARAM);
        return invokeMethodInfo;
    }

    /**
     * Processes notifications from the node property mechanism
     *
     * @param newPropertyValue new property value for the
     *                         first n segments in CXF service name
     */
    @NodeProperty(description = "Number of path segments to use in BT naming for CXF", key = SEGMENT_PROP_NAME, defaultValue = ""
            + MAX_SEGMENTS_DEFAULT)
    public void setMaxSegments(String newPropertyValue) {
        try {
            // A value such as "4" sets four segments. "abc", an empty string or null throws
            // NumberFormatException and falls back to 3. Zero and negative integers parse fine and
            // are passed on unchanged.
            int newVal = Integer.parseInt(newPropertyValue);
            CXFPayLoadGenerator.setMaxPathSegments(newVal);
            if (logger.isDebugEnabled()) {
                logger.debug("Node property " + SEGMENT_PROP_NAME + " changed, new value=" + newPropertyValue);

            }
        } catch (NumberFormatException nfe) {
            if (logger.isDebugEnabled()) {
                logger.debug("Non-integer value " + newPropertyValue + " for property " + SEGMENT_PROP_NAME +
                        ", reverting to default value");
            }
            CXFPayLoadGenerator.setMaxPathSegments(MAX_SEGMENTS_DEFAULT);
        }
    }

    public void servicePropertyChanged(String serviceName, String propertyName, String newPropertyValue) {
        // Every property change is logged at debug level, but only the segment-count key is acted
        // on; other names are ignored.
        logger.debug("Service property " + propertyName + " changed, new value=" + newPropertyValue);
        if (propertyName.equals(SEGMENT_PROP_NAME)) {
            setMaxSegments(newPropertyValue);
        }
    }
}
