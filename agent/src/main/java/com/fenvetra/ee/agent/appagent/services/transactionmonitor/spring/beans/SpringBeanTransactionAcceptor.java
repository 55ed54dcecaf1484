/*
 * Provides the Spring bean details that the shared ATransactionAcceptor logic needs: the business
 * transaction type, the entry point type string, the rule matcher, how to detect a continuing
 * transaction, and how to name a new one. A transaction counts as continuing when
 * RMICorelationHolder carries a header. Naming prefers the scheme parsed from the injected
 * SpringMVCNamingConfiguration and falls back to the scheme in the discovery config.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.beans;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointRuleMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.OtelParams;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.INamingScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IConfigHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.RMICorelationHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.beans.config.naming.SpringBeanNamingSchemeParser;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.mvc.SpringMVCNamingConfiguration;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MatchPointDiscoveryConfig;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SpringBeanTransactionAcceptor extends ATransactionAcceptor {

    private final static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.SpringBeanTransactionAcceptor");
    /**
     * One matcher serves every call; it keeps its per-call state in a local flag, so sharing it is
     * consistent with its shown code.
     */
    private IMatchPointRuleMatcher springBeanMatcher = new SpringBeanMatcher();

    private final SpringMVCNamingConfiguration springMVCNewNamingConfiguration;
    /**
     * The parser runs on every naming call, so changes to the configured naming scheme string
     * apply to the next transaction without rebuilding this object.
     */
    private final SpringBeanNamingSchemeParser parser = new SpringBeanNamingSchemeParser();

    @Inject
    public SpringBeanTransactionAcceptor(ATEPConstructorArgs args, SpringMVCNamingConfiguration configuration) {
        // Only the transaction monitor from the constructor arguments goes to the base class; the
        // naming configuration is kept here for getNameFromConfiguredNamingScheme.
        super(args.getTransactionMonitor());
        springMVCNewNamingConfiguration = configuration;
    }

    @Override
    protected BusinessTransactionType getBusinessTransactionType() {
        return BusinessTransactionType.SPRING_BEAN;
    }

    @Override
    protected String getTransactionEntryPointType() {
        return "SPRING_BEAN";
    }

    @Override
    protected IMatchPointRuleMatcher getEntryPointRuleMatcher() {
        return springBeanMatcher;
    }

    @Override
    protected boolean checkForContinuingTransaction(IMatchPointPayload payload, IBTContext btContext, OtelParams otelParams) {
        if (logger.isTraceEnabled()) {
            logger.trace("Checking for continuing Spring bean call txn");
        }

        RMICorelationHolder rmiCorelationHolder = RMICorelationHolder.getRMICorelationHolder();

        // A non-null header means an upstream caller sent correlation data, so this call continues
        // that transaction instead of starting a new one.
        String transactionHeader = rmiCorelationHolder.getHeader();

        // Check RMICorrelationHolder header
        if (transactionHeader != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Spring RMI txn header read [" + transactionHeader + "]");
            }
            // Continuing
            return processContinuingTransaction(transactionHeader, null);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("No Spring RMI correlation header found ");
        }

        // Returning false tells the base class that no continuing transaction was found.
        return false;
    }

    @Override
    protected String getNameFromConfiguredNamingScheme(IMatchPointPayload matchPointPayload, IConfigHolder configHolder) {
        INamingScheme namingScheme = parser.parseNamingScheme(springMVCNewNamingConfiguration.getNamingScheme());
        // The discovery config is read before either scheme is tried. Both branches take their
        // naming properties from it, so it must be non-null whenever either scheme exists.
        MatchPointDiscoveryConfig matchPointDiscoveryConfig = configHolder.getTransactionConfig().getDiscoveryConfig();
        if (namingScheme != null) {
            return namingScheme.getName(matchPointPayload, matchPointDiscoveryConfig.getNamingSchemeProperties());
        } else {
            // The fallback casts the discovery config's naming scheme to INamingScheme.
            namingScheme = (INamingScheme) matchPointDiscoveryConfig.getNamingScheme();
            if ( namingScheme != null) {
                return namingScheme.getName(matchPointPayload, matchPointDiscoveryConfig.getNamingSchemeProperties());
            }
        }

        // Null means neither source gave a naming scheme.
        return null;
    }
}
