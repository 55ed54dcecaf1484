/*
 * Sets up transaction monitoring for a TransactionMonitoringService by reading and writing that
 * service's fields (serviceContext, serviceConfig, bciEngine, masterTxFilePath). It resolves where
 * the transaction config file lives, applies XML, I/O, custom correlation and debug stack-dump
 * instrumentation through the BCI engine, and flushes runtime caches when monitoring is
 * hot-disabled. The two BCIRuleApplier fields start out null, so createBCIRuleApplier must run
 * before applyCustomInstrumentation, serviceConfigChanged or addDebugInterceptors. Otherwise those
 * calls throw NullPointerException.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IAgentDelegate;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DumpStackInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint.customcorrelation.CustomCorrelationRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.DBConnectionClassCache;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.DBConnectionInspector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache.ResultSetTracker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.resource.io.InputOutputDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.struts.StrutsActionPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.struts.StrutsActionProxyInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.soap.SOAPCorrelationRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.xml.XMLDelegate;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.string.StringOperations;

import java.io.File;
import java.util.List;

class TransactionMonitoringServiceHelper {

    /**
     * Logs under the TransactionMonitoringService category, so messages from this helper appear
     * with the service's own output.
     */
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.TransactionMonitoringService");

    /**
     * Config property whose value is the transaction file name; both path builders append it to a
     * directory.
     */
    private static final String SERVICE_CONFIG_FILE_PATH = "config-file-path";

    final TransactionMonitoringService tms;
    /**
     * Holds only the DumpStackInterceptor rules built by addDebugInterceptors; each call opens and
     * closes one rule set on it.
     */
    private BCIRuleApplier debugRuleApplier; // for debug purposes
    /**
     * Holds the SOAP and custom correlation rules; it is kept apart from debugRuleApplier so
     * reapplying correlation rules does not touch the debug rule set.
     */
    private BCIRuleApplier customCorrelationRuleManager;

    TransactionMonitoringServiceHelper(TransactionMonitoringService tms) {
        this.tms = tms;
    }

    /**
     * Prefers the node's conf dir and falls back to the base conf dir only when no file exists
     * there. For example, with conf dir "/agent/conf/n1" and property "tx.xml",
     * "/agent/conf/n1/tx.xml" is tried first, then "<baseConfDir>/tx.xml". The fallback path is
     * not checked for existence.
     */
    static void setTxFilePath(TransactionMonitoringService tms) {
        tms.masterTxFilePath = tms.serviceContext.getConfDir() + File.separator
                + tms.serviceConfig.getConfigProperties().get(SERVICE_CONFIG_FILE_PATH);
        if (!new File(tms.masterTxFilePath).exists()) {
            // fall back to the base configuration directory
            tms.masterTxFilePath = tms.serviceContext.getBaseConfDir() + File.separator
                    + tms.serviceConfig.getConfigProperties().get(SERVICE_CONFIG_FILE_PATH);
        }
    }

    /**
     * Builds runtime conf dir, then node dir name, then the configured file name, joined with the
     * platform separator; unlike setTxFilePath, it does no existence check.
     */
    static String getTransactionConfigFilePathStatic(TransactionMonitoringService tms) {
        return tms.serviceContext.getRuntimeConfDir() + File.separator + tms.serviceContext.getNodeDirName() + File.separator
                + tms.serviceConfig.getConfigProperties().get(SERVICE_CONFIG_FILE_PATH);
    }

    void createBCIRuleApplier(IBCIEngineService bciEngine) {
        debugRuleApplier = new BCIRuleApplier(logger, bciEngine);
        customCorrelationRuleManager = new BCIRuleApplier(logger, bciEngine, true);
    }

    static void putEntryAndExitPointDelegates(TransactionMonitoringService tms,
                                              ADConcurrentHashMap<String, IEntryPointDelegate> entryPointDelegates,
                                              IExitPointDelegate[] exitPointDelegates, ADConcurrentHashMap<String, IExitPointDelegate> genericExitPointDelegates, TransactionMonitor transactionMonitor,
                                              IAgentDelegate agentDelegate, ExitPointDelegateContainer delegateContainer, EntryPointDelegateContainer entryPointDelegateContainer) {

        // Hands every delegate collection and container to the agent delegate's initDelegates in
        // one call.
        agentDelegate.initDelegates(entryPointDelegates, exitPointDelegates, genericExitPointDelegates, transactionMonitor,
                delegateContainer, entryPointDelegateContainer);
    }

    void applyIODelegateRules() {
        // Builds a new InputOutputDelegate on the service's BCI engine for each call and applies
        // its rules at once.
        InputOutputDelegate ioDelegate = new InputOutputDelegate(tms.bciEngine);
        ioDelegate.applyRules();
    }

    /**
     * A config change reapplies only the custom correlation rules; XML, I/O and debug rules are
     * left as they were.
     */
    public void serviceConfigChanged(IServiceConfigData serviceConfigData) {
        applyCustomCorrelationRules(serviceConfigData);
    }

    /**
     * Applies XML rules first, then correlation rules from the custom config, then debug
     * interceptors. Transactions are pre-registered only when the service asks for it in premain.
     */
    void applyCustomInstrumentation() {
        XMLDelegate xmlDelegate = new XMLDelegate(tms.bciEngine, tms.serviceConfig, tms.configManager);
        xmlDelegate.applyRules();

        applyCustomCorrelationRules(tms.serviceConfig.getCustomConfig());

        addDebugInterceptors();

        if (tms.isPreRegisterCustomBTInPreMain()) {
            TransactionMonitoringService.transactionMonitor.getTransactionRegistry().registerTransactions();
        }
    }

    /**
     * An UnableToRetransformException is reported through sendError with this method's label and
     * is not rethrown, so callers carry on after a failed retransform.
     */
    private void applyCustomCorrelationRules(IServiceConfigData customConfig) {
        try {
            // clear the previously applied set
            customCorrelationRuleManager.startApplyingNewSet();
            customCorrelationRuleManager.finishApplyingNewSet();

            // now we start with new set
            customCorrelationRuleManager.startApplyingNewSet();
            // SOAP rules go first and custom correlation rules second, into the same open set; it
            // is finished once both are in.
            SOAPCorrelationRuleApplier.applyRules(customConfig, customCorrelationRuleManager);
            CustomCorrelationRuleApplier.applyRules(customConfig, customCorrelationRuleManager);

            customCorrelationRuleManager.finishApplyingNewSet();
        } catch (UnableToRetransformException e) {
            e.sendError(null, getClass().getSimpleName() + ".applyCustomCorrelationRules()");
        }
    }

    void addDebugInterceptors() {

        // The interceptor class is bound in InterceptorClassRegistryBoot only while the agent is
        // still in premain.
        if (AgentProperties.getInstance().isInPreMain()) {
            InterceptorClassRegistryBoot.bindClass(DumpStackInterceptor.class.getName(), DumpStackInterceptor.class);
        }

        try {
            debugRuleApplier.startApplyingNewSet();

            // Each entry has the form "class/method". For example, "com.x.Foo/bar" gives idx 9,
            // class "com.x.Foo" and method "bar". The split is at the first slash, so "a/b/c"
            // gives class "a" and method "b/c".
            List<String> debugInterceptorList = StringOperations.parseCommaSeparatedString(tms.serviceConfig
                    .getConfigProperties().get("debug-interceptors"));
            for (String className_MethodName : debugInterceptorList) {
                int idx = className_MethodName.indexOf("/");
                if (idx == -1) {
                    logger.error("Malformed debug interceptor '" + className_MethodName
                            + "', class and method name must be separated with '/'");
                    continue;
                }
                String className = className_MethodName.substring(0, idx);
                String methodName = className_MethodName.substring(idx + 1);

                // Pairs the class name with an exact-equality string match on the method name, so
                // only that exact name is intercepted.
                MatchClassNameFilter filter = new MatchClassNameFilter(className, new StringMatchBoot(StringMatchBootType.EQUALS,
                        methodName));
                TransformationRule rule = new TransformationRule(filter, DumpStackInterceptor.class);
                debugRuleApplier.applyInterceptor(rule);
                logger.info("Debug Interceptor added for [" + className + "." + methodName + "]");
            }

            // The set is finished only after every entry has been processed; malformed entries
            // were skipped and only logged.
            debugRuleApplier.finishApplyingNewSet();
        } catch (UnableToRetransformException e) {
            e.sendError(null, getClass().getSimpleName() + ".addDebugInterceptors()");
        }
    }

    /**
     * On hot disable, empties static caches across reflection, Struts, JDBC connection inspection,
     * SQL, per-thread result set tracking and background metric aggregation.
     */
    static void hotDisableHelper(){
        ReflectionUtility.flushCaches();

        StrutsActionProxyInterceptor.flushCaches();
        StrutsActionPayload.flushCaches();

        DBConnectionInspector.getDbConnectionInspector().flushAllRuntimeCaches();
        DBConnectionClassCache.getDBConnectionClassCache().flushAllRuntimeCaches();

        LifeCycleManager.getInjector().getSqlCacheHolder().flushAllCaches();
        ResultSetTracker.clearCacheForAllThreads();

        TransactionMonitoringService.getTransactionMonitor().getMetricAggregatorBackgroundTaskHandler().flushBackgroundMetricAggregators();
    }

}
