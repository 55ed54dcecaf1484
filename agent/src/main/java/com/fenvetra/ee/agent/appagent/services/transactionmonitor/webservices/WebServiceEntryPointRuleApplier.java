/*
 * Instruments web-service frameworks by fanning a single applyRules call out to one rule applier
 * per supported framework. start must run first: it stores the transaction and service-endpoint
 * configurations and constructs every framework applier from the shared BCI engine and, for most
 * of them, the snapshot service. The setters let the delegate swap configurations afterwards, and
 * applyRules reads them to decide whether any framework applier runs at all. The configuration
 * fields are volatile because reconfiguration callbacks replace them while applyRules reads them.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotServiceBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AEntryPointRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.instrumentation.DynamicRulesManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndPointConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis.AxisRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis2.Axis2RuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.cxf.CXFRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.glue.GlueRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.GrpcRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.RestRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxwsri.JAXWSRIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jboss.ws.JBossWSRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.oc4j.Oc4JRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring.SpringWSRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.tibco.TibcoSoapRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.weblogic.jaxrpc.WLSJAXRPCRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.websphere.jaxrpc.WASJAXRPCRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.websphere.jaxws.WASJAXWSRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.xfire.XFireRuleApplier;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WebServiceEntryPointRuleApplier extends AEntryPointRuleApplier {

    /**
     * Logs under the delegate's logger name, so messages from both classes share one category.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.WebServiceEntryPointDelegate");

    /**
     * Volatile so a config replaced by a setter is visible to the next applyRules call on any
     * thread.
     */
    private volatile TransactionMatchPointConfig transactionMatchPointConfig;

    private volatile ServiceEndPointConfiguration serviceEndPointConfig;

    /**
     * Each framework applier stays null until start runs.
     */
    private AxisRuleApplier axisApplier;
    private Axis2RuleApplier axis2Applier;
    private CXFRuleApplier cxfRuleApplier;
    private XFireRuleApplier xFireRuleApplier;
    private WLSJAXRPCRuleApplier wl92RuleApplier;
    private WASJAXWSRuleApplier was6RuleApplier;
    private WASJAXRPCRuleApplier wasJAXRPCRuleApplier;
    private JBossWSRuleApplier jbossWSRuleApplier;
    private JAXWSRIRuleApplier jaxwsRuleApplier;
    private GlueRuleApplier glueRuleApplier;
    private Oc4JRuleApplier oc4JRuleApplier;
    private SpringWSRuleApplier springWSRuleApplier;
    private RestRuleApplier jaxrsRuleApplier;
    private AxisInterfaceRuleApplier axisIntfRuleApplier;
    private TibcoSoapRuleApplier tibcoSoapRuleApplier;
    private GrpcRuleApplier grpcRuleApplier;
    /**
     * No-argument injectable constructor; all real setup waits for start.
     */
    @Inject
    public WebServiceEntryPointRuleApplier() {
    }

    /**
     * Nothing to initialise; configuration arrives through start and the setters.
     */
    @Override
    public void init(IServiceConfig serviceConfig, IConfigManager configManager) {
    }

    @Override
    public void start(DynamicRulesManager dynamicRulesManager, IBCIEngineService bciEngine, ITransactionSnapshotServiceBase snapshotService, TransactionMatchPointConfig transactionMatchPointConfig, ServiceEndPointConfiguration serviceEndPointConfiguration) {
        this.transactionMatchPointConfig = transactionMatchPointConfig;
        this.serviceEndPointConfig = serviceEndPointConfiguration;

        // These ten appliers receive the snapshot service as well as the BCI engine.
        axisApplier = new AxisRuleApplier(bciEngine, snapshotService);
        axis2Applier = new Axis2RuleApplier(bciEngine, snapshotService);
        cxfRuleApplier = new CXFRuleApplier(bciEngine, snapshotService);
        xFireRuleApplier = new XFireRuleApplier(bciEngine, snapshotService);
        wl92RuleApplier = new WLSJAXRPCRuleApplier(bciEngine, snapshotService);
        was6RuleApplier = new WASJAXWSRuleApplier(bciEngine, snapshotService);
        wasJAXRPCRuleApplier = new WASJAXRPCRuleApplier(bciEngine, snapshotService);
        jbossWSRuleApplier = new JBossWSRuleApplier(bciEngine, snapshotService);
        jaxwsRuleApplier = new JAXWSRIRuleApplier(bciEngine, snapshotService);
        glueRuleApplier = new GlueRuleApplier(bciEngine, snapshotService);
        // These five take only the BCI engine.
        oc4JRuleApplier = new Oc4JRuleApplier(bciEngine);
        springWSRuleApplier = new SpringWSRuleApplier(bciEngine);
        jaxrsRuleApplier = new RestRuleApplier(bciEngine);
        axisIntfRuleApplier = new AxisInterfaceRuleApplier(bciEngine);
        tibcoSoapRuleApplier = new TibcoSoapRuleApplier(bciEngine);
        // The gRPC applier comes from the injector rather than being constructed here, and is only
        // assigned when an injector exists.
        ServiceComponent injector = LifeCycleManager.getInjector();
        if (injector != null) {
            grpcRuleApplier = injector.grpcRuleApplier();
        }
    }

    @Override
    public void applyRules() {
        // Rules are applied if any one source is enabled. For example, with the transaction config
        // disabled but a service-endpoint config enabled, every framework applier still runs.
        // isTransientBTConfigEnabled comes from the base class.
        if (transactionMatchPointConfig.isEnabled() || isServiceEndPointConfigEnabled() || isTransientBTConfigEnabled()) {
            // Every framework applier runs in this fixed sequence, whichever frameworks the
            // application actually uses.
            this.axisApplier.applyRules();
            this.axis2Applier.applyRules();
            this.springWSRuleApplier.applyRules();
            this.cxfRuleApplier.applyRules();
            this.xFireRuleApplier.applyRules();
            this.wl92RuleApplier.applyRules();
            this.was6RuleApplier.applyRules();
            this.wasJAXRPCRuleApplier.applyRules();
            this.jbossWSRuleApplier.applyRules();
            this.jaxwsRuleApplier.applyRules();
            this.glueRuleApplier.applyRules();
            this.oc4JRuleApplier.applyRules();
            this.jaxrsRuleApplier.applyRules();
            this.axisIntfRuleApplier.applyRules();
            this.tibcoSoapRuleApplier.applyRules();
            // gRPC is triggered through apply() rather than applyRules().
            this.grpcRuleApplier.apply();
        } else {
            // With no source enabled nothing is instrumented, and only a debug message is logged.
            logger.debug("Web Service Monitoring is not Enabled");
        }
    }

    /**
     * Only stores the config; it takes effect on the next applyRules call.
     */
    public void setTransactionMatchPointConfig(TransactionMatchPointConfig transactionConfig) {
        transactionMatchPointConfig = transactionConfig;
    }

    public void setServiceEndPointConfig(ServiceEndPointConfiguration serviceEndPointConfig) {
        this.serviceEndPointConfig = serviceEndPointConfig;
    }

    private boolean isServiceEndPointConfigEnabled() {
        // A null endpoint config counts as disabled.
        return null != serviceEndPointConfig && serviceEndPointConfig.isEnabled();
    }

}
