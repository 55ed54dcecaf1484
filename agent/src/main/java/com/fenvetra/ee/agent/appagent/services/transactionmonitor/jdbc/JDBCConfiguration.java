package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IServiceConfigListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ReaperBasedCPMLimiterRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ResetableCallsLimiter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.dbcam.DBCamIntegrationHelper;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.AgentReflectionUtility;
import com.fenvetra.ee.controller.api.dto.AnalyticsDynamicServiceConfig;
import com.fenvetra.ee.controller.api.dto.ApplicationConfiguration;
import com.fenvetra.ee.controller.api.dto.CallGraphConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ADataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.SQLDataGathererConfig;
import com.fenvetra.ee.rest.controller.request.DataGathererConfigs;
import com.fenvetra.ee.rest.controller.request.spi.IAppAgentConfigurationRequest;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Holds JDBC capture settings; fields are volatile because node-property setters and config
 * listeners write them on threads other than the ones that read them during SQL interception.
 */
@Singleton
@NodePropertyListener(id = "JDBCConfiguration")
public class JDBCConfiguration implements IServicePropertyListener, IServiceConfigListener {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jdbc.JDBCConfiguration");

    // The default value of the maximum number of SQL statements to capture for a batch of SQL statements.
    public static final int DEFAULT_MAX_SQL_STATEMENTS_TO_CAPTURE_IN_BATCH = 50;

    // The default value of the maximum length of an SQL statement for it to be captured if it is in a batch.
    public static final int DEFAULT_MAX_SQL_STRING_LENGTH_FOR_BATCH = 999;

    public static final int DEFAULT_JDBC_EXIT_CALL_LRU_CACHE_SIZE = 50;

    /**
     * By default, prepared statements are normalized.
     */
    public static final boolean DEFAULT_NORMALIZE_PREPARED_STATEMENTS = true;

    /**
     * By default, a database host that is localhost or a loopback IP address is not resolved to a unique host name.
     */
    public static final boolean DEFAULT_RESOLVE_LOCALHOST_DATABASE_HOST_TO_UNIQUE_HOST_NAME = false;
    /**
     * The node property name for the maximum number of SQL statements to capture in a batch SQL call.
     */
    public static final String MAX_SQL_STATEMENTS_TO_CAPTURE_IN_BATCH = "max-batch-sqls-per-snapshot";

    /**
     * The node property name for the maximum SQL statement length to capture in a batch SQL call.
     */
    public static final String MAX_SQL_STRING_LENGTH_FOR_BATCH = "max-length-batch-sql";

    /**
     * The node property name for whether prepared statements are normalized.
     */
    public static final String NORMALIZE_PREPARED_STATEMENTS = "normalize-prepared-statements";

    public static final String RESOLVE_LOCALHOST_DATABASE_HOST_TO_UNIQUE_HOST_NAME =
            "resolve-localhost-database-host-name";

    public static final String JDBC_EXIT_CALL_LRU_CACHE_SIZE = "jdbc-exit-call-lru-cache-size";

    /**
     * Maximum number of SQL statements to capture in batch. Set through the node property
     * MAX_SQL_STATEMENTS_TO_CAPTURE_IN_BATCH.
     */
    private volatile int maxSqlStatementsToCaptureInBatch = DEFAULT_MAX_SQL_STATEMENTS_TO_CAPTURE_IN_BATCH;

    /**
     * Maximum length of an SQL statement in a batch for it to be captured.
     */
    private volatile int maxSqlStringLengthForBatch = DEFAULT_MAX_SQL_STRING_LENGTH_FOR_BATCH;

    /**
     * Whether prepared statements are normalized.
     */
    private volatile boolean normalizePreparedStatements = DEFAULT_NORMALIZE_PREPARED_STATEMENTS;


    private volatile int jdbcLRUCacheSize = DEFAULT_JDBC_EXIT_CALL_LRU_CACHE_SIZE;
	/**
     * Whether bind variables are captured, taken from the call graph configuration.
     */
    private volatile boolean captureBindVariables;

    /**
     * Whether raw SQL is captured, taken from the capture-raw-sql service property.
     */
    private volatile boolean captureRawSQL;

    /**
     * Flag to check if transaction analytics is enabled for the app
     */
    private volatile boolean analyticsEnabled;

    /**
     * Flag to check if SQLDataGatherer is configured for any data gatherer
     */
    private volatile boolean isSqlDataGathererConfigured;

    private volatile boolean resolveLocalhostDatabaseHostToUniqueHostName;

    /**
     * Calls-per-minute limiter for SQL calls captured for analytics.
     */
    private static final String ANALYTICS_CPM_LIMITER_IDENTIFIER = "Analytics_SQL_Limiter";
    private static final int DEFAULT_CPM_LIMIT_FOR_ANALYTICS = 10000;
    private final ResetableCallsLimiter analyticsSqlCallslimiter;

