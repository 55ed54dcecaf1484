package com.fenvetra.ee.agent.appagent.stream.source.log.gc;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.parser.Expression;
import com.fenvetra.ee.agent.appagent.services.gcvisibility.GarbageCollectorType;
import com.fenvetra.ee.agent.appagent.services.gcvisibility.JvmType;
import com.fenvetra.ee.agent.appagent.stream.StreamManager;
import com.fenvetra.ee.agent.appagent.stream.source.FileSourceInfo;
import com.fenvetra.ee.agent.appagent.stream.source.StreamSourceConfig;
import com.fenvetra.ee.agent.appagent.stream.source.StreamSourceType;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.Arrays;

/**
 * A central class that coordinates to create an event generator and a stream source configuration for all the GC log files.
 * This class initializes with a GC log file agnostic configurations and then accepts individual configuration for each of the GC log
 * file and provide metrics for each of them individually.
 *
 */
public class GCEventConfigurator
{
    private final static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.LogParser.GCEventConfigurator");
    /**
     * a stream manager to register the content generator as a listener.
     */
    private final StreamManager streams;

    /**
     * content generator handles all the GC log files.
     */
    private GCLogEventGenerator eventGenerator;

    /**
     *  stream source handles one stream for each of the GC log file.
     */
    private StreamSourceConfig eventSourceConfiguration;

    /**
     * GC log file agnostic filter configurations are done as part of the constructor.
     * @param streams
     * @param jvm
     * @param gctype
     * @param jvmMajorVersion
     * @param metricHandler
     * @throws Exception
     */
    public GCEventConfigurator(StreamManager streams, JvmType jvm, GarbageCollectorType gctype, Double jvmMajorVersion, IMetricHandler metricHandler) throws Exception {
        this.streams = streams;
        // Both filters can be null when the factory yields an empty rule; the generator then keeps
        // its no-op defaults.
        Expression youngCollectionFilter = GCFilterFactory.getYoungGCEventFilter(jvm, gctype, jvmMajorVersion);
        Expression fullCollectionFilter = GCFilterFactory.getFullGCEventFilter(jvm, gctype, jvmMajorVersion);
        eventGenerator = new GCLogEventGenerator(gctype, youngCollectionFilter, fullCollectionFilter, metricHandler);
    }

    /**
     *
     * @param sourceInfo metadata for stream source configuration.
     * @throws Exception
     */
    public void configure(FileSourceInfo sourceInfo) throws Exception {
        String gclog = sourceInfo.getSourceFilePath();
        // The file path doubles as the stream id, so two configurations for the same path share
        // one id.
        String uniqueSourceId = gclog;
        // Each call replaces the previous configuration field, but every stream shares the single
        // event generator built in the constructor.
        eventSourceConfiguration = new StreamSourceConfig(uniqueSourceId,
                                    StreamSourceType.TAILINGLOGFILE, sourceInfo, eventGenerator);
        // A failed registration is only logged and never thrown, so the caller cannot tell the
        // file is not being tailed.
        if (streams.addStream(eventSourceConfiguration)) {
            logger.info("Successfully added log stream for the file = "+ gclog);
        } else {
            logger.error("GC log metric service halted. Failed to added log stream for the file = "+ gclog);
        }
    }

    /**
     * On any exception the previous full GC filter stays in effect and the error is only logged.
     */
    public void replaceFullGCFilterRule(String[] newConfigs) {
       try {
           Expression customFilter = GCFilterFactory.getCustomEventFilter("FullGC", newConfigs);
           eventGenerator.set_fullCollectionfilter(customFilter);
           logger.info("Custom filter configuration for full gc is applied successfully. new config =  "+ Arrays.toString(newConfigs));
       } catch(Exception e) {
           logger.error("Cannot apply custom full gc config. newConfig = "+ Arrays.toString(newConfigs) +
                   " , exception received = " +e);
       }
    }

    /**
     * Same as the full GC variant: a failed build leaves the current young GC filter unchanged.
     */
    public void replaceYoungGCFilterRule(String[] newConfigs) {
        try {
           Expression customFilter = GCFilterFactory.getCustomEventFilter("YoungGC", newConfigs);
           eventGenerator.set_youngCollectionfilter(customFilter);
            logger.info("Custom filter configuration for young gc is applied successfully. new config =  "+ Arrays.toString(newConfigs));
        } catch(Exception e) {
            logger.error("Cannot apply custom young gc config. newConfig = "+ Arrays.toString(newConfigs) +
                    " , exception received = " +e);
        }
    }

    @Deprecated
    public GCLogEventGenerator getEventGenerator() {
        return eventGenerator;
    }
}
