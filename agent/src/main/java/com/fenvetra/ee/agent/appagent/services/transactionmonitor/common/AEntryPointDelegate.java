/*
 * Keeps one entry point's business-transaction settings and decides whether transaction detection
 * for it is on or off. configure and reconfigure turn an XML or prebuilt configuration into a
 * TransactionMatchPointConfig. On the first usable configuration they have the subclass create the
 * transaction acceptor, then store the config and recompute detection. Service endpoint lists go
 * separately into one ServiceEndPointConfiguration created at construction. Subclasses supply the
 * tag name, parsers, acceptor, init, _start and stop, and start passes them the current configs
 * before marking the delegate started.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.appdynamics.org.w3c.dom.Element;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotServiceBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.EntryPointConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.EntryPointConfigurationType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.IEntryPointConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml.EntryPointConfigParser;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml.INamingSchemeParser;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml.XMLEntryPointConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.instrumentation.DynamicRulesManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IConfigHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndPointConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.exception.ConfigurationException;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointDefinition;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointMatchConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.transactiondefinition.config.xml.IMatchPointRuleParser;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicBooleanImpl;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicReferenceImpl;
import com.fenvetra.ee.util.spi.IAgentAtomicBoolean;
import com.fenvetra.ee.util.spi.IAgentAtomicReference;
import com.fenvetra.ee.util.xml.XMLParseUtility;
import com.fenvetra.ee.util.xml.XMLWriter;

import java.util.List;

public abstract class AEntryPointDelegate implements IEntryPointDelegate, IConfigHolder {

    /**
     * Carries the trace dump of incoming XML configuration and the debug messages explaining
     * detection decisions.
     */
    private static final IADLogger logger =
            ADLoggerFactory.getLogger("com.fenvetra.AEntryPointDelegate");

    /**
     * The delegate that handles the BT acceptance for this entry point. If this
     * does not exist, this should be null. See
     * {@link #configure(IEntryPointConfiguration)}
     */
    protected final IAgentAtomicReference<ATransactionAcceptor> txAcceptor = new AgentAtomicReferenceImpl<ATransactionAcceptor>();

    /**
     * Configuration entry point configuration
     */
    protected final IAgentAtomicReference<TransactionMatchPointConfig> transactionMatchPointConfig = new AgentAtomicReferenceImpl<TransactionMatchPointConfig>();

    /**
     * For Service EndPoint instrumentation as opposed to BT instrumentation.
     */
    protected final IAgentAtomicReference<ServiceEndPointConfiguration> serviceEndPointConfiguration = new AgentAtomicReferenceImpl<ServiceEndPointConfiguration>();

    /**
     * Detection switch: configureDetection enables or disables it and then calls valueChanged, and
     * isTransactionDetectionDisabled reads from it.
     */
    protected final EntryPointDetectionObservable entryPointDetection = new EntryPointDetectionObservable();

    /**
     * Holds the last result of isTransactionMatchPointDisabledAndNoLocalRules, recomputed on each
     * configureDetection and returned by disableEntryType.
     */
    protected final IAgentAtomicBoolean disableEntryTypeValue = new AgentAtomicBooleanImpl();

    /**
     * Set to true only by start, after _start returns; if _start throws it stays false.
     */
    protected boolean started = false;

    public AEntryPointDelegate() {
        // This reference is not replaced anywhere else in this class, so every configure and
        // reconfigure service endpoint method updates this one object in place.
        serviceEndPointConfiguration.set(new ServiceEndPointConfiguration());
    }

    /**
     * Takes the same path as configure: an existing acceptor is kept, and a configuration that
     * yields no match point config leaves the previous settings in place.
     */
    public void reconfigure(IEntryPointConfiguration configuration) throws ConfigurationException {
        configure(configuration);
    }

    public ITransactionAcceptor getTransactionAcceptor() {
        // Null until an acceptor has been stored, which configure arranges through
        // initTransactionAcceptor on the first usable configuration.
        return (ITransactionAcceptor) txAcceptor.get();
    }

    public TransactionMatchPointConfig getTransactionConfig() {
        return (TransactionMatchPointConfig) transactionMatchPointConfig.get();
    }

    /**
     * By default this does nothing with transient BT config changes or session ends; subclasses
     * that need them override these hooks.
     */
    public void onTransientBTConfigChange(TransactionMatchPointConfig txConfig) {
    }

    public void onTransientBTSessionEnd() {
    }

    /**
     * For Service End point instrumentation instead of BT instrumentation.
     *
     * @return returns the ServiceEndPointConfiguration for this agent entry
     *         point.
     */
    public ServiceEndPointConfiguration getServiceEndPointConfig() {
        return (ServiceEndPointConfiguration) serviceEndPointConfiguration.get();
    }

    public void configure(IEntryPointConfiguration configuration) {
        TransactionMatchPointConfig _transactionMatchPointConfig = createTransactionMatchPointConfig(configuration);

        // A null result, from a configuration type other than XML or none, is ignored: the
        // acceptor, the stored config and the detection state all stay as they were.
        if (null != _transactionMatchPointConfig) {


            // The transaction acceptor is created once, on the first valid configuration.
            if (txAcceptor.get() == null) {
                initTransactionAcceptor();
            }


            // The acceptor is created before the config is stored and detection is recomputed,
            // because the detection helpers read the acceptor's entry-point type for their debug
            // messages.
            transactionMatchPointConfig.set(_transactionMatchPointConfig);
            // Must follow the set above, since every detection helper reads the stored config, not
            // the local variable.
            configureDetection();
        }
    }

    /**
     * Service endpoint auto discovery is applicable by default.
     *
     * @return true
     */
    public boolean isServiceEndpointAutoDiscoveryApplicable() {
        // Subclasses may override this to opt out; nothing in this class reads the value.
        return true;
    }

    public void configureServiceEndpointMatchConfig(List<ServiceEndpointMatchConfig> serviceEndpointMatchConfigs) {

        // A null list is ignored and the previously stored match configs stay; an empty list is
        // stored as given.
        if (serviceEndpointMatchConfigs == null)
            return;
        ServiceEndPointConfiguration serviceEndPointConfig = (ServiceEndPointConfiguration) serviceEndPointConfiguration.get();

        serviceEndPointConfig.setServiceEndpointMatchConfigs(serviceEndpointMatchConfigs);

    }

    public void reconfigureServiceEndpointMatchConfig(List<ServiceEndpointMatchConfig> serviceEndpointMatchConfigs) {
        configureServiceEndpointMatchConfig(serviceEndpointMatchConfigs);
    }

    public void configureServiceEndPoints(List<ServiceEndpointDefinition> serviceEndpointDefinitions) {
        // Null leaves the stored definitions unchanged; any other list replaces them on the shared
        // service endpoint configuration.
        if (serviceEndpointDefinitions == null)
            return;
        ServiceEndPointConfiguration serviceEndPointConfig = (ServiceEndPointConfiguration) serviceEndPointConfiguration.get();

        serviceEndPointConfig.setServiceEndpointDefinitions(serviceEndpointDefinitions);
    }

    /**
     * Set the exclude rules
     *
     * @param excludedServicedEndpoints
     */
    public void configureExcludedServiceEndpoints(List<ServiceEndpointDefinition> excludedServicedEndpoints) {
        if (excludedServicedEndpoints == null)
            return;
        // The check runs only with debug logging on and only logs; a definition without the
        // exclude flag is still stored with the rest of the list.
        if (logger.isDebugEnabled()) {
            for (ServiceEndpointDefinition def : excludedServicedEndpoints) {
                if (!def.getMatchPointRule().isExcluded()) {
                    logger.debug("ERROR: For configureExcludedServiceEndpoints(), ServiceEndpointDefinition should only be exclude rules.");
                }
            }
        }

        ServiceEndPointConfiguration serviceEndPointConfig = (ServiceEndPointConfiguration) serviceEndPointConfiguration.get();

        serviceEndPointConfig.setServiceEndpointExcludeDefinitions(excludedServicedEndpoints);
    }

    public void reconfigureExcludedServiceEndPoints(List<ServiceEndpointDefinition> serviceEndpointDefinitions) {
        configureExcludedServiceEndpoints(serviceEndpointDefinitions);
    }

    public void reconfigureServiceEndPoints(List<ServiceEndpointDefinition> serviceEndpointDefinitions) {
        configureServiceEndPoints(serviceEndpointDefinitions);
    }

    /**
     * Name of the child element picked out of the XML root for this entry point; also printed in
     * trace output.
     */
    protected abstract String getEntryPointTagName();

    /**
     * This parser and the naming scheme parser are passed to EntryPointConfigParser whenever an
     * XML configuration is parsed.
     */
    protected abstract IMatchPointRuleParser getMatchRuleParser();

    public abstract INamingSchemeParser getNamingSchemeParser();

    /**
     * Called from configure while txAcceptor is still null. When auto discovery is off, the
     * detection helpers build log messages from txAcceptor's entry-point type, so the acceptor
     * should be stored in txAcceptor by the time this returns.
     */
    protected abstract void initTransactionAcceptor();

    private TransactionMatchPointConfig createTransactionMatchPointConfig(IEntryPointConfiguration configuration) {
        // XML configurations are parsed here; a configuration without a type
        // is an EntryPointConfiguration and only needs a cast.

        TransactionMatchPointConfig _transactionMatchPointConfig = null;
        if (configuration.getType() == EntryPointConfigurationType.XML) {
            Element docElement = ((XMLEntryPointConfiguration) configuration).getRootElement();
            if (logger.isTraceEnabled()) {
                logger.trace("Configuration for [" + getEntryPointTagName() + "]"
                        + XMLWriter.safeGetStringRepresentationForElement(docElement));
            }

            // extract the specific tag
            Element rootEntryPointElement = XMLParseUtility.getFirstDirectChildUnderWithName(docElement,
                    getEntryPointTagName());

            // Only the first direct child with the tag name is parsed; any other children of the
            // root are ignored here.
            _transactionMatchPointConfig = new EntryPointConfigParser(rootEntryPointElement, getMatchRuleParser(),
                    getNamingSchemeParser()).parseMatchPointConfig();

        } else if (configuration.getType() == null) {
            _transactionMatchPointConfig =
                    ((EntryPointConfiguration) configuration).getTransactionMatchPointConfig();
        }
        // Any other non-null type leaves the result null, which configure treats as nothing to
        // apply.
        return _transactionMatchPointConfig;
    }


    protected void configureDetection() {
        // Assumes transactionMatchPointConfig is already non-null, as configure ensures before
        // calling; the helpers below dereference it without a check.
        disableEntryTypeValue.set(isTransactionMatchPointDisabledAndNoLocalRules());


        // Disable if the entry type is disabled, or if auto discovery is off and no custom rules exist
        if (disableEntryTypeValue.get() == true || (isAutoDiscoveryOff() && noCustomRulesDefined())) {
            // Example: config enabled, discovery config null, no custom definitions gives a
            // disableEntryTypeValue of false, but auto discovery counts as off and no custom rules
            // exist, so detection is disabled. With discovery enabled, noCustomRulesDefined is not
            // evaluated and detection is enabled.
            entryPointDetection.disable();
        } else {
            entryPointDetection.enable();
        }

        // Runs after either branch, so valueChanged follows every recomputation, including ones
        // that leave the state unchanged.
        entryPointDetection.valueChanged();
    }

    /**
     * @return true if the match point config is disabled and no rules local to
     *         the agent are defined.
     */
    private boolean isTransactionMatchPointDisabledAndNoLocalRules() {
        // Example: a disabled config that has one custom definition local to the agent returns
        // false, so the entry type is not marked disabled because of that local rule.
        if ((!((TransactionMatchPointConfig) transactionMatchPointConfig.get()).isEnabled())) {
            if (noLocalRulesDefined()) {
                return true;
            }


        }

        return false;
    }

    private boolean isAutoDiscoveryOff() {

        // A missing discovery config counts the same as a disabled one. The debug message string
        // is built on every call, whatever the log level, so the acceptor must already be set.
        if (null == ((TransactionMatchPointConfig) transactionMatchPointConfig.get()).getDiscoveryConfig() ||
                !((TransactionMatchPointConfig) transactionMatchPointConfig.get()).getDiscoveryConfig().isEnabled()) {
            logger.debug("Auto discovery off for" + ((ATransactionAcceptor) txAcceptor.get()).getTransactionEntryPointType());
            return true;
        }
        return false;
    }

    private boolean noCustomRulesDefined() {
        // A null definitions collection and an empty list both count as no custom rules; the null
        // check comes first, so the list is fetched only when definitions exist.
        if (null == ((TransactionMatchPointConfig) transactionMatchPointConfig.get()).getCustomDefinitions() ||
                ((TransactionMatchPointConfig) transactionMatchPointConfig.get()).getCustomMatchPointDefinitionsAsArrayList().size() == 0) {
            logger.debug("No custom rules defined for" + ((ATransactionAcceptor) txAcceptor.get()).getTransactionEntryPointType());
            return true;
        }
        return false;
    }

    private boolean noLocalRulesDefined() {
        // Unlike the helpers above, this one tolerates a null config and then reports that no
        // local rules exist.
        TransactionMatchPointConfig config = (TransactionMatchPointConfig) transactionMatchPointConfig.get();
        if (config != null) {
            for (CustomMatchPointDefinition cmpd : config.getCustomMatchPointDefinitionsAsArrayList()) {
                if (cmpd.isLocalToAgent()) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean isTransactionDetectionDisabled() {
        return entryPointDetection.isDetectionDisabled();
    }

    public boolean disableEntryType() {
        // Reflects the last configureDetection run; nothing is recomputed here.
        return disableEntryTypeValue.get();
    }

    public abstract void init(IServiceConfig serviceConfig, IConfigManager configManager);

    /**
     * Starts the service
     *
     * @param dynamicRulesManager
     * @param bciEngine
     */
    public final void start(DynamicRulesManager dynamicRulesManager, IBCIEngineService bciEngine, ITransactionSnapshotServiceBase snapshotService) {
        // The match point config passed is the one stored now, and a later configure stores a new
        // object in its place. The service endpoint configuration is the same object that the
        // service endpoint methods keep updating.
        _start(dynamicRulesManager, bciEngine, snapshotService, getTransactionConfig(), getServiceEndPointConfig());
        started = true;
    }

    protected abstract void _start(DynamicRulesManager dynamicRulesManager, IBCIEngineService bciEngine, ITransactionSnapshotServiceBase snapshotService, TransactionMatchPointConfig transactionMatchPointConfig, ServiceEndPointConfiguration serviceEndPointConfig);

    public abstract void stop();

    /**
     * Standalone timing check: sets an atomic boolean, reads the clock, calls get once and prints
     * the elapsed nanoseconds.
     */
    public static void main(String[] args) {
        AgentAtomicBooleanImpl bool = new AgentAtomicBooleanImpl();
        bool.set(false);


        long begin = ClockUtils.getNanoTime();
        bool.get();

        System.out.println(ClockUtils.getNanoTime() - begin + "");
    }

    public final boolean isStarted() {
        return started;
    }
}
