/*
 * Drives JDBC instrumentation through the agent lifecycle. Construction binds container-held
 * interceptor instances. init reads the service configuration and builds the dynamic rule-set
 * applier, and start builds the static applier and binds more interceptors. applyRules then pushes
 * static rules, dynamic rules and optional driver-detection rules to the bytecode engine. Calls
 * must come in that order, since start and applyRules use applier fields that init and start
 * assign, and a null applier would throw NullPointerException.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.ADynamicRuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.ARuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotServiceBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache.SqlCacheHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.dbcam.DBCamIntegrationStatementInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.sessiongrabber.DBSessionGrabberRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IExitPointRuleApplier;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.HashSet;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class JDBCRulesApplier
        implements IExitPointRuleApplier
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jdbc.JDBCRulesApplier");

    private final AgentProperties agentProperties;

    /**
     * Assigned in start and used later by applyDriverDetectionRules.
     */
    protected IBCIEngineService bciEngine;
    /**
     * Assigned in start, holding either the generated default rules or an empty set.
     */
    private ARuleSetApplier applierForStaticSet;
    /**
     * Assigned in init, which also calls its init with the config manager.
     */
    private ADynamicRuleSetApplier applierForDynamicSet;
    /**
     * Stays true until init reads disable-driver-support.
     */
    private boolean defaultRulesEnabled = true;
    private boolean isDetectDriver = false;
    private Map<String, String> serviceConfigProperties;
    private final JDBCRuleSetsUtility ruleSetsUtility;
    private final DBSessionGrabberRegistry dbSessionGrabberRegistry;

    @Inject
    public JDBCRulesApplier(JDBCRuleSetsUtility ruleSetsUtility, JDBCInterceptorsContainer container, DBSessionGrabberRegistry dbSessionGrabberRegistry)
    {
        // Takes the process-wide AgentProperties instance; the protected constructor accepts a
        // different one.
        this(AgentProperties.getInstance(), ruleSetsUtility, container, dbSessionGrabberRegistry);
    }

    protected JDBCRulesApplier(AgentProperties agentProperties, JDBCRuleSetsUtility ruleSetsUtility, JDBCInterceptorsContainer container, DBSessionGrabberRegistry dbSessionGrabberRegistry)
    {
        this.agentProperties = agentProperties;
        this.ruleSetsUtility = ruleSetsUtility;
        this.dbSessionGrabberRegistry = dbSessionGrabberRegistry;
        // A null container skips this binding entirely; otherwise the five interceptor instances
        // are bound at construction, before init runs.
        if (container != null) {
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(container.getPreparedStatementInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(container.getPreparedStatementBindInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(container.getPreparedStatementNullBindInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(container.getDbCamIntegrationPreparedStatementInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(container.getUpdateBatchInterceptor());
        }
    }

    @Override
    public void init(IServiceConfig serviceConfig, IConfigManager configManager)
    {
        this.serviceConfigProperties = serviceConfig.getConfigProperties();

        // XOR with true negates the parsed flag. For example, disable-driver-support set to true
        // gives true ^ true = false, which turns default rules off. false is the fallback passed
        // to safeParseBoolean.
        this.defaultRulesEnabled = (StringOperations.safeParseBoolean(this.serviceConfigProperties.get("disable-driver-support"), false) ^
                true);

        this.isDetectDriver = StringOperations.safeParseBoolean(serviceConfig.getConfigProperties().get("detect.driver.classes"), false);
        // The second key spelling is ORed in, so it can only switch detection on, never off.
        this.isDetectDriver = (this.isDetectDriver || StringOperations.safeParseBoolean(serviceConfig.getConfigProperties().get("detect-driver-classes"), false));

        // The DBCam and raw-SQL settings go only to the dynamic applier and are not kept as
        // fields.
        boolean dbCamEnabled = StringOperations.safeParseBoolean(this.serviceConfigProperties.get("jdbc-dbcam-integration-enabled"), false);

        boolean captureRawSQL = StringOperations.safeParseBoolean(this.serviceConfigProperties.get("capture-raw-sql"), false);
        this.applierForDynamicSet = new JDBCDynamicRuleSetApplier(logger, this.agentProperties, serviceConfig, this.defaultRulesEnabled, dbCamEnabled, captureRawSQL, this.ruleSetsUtility);

        this.applierForDynamicSet.init(configManager);
    }

    @Override
    public void start(IBCIEngineService bciEngine, ITransactionSnapshotServiceBase snapshotService)
    {
        this.bciEngine = bciEngine;
        // With defaults disabled, an empty RuleSet named JDBC common still gets an applier, so
        // applyRules never meets a null static applier once start has run.
        if (this.defaultRulesEnabled) {
            JDBCDefaultRulesGenerator imMutableJDBCRulesSet = new JDBCDefaultRulesGenerator(this.serviceConfigProperties, this.ruleSetsUtility);
            this.applierForStaticSet = new RuleSetApplier(logger, bciEngine, imMutableJDBCRulesSet.getImmutableRuleSet());
        } else {
            this.applierForStaticSet = new RuleSetApplier(logger, bciEngine, new RuleSet("JDBC common", new HashSet()));
        }

        this.applierForDynamicSet.start(bciEngine);

        // Snapshot class mappings and interceptor binding come after both appliers exist.
        addMappingsForSnapShot(snapshotService);

        bindInterceptors();
    }

    private void bindInterceptors() {
        ServiceComponent dInjector = LifeCycleManager.getInjector();
        // A null injector skips all the binding below without logging.
        if (dInjector != null)
            try {
                SqlCacheHolder sqlCacheHolder = dInjector.getSqlCacheHolder();
                FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dInjector.getPreparedStatementBindInterceptor());
                FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new JDBCResultSetInterceptor());
                FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new JDBCResultSetCloseInterceptor());
                FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new PreparedStatementMappingInterceptor(sqlCacheHolder));
                FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ConnectionCommitInterceptor());
                FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ConnectionRollbackInterceptor());
                FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ConnectInterceptor());
                FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new GetConnectionInterceptor());
                FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new AddBatchInterceptor(sqlCacheHolder));
                FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new PreparedStatementCloseInterceptor(sqlCacheHolder));
                FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new AddBatchInterceptor(sqlCacheHolder));
                FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new StatementInterceptor(this.dbSessionGrabberRegistry));
                FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new DBCamIntegrationStatementInterceptor(this.dbSessionGrabberRegistry));
            } catch (NoClassDefFoundError e) {
                logger.error(String.format("Exception %s caught in bindInterceptors()", new Object[] { e.toString() }), e);
            }
    }

    @Override
    public void applyRules()
    {
        // Static rules first, then dynamic, then driver detection. Calling this before start would
        // hit a null applierForStaticSet.
        this.applierForStaticSet.applyRules();

        this.applierForDynamicSet.applyRules();

        applyDriverDetectionRules();
    }

    private void addMappingsForSnapShot(ITransactionSnapshotServiceBase snapshotService) {
        // Each driver class name from JDBCRulesCollections is mapped in the snapshot service to
        // the DB_CONNECTION call type with the label JDBC Driver.
        for (String driver : JDBCRulesCollections.getAllDriverClassNames())
            snapshotService.addClassMapping(driver, CallType.DB_CONNECTION, "JDBC Driver");
    }

    private void applyDriverDetectionRules()
    {
        // Runs only when either detect-driver key was true in init, and passes the engine saved in
        // start.
        if (this.isDetectDriver) {
            logger.debug("Adding Driver Detection Rules...");
            DriverClassNameUtil.addDetectionRules(this.bciEngine);
        }
    }
}
