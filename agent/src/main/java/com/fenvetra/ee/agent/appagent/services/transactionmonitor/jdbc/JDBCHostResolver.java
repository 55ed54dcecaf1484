/*
 * Works out how a JDBC exit call is identified and named as a backend, through one shared instance
 * built on the fast backend resolver base class. To build identifying properties, it first reads
 * the connection URL from the call's metadata and stores it on the call, then hands off to the
 * base map builder. The display name is chosen in this order: a matched custom backend's name,
 * then a "-"-joined name from schema, vendor, host and major version, then a name built from the
 * ordered option list when a non-default config matched. Runtime values for each identity option
 * are read from the call. Most methods cast the exit call to JDBCCurrentExitCall, so callers must
 * pass that type.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.AgentBackendDiscoveryConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.AgentBackendDiscoveryConfigDefaults;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.BackendIdentityHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.host.JDBCProvider;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.JDBCExitCallConstants;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.HashMap;
import java.util.Map;

public class JDBCHostResolver extends AFastBackendResolver {


    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jdbc.JDBCHostResolver");

    /**
     * Option names in the order used to build a user-friendly name. This array and optionPrefix
     * line up by index, so index 4 here (PORT) pairs with optionPrefix[4].
     */
    private static final String[] orderedOptionList =

            {
                    "Configuration Name",
                    JDBCExitCallConstants.SCHEMA.name(),
                    JDBCExitCallConstants.VENDOR.name(),
                    JDBCExitCallConstants.HOST.name(),
                    JDBCExitCallConstants.PORT.name(),
                    JDBCExitCallConstants.MAJOR_VERSION.name(),
                    JDBCExitCallConstants.URL.name()
            };

    /**
     * Has the same length as orderedOptionList. Only index 4 gets a value, set by the constructor,
     * and every other entry stays null.
     */
    private static final String[] optionPrefix = new String[orderedOptionList.length];

    private static final String USER_FRIENDLY_DELIMITER = "-";

    /**
     * Private, so the only instance is _instance. The constructor writes into the static
     * optionPrefix array, which works because it runs exactly once.
     */
    private JDBCHostResolver() {
        super(AgentBackendDiscoveryConfigDefaults.getDEFAULT_JAVA_JDBC_CONFIG());
        //to provide "host:port"  composite display name for Backend
        optionPrefix[4] = ":";
    }

    /**
     * Eager singleton. It must stay declared after orderedOptionList and optionPrefix: static
     * fields initialise in textual order, so placed earlier, the constructor would write into a
     * still-null optionPrefix and throw.
     */
    private static final JDBCHostResolver _instance = new JDBCHostResolver();


    public static JDBCHostResolver getInstance() {
        return _instance;
    }

    /**
     * Any failure, including a ClassCastException when the call is not a JDBCCurrentExitCall, is
     * logged as a warning and turns into a null key rather than an exception.
     */
    public String getOldFashionedCacheKey(CurrentExitCall exitCall, Object invokedObject) {
        try {
            JDBCCurrentExitCall jdbcCurrentExitCall = (JDBCCurrentExitCall) exitCall;
            return jdbcCurrentExitCall.getCacheKeyConnectionURL();
        } catch (Exception ex) {
            logger.warn(" Cannot get connection URL for JDBC call",
                    ex);

            return null;
        }

    }

    /**
     * This method and getRuntimeValue differ only for the URL option. This one returns the display
     * form of the connection URL, while getRuntimeValue returns the cache-key form. Every other
     * option goes to the shared helper.
     */
    public String getRuntimeValueForIdentifyingProperty(BackendIdentityHelper.AgentBackendIdentityOption bio, CurrentExitCall exitCall, Object invokedObject) {
        JDBCCurrentExitCall jdbcCurrentExitCall = (JDBCCurrentExitCall) exitCall;
        if (bio.getName().equals(JDBCExitCallConstants.URL.name())) {
            return jdbcCurrentExitCall.getDisplayConnectionURL();
        }
        return getRuntimeValueHelper(bio, jdbcCurrentExitCall, invokedObject);
    }


    public String getRuntimeValue(BackendIdentityHelper.AgentBackendIdentityOption bio, CurrentExitCall exitCall, Object invokedObject) {
        JDBCCurrentExitCall jdbcCurrentExitCall = (JDBCCurrentExitCall) exitCall;
        if (bio.getName().equals(JDBCExitCallConstants.URL.name())) {
            return jdbcCurrentExitCall.getCacheKeyConnectionURL();
        }
        return getRuntimeValueHelper(bio, jdbcCurrentExitCall, invokedObject);
    }

    /**
     * Matches option names exactly and case-sensitively against "Database", "Host", "Port",
     * "Vendor" and "Version". Any other name is logged at debug level and then throws
     * IllegalStateException, so callers must only pass these five options.
     */
    private String getRuntimeValueHelper(BackendIdentityHelper.AgentBackendIdentityOption bio, JDBCCurrentExitCall jdbcCurrentExitCall, Object invokedObject) {
        if (bio.getName().equals("Database")) {
            return jdbcCurrentExitCall.getDatabase();
        }
        if (bio.getName().equals("Host")) {
            return jdbcCurrentExitCall.getHost();
        }
        if (bio.getName().equals("Port")) {
            return jdbcCurrentExitCall.getPort();
        }
        if (bio.getName().equals("Vendor")) {
            return jdbcCurrentExitCall.getVendor();
        }
        if (bio.getName().equals("Version")) {
            return jdbcCurrentExitCall.getVersion();
        } else {
            logger.debug(" Runtime value of a non supported JDBC  Backend Identity Option requested. " +
                    bio.getName());
            throw new IllegalStateException(" Trying to get value of a property " + bio.getName() + " which is not supported " +
                    "for JDBC  backend.");
        }
    }

    public boolean isInitialized() {
        return fastDiscoveryConfigContainer.isInitialized();
    }


    @Override
    protected Map<String, String> generateIdentifyingProperties(Object invokedObject, String className, String methodName, Object[] paramValues,
                                                                Throwable thrownException, Object returnValue, CurrentExitCall exitCall) throws Exception {
        JDBCCurrentExitCall jdbcExitCall = (JDBCCurrentExitCall) exitCall;
        // The input array is sized from the default JDBC config's naming options, even when the
        // call matched a different config.
        Map<String, String> currIdentifyingProperties = constructIdentifyingPropertiesMap(new String[AgentBackendDiscoveryConfigDefaults.getDEFAULT_JAVA_JDBC_CONFIG().getNamingOptions().length],
                exitCall.getMatchedConfig(),
                exitCall, invokedObject);
        // When the call matched a custom JDBC backend, its name is added under the "Match" key.
        if (jdbcExitCall.getCustomJDBCBackend() != null) {
            currIdentifyingProperties.put("Match", jdbcExitCall.getCustomJDBCBackend().getName());
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Generated identifying properties [" + currIdentifyingProperties + "] for DB [" +
                    "" +
                    "], [" + jdbcExitCall.getJdbcProvider().name() + "]");
        }
        return currIdentifyingProperties;
    }

    @Override
    public Map<String, String> constructIdentifyingPropertiesMap(String[] inputs, AgentBackendDiscoveryConfig matchedAgentConfig,
                                                                 CurrentExitCall exitCall, Object invokedObject) {
        JDBCCurrentExitCall jdbcExitCall = (JDBCCurrentExitCall) exitCall;
        try {
            // The URL is read from the connection metadata on each call and stored on the exit
            // call before the base builder runs.
            String jdbcURL = jdbcExitCall.getMetaData().getURL();
            jdbcExitCall.setRealConnectionURL(jdbcURL);
            jdbcExitCall.reset();
        } catch (Exception e) {
            logger.warn(String.format("Could not retrieve Connection URL %s", jdbcExitCall), e);
            return null;
        }
        return super.constructIdentifyingPropertiesMap(inputs, matchedAgentConfig, exitCall, invokedObject);
    }

    @Override
    protected String generateDisplayName
            (Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, CurrentExitCall exitCall, Map<String, String> identifyingProperties, Map<String, String> metaData) {
        JDBCCurrentExitCall jdbcExitCall = (JDBCCurrentExitCall) exitCall;

        String displayName = null;

        try {
            // A custom backend's name wins over every other naming rule.
            if (jdbcExitCall.getCustomJDBCBackend() != null) {
                displayName = jdbcExitCall.getCustomJDBCBackend().getName();
                return displayName;
            }

            if (identifyingProperties == null) {
                return null; // identifying properties should not be null
            }

            AgentBackendDiscoveryConfig matchedConfig = jdbcExitCall.getMatchedConfig();
            // The fixed schema/vendor/host/version naming is used when no config matched or the
            // default config is unchanged. Otherwise the name is built from the matched config's
            // options.
            if (matchedConfig == null || fastDiscoveryConfigContainer.isDefaultConfigAsIs()) {
                // A known provider's vendor is preferred. The VENDOR property is used only when
                // the provider is null or OTHER.
                String vendor = (jdbcExitCall.getJdbcProvider() != null && jdbcExitCall.getJdbcProvider() != JDBCProvider.OTHER )? jdbcExitCall.getJdbcProvider().getVendor() : identifyingProperties.get(JDBCExitCallConstants.VENDOR.name());
                String schema = identifyingProperties.get(JDBCExitCallConstants.SCHEMA.name());
                String host = identifyingProperties.get(JDBCExitCallConstants.HOST.name());
                String majorVersion = identifyingProperties.get(JDBCExitCallConstants.MAJOR_VERSION.name());

                // Example: schema "sales", vendor "vend", host "db1", major version "12" gives
                // "sales-vend-db1-12". With no schema, it gives "vend-db1-12".
                displayName = getDisplayName(schema, vendor, host, majorVersion);
                return displayName;

            } else {
                return generateUserFriendlyBackendName(orderedOptionList, optionPrefix, identifyingProperties, matchedConfig);
            }
        } finally {
            // Runs on every return path, but logs only when debug is enabled and a connection is
            // available. The underlying connection is preferred over the invoked one.
            if (logger.isDebugEnabled()) {
                Object connection = jdbcExitCall.getUnderlyingConnection() != null ? jdbcExitCall.getUnderlyingConnection() : jdbcExitCall.getInvokedConnection();
                if (connection != null) {
                    logger.debug("Generated display name [" + displayName + "] for DB [" +
                            connection.getClass().getName() + "], [" + jdbcExitCall.getJdbcProvider().name() + "]");
                }
            }
        }

    }


    @Override
    protected String getUserFriendlyBackendNameDelimiter() {
        return USER_FRIENDLY_DELIMITER;
    }

    /**
     * Joins the non-empty values with "-" and puts a delimiter only between values, never at the
     * start. If every value is null or empty, the result is an empty string.
     */
    private String getDisplayName(String... properties) {

        StringBuilder sb = new StringBuilder();
        for (String s : properties) {
            if (StringOperations.isNotEmpty(s)) {
                if (sb.length() != 0) {
                    sb.append(USER_FRIENDLY_DELIMITER);
                }
                sb.append(s);
            }
        }
        return sb.toString();
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.JDBC;
    }

    @Override
    protected Map<String, String> generateOptionalProperties(Object invokedObject, String className, String methodName, Object[] paramValues,
                                                             Throwable thrownException, Object returnValue, CurrentExitCall exitCall) throws Exception {
        // Starts from the base class's optional properties, which may be null.
        Map<String, String> optionalMap = super.generateOptionalProperties(invokedObject, className, methodName, paramValues,
                thrownException, returnValue, exitCall);
        if (exitCall instanceof JDBCCurrentExitCall) {
            String db2SSID = ((JDBCCurrentExitCall) exitCall).getDb2SSID();
            // A non-null DB2 SSID marks the call as DB2 on z/OS. The map is created first if the
            // base class returned null. Non-JDBC calls, and calls without an SSID, get the base
            // result unchanged.
            if (db2SSID != null) {
                if (optionalMap == null) {
                    optionalMap = new HashMap<String, String>();
                }
                optionalMap.put("is-db2-zos", "true");
                return optionalMap;
            }
        }
        return optionalMap;

    }


}
