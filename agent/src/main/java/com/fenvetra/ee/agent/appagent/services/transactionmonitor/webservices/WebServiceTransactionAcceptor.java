/*
 * Accepts web service entry points as business transactions for the shared acceptor base class,
 * supplying the WEB_SERVICE type, a WebServiceMatcher for entry point rules, and a naming hook.
 * When a WebServiceNamingConfiguration is present and holds properties, transaction names come
 * from a ServiceUrlNamingScheme driven by those properties. Otherwise naming falls back to the
 * base class behaviour.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.google.common.annotations.VisibleForTesting;
import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointRuleMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IConfigHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.IServiceEndpointDetector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.config.naming.ServiceUrlNamingScheme;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;

import java.util.Map;

/**
 *
 * Implements web services transactions
 */
public class WebServiceTransactionAcceptor extends
		ATransactionAcceptor{

    private final ServiceUrlNamingScheme urlNamingScheme;
    private final WebServiceNamingConfiguration namingConfig;

    /**
     * One matcher per acceptor. The matcher keeps no fields, since each match builds its own flag,
     * so it can serve repeated calls.
     */
    private IMatchPointRuleMatcher webServiceMatcher = new WebServiceMatcher();


    public WebServiceTransactionAcceptor(ITransactionMonitor transactionMonitor) {
        // Without a naming configuration, getNameFromConfiguredNamingScheme always falls back to
        // the base class naming.
        this(transactionMonitor, (WebServiceNamingConfiguration)null);
    }

	public WebServiceTransactionAcceptor(ITransactionMonitor transactionMonitor, WebServiceNamingConfiguration namingConfig) {
		super(transactionMonitor);
        urlNamingScheme = new ServiceUrlNamingScheme();
        this.namingConfig = namingConfig;
	}

    /**
     * Passes the agent properties, service endpoint detector and scheduler manager straight to the
     * base class constructor. The naming scheme and naming configuration are set up as in the
     * other constructors.
     */
    @VisibleForTesting
    public WebServiceTransactionAcceptor(ITransactionMonitor transactionMonitor,
                                         WebServiceNamingConfiguration namingConfig,
                                         AgentProperties agentProperties,
                                         IServiceEndpointDetector sepDelegate,
                                         IAgentSchedulerManager agentSchedulerManager) {
        super(transactionMonitor, agentProperties, sepDelegate, agentSchedulerManager);
        urlNamingScheme = new ServiceUrlNamingScheme();
        this.namingConfig = namingConfig;
    }

    @Override
    protected BusinessTransactionType getBusinessTransactionType() {
		return BusinessTransactionType.WEB_SERVICE;
	}

    @Override
    protected String getTransactionEntryPointType() {
        // String form of the entry point type, spelled the same as the WEB_SERVICE business
        // transaction type returned above.
        return "WEB_SERVICE";
    }

    @Override
    protected IMatchPointRuleMatcher getEntryPointRuleMatcher() {
        return webServiceMatcher;
    }

    @Override
    protected String getNameFromConfiguredNamingScheme(IMatchPointPayload matchPointPayload, IConfigHolder configHolder) {
        if (namingConfig != null) {
            // Properties are read on every call, so a naming change applies to the next name
            // without rebuilding the acceptor.
            Map<String, String> namingProperties = namingConfig.getProperties();

            // A null or empty map falls through to the base class naming below.
            if (namingProperties != null && namingProperties.size() > 0) {
                return urlNamingScheme.getName(matchPointPayload, namingProperties);
            }
        }

        return super.getNameFromConfiguredNamingScheme(matchPointPayload, configHolder);
     }


}
