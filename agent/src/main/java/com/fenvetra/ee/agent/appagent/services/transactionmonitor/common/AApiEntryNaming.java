/*
 * Resolves a business transaction name and a service endpoint for an entry-point payload.
 * getBTName first matches custom definitions through TransactionResolver, optionally applying
 * global discovery excludes before that step. It then falls back to discovery through the
 * configured naming scheme, and an empty string means no name. getServiceEndpoint tries exclude
 * rules, then custom match rules, then auto-discovery over each match config, and returns the
 * first non-null endpoint. Subclasses supply the entry point type and the rule matcher used for
 * custom rules and excludes. The only held state is the transaction monitor given at construction.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.config.BTNameUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.INamingScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml.INamingSchemeParser;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IConfigHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndPointConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpoint;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointDefinitionResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointExcludeRuleResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointType;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointMatchConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.DiscoveryNamingConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ExcludeRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MatchPointDiscoveryConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.HashMap;
import java.util.Map;

public abstract class AApiEntryNaming {
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.AApiEntryNaming");
    private final ITransactionMonitor txMonitor;

    public AApiEntryNaming(ITransactionMonitor txMonitor) {
        this.txMonitor = txMonitor;
    }

    /**
     * Every no-name outcome becomes "" rather than null: a null payload, a null resolution (which
     * includes an early global exclusion), or a null or empty name from the custom or discovery
     * path. The transformation id passed to custom matching is always 0 here.
     */
    public String getBTName(IMatchPointPayload matchPointPayload, IEntryPointDelegate entryPointDelegate) {
        logger.debugParams("Trying to get a BT name for type [{}] in [{}]", new Object[]{getTransactionEntryPointType(), matchPointPayload});
        if (matchPointPayload == null) {
            return "";
        }

        /**
         * First, find matching custom definitions. But first check the early exclude case if needed.
         */
        ResolvedTransaction resolvedTransaction = this.resolveTransactionFromCustomMatch(matchPointPayload, 0, this.txMonitor, entryPointDelegate, TransactionMonitoringService.checkBTexcludeRulesEarly());

        if (resolvedTransaction == null) {
            return ""; // Global exclusion case. Getting out from here.
        }
        /**
         * If there a transaction that matches custom definitions or discovery is needed, then coming here. Else returning empty string as name.
         */
        String matchingBTName = getMatchedNamesOrDiscoverTransaction(resolvedTransaction, matchPointPayload, entryPointDelegate);

        if (StringOperations.isEmpty(matchingBTName)) {
            return ""; // No name was found. Getting out from here.
        }
        return matchingBTName;
    }


    /**
     * Returns null when the payload is null, or when the delegate's SEP configuration is absent or
     * disabled. Otherwise the first non-null result of the three lookups wins, so an exclude match
     * takes precedence over custom and discovered endpoints.
     */
    public ServiceEndpoint getServiceEndpoint(IMatchPointPayload matchPointPayload, IEntryPointDelegate entryPointDelegate) {
        logger.debugParams("Trying to get SEP name for {}", new Object[]{matchPointPayload});
        if (matchPointPayload == null) {
            return null;
        }
        /**
         * first getting service End point config object from entry point.
         */
        ServiceEndPointConfiguration sepConfiguration = entryPointDelegate.getServiceEndPointConfig();
        if (null != sepConfiguration && sepConfiguration.isEnabled()) {
            /*
            First match with global exclude
             */
            ServiceEndpoint sep = findExcludedServiceEndpoint(sepConfiguration, matchPointPayload, getEntryPointRuleMatcher(), entryPointDelegate);
            if (sep != null) {
                return sep;
            }

            /*
            second match with custom match points.
             */
            sep = findCustomMatchServiceEndpoint(sepConfiguration, matchPointPayload, getEntryPointRuleMatcher(), entryPointDelegate);
            if (sep != null) {
                return sep;
            }
            sep = findAutoDiscoveryServiceEndpoint(sepConfiguration, matchPointPayload, entryPointDelegate);
            return sep;
        }
        return null;
    }

    public ServiceEndpoint findExcludedServiceEndpoint(ServiceEndPointConfiguration sepConfiguration,
                                                       IMatchPointPayload matchPointPayload, IMatchPointRuleMatcher ruleMatcher, IEntryPointDelegate entryPointDelegate) {
        // A new resolver is created on each call, so no resolver state is kept between requests in
        // this class.
        ServiceEndpointExcludeRuleResolver serviceEndpointExcludeRuleResolver = new ServiceEndpointExcludeRuleResolver();
        int simplyResolveWithRuleName = -1;
        return serviceEndpointExcludeRuleResolver.resolveServiceEndpoint(sepConfiguration, matchPointPayload, ruleMatcher, entryPointDelegate, null, this.txMonitor, simplyResolveWithRuleName);
    }

    public ServiceEndpoint findCustomMatchServiceEndpoint(ServiceEndPointConfiguration sepConfiguration,
                                                          IMatchPointPayload matchPointPayload, IMatchPointRuleMatcher ruleMatcher, IEntryPointDelegate entryPointDelegate) {
        ServiceEndpointDefinitionResolver serviceEndpointDefinitionResolver = new ServiceEndpointDefinitionResolver();
        int simplyResolveWithRuleName = -1;
        return serviceEndpointDefinitionResolver.resolveServiceEndpoint(sepConfiguration, matchPointPayload, ruleMatcher, entryPointDelegate, null, this.txMonitor, simplyResolveWithRuleName);
    }

    /**
     * Configs are tried in the order the SEP configuration returns them. The first config that
     * yields a non-empty name wins, so earlier configs shadow later ones for the same payload.
     */
    public ServiceEndpoint findAutoDiscoveryServiceEndpoint(ServiceEndPointConfiguration sepConfiguration, IMatchPointPayload matchPointPayload, IEntryPointDelegate entryPointDelegate) {
        if (!entryPointDelegate.isServiceEndpointAutoDiscoveryApplicable()) {
            return null;
        }

        for (ServiceEndpointMatchConfig config : sepConfiguration.getServiceEndpointMatchConfigs()) {
            ServiceEndpoint sep = getDiscoveredSEP(config, matchPointPayload, entryPointDelegate);
            if (sep != null) {
                return sep;
            }
        }
        return null;
    }

    /**
     * Disabled configs and null or empty discovered names produce null, which lets the caller move
     * on to the next config.
     */
    private ServiceEndpoint getDiscoveredSEP(ServiceEndpointMatchConfig config, IMatchPointPayload matchPointPayload, IEntryPointDelegate entryPointDelegate) {
        if (!config.isEnabled()) {
            return null;
        }
        String discoveredName = getNameFromConfiguredNamingScheme(matchPointPayload, config.getDiscoveryConfig(), entryPointDelegate);
        logger.debugParams("Adding SEP discovered name - {}", new Object[]{discoveredName});
        if (StringOperations.isEmpty(discoveredName)) {
            return null;
        }
        // Names are capped at 100 characters. For example, a 130-character discovered name keeps
        // only characters 0 to 99.
        if (discoveredName.length() > 100) {
            discoveredName = discoveredName.substring(0, 100);
        }
        String sepEntryPointType = config.getEntryPointTypeString();
        ServiceEndpointType sepType = EnumHelper.getEnum(ServiceEndpointType.class, sepEntryPointType);

        return new ServiceEndpoint(discoveredName, sepType);
    }


    /**
     * Used here only in debug and trace log messages.
     */
    protected abstract String getTransactionEntryPointType();

    /**
     * Returns the rule matcher used to match payloads of this entry point type.
     */
    protected abstract IMatchPointRuleMatcher getEntryPointRuleMatcher();

    /**
     * Returns null directly when early exclusion is requested and a global discovery exclude
     * matches. Otherwise the result is whatever TransactionResolver returns for the custom match
     * definitions and the subclass rule matcher, with the transaction marked as neither transient
     * nor a service endpoint.
     */
    protected ResolvedTransaction resolveTransactionFromCustomMatch(IMatchPointPayload matchPointPayload, int transformationId, ITransactionMonitor transactionMonitor, IConfigHolder entryPointDelegate, boolean earlyExcludeFromCustom) {
        if ((earlyExcludeFromCustom) && (isExcludedFromDiscovery(matchPointPayload, entryPointDelegate.getTransactionConfig()))) {
            return null;
        }
        boolean isTransient = false;
        boolean isServiceEndpoint = false;
        return TransactionResolver.resolveTransaction(entryPointDelegate.getTransactionConfig().getCustomMatchPointDefinitionsAsArrayList(), matchPointPayload, getEntryPointRuleMatcher(), transformationId, transactionMonitor, isTransient, isServiceEndpoint);
    }

    /**
     * Returns the name from the matched custom rules, or a discovered name if no custom rule matched.
     */
    private String getMatchedNamesOrDiscoverTransaction(ResolvedTransaction resolvedTransaction, IMatchPointPayload matchPointPayload, IConfigHolder entryPointDelegate) {
        // A null list of matching custom rules means no custom definition matched, so discovery
        // runs. A non-null list, even an empty one, goes to getMatchedNames instead.
        String matchingBTName;
        if (resolvedTransaction.getMatchingCustomRules() == null) {
            matchingBTName = discoverTransaction(matchPointPayload, entryPointDelegate);
        } else {
            matchingBTName = getMatchedNames(resolvedTransaction);
        }
        return matchingBTName;
    }

    private String discoverTransaction(IMatchPointPayload matchPointPayload, IConfigHolder entryPointDelegate) {
        ICurrentRequestContext crc = this.txMonitor.getCurrentRequestContext();

        // While the current request context is set up for identification, discovery is skipped and
        // null is returned, which getBTName turns into "".
        if ((crc != null) && (crc.isSetupForIdentification())) {
            return null;
        }
        if (!isDiscoveryEnabled(entryPointDelegate)) {
            if (logger.isTraceEnabled()) {
                logger.trace(getTransactionEntryPointType() + ": Only Custom Transactions are being monitored");
            }
            return null;
        }
        logger.trace("No Custom Transaction resolved, Getting name from enabled Global Naming Scheme");

        // The same early flag is passed on, so the exclude check runs in discoverTransactionName
        // only when it was not already done before custom matching.
        return discoverTransactionName(matchPointPayload, entryPointDelegate, TransactionMonitoringService.checkBTexcludeRulesEarly());
    }

    /**
     * The first custom definition with a non-null name wins. If there is none, the first non-null
     * entry of the matching names is used, and otherwise the result is null. For example, rules [A
     * with null name, B named "checkout"] give "checkout".
     */
    private String getMatchedNames(ResolvedTransaction resolvedTransaction) {
        String matchingBTName = null;
        for (CustomMatchPointDefinition def : resolvedTransaction.getMatchingCustomRules()) {
            logger.debugParams(" Matched Custom Transaction Name [{}]", new Object[]{def.getBusinessTransactionName()});
            if (def.getBusinessTransactionName() != null) {
                matchingBTName = def.getBusinessTransactionName();
                return matchingBTName;
            }
        }

        if (resolvedTransaction.getMatchingNames() == null) {
            return null;
        }
        for (String defName : resolvedTransaction.getMatchingNames()) {
            logger.debugParams(" Matched Custom Transaction Name [{}]", new Object[]{defName});
            if (defName != null) {
                matchingBTName = defName;
                return matchingBTName;
            }
        }


        return matchingBTName;
    }

    protected String discoverTransactionName(IMatchPointPayload matchPointPayload, IConfigHolder configHolder, boolean earlyExcludeFromCustom) {
        // Excludes are checked here only on the late path, so with either flag value a discovered
        // name is checked against excludes exactly once.
        if ((!earlyExcludeFromCustom) && (isExcludedFromDiscovery(matchPointPayload, configHolder.getTransactionConfig()))) {
            return null;
        }

        if (isDiscoveryEnabled(configHolder)) {
            String discoveredName = getNameFromConfiguredNamingScheme(matchPointPayload, configHolder);

            // The discovered name is passed through BTNameUtils.trimBusinessTransactionName before
            // being returned.
            return BTNameUtils.trimBusinessTransactionName(discoveredName);
        }
        return null;
    }

    protected boolean isDiscoveryEnabled(IConfigHolder configHolder) {
        // The transaction config and its discovery config are dereferenced without null checks, so
        // callers depend on both being present.
        return configHolder.getTransactionConfig().getDiscoveryConfig().isEnabled();
    }

    /**
     * Uses the naming scheme object already held in the discovery config, cast to INamingScheme,
     * together with that config's stored properties. Returns null when no scheme is set.
     */
    protected String getNameFromConfiguredNamingScheme(IMatchPointPayload matchPointPayload, IConfigHolder configHolder) {
        MatchPointDiscoveryConfig matchPointDiscoveryConfig = configHolder.getTransactionConfig().getDiscoveryConfig();

        INamingScheme namingScheme = (INamingScheme) matchPointDiscoveryConfig.getNamingScheme();

        if (namingScheme != null) {
            return namingScheme.getName(matchPointPayload, matchPointDiscoveryConfig.getNamingSchemeProperties());
        }
        return null;
    }

    /**
     * This must be called only by SEP resolution.
     */
    public String getNameFromConfiguredNamingScheme(IMatchPointPayload matchPointPayload, DiscoveryNamingConfig discoveryConfig, IEntryPointDelegate entryPointDelegate) {
        INamingSchemeParser namingSchemeParser = entryPointDelegate.getNamingSchemeParser();
        INamingScheme namingScheme = namingSchemeParser.parseNamingScheme(discoveryConfig.getNamingSchemeType());

        Map<String, String> namingSchemeProperties = null;
        if (namingScheme != null) {
            if (discoveryConfig.getProperties() != null) {
                namingSchemeProperties = NameValuePair.convertNameValuePairsToMap(discoveryConfig.getProperties());
            }
            if (namingSchemeProperties == null) {
                namingSchemeProperties = new HashMap<>();
            }

            return namingScheme.getName(matchPointPayload, namingSchemeProperties);
        }
        return null;
    }

    /**
     * A null exclude list means nothing is excluded. Rules are checked in order, and the first
     * match returns true after logging the rule name.
     */
    protected boolean isExcludedFromDiscovery(IMatchPointPayload matchPointPayload, TransactionMatchPointConfig matchPointConfig) {
        if (matchPointConfig.getDiscoveryConfig().getExcludes() == null) {
            return false;
        }
        for (ExcludeRule exclude : matchPointConfig.getDiscoveryConfig().getExcludes()) {
            if (TransactionMatchTypeHelper.matchRule(getEntryPointRuleMatcher().matchPayLoad(matchPointPayload, exclude.getMatchPointRule(), exclude.getName(), true))) {
                logger.debugParams("Matched Global Exclude {}", new Object[]{exclude.getName()});
                return true;
            }
        }
        return false;
    }
}
