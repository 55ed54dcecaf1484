/*
 * Supplies the backend identity and display name for JRMP exit calls, reading the remote host,
 * port and URL from the JRMPExitCall's lazily filled cache. When the default discovery config is
 * used as-is, the identity is just Host and Port and the name is the jrmp URL. Otherwise the
 * base-class helpers build both from the matched config, and getRuntimeValue supplies the value of
 * the URL naming option. The same URL also serves as the old-style cache key.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.sun.jrmp;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.AgentBackendDiscoveryConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.AgentBackendDiscoveryConfigDefaults;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.BackendIdentityHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.RMIExitCallConstants;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class JRMPBackendResolver extends AFastBackendResolver {
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.rmi.JRMPBackendResolver");
    /**
     * Naming options in the order they are combined into a user-friendly name, with "Configuration
     * Name" first and then the URL; optionPrefix has one matching entry per option, both null
     * here.
     */
    private static final String[] orderedOptionList = new String[]{
            "Configuration Name",
            RMIExitCallConstants.URL.name()
    };
    private static final String[] optionPrefix = new String[]{null, null};

    @Inject
    public JRMPBackendResolver() {
        // The default Java RMI discovery config goes to the base class; the same defaults later
        // size the identifying-property array in generateIdentifyingProperties.
        super(AgentBackendDiscoveryConfigDefaults.getDEFAULT_JAVA_RMI_CONFIG());
    }

    @Override
    public String getOldFashionedCacheKey(CurrentExitCall exitCall, Object invokedObject) {
        JRMPExitCall cec = (JRMPExitCall) exitCall;
        return cec.getCachedServerUrl(logger);
    }

    @Override
    protected String generateDisplayName(
            Object invokedObject,
            String className,
            String methodName,
            Object[] paramValues,
            Throwable thrownException,
            Object returnValue,
            CurrentExitCall exitCall,
            Map<String, String> identifyingProperties,
            Map<String, String> metaData) {

        String displayName = null;
        JRMPExitCall cec = (JRMPExitCall) exitCall;
        AgentBackendDiscoveryConfig matchedConfig = cec.getMatchedConfig();

        if (fastDiscoveryConfigContainer.isDefaultConfigAsIs() || matchedConfig == null) {
            displayName = cec.getCachedServerUrl(logger);
        } else {
            displayName = generateUserFriendlyBackendName(orderedOptionList, optionPrefix, identifyingProperties, matchedConfig);
        }
        return displayName;
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.RMI;
    }

    @Override
    protected Map<String, String> generateIdentifyingProperties(
            Object invokedObject,
            String className,
            String methodName,
            Object[] paramValues,
            Throwable thrownException,
            Object returnValue,
            CurrentExitCall exitCall) throws Exception {

        JRMPExitCall cec = (JRMPExitCall) exitCall;

        // With the default config the identity is only the endpoint, for example {Host=somehost,
        // Port=1099}; a failed reflective read gives {Host=UnknownHost, Port=-1}.
        if (fastDiscoveryConfigContainer.isDefaultConfigAsIs()) {
            Map<String, String> keyVsValue = new HashMap<String, String>();
            keyVsValue.put("Host", cec.getCachedHost(logger));
            keyVsValue.put("Port", cec.getCachedPort(logger));
            return keyVsValue;
        }
        AgentBackendDiscoveryConfig matchedConfig = cec.getMatchedConfig();

        // Hands the base class a fresh array with one slot per naming option of the default RMI
        // config, together with the matched config.
        return constructIdentifyingPropertiesMap(new String[AgentBackendDiscoveryConfigDefaults.getDEFAULT_JAVA_RMI_CONFIG().getNamingOptions().length], matchedConfig, cec, invokedObject);
    }

    @Override
    public String getRuntimeValue(BackendIdentityHelper.AgentBackendIdentityOption bio, CurrentExitCall exitCall, Object invokedObject) {

        // URL is the only option this resolver can produce at runtime; any other option is logged
        // as unsupported and yields null.
        if (bio.getName().equals(RMIExitCallConstants.URL.name())) {
            JRMPExitCall cec = (JRMPExitCall) exitCall;
            String url = cec.getCachedServerUrl(logger);
            return url;
        } else {
            logger.warn("Runtime value of an unsupported RMI BackendIdentityOption requested " + bio.getName());
            return null;
        }
    }

}