    @Inject
    public JDBCConfiguration(IConfigManager configManager,
                             ReaperBasedCPMLimiterRegistry reaperBasedCPMLimiterRegistry) {
        // When no registry is supplied the limiter stays null, so setting analytics-sql-cpm-limit
        // or calling isAnalyticsCPMLimitReached then throws a NullPointerException.
        if (reaperBasedCPMLimiterRegistry != null) {
            analyticsSqlCallslimiter = reaperBasedCPMLimiterRegistry.getNewCPMLimiter(ANALYTICS_CPM_LIMITER_IDENTIFIER,
                    DEFAULT_CPM_LIMIT_FOR_ANALYTICS, logger);
        } else {
            analyticsSqlCallslimiter = null;
        }
        // Only these two TransactionMonitoringService properties reach servicePropertyChanged; any
        // other name is ignored there.
        String[] registeredProperties =
                new String[]{"capture-raw-sql", "analytics-sql-cpm-limit"};
        configManager.registerConfigPropertyChangeListener("TransactionMonitoringService",
                registeredProperties, this);
        configManager.registerConfigPropertyChangeListener(this);

        //Register with the generic configuration data change listener
        configManager.registerConfigDataChangeListener(AgentReflectionUtility.getClassName(this.getClass()), this);
    }

    /**
     * Replays the service's current properties through servicePropertyChanged so startup values
     * take the same parsing and defaults as later changes.
     */
    public void init(IServiceConfig serviceConfig) {
        //Apply initial config properties
        applyInitialConfigProperties(serviceConfig.getConfigProperties());
    }

    /**
     * True if either source asks for raw SQL: the call graph setting or the capture-raw-sql
     * property.
     */
    public boolean areBindVariablesCaptured() {
        return captureBindVariables || captureRawSQL;
    }

    /**
     * Analytics needs bind values only when analytics is enabled and at least one SQL data
     * gatherer exists.
     */
    boolean isBindVariablesCapturedForAnalytics() {
        return analyticsEnabled && isSqlDataGathererConfigured;
    }

    /**
     * @param appAgentConfigRequest A generic object with configuration data that will be modified based on
     *                              data that the service knows about
     */
    public void updateAppAgentConfigurationRequest(IAppAgentConfigurationRequest appAgentConfigRequest) {
        // Nothing to do
    }

    public void serviceConfigChanged(IAppAgentConfigurationRequest serviceConfigData) {
        ApplicationConfiguration configuration = serviceConfigData.getApplicationConfiguration();
        if (configuration != null) {
            CallGraphConfiguration callGraphConfiguration = configuration.getCallGraphConfiguration();
            // Throws a NullPointerException if the application configuration carries no call graph
            // configuration.
            captureBindVariables = callGraphConfiguration.isRawSQL();
        }

        // Determine if bind variables were captured, before this service config update is applied
        boolean isBindVariablesCaptured = isBindVariablesCapturedForAnalytics();

        // Check if sql data gatherers are configured
        DataGathererConfigs dataGathererConfig = serviceConfigData.getDataGathererConfigurations();
        // Once set to true this flag is never cleared, even if a later update lists no SQL data
        // gatherer.
        if (dataGathererConfig != null) {
            for (ADataGathererConfig gathererConfig : dataGathererConfig.getDataGathererConfigs()) {
                if (gathererConfig instanceof SQLDataGathererConfig) {
                    isSqlDataGathererConfigured = true;
                    break;
                }
            }
        }

        // Check if analytics is enabled
        AnalyticsDynamicServiceConfig analyticsDynamicServiceConfig =
                serviceConfigData.getAnalyticsDynamicServiceConfig();
        // A missing analytics config keeps the previous enabled flag; the early return below only
        // applies when all three parts are missing.
        if (analyticsDynamicServiceConfig != null) {
            analyticsEnabled = analyticsDynamicServiceConfig.getEnabled();
        }
        // If both configuration and data gatherer configuration is null, then analytics capture status will not change
        else if (configuration == null && dataGathererConfig == null) {
            if (logger.isDebugEnabled()) {
                logger.debug(
                        "Service config change not received. Bind interceptor setting will not change.");
            }
            return;
        }
        boolean isBindVariablesCapturedNew = isBindVariablesCapturedForAnalytics();
        // Only logs when nothing changed; a change in the result produces no action here.
        if(isBindVariablesCaptured == isBindVariablesCapturedNew && logger.isDebugEnabled()) {
            logger.debug(
                    "No change received for sql data gatherer config: "+isSqlDataGathererConfigured+
                            " and analytics enabled: "+analyticsEnabled+". Bind interceptor setting will not change.");

        }
    }

