package com.fenvetra.ee.agent.util.log4j;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.logging.log4j.ThreadContext;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.appender.RollingRandomAccessFileAppender;
import org.apache.logging.log4j.core.appender.rolling.RollingRandomAccessFileManager;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginBuilderFactory;
import org.apache.logging.log4j.core.filter.RegexFilter;
import org.apache.logging.log4j.core.net.Advertiser;

@Plugin(name = "ADRRAFAppender", category = "Core", elementType = "appender", printObject = true)
public class ADRollingRandomAccessFileAppender {

    // A single time stamp for all files is needed to match rolled over file
    private static String timeStampString = new SimpleDateFormat("yyyy_MM_dd__HH_mm_ss").format(new Date());
    private static final String DOT_LOG = ".log";
    private static final String REST_FILTER_REGEX = ".*REST.*";
    private static final String[] DOTALL_PATTERN_FLAG = new String[]{"DOTALL"};
    // Last known log directory, used when a builder has no directory of its own
    private static volatile String fallBackDirectory = null;

    // RollingRandomAccessFileAppender is final in log4j 2, so this plugin only supplies the
    // builder below, which makes a stock appender with the agent's file names.
    private static final org.apache.logging.log4j.Logger LOGGER = org.apache.logging.log4j.status.StatusLogger.getLogger();

    @PluginBuilderFactory
    public static <B extends RollingRandomAccessFileAppender.Builder<B>> B newBuilder() {
        return new MyBuilder<B>().asBuilder();
    }

    public static class MyBuilder<B extends RollingRandomAccessFileAppender.Builder<B>> extends RollingRandomAccessFileAppender.Builder<B> {
        private String logDir;

        public MyBuilder() {
            // This is read from the thread context of the thread that creates the builder. That
            // thread must set "directory" before the configuration is built.
            this.logDir = ThreadContext.get("directory");
            if (logDir != null) {
                fallBackDirectory = logDir;
            }
        }

        @Override
        public RollingRandomAccessFileAppender build() {
            // The name, filter and pattern must be set before super.build(), which reads them.
            String logFileName = getBuilderFileName(this);
            logFileName = generateFileName(logDir, logFileName);
            // Rolled files get an index before the extension. For example, "logs/agent.<ts>.log"
            // becomes "logs/agent.<ts>-%i.log".
            String logFilePattern = logFileName.replace(DOT_LOG, "-%i" + DOT_LOG);
            withFileName(logFileName);
            setFilter(createRESTFilter(getFilter()));
            withFilePattern(logFilePattern);

            RollingRandomAccessFileAppender rollingRandomAccessFileAppender = super.build();

            return rollingRandomAccessFileAppender;
        }
    }

    /**
     * The fileName the configuration set on the builder (a private field of log4j's builder,
     * which has no getter).
     */
    private static String getBuilderFileName(RollingRandomAccessFileAppender.Builder<?> builder) {
        try {
            java.lang.reflect.Field f = RollingRandomAccessFileAppender.Builder.class.getDeclaredField("fileName");
            f.setAccessible(true);
            return (String) f.get(builder);
        } catch (Exception e) {
            LOGGER.error("Cannot read the appender file name", e);
            return null;
        }
    }

    /**
     * Replaces a filter mentioning REST with a regex filter matching REST API logs,
     * keeping the supplied filter's match and mismatch results
     * @param filter supplied filter
     */
    private static Filter createRESTFilter(Filter filter){
        Filter newFilter = filter;
        // Only a filter whose toString mentions REST is replaced. If creating the regex filter
        // fails, the original filter is kept.
        if(filter!=null && filter.toString().contains("REST")){
            try {
                // DOTALL lets ".*" span line breaks, so multi-line messages containing REST still
                // match.
                newFilter = RegexFilter.createFilter(REST_FILTER_REGEX, DOTALL_PATTERN_FLAG, false, filter.getOnMatch(), filter.getOnMismatch());
            } catch (IllegalAccessException e) {
                LOGGER.error("Cannot create new Regex filter, REST logs might not be separated",e);
            }
        }
        return newFilter;
    }

    /**
     * Inserts a time stamp in the log file name.
     * @param directory directory name
     * @param filename file name
     * @return the new filename
     */
    protected static String generateFileName(String directory, String filename) {
        // Names not ending in ".log" are returned unchanged, with no directory or time stamp
        // added. For example, "agent.log" in "logs" becomes "logs/agent.<ts>.log".
        if (filename.endsWith(DOT_LOG)) {
            String prefixDir = (directory != null) ? directory : fallBackDirectory;
            return prefixDir + File.separator + filename.substring(0, filename.length() - DOT_LOG.length()) +
                    "." + timeStampString + DOT_LOG;
        } else {
            return filename;
        }
    }

    /**
     * Returns the time stamp used for generating file names.
     * @return the time stamp used for generating file names
     */
    public static String getTimeStampString() {
        return timeStampString;
    }
}
