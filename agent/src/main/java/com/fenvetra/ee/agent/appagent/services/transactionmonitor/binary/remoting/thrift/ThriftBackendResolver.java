/*
 * Resolves the backend identity of a Thrift client exit call from the host, port and transport
 * held by a ThriftCurrentExitCall. The identifying properties, the runtime option values and the
 * name-value pairs for the current call all use the keys Host, Port and transport, which must
 * match the names in orderedOptionList. A display name is built from the matched discovery
 * configuration when there is one and the default configuration is not used as is; otherwise it is
 * a URL made from the invoked client object, and that same URL serves as the cache key.
 * getInstance hands out one shared instance built on the default Java Thrift configuration.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.thrift;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.AgentBackendDiscoveryConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.AgentBackendDiscoveryConfigDefaults;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.BackendIdentityHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.thrift.ThriftCurrentExitCall;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.HashMap;
import java.util.Map;

public class ThriftBackendResolver extends AFastBackendResolver {


    private static final IADLogger logger = ADLoggerFactory
        .getLogger("com.fenvetra.tm.thrift.ThriftBackendResolver");
    private static final String EMPTY_STRING = "";

    /**
     * Created eagerly through the no-argument constructor, so the shared instance always uses the
     * default Java Thrift discovery configuration.
     */
    private static final ThriftBackendResolver _instance = new ThriftBackendResolver();

    /**
     * Option names in the order passed to generateUserFriendlyBackendName; Host, Port and
     * transport must match the keys written by generateIdentifyingProperties and tested in
     * getRuntimeValue.
     */
    private static final String[] orderedOptionList = {"Configuration Name", "Host",
        "Port", "transport"};
    private static final String[] optionPrefix = {null, "thrift://", ":", "/"};

    /**
     * Creates Thrift Backend Discovery using default configuration.
     */
    protected ThriftBackendResolver() {
        this(AgentBackendDiscoveryConfigDefaults.getDEFAULT_JAVA_THRIFT_CONFIG());
    }

    protected ThriftBackendResolver(AgentBackendDiscoveryConfig backendDiscoveryConfig) {
        super(backendDiscoveryConfig);
    }

    public static ThriftBackendResolver getInstance() {
        return _instance;
    }

    @Override
    protected String generateDisplayName(Object invokedObject, String presumedClassNameBeginTo,
                                         String presumedMethodBeginTo,
                                         Object[] paramValues,
                                         Throwable t,
                                         Object returnValue,
                                         CurrentExitCall exitCall,
                                         Map<String, String> identifyingProperties,
                                         Map<String, String> metaData) {

        // The cast requires the exit call to be a ThriftCurrentExitCall; any other type fails here
        // with ClassCastException.
        ThriftCurrentExitCall thriftCurrentExitCall = (ThriftCurrentExitCall) exitCall;

        AgentBackendDiscoveryConfig matchedConfig = thriftCurrentExitCall.getMatchedConfig();
        // Both conditions must hold: with no matched config, or when the container keeps the
        // default config as is, control falls through to the client-derived URL below.
        if ((matchedConfig != null) && (!fastDiscoveryConfigContainer.isDefaultConfigAsIs())) {
            // auto discovery ( matchedConfig ) and regex matching configurations are supported here
            return generateUserFriendlyBackendName(
                orderedOptionList,
                optionPrefix,
                identifyingProperties,
                matchedConfig
            );
        }

        // Default configuration "as is" - back end display name is generated from the client object
        String url = thriftCurrentExitCall.makeDisplayUrl(invokedObject);
        if (logger.isDebugEnabled()) {
            logger.debug("Identified thrift backend URL " + url);
        }
        return url;
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM;
    }

    @Override
    protected Map<String, String> generateIdentifyingProperties(Object invokedObject,
                                                                String presumedClassNameBeginTo,
                                                                String presumedMethodBeginTo,
                                                                Object[] paramValues,
                                                                Throwable t,
                                                                Object returnValue,
                                                                CurrentExitCall exitCall)
        throws Exception {
        ThriftCurrentExitCall thriftCurrentExitCall = (ThriftCurrentExitCall) exitCall;
        // Values are stored exactly as the getters return them, null included; unlike
        // getPropertiesForThisCall, nothing is replaced with an empty string.
        Map<String, String> backendProperties = new HashMap<String, String>();
        backendProperties.put("Host", thriftCurrentExitCall.getHost());
        backendProperties.put("Port", thriftCurrentExitCall.getPort());
        backendProperties.put("transport", thriftCurrentExitCall.getTransport());

        return backendProperties;
    }

    public NameValuePair[] getPropertiesForThisCall() {
        // Takes the exit call of the transaction now being monitored, so this works only while a
        // Thrift exit call is current; with none, the getHost call below throws
        // NullPointerException.
        CurrentExitCall exitCall = TransactionMonitoringService.getTransactionMonitor().getCurrentExitCall();
        ThriftCurrentExitCall thriftCurrentExitCall = (ThriftCurrentExitCall) exitCall;
        // Always three pairs in the fixed order Host, Port, transport, with each null getter
        // result replaced by an empty string.
        NameValuePair[] pairs = new NameValuePair[3];
        pairs[0] = new NameValuePair("Host",
            thriftCurrentExitCall.getHost() != null ? thriftCurrentExitCall.getHost() : EMPTY_STRING);
        pairs[1] = new NameValuePair("Port",
            thriftCurrentExitCall.getPort() != null ? (thriftCurrentExitCall.getPort()) : EMPTY_STRING);
        pairs[2] = new NameValuePair("transport",
            (thriftCurrentExitCall.getTransport() != null ? thriftCurrentExitCall.getTransport() : EMPTY_STRING));
        return pairs;
    }

    /*
     * This is the value that will be shown in the tab when the backend name is configured through regex rules.
     */
    @Override
    public String getRuntimeValue(BackendIdentityHelper.AgentBackendIdentityOption bio,
                                  CurrentExitCall exitCall, Object invokedObject) {

        ThriftCurrentExitCall thriftCurrentExitCall = (ThriftCurrentExitCall) exitCall;
        // Host, port and transport are read from the client only once per exit call; later
        // requests reuse the stored values.
        if (!thriftCurrentExitCall.isInitialized()) {
            // host, port and transport are only available after reading them from the client object
            thriftCurrentExitCall.readInfoFromClientObject(invokedObject);
        }
        // Names are compared case-sensitively, so the option must be exactly "Host", "Port" or
        // "transport"; any other name is logged at debug level and raises IllegalStateException.
        if (bio.getName().equals("Host")) {
            return thriftCurrentExitCall.getHost();
        }
        if (bio.getName().equals("Port")) {
            return thriftCurrentExitCall.getPort();
        }
        if (bio.getName().equals("transport")) {
            return thriftCurrentExitCall.getTransport();
        }
        logger.debug(" Runtime value of a non supported WS Backend Identity Option requested. " + bio.getName());
        throw new IllegalStateException(" Trying to get value of a property " + bio.getName()
            + " which is not supported for Thrift backend.");
    }

    @Override
    public String getOldFashionedCacheKey(CurrentExitCall exitCall, Object invokedObject) {
        ThriftCurrentExitCall mce = (ThriftCurrentExitCall) exitCall;
        // Uses the same makeDisplayUrl as the default display name, so for a given client the
        // cache key equals the name produced when the default config is used as is.
        return mce.makeDisplayUrl(invokedObject);
    }
}
