/*
 * Turns memory tracking on and off at run time, using an XML config from the agent's conf
 * directory to attach AgentMemoryTrackInterceptor to the constructors of matching classes. If the
 * config file exists and tracking is off, hotEnable enables transformation of agent classes and
 * schedules RuleRunner once after 25 seconds. RuleRunner applies the rules from
 * addInstrumentationRules as one new rule set and schedules MemoryInfoDump to call the
 * interceptor's dump repeatedly. hotDisable starts and finishes a rule set with no rules added,
 * turns agent-class transformation off and cancels the dump task. The log directory and caller
 * depth are static so the interceptor can read them.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.memory;

import com.appdynamics.javax.xml.parsers.ParserConfigurationException;
import com.appdynamics.org.w3c.dom.Document;
import com.appdynamics.org.w3c.dom.Element;
import com.appdynamics.org.xml.sax.SAXException;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentServiceContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationRuleEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.CustomExclude;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.SystemExcludeOverride;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.methodfilters.CustomMethodNameMatchFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.xml.XMLParseUtility;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public class AgentMemoryTracker {

    public static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.diagnostics.AgentMemoryTracker");
    private static final String MEMTRACK_CONFIG_FILENAME = "memory-track.xml";
    /**
     * The same applier is used by RuleRunner to add rules and by hotDisable to clear them.
     */
    private final BCIRuleApplier ruleApplier;

    /**
     * This flag is static and shared by all instances, so repeated hotEnable calls do not schedule
     * RuleRunner again while tracking is on.
     */
    private static boolean enabled = false;
    private IAgentScheduledFuture memoryTrackDumperFuture = null;

    private final IBCIEngineService bciEngine;

    /**
     * The constructor sets this to <logs dir>/memtracker, and a log-dir value in the config can
     * replace it. It is volatile so the scheduler thread running dump sees the latest value.
     */
    private static volatile String LOG_DIR;
    /**
     * The number of caller frames recorded per counted call. The default of 0 keeps caller capture
     * off until an output element sets collect-caller-depth.
     */
    private static int COLLECT_CALLER_DEPTH = 0;
    private final String configFile;

    public AgentMemoryTracker(IBCIEngineService bciEngine, IAgentServiceContext serviceContext) {
        this.bciEngine = bciEngine;
        ruleApplier = new BCIRuleApplier(logger, bciEngine, false);
        // Registers the interceptor under its ID; MemoryInfoDump later fetches the instance
        // registered under that ID to write reports.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new AgentMemoryTrackInterceptor());
        LOG_DIR = serviceContext.getKernel().getLogsDir() + File.separator + "memtracker";
        configFile = serviceContext.getConfDir() + File.separator + MEMTRACK_CONFIG_FILENAME;
    }

    public static String getLogDir() {
        return LOG_DIR;
    }

    public static int getCallerDepth() {
        return COLLECT_CALLER_DEPTH;
    }

    public void addInstrumentationRules() throws IOException, SAXException, ParserConfigurationException {
        TransformationRuleEngine ruleEngine = (TransformationRuleEngine) bciEngine.geTransformationRuleEngine();
        // Both the start delay and the dump interval default to 15 seconds when no output element
        // sets them.
        int delaySeconds = 15;
        int frequencySeconds = 15;
        File xmlFile = new File(configFile);
        Document xmlDoc = XMLParseUtility.getXmlDocumentFromFile(xmlFile);

        List<Element> siblings = XMLParseUtility.getListOfDirectSiblingsForNode(xmlDoc.getDocumentElement());
        // Only direct children of the root element are read, and tag names other than the four
        // handled here are ignored.
        for (Element child : siblings) {
            String tagName = XMLParseUtility.getElementName(child);
            Map<String, String> attributes = XMLParseUtility.getAttributeMapForElement(child);
            if (tagName.equals("class-name")) {
                // filter-type must name a StringMatchBootType constant. Anything else, or a
                // missing attribute, makes valueOf throw, which aborts the whole load; RuleRunner
                // then disables tracking.
                StringMatchBoot matchType = new StringMatchBoot(StringMatchBootType.valueOf(attributes.get("filter-type")), attributes.get("filter-value"));
                MatchClassNameFilter matchSingularityClasses = new MatchClassNameFilter(matchType);
                // Only methods named <init>, which are constructors, get the interceptor in
                // matching classes.
                matchSingularityClasses.setMethodFilter(new CustomMethodNameMatchFilter(new StringMatchBoot(StringMatchBootType.EQUALS, "<init>"), false));

                TransformationRule rule = new TransformationRule(matchSingularityClasses, AgentMemoryTrackInterceptor.class);
                logger.info("adding rule: " + rule);
                ruleApplier.applyInterceptor(rule);

            } else if (tagName.equals("custom-exclude")) {

                StringMatchBoot matchType = new StringMatchBoot(StringMatchBootType.valueOf(attributes.get("filter-type")), attributes.get("filter-value"));
                logger.info("Adding custom exclude: " + new CustomExclude(matchType));
                ruleEngine.addCustomExclude(new CustomExclude(matchType));
            } else if (tagName.equals("exclude-override")) {

                StringMatchBoot matchType = new StringMatchBoot(StringMatchBootType.valueOf(attributes.get("filter-type")), attributes.get("filter-value"));
                logger.info("adding exclude: " + new SystemExcludeOverride(matchType));
                ruleEngine.overrideSystemExclude(new SystemExcludeOverride(matchType));
            } else if (tagName.equals("output")) {
                // The current values are passed in as the defaults for start-delay-seconds and
                // dump-frequency-seconds.
                delaySeconds = XMLParseUtility.safeParseIntValue(child, "start-delay-seconds", delaySeconds);
                frequencySeconds = XMLParseUtility.safeParseIntValue(child, "dump-frequency-seconds", frequencySeconds);
                // Because this field is static, the interceptor sees the new depth on its next
                // call.
                COLLECT_CALLER_DEPTH = StringOperations.safeParseInteger(
                        XMLParseUtility.getTextForTagForElement(child, "collect-caller-depth"),
                        COLLECT_CALLER_DEPTH);

                String logDirFromXml = XMLParseUtility.getTextForTagForElement(child, "log-dir");
                if (logDirFromXml != null) {
                    LOG_DIR = logDirFromXml;
                }
                logger.info("delaySeconds     = " + delaySeconds);

                logger.info("frequencySeconds = " + frequencySeconds);
                logger.info("log directory    = " + LOG_DIR);
            }
        }

        // Scheduling happens after the loop, so values from an output element apply wherever it
        // appears in the file. With a fixed delay, each dump starts frequencySeconds after the
        // previous one ends.
        memoryTrackDumperFuture = AgentSchedulerManager.getAgentGlobalScheduler().scheduleWithFixedDelay(new MemoryInfoDump(), delaySeconds, frequencySeconds, AgentTimeUnit.SECONDS);
    }

    public void hotEnable() {
        // Without the config file nothing is enabled, and the call returns silently.
        if (!new File(configFile).exists()) {

            return;
        }
        logger.info("Loading Memory Tracker Config from [" + configFile + "]");

        if (!enabled) {
            enabled = true;
            bciEngine.setAgentClassesTransformationEnabled(true);

            // Rules are applied 25 seconds later on the agent scheduler, not on the calling
            // thread.
            AgentSchedulerManager.getAgentGlobalScheduler().schedule(new RuleRunner(), 25L, AgentTimeUnit.SECONDS);
        }
    }

    public void hotDisable() {
        // Clearing the flag first lets a later hotEnable schedule RuleRunner again.
        enabled = false;
        bciEngine.setAgentClassesTransformationEnabled(false);
        try {
            // No rules are added between start and finish, so the new rule set this applier
            // applies is empty.
            ruleApplier.startApplyingNewSet();
            ruleApplier.finishApplyingNewSet();
            if (memoryTrackDumperFuture != null) {
                // cancel(false) lets a dump that is already running finish.
                memoryTrackDumperFuture.cancel(false);
                memoryTrackDumperFuture = null;
            }
        } catch (UnableToRetransformException e) {
            e.sendError(logger, this.getClass().getSimpleName() + ".hotDisable()");
        }
    }

    private class MemoryInfoDump implements IAgentRunnable {
        public void run() {

            ((AgentMemoryTrackInterceptor) FastInterceptorClassRegistryBoot.getFastInterceptorInstance(AgentMemoryTrackInterceptor.ID)).
                    dump();
        }
    }

    private class RuleRunner implements IAgentRunnable {
        public void run() {
            try {


                // The start/finish pair wraps addInstrumentationRules, so every class-name rule
                // from the file goes in as one set.
                ruleApplier.startApplyingNewSet();
                addInstrumentationRules();
                ruleApplier.finishApplyingNewSet();
            } catch (Exception e) {
                // Any failure, including XML errors, a bad filter type or a retransform error, is
                // logged and then undone by hotDisable.
                logger.error("Error Starting AgentMemoryTracker", e);
                hotDisable();
            }
        }
    }


}
