/*
 * Turns GC log tailing on and off and hands the agent's metric handler to the configurator that
 * reads the log. The host calls setServiceContext, configure, start and allServicesStarted in
 * turn. start caches the metric handler and config manager and subscribes to eight properties, and
 * servicePropertyChanged then routes each change to a synchronized handler. The static enabled
 * flag picks start or stop, while the atomic active flag lets each one act only on a real
 * transition. Starting finds the GC log file, builds a GCEventConfigurator over the shared
 * StreamManager and pushes any stored custom young and full GC regexes into it.
 */
package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.appagent.kernel.AgentServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentService;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ConfigException;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ServiceStartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ServiceStopException;
import com.fenvetra.ee.agent.appagent.services.gcvisibility.GCUtility;
import com.fenvetra.ee.agent.appagent.services.gcvisibility.GarbageCollectorType;
import com.fenvetra.ee.agent.appagent.services.gcvisibility.JvmType;
import com.fenvetra.ee.agent.appagent.stream.StreamManager;
import com.fenvetra.ee.agent.appagent.stream.source.FileSourceInfo;
import com.fenvetra.ee.agent.appagent.stream.source.log.LogTailSourceInfo;
import com.fenvetra.ee.agent.appagent.stream.source.log.RollingLogTailSourceInfo;
import com.fenvetra.ee.agent.appagent.stream.source.log.gc.GCEventConfigurator;
import com.fenvetra.ee.agent.appagent.stream.source.log.gc.GCLogEventGenerator;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.system.SystemUtils;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class LogEventService implements IAgentService, IServicePropertyListener {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.LogParser.LogEventService");
    private static final String DEFAULT_IS_LOGBASED_GCVISIBILITY_ACTIVE = "false";
    private static final String noConfigString = "";

    private IServiceContext serviceContext;
    private volatile IMetricHandler metricHandler;
    private volatile IConfigManager configManager;

    /**
     * Shared by the configurator and the polling-interval handler; replaced only through
     * setStreamManager.
     */
    private StreamManager streams = new StreamManager();
    private GCEventConfigurator gcEventConfigurator;
    /**
     * True while GC log tailing is set up; flipped with getAndSet so concurrent start and stop
     * calls each act only on a real transition.
     */
    private AtomicBoolean logBasedGCVisibilityActiveStatus = new AtomicBoolean(false);

    // service log polling frequency in milliseconds
    public static final String DEFAULT_LOGBASED_VISIBILITY_LOGCHECK_INTERVAL_IN_MILLIS_STR = "1000";
    /**
     * Upper clamp used by changeLogPollingFrequency: 25 * 1000 = 25000 ms.
     */
    public static final int MAX_LOGBASED_VISIBILITY_LOGCHECK_INTERVAL_IN_MILLIS = 25 * 1000;
    /**
     * Parsed from the string default, so the annotation default and the parse fallback always hold
     * the same value.
     */
    public static final long DEFAULT_LOGBASED_VISIBILITY_LOGCHECK_INTERVAL_IN_MILLIS = Long.parseLong(DEFAULT_LOGBASED_VISIBILITY_LOGCHECK_INTERVAL_IN_MILLIS_STR);

    // custom gc log filters.
    private static final int MAX_CUSTOM_FILTER_CONFIG_ALLOWED = 3;
    /**
     * Slots 0 to 2 hold the -1, -2 and -3 property values; null until set, and kept across
     * restarts so they can be reapplied to a new configurator.
     */
    private final String[] customFullGCFilterRegex = new String[MAX_CUSTOM_FILTER_CONFIG_ALLOWED];
    private final String[] customYoungGCFilterRegex = new String[MAX_CUSTOM_FILTER_CONFIG_ALLOWED];

    /**
     * Static, so every instance of this class shares it; configure and setup write it, and
     * startOrStopLogBasedGCVisibilityBasedOnConfig reads it.
     */
    private static volatile boolean serviceEnabledFlag = false;

    public String getName() {
        return "LogParserService";
    }

    @Override
    public void setServiceContext(IServiceContext serviceContext) {
        this.serviceContext = serviceContext;
    }

    @Override
    public void configure(IServiceConfig serviceConfig) throws ConfigException {

        // configuration to switch ON/OFF LogBased GCVisibility
        if (serviceConfig.getConfigProperties() != null) {
            // false is passed as the fallback for a missing key or an unparsable value; when the
            // properties map itself is null the flag keeps its previous value.
            boolean enabled = StringOperations.safeParseBoolean(serviceConfig.getConfigProperties().get("enable-logbased-gc-visibility"), false);

            setServiceEnabledFlag(enabled);
        }
    }

    @Override
    public void start() throws ServiceStartException {

        // The cast requires the context given to setServiceContext to be an AgentServiceContext,
        // and start must follow setServiceContext or serviceContext is null.
        metricHandler = ((AgentServiceContext) serviceContext).getMetricHandler();
        configManager = serviceContext.getKernel().getConfigManager();
        // Runs after configManager is assigned, since initialize dereferences it.
        initialize();
    }

    @Override
    public void allServicesStarted() {
        // Acts on the flag set by configure; no stream starts before all services have started.
        startOrStopLogBasedGCVisibilityBasedOnConfig();
    }

    public void stop() throws ServiceStopException {
        stopLogBasedGCVisibility();
    }

    @Override
    public void hotDisable() {
        stopLogBasedGCVisibility();
        logger.info(" Service hot disable.");
    }

    @Override
    public void hotEnable() {
        // serviceEnabledFlag is left alone by hotDisable, so re-enabling restarts tailing only if
        // the config still says enabled.
        startOrStopLogBasedGCVisibilityBasedOnConfig();
        logger.info(" Service hot enable.");
    }

    @Override
    public void servicePropertyChanged(String serviceName, String propertyName, String newPropertyValue) {

        if (logger.isDebugEnabled()) {
            logger.debug("Service property " + propertyName + " changed, new value=" + newPropertyValue);
        }

        // Names are matched exactly and unknown names are ignored; each key here must also appear
        // in the list registered by initialize.
        if (propertyName.equals("enable-logbased-gc-visibility")) {
            setup(newPropertyValue);
        } else if (propertyName.equals("logbased-visibility-log-check-interval-in-millis")) {
            changeLogPollingFrequency(newPropertyValue);
        } else if (propertyName.equals("full-gc-custom-regex-1")) {
            changeFullGenRegex1(newPropertyValue);
        } else if (propertyName.equals("full-gc-custom-regex-2")) {
            changeFullGenRegex2(newPropertyValue);
        } else if (propertyName.equals("full-gc-custom-regex-3")) {
            changeFullGenRegex3(newPropertyValue);
        } else if (propertyName.equals("young-gc-custom-regex-1")) {
            changeYoungGenRegex1(newPropertyValue);
        } else if (propertyName.equals("young-gc-custom-regex-2")) {
            changeYoungGenRegex2(newPropertyValue);
        } else if (propertyName.equals("young-gc-custom-regex-3")) {
            changeYoungGenRegex3(newPropertyValue);
        }
    }

    public boolean isLogBasedGCVisibilityActive() {
        return logBasedGCVisibilityActiveStatus.get();
    }

    @Deprecated
    GCLogEventGenerator getGCLogEventGenerator() {
        // gcEventConfigurator is set only once initLogBasedGCVisibility has taken its
        // supported-JVM branch; before that this call has no configurator to read.
        return gcEventConfigurator.getEventGenerator();
    }

    private void initialize() {

        // subscribe for configuration changes
        String[] propNames = {"enable-logbased-gc-visibility",
                "logbased-visibility-log-check-interval-in-millis",
                "full-gc-custom-regex-1",
                "full-gc-custom-regex-2",
                "full-gc-custom-regex-3",
                "young-gc-custom-regex-1",
                "young-gc-custom-regex-2",
                "young-gc-custom-regex-3"};

        // Only the keys in this array are delivered to servicePropertyChanged, so a key handled
        // there but missing here never changes.
        configManager.registerConfigPropertyChangeListener("LogParserService", propNames, this);
    }

    @NodeProperty(
            description = "Flag to switch ON/OFF Log based GC Visibility",
            key = "enable-logbased-gc-visibility",
            defaultValue = "false"

    )
    private synchronized void setup(String isEnable) {
        // Trimming first means " true " enables; anything safeParseBoolean cannot parse falls back
        // to false.
        boolean enable = StringOperations.safeParseBoolean(isEnable.trim(), false);

        setServiceEnabledFlag(enable);
        startOrStopLogBasedGCVisibilityBasedOnConfig();
    }

    private void startOrStopLogBasedGCVisibilityBasedOnConfig() {
        // The static flag decides the direction; the active flag inside start and stop decides
        // whether anything happens.
        if (serviceEnabledFlag) {
            startLogBasedGCVisibility();
        } else {
            stopLogBasedGCVisibility();
        }
    }

    @NodeProperty(
            description = "Log based visibility - Log polling frequency in milliseconds",
            key = "logbased-visibility-log-check-interval-in-millis",
            defaultValue = DEFAULT_LOGBASED_VISIBILITY_LOGCHECK_INTERVAL_IN_MILLIS_STR
    )
    private synchronized void changeLogPollingFrequency(String newPropertyValue) {

        // Example: "60000" parses to 60000, exceeds 25000 and is clamped to 25000, while an
        // unparsable value takes the 1000 ms fallback. Only the upper bound is checked, so zero or
        // negative values reach the stream manager unchanged.
        long intervalInMillis = StringOperations.safeParseLong(newPropertyValue.trim(), DEFAULT_LOGBASED_VISIBILITY_LOGCHECK_INTERVAL_IN_MILLIS);
        if (intervalInMillis > MAX_LOGBASED_VISIBILITY_LOGCHECK_INTERVAL_IN_MILLIS) {
            logger.info("Received log check interval = " + intervalInMillis + " which is greater than max limit.  Hence, setting to max value = " + MAX_LOGBASED_VISIBILITY_LOGCHECK_INTERVAL_IN_MILLIS);
            intervalInMillis = MAX_LOGBASED_VISIBILITY_LOGCHECK_INTERVAL_IN_MILLIS;
        }
        // Applied to the shared StreamManager whether or not tailing is active.
        streams.changeLogPollingInterval(intervalInMillis);
    }

    @NodeProperty(
            description = "Log based visibility - Full gc custom regex configuration1",
            key = "full-gc-custom-regex-1",
            defaultValue = noConfigString
    )
    private synchronized void changeFullGenRegex1(String newPropertyValue) {
        logger.info("Service property FULL GC FILTER1  changed, new value=" + newPropertyValue);

        // A value equal to noConfigString leaves the slot as it was, so an earlier regex stays in
        // force; any other value replaces slot 0 and is pushed at once if a configurator exists.
        if (!newPropertyValue.equals(noConfigString)) {
            customFullGCFilterRegex[0] = newPropertyValue;
            updateFullGCFilterConfigsIfValid();
        }
    }

    @NodeProperty(
            description = "Log based visibility - Full gc custom regex configuration2",
            key = "full-gc-custom-regex-2",
            defaultValue = noConfigString
    )
    private synchronized void changeFullGenRegex2(String newPropertyValue) {

        logger.info("Service property FULL GC FILTER2  changed, new value=" + newPropertyValue);

        if (!newPropertyValue.equals(noConfigString)) {
            // Same rule as slot 0, for the second full GC slot.
            customFullGCFilterRegex[1] = newPropertyValue;
            updateFullGCFilterConfigsIfValid();
        }
    }

    @NodeProperty(
            description = "Log based visibility - Full gc custom regex configuration3",
            key = "full-gc-custom-regex-3",
            defaultValue = noConfigString
    )
    private synchronized void changeFullGenRegex3(String newPropertyValue) {
        logger.info("Service property FULL GC FILTER3  changed, new value=" + newPropertyValue);

        if (!newPropertyValue.equals(noConfigString)) {
            // Same rule, for the third full GC slot.
            customFullGCFilterRegex[2] = newPropertyValue;
            updateFullGCFilterConfigsIfValid();
        }
    }

    @NodeProperty(
            description = "Log based visibility - Young gc custom regex configuration1",
            key = "young-gc-custom-regex-1",
            defaultValue = noConfigString
    )
    private synchronized void changeYoungGenRegex1(String newPropertyValue) {
        logger.info("Service property YOUNG GC FILTER1  changed, new value=" + newPropertyValue);

        // A value equal to noConfigString leaves the slot as it was; any other value replaces slot
        // 0 and is applied as the young GC filter if a configurator exists.
        if (!newPropertyValue.equals(noConfigString)) {
            customYoungGCFilterRegex[0] = newPropertyValue;
            updateYoungGCFilterConfigsIfValid();
        }
    }

    @NodeProperty(
            description = "Log based visibility - Young gc custom regex configuration2",
            key = "young-gc-custom-regex-2",
            defaultValue = noConfigString
    )
    private synchronized void changeYoungGenRegex2(String newPropertyValue) {
        logger.info("Service property YOUNG GC FILTER2  changed, new value=" + newPropertyValue);

        if (!newPropertyValue.equals(noConfigString)) {
            // Same rule, for the second young GC slot.
            customYoungGCFilterRegex[1] = newPropertyValue;
            updateYoungGCFilterConfigsIfValid();
        }
    }

    @NodeProperty(
            description = "Log based visibility - Young gc custom regex configuration3",
            key = "young-gc-custom-regex-3",
            defaultValue = noConfigString
    )
    private synchronized void changeYoungGenRegex3(String newPropertyValue) {
        logger.info("Service property YOUNG GC FILTER3  changed, new value=" + newPropertyValue);
        if (!newPropertyValue.equals(noConfigString)) {
            // Same rule, for the third young GC slot.
            customYoungGCFilterRegex[2] = newPropertyValue;
            updateYoungGCFilterConfigsIfValid();
        }
    }

    private void startLogBasedGCVisibility() {

        // Only the caller that flips false to true does the setup; a start while already active
        // does nothing.
        if (!logBasedGCVisibilityActiveStatus.getAndSet(true)) {
            logger.info("Starting the GC Visibility Service.");

            try {

                // The JVM type, major version and running collector are passed to the
                // configurator; a failure here or while finding the log file lands in the catch
                // below.
                JvmType jvm = GCUtility.getJvmType();
                Double jvmVersion = GCUtility.getJvmMajorVersion();
                GarbageCollectorType gctype = GCUtility.getRunningGarbageCollector();
                initLogBasedGCVisibility(jvm, jvmVersion, gctype, getLogBasedGCFileSource());
            } catch (Exception e) {
                // Clearing the flag lets a later enable retry. A false return from
                // initLogBasedGCVisibility does not reset it, so a later stop still runs
                // stopStreams.
                logBasedGCVisibilityActiveStatus.set(false);
                logger.error("Error initializing the log based GC visibility", e);
            }
        }
    }

    private void stopLogBasedGCVisibility() {
        // Streams are cleared only when the flag was true, so repeated stops do nothing.
        if (logBasedGCVisibilityActiveStatus.getAndSet(false)) {
            logger.info("Stopping the GC Visibility Service.");
            stopStreams();
        }
    }


    protected boolean initLogBasedGCVisibility(JvmType jvm, Double jvmVersion, GarbageCollectorType gctype, FileSourceInfo sourceInfo)  throws Exception {
        // Clears existing streams first so a reconfigure never leaves the previous sources running
        // beside the new ones.
        stopStreams();

        // Only HotSpot or OpenJDK with a major version below 1.7 take the configuring branch;
        // every other JVM gets a warning and a false return.
        if ((jvm == JvmType.HOTSPOT || jvm == JvmType.OPENJDK)
                && jvmVersion < 1.7) {

            if (sourceInfo == null) {
                throw new Exception("Log Based GC visibility incomplete/invalid configuration. sourceInfo=" + sourceInfo);
            }

            // Built over the shared StreamManager and the metric handler cached in start.
            gcEventConfigurator = new GCEventConfigurator(streams, jvm, gctype, jvmVersion, metricHandler);
            logger.info("Configuring the log based GC visibility");
            gcEventConfigurator.configure(sourceInfo);

            // Reapplies regexes stored before this configurator existed; updates made earlier
            // returned without effect while gcEventConfigurator was null.
            updateFullGCFilterConfigsIfValid();
            updateYoungGCFilterConfigsIfValid();
            return true;
        } else {
            logger.warn("Encountered jvm of type = [ " + SystemUtils.getProperty("java.vm.name") + " ] , version = " + jvmVersion + " which does not support log based gc visibility");
            return false;
        }
    }

    private FileSourceInfo getLogBasedGCFileSource() throws Exception {
        //Find log based gc files
        //first check if any rotating logs are present
        String gclog = GCUtility.getGcRotatingLogFilePath();
        FileSourceInfo sourceInfo = null;
        boolean enableSourceStreaming = false;

        if (gclog == null) {
            // fall back on the regular old gc log file
            gclog = GCUtility.getGcLogFilePath();
            // A LogTailSourceInfo is created even when gclog is null, so the caller gets a
            // non-null source and only the error logged below reports the missing file.
            sourceInfo = new LogTailSourceInfo(gclog);
            if (gclog != null) {
                enableSourceStreaming = true;
            }
        } else {
            sourceInfo = new RollingLogTailSourceInfo(gclog);
            enableSourceStreaming = true;
        }

        if (!enableSourceStreaming) {
            logger.error("GC log metric service - Not able to detect gc log file.  Make sure that atleast -XX:+PrintGCDetails -Xloggc:<log-file> -XX:+Use<gc-collector-type> is set in jvm arg list");
        }
        return sourceInfo;
    }

    private void updateFullGCFilterConfigsIfValid() {
        // Null when every slot is null or blank, and then the configurator's current rule stays as
        // it is.
        final String[] regexlist = getValidCustomRegexList(customFullGCFilterRegex);

        if (gcEventConfigurator != null
                && regexlist != null) {
            gcEventConfigurator.replaceFullGCFilterRule(regexlist);
        }
    }

    private void updateYoungGCFilterConfigsIfValid() {
        final String[] regexlist = getValidCustomRegexList(customYoungGCFilterRegex);

        if (gcEventConfigurator != null
                && regexlist != null) {
            gcEventConfigurator.replaceYoungGCFilterRule(regexlist);
        }
    }

    /**
     * Keeps non-blank entries in slot order. Example: {"Full GC.*", null, "  "} gives a
     * one-element array; {null, null, null} gives null, not an empty array.
     */
    private String[] getValidCustomRegexList(String[] customRegexes) {

        final ArrayList<String> regexlist = new ArrayList<String>();
        for (String filterString : customRegexes) {
            if (!StringOperations.isEmptyAfterTrim(filterString)) {
                regexlist.add(filterString);
            }
        }

        if (regexlist.size() == 0) {
            return null;
        } else {
            return regexlist.toArray(new String[regexlist.size()]);
        }

    }

    private void setServiceEnabledFlag(boolean status) {
        // Writes the static field, so the change is seen by every instance.
        serviceEnabledFlag = status;
    }

    private void stopStreams() {
        streams.clearAllStreams();
    }

    /**
     * A configurator already built keeps the old manager while stopStreams and polling changes go
     * to the new one, so call this before start.
     */
    protected void setStreamManager(StreamManager sm) {
        this.streams = sm;
    }


}