    public void servicePropertyChanged(String serviceName, String propertyName, String newPropertyValue) {
        logger.info("Applying property " + propertyName + ", val " + newPropertyValue);
        if ("capture-raw-sql".equals(propertyName)) {
            // Unparseable values fall back to false rather than keeping the previous setting.
            captureRawSQL = StringOperations.safeParseBoolean(newPropertyValue, false);
        } else if ("analytics-sql-cpm-limit".equals(propertyName)) {
            int newUpperLimit;
            // Unparseable values reset the limit to 10000, the registry default.
            newUpperLimit = StringOperations.safeParseInteger(newPropertyValue, DEFAULT_CPM_LIMIT_FOR_ANALYTICS);
            analyticsSqlCallslimiter.setUpperLimit(newUpperLimit);
        }
    }

    public int getMaxSqlStatementsToCaptureInBatch() {
        return maxSqlStatementsToCaptureInBatch;
    }

    public int getMaxSqlStringLengthForBatch() {
        return maxSqlStringLengthForBatch;
    }

    public boolean isNormalizePreparedStatements() {
        return normalizePreparedStatements;
    }

    /**
     * Applied to DBCamIntegrationHelper directly; this class keeps no copy of the index.
     */
    @NodeProperty(key = "oracle-clientid-index",
            defaultValue = "1",
            description = "Oracle client-id index for dbcam integration")
    public void setOracleClientIndex(int index) {
        DBCamIntegrationHelper.setOracleClientidIndex(index);
    }

    /**
     * The defaultValue strings must stay equal to the DEFAULT_ constants, which seed the fields
     * before any property is applied.
     */
    @NodeProperty(
            key = MAX_SQL_STATEMENTS_TO_CAPTURE_IN_BATCH,
            defaultValue = "50",
            description = "Maximum number of SQL statements to capture in a batch SQL call")
    public void setMaxSqlStatementsToCaptureInBatch(int maxSqlStatementsToCaptureInBatch) {
        logger.info("Setting maxSqlStatementsToCaptureInBatch to " + maxSqlStatementsToCaptureInBatch);
        this.maxSqlStatementsToCaptureInBatch = maxSqlStatementsToCaptureInBatch;
    }

    @NodeProperty(
            key = MAX_SQL_STRING_LENGTH_FOR_BATCH,
            defaultValue = "999",
            description = "Maximum SQL string length for batch SQL call")
    public void setMaxSqlStringLengthForBatch(int maxSqlStringLengthForBatch) {
        logger.info("Setting maxSqlStringLengthForBatch to " + maxSqlStringLengthForBatch);
        this.maxSqlStringLengthForBatch = maxSqlStringLengthForBatch;
    }

    @NodeProperty(
            key = NORMALIZE_PREPARED_STATEMENTS,
            defaultValue = "true",
            description = "Whether prepared statements should be normalized")
    public void setNormalizePreparedStatements(boolean normalizePreparedStatements) {
        logger.info("Setting normalizePreparedStatements to " + normalizePreparedStatements);
        this.normalizePreparedStatements = normalizePreparedStatements;
    }

    /**
     * Called from init with the initial property map; a null map throws here.
     */
    private void applyInitialConfigProperties(Map<String, String> configProps) {
        for (String propName : configProps.keySet()) {
            servicePropertyChanged("TransactionMonitoringService", propName, configProps.get(propName));
        }
    }

    /**
     * Checks if {@link #analyticsSqlCallslimiter} has reached its limit.
     */
    boolean isAnalyticsCPMLimitReached() {
        // Throws a NullPointerException when the class was built without a limiter registry.
        return analyticsSqlCallslimiter.isLimitReached();
    }

    @SuppressWarnings("UnusedDeclaration")
    @NodeProperty(
            key = RESOLVE_LOCALHOST_DATABASE_HOST_TO_UNIQUE_HOST_NAME,
            defaultValue = "false",
            description = "Resolve localhost or localhost ip to unique host name")
    public void setResolveDbHostToUniqueHostName(boolean resolveLocalhostDatabaseHostToUniqueHostName) {
        logger.info("Setting resolveLocalhostDatabaseHostToUniqueHostName to " + resolveLocalhostDatabaseHostToUniqueHostName);
        this.resolveLocalhostDatabaseHostToUniqueHostName = resolveLocalhostDatabaseHostToUniqueHostName;
    }

    /**
     * Defaults to false until the node property sets it, matching
     * DEFAULT_RESOLVE_LOCALHOST_DATABASE_HOST_TO_UNIQUE_HOST_NAME.
     */
    public boolean isResolveLocahostDatabaseHostToUniqueHostName() {
        return resolveLocalhostDatabaseHostToUniqueHostName;
    }


    @NodeProperty(
            key = JDBC_EXIT_CALL_LRU_CACHE_SIZE,
            defaultValue = "50",
            description = "JDBC Exit Call LRU Cache Size")
    public void setJdbcExitCallLruCacheSize(int jdbcLRUCacheSize) {
        logger.info("Setting jdbcLRUCacheSize to " + jdbcLRUCacheSize);
        this.jdbcLRUCacheSize = jdbcLRUCacheSize;
    }

    public int getJdbcExitCallLruCacheSize() {
        return this.jdbcLRUCacheSize;
    }
}
