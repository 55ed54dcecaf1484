/*
 * Spreads one set of backend discovery configs to all eleven web service backend resolvers. The
 * resolvers arrive through the injected constructor and are kept for the life of the object. When
 * configureInternal runs, each discovery config from the exit point configuration is initialized
 * with the web service identity defaults and collected into one list. That list goes to every
 * resolver in turn, together with the isChangeFromGlobal flag. The class is marked as a singleton,
 * so one instance owns and configures the injected resolvers.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.AgentBackendDiscoveryConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.AgentBackendDiscoveryConfigDefaults;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.IExitPointConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis.AxisBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis2.request.Axis2BackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.cxf.CXFBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.glue.GlueBackEndResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.exit.GrpcBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxwsri.JAXWSRIBackEndResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.oc4j.Oc4JWSBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring.SpringWebServiceBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.weblogic.jaxrpc.WLSJAXRPCBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.websphere.jaxrpc.WASJAXRPCBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.xfire.XFireBackendResolver;
import com.fenvetra.ee.controller.DefaultBackendDiscoveryConfigs;

import dagger.CustomImpl;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Holds and configures the separate web service *BackendResolver classes.
 */
@Singleton
@CustomImpl
public class WebServiceExitPointDelegate extends AExitPointDelegate {

    /**
     * One resolver per web service stack, each set once by the constructor and read only in
     * configureInternal, which passes every one of them the same discovery list.
     */
    private Axis2BackendResolver axis2BackendResolver;
    private AxisBackendResolver axisBackendResolver;
    private CXFBackendResolver cxfBackendResolver;
    private GlueBackEndResolver glueBackEndResolver;
    private JAXWSRIBackEndResolver jaxwsriBackEndResolver;
    private Oc4JWSBackendResolver oc4JWSBackendResolver;
    private SpringWebServiceBackendResolver springWebServiceBackendResolver;
    private WASJAXRPCBackendResolver wasjaxrpcBackendResolver;
    private WLSJAXRPCBackendResolver wlsjaxrpcBackendResolver;
    private XFireBackendResolver xFireBackendResolver;
    private GrpcBackendResolver grpcBackendResolver;

    /**
     * Every parameter has its own type, so reordering these here without doing the same in the
     * factory's get() fails to compile rather than wiring the wrong resolver.
     */
    @Inject
    public WebServiceExitPointDelegate(
            Axis2BackendResolver axis2BackendResolver,
            AxisBackendResolver axisBackendResolver,
            CXFBackendResolver cxfBackendResolver,
            GlueBackEndResolver glueBackEndResolver,
            JAXWSRIBackEndResolver jaxwsriBackEndResolver,
            Oc4JWSBackendResolver oc4JWSBackendResolver,
            SpringWebServiceBackendResolver springWebServiceBackendResolver,
            WASJAXRPCBackendResolver wasjaxrpcBackendResolver,
            WLSJAXRPCBackendResolver wlsjaxrpcBackendResolver,
            XFireBackendResolver xFireBackendResolver,
            GrpcBackendResolver grpcBackendResolver) {
        this.axis2BackendResolver = axis2BackendResolver;
        this.axisBackendResolver = axisBackendResolver;
        this.cxfBackendResolver = cxfBackendResolver;
        this.glueBackEndResolver = glueBackEndResolver;
        this.jaxwsriBackEndResolver = jaxwsriBackEndResolver;
        this.oc4JWSBackendResolver = oc4JWSBackendResolver;
        this.springWebServiceBackendResolver = springWebServiceBackendResolver;
        this.wasjaxrpcBackendResolver = wasjaxrpcBackendResolver;
        this.wlsjaxrpcBackendResolver = wlsjaxrpcBackendResolver;
        this.xFireBackendResolver = xFireBackendResolver;
        this.grpcBackendResolver = grpcBackendResolver;
    }

    /**
     * isChangeFromGlobal is never examined in this method; it is only forwarded unchanged to each
     * resolver.
     */
    @Override
    protected void configureInternal(IExitPointConfiguration config, boolean isChangeFromGlobal) {
        // Initialize each discovery config with the web service identity defaults, then hand the
        // same list to every resolver.
        List<AgentBackendDiscoveryConfig> backendDiscoveryConfigs =
                new ArrayList<AgentBackendDiscoveryConfig>(config.getBackendDiscoveryConfig().size());
        // init's return value is unused, so whatever it sets stays on the config objects taken
        // from the exit point configuration. The new list holds references to those same objects,
        // not copies.
        for (AgentBackendDiscoveryConfig backendDiscoveryConfig : config.getBackendDiscoveryConfig()) {
            backendDiscoveryConfig.init(DefaultBackendDiscoveryConfigs.JAVA_WEBSERVICE_BACKEND_IDENTITY_OPTIONS,
                    AgentBackendDiscoveryConfigDefaults.WEB_SERVICE_IDENTIFICATION_PROPERTIES_MAP);
            // Order is kept, so resolvers see the configs in the order the exit point
            // configuration lists them. An empty configuration gives every resolver an empty list.
            backendDiscoveryConfigs.add(backendDiscoveryConfig);
        }
        // The same list instance goes to all eleven resolvers, so if one resolver kept it and
        // changed it, the others would see the change. Adding a resolver means adding a field, a
        // constructor parameter, a factory provider and a call in this block.
        axisBackendResolver.setDiscoveryConfig(backendDiscoveryConfigs, isChangeFromGlobal);
        axis2BackendResolver.setDiscoveryConfig(backendDiscoveryConfigs, isChangeFromGlobal);
        cxfBackendResolver.setDiscoveryConfig(backendDiscoveryConfigs, isChangeFromGlobal);
        glueBackEndResolver.setDiscoveryConfig(backendDiscoveryConfigs, isChangeFromGlobal);
        jaxwsriBackEndResolver.setDiscoveryConfig(backendDiscoveryConfigs, isChangeFromGlobal);
        oc4JWSBackendResolver.setDiscoveryConfig(backendDiscoveryConfigs, isChangeFromGlobal);
        springWebServiceBackendResolver.setDiscoveryConfig(backendDiscoveryConfigs, isChangeFromGlobal);
        wasjaxrpcBackendResolver.setDiscoveryConfig(backendDiscoveryConfigs, isChangeFromGlobal);
        wlsjaxrpcBackendResolver.setDiscoveryConfig(backendDiscoveryConfigs, isChangeFromGlobal);
        xFireBackendResolver.setDiscoveryConfig(backendDiscoveryConfigs, isChangeFromGlobal);
        grpcBackendResolver.setDiscoveryConfig(backendDiscoveryConfigs, isChangeFromGlobal);
    }

    @Override
    protected String getName() {
        // Fixed identifier handed to the base class; it is spelled the same as the simple class
        // name.
        return "WebServiceExitPointDelegate";
    }
}
