package com.fenvetra.ee.agent.appagent.services.transactionmonitor.dotnet.asp;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.IEntryPointConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.INamingScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml.INamingSchemeParser;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.dotnet.ADotNetEntryPointDelegate;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.transactiondefinition.config.xml.IMatchPointRuleParser;
import com.fenvetra.ee.transactiondefinition.config.xml.dotnet.asp.ASPDotNetMatchRuleParser;

/**
 * ASP Entry Point delegate
 */
public class ASPDotNetEntryPointDelegate extends ADotNetEntryPointDelegate {
    /**
     * Each delegate has its own named logger, separate from the base class logger.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.ASPDotNetEntryPointDelegate");
    private ASPDotNetNamingSchemeParser aspDotNetNamingSchemeParser;

    /**
     * Constructor
     */
    public ASPDotNetEntryPointDelegate() {
        // One parser instance is created per delegate and is returned by every call to
        // getNamingSchemeParser.
        aspDotNetNamingSchemeParser = new ASPDotNetNamingSchemeParser();
    }


    /**
     * Helper for Identifying configuration information in the serviceEndPointConfiguration configuration
     * @return The tag name for the block of configuration information that we're
     * interested in for configuration information
     */
    @Override
    protected String getEntryPointTagName() {
        // This tag must match the configuration block name, or no settings are found for this
        // entry point.
        return "asp-dotnet-entry-points";
    }

    /**
     * Helper to access the transaction match point rules
     * @return A .Net specific match-rule parser
     */
    @Override
    protected IMatchPointRuleParser getMatchRuleParser() {
        // A new parser is created on every call, and no parser state is shared between parses.
        return new ASPDotNetMatchRuleParser();
    }

    /**
     * Helper to access the naming rules for our entry point
     * @return The ASP .Net naming scheme parser
     */
    @Override
    public INamingSchemeParser getNamingSchemeParser() {
        return aspDotNetNamingSchemeParser;
    }

    @Override
    protected void initTransactionAcceptor() {
        // The acceptor shares the monitor that the base constructor fetched.
        txAcceptor.set(new ASPDotNetTransactionAcceptor(transactionMonitor));
    }

    /**
     * Naming scheme requested before the discovery configuration was available;
     * applied when the delegate is configured
     */
    private static INamingScheme applyNamingSchemeLater = null;

    /**
     * Applies a naming scheme that was requested before the discovery configuration existed
     */
    @Override
    public void configure(IEntryPointConfiguration configuration) {
        // The base configuration must run first, because the discovery config read below comes
        // from it.
        super.configure(configuration);

        // A scheme requested earlier is applied on every later configure call and is never cleared
        // here. Only the next ASPdotNetMVCUseControllerAction call resets it.
        if (applyNamingSchemeLater != null) {
            getTransactionConfig().getDiscoveryConfig().setNamingScheme(applyNamingSchemeLater);
        }
    }

    /**
     * This method is exposed to users as a way of enabling/diabling the use of the ControllerAction naming scheme
     *
     * @param use If true, will use Controller/Action naming scheme for MVC Applications
     */
    public static void ASPdotNetMVCUseControllerAction(boolean use) {
        // The cast assumes that the delegate registered under "ASP_DOTNET" is of this class. Any
        // other type throws ClassCastException.
        final ASPDotNetEntryPointDelegate entryPoint =
            (ASPDotNetEntryPointDelegate) TransactionMonitoringService.getEntryPointDelegate("ASP_DOTNET");
        // If no delegate is registered yet, the request is dropped and not deferred.
        if (entryPoint == null) {
            return;
        }
        // Reset desired mapping
        applyNamingSchemeLater = null;

        // These strings must resolve through ASPDotNetNamingSchemeMappings, or the call does
        // nothing.
        String namingScheme = use ? "ControllerAction" : "uri";

        INamingScheme scheme = ASPDotNetNamingSchemeMappings.getNamingScheme(namingScheme);
        // An unknown name leaves the pending scheme cleared and changes nothing else.
        if (scheme == null) {
            // invalid
            return;
        }
        // If there is no config yet, the scheme is stored so that configure can apply it later.
        if ((entryPoint.getTransactionConfig() == null) || (entryPoint.getTransactionConfig().getDiscoveryConfig() == null)) {
            // this will cause the thing to be applied later on
            applyNamingSchemeLater = scheme;
        } else {
            entryPoint.getTransactionConfig().getDiscoveryConfig().setNamingScheme(scheme);
        }

    }
}
