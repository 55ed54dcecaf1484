/*
 * Builds the JDBC instrumentation rule set from configurable lists of driver class names and a few
 * flags, and rebuilds it when configuration changes. Property updates arrive through
 * updateConfigValue, which swaps in the parsed class sets or flips a flag and reports whether
 * anything changed. Changes to the app agent configuration arrive through serviceConfigChanged,
 * which calls applyRules only once the applier has started. getRuleSet joins connection and result
 * set rules with statement rules. All rule objects come from the shared JDBCRuleSetsUtility.
 * Oracle driver classes get their own rules, and the DB cam variants replace the plain ones while
 * dbCamEnabled is set.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IServiceConfigListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.ADynamicRuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml.TransactionConfigChannel;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.AnalyticsDynamicServiceConfig;
import com.fenvetra.ee.controller.api.dto.ApplicationConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ADataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.SQLDataGathererConfig;
import com.fenvetra.ee.rest.controller.request.DataGathererConfigs;
import com.fenvetra.ee.rest.controller.request.spi.IAppAgentConfigurationRequest;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class JDBCDynamicRuleSetApplier extends ADynamicRuleSetApplier implements IServiceConfigListener {

	/**
	 * Turns sets of class names into transformation rules; every rule this applier returns is
	 * built through it.
	 */
	private final JDBCRuleSetsUtility ruleSetsUtility;

	// This attribute is set to the value coming from the service configuration
	private boolean captureRawSqlValueFromService = false;

	// This attribute is set to the value coming from config
	private boolean captureRawSqlValueFromConfig = false;

	/**
	 * Taken from the analytics dynamic service config in serviceConfigChanged and kept unchanged
	 * when that config is absent; together with isSqlDataGathererConfigured it decides whether
	 * bind variable rules are added.
	 */
	private boolean analyticsEnabled = false;

	/**
	 * True when the most recent data gatherer collection held at least one SQLDataGathererConfig;
	 * keeps its value when the gatherers or the transaction config channel are null.
	 */
	private boolean isSqlDataGathererConfigured = false;

	/**
	 * Starts from the constructor argument and is flipped afterwards by the
	 * "jdbc-dbcam-integration-enabled" property; selects DB cam or plain Oracle rules.
	 */
	private boolean dbCamEnabled = false;

	/**
	 * Set only by the constructor; when true, Oracle rules for every known Oracle class name are
	 * added on top of the configured ones.
	 */
	private boolean defaultRulesEnabled = true;

	// Defaults set
	private Set<String> statementClasses = Collections.emptySet();
	/**
	 * updateConfigValue replaces each of these sets wholesale from its property, so every set
	 * stays empty until its property has been received.
	 */
	private Set<String> preparedStmtClasses = Collections.emptySet();

	private Set<String> callableStmtClasses = Collections.emptySet();
	private Set<String> resultSetClasses = Collections.emptySet();
	private Set<String> connectionClasses = Collections.emptySet();



		// Prepared statements defined by a static set
		private Set<String> preparedStmtFromConfig = Collections.emptySet();


		/**
		 * Reads "jdbc-prepared-statements" from the static service properties once, into
		 * preparedStmtFromConfig; later updates of that property change only preparedStmtClasses,
		 * never this copy.
		 */
		public JDBCDynamicRuleSetApplier(
						final IADLogger logger,
						final AgentProperties agentProperties,
						final IServiceConfig serviceConfig,
						final boolean defaultRulesEnabled,
						final boolean dbCamEnabled,
						final boolean captureRawSql,
						final JDBCRuleSetsUtility ruleSetUtility
		) {
				super(logger, agentProperties); // set logger & config
				// With no properties map, preparedStmtFromConfig stays the empty set, so it adds
				// no bind rules.
				if (serviceConfig.getConfigProperties() != null) {
						// Read this as a static configuration
						this.preparedStmtFromConfig = StringOperations.parseCommaSeparatedStringAsSet(serviceConfig.getConfigProperties().get("jdbc-prepared-statements"));
				}

				this.defaultRulesEnabled = defaultRulesEnabled;

				this.dbCamEnabled = dbCamEnabled;

				this.captureRawSqlValueFromConfig = captureRawSql;

				this.ruleSetsUtility = ruleSetUtility;
		}

		/**
		 * Registers under the class name so that serviceConfigChanged receives app agent
		 * configuration updates; the base init runs first.
		 */
		@Override
		public void init(final IConfigManager cm) {
				super.init(cm);
				cm.registerConfigDataChangeListener(this.getClass().getName(), this);
		}

		/**
		 * Connection and result set rules depend only on their class sets, not on any flag.
		 */
		private Set<TransformationRule> getNonStatementRules() {
				final HashSet<TransformationRule> rules = new HashSet<TransformationRule>();

				//connection rules
				rules.addAll(ruleSetsUtility.getConnectionRules(connectionClasses));

				//result set rules
				rules.addAll(ruleSetsUtility.getResultSetRules(resultSetClasses));

				return rules;
		}

		/**
		 * Batch execution rules cover the union of statement, prepared and callable classes. Bind
		 * variable rules are conditional. The Oracle subsets taken from the statement and prepared
		 * sets are then handed to addOracleStatementRules.
		 */
		private Set<TransformationRule> getStatementRules() {
				final HashSet<TransformationRule> rules = new HashSet<TransformationRule>();

				// Obtain sets
				final Set<String> statements = statementClasses;
				final Set<String> preparedStmts = preparedStmtClasses;

				//callable statements rules
				final Set<String> callableStmts = callableStmtClasses;

				//batched-execution rules for all possible statements
				Set<String> batchStatements = JDBCRulesCollections.unifiedSet(statements, preparedStmts, callableStmts);
				rules.addAll(ruleSetsUtility.getBatchExecutionRules(batchStatements));

				// Bind rules are added if either raw SQL source is on, or if analytics is on and
				// an SQL gatherer is configured. Example: both raw SQL flags false,
				// analyticsEnabled true, isSqlDataGathererConfigured false, so no bind rules are
				// added.
				if (captureRawSqlValueFromService || captureRawSqlValueFromConfig|| (analyticsEnabled && isSqlDataGathererConfigured)) {
						Set<String> stmtsForBindVariables = JDBCRulesCollections.unifiedSet(preparedStmts, callableStmts);
						addBindVariableInterceptionRules(rules, stmtsForBindVariables);
				}

				//oracle-statement rules
				Set<String> oracleStatements = JDBCRulesCollections.removeAndExtractOracleStatements(statements, ORACLE_STATEMENT_CLASS);

				//oracle-prepared-statement rules
				Set<String> oraclePreparedStmts = JDBCRulesCollections.removeAndExtractOracleStatements(preparedStmts, ORACLE_PREPARED_STATEMENT_CLASS);

				//general statement & prepared statement rules
				rules.addAll(ruleSetsUtility.getStatementRules(statements));
				rules.addAll(ruleSetsUtility.getPreparedStatementRules(preparedStmts));
				// Callable statement classes receive the prepared statement rules; no separate
				// callable rule kind is requested.
				rules.addAll(ruleSetsUtility.getPreparedStatementRules(callableStmts));


				addOracleStatementRules(rules, oracleStatements, oraclePreparedStmts);
				
				return rules;
		}

		/**
		 * Adds bind interceptors from three sources: the configured prepared and callable classes,
		 * every known prepared statement class, and the prepared statements read from static
		 * config at construction.
		 */
		private void addBindVariableInterceptionRules(Set<TransformationRule> rules, Set<String> stmtsForBindVariables)
		{
			rules.addAll(ruleSetsUtility.getBindInterceptorRules(stmtsForBindVariables));
			rules.addAll(getAllPreparedStatementBindRules());
			rules.addAll(ruleSetsUtility.getBindInterceptorRules(preparedStmtFromConfig));
		}
		
		/**
		 * Four cases: with dbCamEnabled the DB cam statement and prepared rules are used,
		 * otherwise the plain ones; in either case defaultRulesEnabled adds the same kind of rules
		 * for all known Oracle class names.
		 */
		private void addOracleStatementRules(Set<TransformationRule> rules, Set<String> oracleStatements, Set<String> oraclePreparedStmts)
		{
			if (dbCamEnabled) {
                //db cam integration enabled, use db cam rule set
            	rules.addAll(ruleSetsUtility.getOracleDBCamStatementRules(oracleStatements));

                rules.addAll(ruleSetsUtility.getOracleDBCamPreparedStatementRules(oraclePreparedStmts));

                if (defaultRulesEnabled) {
                    // Statement.executeXY
                    rules.addAll(getALLOracleDBCamStatementRules());
                    rules.addAll(getALLOracleDBCamPreparedStatementRules());
                }
            } else {
                // Oracle statements
            	rules.addAll(ruleSetsUtility.getStatementRules(oracleStatements));
                rules.addAll(ruleSetsUtility.getPreparedStatementRules(oraclePreparedStmts));

                if (defaultRulesEnabled) {
                    // Statement.executeXY
                    rules.addAll(getALLOracleStatementRules());
                    rules.addAll(getALLOraclePreparedStatementRules());
                }
            }
		}


		/**
		 * Passed to removeAndExtractOracleStatements to pick the Oracle statement classes out of
		 * the configured statement set.
		 */
		private final static String ORACLE_STATEMENT_CLASS = "oracle.jdbc.driver.OracleStatement";

		private final static String ORACLE_PREPARED_STATEMENT_CLASS = "oracle.jdbc.driver.OraclePreparedStatement";


		/**
		 * Plain statement rules for every Oracle statement class name known to
		 * JDBCRulesCollections, not just the configured ones.
		 */
		private Set<TransformationRule> getALLOracleStatementRules() {
				return ruleSetsUtility.getStatementRules(JDBCRulesCollections.getAllOracleStatementClassNames());
		}

		public Set<TransformationRule> getALLOracleDBCamStatementRules() {
				return ruleSetsUtility.getOracleDBCamStatementRules(JDBCRulesCollections.getAllOracleStatementClassNames());
		}

		public Set<TransformationRule> getALLOraclePreparedStatementRules() {
				return ruleSetsUtility.getPreparedStatementRules(JDBCRulesCollections.getAllOraclePreparedStatementClassNames());
		}

		public Set<TransformationRule> getALLOracleDBCamPreparedStatementRules() {
				return ruleSetsUtility.getOracleDBCamPreparedStatementRules(JDBCRulesCollections.getAllOraclePreparedStatementClassNames());
		}

		/**
		 * Bind interceptor rules for all known prepared statement classes.
		 */
		public Set<TransformationRule> getAllPreparedStatementBindRules() {
				return ruleSetsUtility.getBindInterceptorRules(JDBCRulesCollections.getAllPreparedStatementClassNames());
		}

		/**
		 * The five class list properties return true whenever they arrive, even with an unchanged
		 * value. The two boolean properties return true only when the parsed value differs; a
		 * value that does not parse reads as false. Any other name returns false.
		 */
		@Override
		protected boolean updateConfigValue(final String propName, final String propValue) {
				boolean updated = false;
				if (propName.equals("jdbc-statements")) {
						// Update the Set
						statementClasses = StringOperations.parseCommaSeparatedStringAsSet(propValue);
						updated = true;
				} else if (propName.equals("jdbc-prepared-statements")) {
						// Update the Set
						preparedStmtClasses = StringOperations.parseCommaSeparatedStringAsSet(propValue);
						updated = true;
				}

				//callable-statements
				else if (propName.equals("jdbc-callable-statements")) {
						// update the Set
						callableStmtClasses = StringOperations.parseCommaSeparatedStringAsSet(propValue);
						updated = true;
				}

				//connections
				else if (propName.equals("jdbc-connections")) {
						// update the Set
						connectionClasses = StringOperations.parseCommaSeparatedStringAsSet(propValue);
						updated = true;
				}

				//resultsets
				else if (propName.equals("jdbc-resultsets")) {
						// update the Set
						resultSetClasses = StringOperations.parseCommaSeparatedStringAsSet(propValue);
						updated = true;
				}

				//dbcam rules
				else if (propName.equals("jdbc-dbcam-integration-enabled")) {
						// Example: the current flag is false and the value "true" arrives, so the
						// flag becomes true and updated is true; a second "true" leaves updated
						// false.
						boolean dbCamNewValue = StringOperations.safeParseBoolean(propValue, false);
						if (dbCamNewValue != dbCamEnabled) {

								// Set to the new value
								dbCamEnabled = dbCamNewValue;
								updated = true;
						}
				}

				else if (propName.equals("capture-raw-sql")) {
						boolean captureRawSqlFromConfigNew = StringOperations.safeParseBoolean(propValue, false);
						if (captureRawSqlFromConfigNew != captureRawSqlValueFromConfig) {
								captureRawSqlValueFromConfig = captureRawSqlFromConfigNew;
								updated = true;
						}
				}

				return updated;
		}

		/**
		 * A HashSet merges rules that come back from more than one source. The set is rebuilt from
		 * the current fields on each call.
		 */
		@Override
		protected RuleSet getRuleSet() {
				final HashSet<TransformationRule> rules = new HashSet<TransformationRule>();

				// add non-statement rules
				rules.addAll(getNonStatementRules());

				// add statement-rules
				rules.addAll(getStatementRules());
				return new RuleSet("JDBC mutable", rules);
		}

		@Override
		public void updateAppAgentConfigurationRequest(final IAppAgentConfigurationRequest appAgentConfigurationRequest) {

		}

		/**
		 * Names of the configuration properties this applier depends on.
		 */
		@Override
		public Collection<String> getDependentConfigs() {
				final List<String> configs = new ArrayList<String>();
				configs.add("jdbc-connections");
				configs.add("jdbc-prepared-statements");
				configs.add("jdbc-statements");
				configs.add("jdbc-callable-statements");
				configs.add("jdbc-resultsets");
				configs.add("capture-raw-sql");
				configs.add("disable-driver-support");
				configs.add("jdbc-dbcam-integration-enabled");

				return configs;
		}

		/**
		 * The same analytics condition that getStatementRules uses to add bind variable rules.
		 */
		private boolean areBindVariablesCapturedForAnalytics()
		{
			return analyticsEnabled && isSqlDataGathererConfigured;
		}

		/**
		 * Rules are reapplied when the raw SQL setting from the service changes, or when the
		 * combined analytics condition flips. The condition is sampled before and after the
		 * gatherer and analytics fields are updated.
		 */
		@Override
		public void serviceConfigChanged(final IAppAgentConfigurationRequest appAgentConfigData) {
				// The application configuration carries the raw SQL capture setting
				boolean applyRules = false;
				ApplicationConfiguration ap = appAgentConfigData.getApplicationConfiguration();
				if (ap != null) {
						// Becomes captureRawSqlValueFromService, which getStatementRules checks
						// alongside the config flag.
						final boolean captureRawSQLNewValue = ap.getCallGraphConfiguration().isRawSQL();
						if (captureRawSQLNewValue != captureRawSqlValueFromService) {
								captureRawSqlValueFromService = captureRawSQLNewValue;
								applyRules = true;
						}
				}

				boolean areBindVariablesCapturedForAnalytics = areBindVariablesCapturedForAnalytics();
				// Bind variables are captured for analytics if any SQL data gatherer is configured
				DataGathererConfigs dataGathererConfigs = appAgentConfigData.getDataGathererConfigurations();
				TransactionConfigChannel txConfig = TransactionMonitoringService.getConfigurationChannel();
				// If either object is missing, isSqlDataGathererConfigured keeps its previous
				// value.
				if(dataGathererConfigs != null && txConfig != null) {

					txConfig.getDataGathererConfiguration();
					Collection<ADataGathererConfig> dataGathererConfigsColl = dataGathererConfigs.getDataGathererConfigs();
					boolean isSqlDataGathererConfiguredNew = false;
					// One SQLDataGathererConfig is enough, so the loop stops at the first one
					// found.
					for(ADataGathererConfig c : dataGathererConfigsColl)
					{
						if(c instanceof SQLDataGathererConfig)
						{
							isSqlDataGathererConfiguredNew = true;
							break;
						}
					}
					if(isSqlDataGathererConfiguredNew != isSqlDataGathererConfigured)
					{
						isSqlDataGathererConfigured = isSqlDataGathererConfiguredNew;
					}
				}

				AnalyticsDynamicServiceConfig analyticsDynamicServiceConfig = appAgentConfigData.getAnalyticsDynamicServiceConfig();
				if(analyticsDynamicServiceConfig != null)
				{
					analyticsEnabled = analyticsDynamicServiceConfig.getEnabled();
				}
				// Example: analytics on, gatherer flag going from false to true turns the
				// condition from false to true, so applyRules is set.
				boolean areBindVariablesCapturedForAnalyticsNew = areBindVariablesCapturedForAnalytics();
				if(areBindVariablesCapturedForAnalytics != areBindVariablesCapturedForAnalyticsNew)
				{
					if(logger.isDebugEnabled())
					{
						logger.debug("Change for sql data gatherer config: " + isSqlDataGathererConfigured + " and analytics enabled: " + analyticsEnabled + " .Apply rules enabled.");
					}
					applyRules = true;
				}

				// Before start no rules are applied; the updated fields are read by the next
				// getRuleSet call.
				if (applyRules && isStarted()) {
						applyRules();
				}
		}
}
