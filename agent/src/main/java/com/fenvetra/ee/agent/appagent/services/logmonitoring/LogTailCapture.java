/*
 * Watches the newest log file of one type in the agent's logs directory and returns the text added
 * to it since the previous read. The constructor only stores settings. setServiceContext must run
 * before capture: it resolves the file path and builds the LogFileMonitor. If that fails, the
 * error is logged and the monitor is not created. The file is chosen as the greatest name, in
 * string order, among files in the logs directory that start with the prefix LogFileTypeMapper
 * gives for the type.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring;

import com.fenvetra.ee.agent.appagent.kernel.spi.IServiceContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.logcapture.LogFileMonitor;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

public class LogTailCapture {
    
    // Logging.
    private static final IADLogger logger =
	ADLoggerFactory.getLogger("com.fenvetra.logtailcapture.LogTailCapture");

    // Attributes.
    private LogFileMonitor mon;
    private String fileType;

    // Constants.
    private static final long DEFAULT_INTERVAL = 10000;
    private static final String DEFAULT_FILTER = null;
    private static final int DEFAULT_COMPRESSION_LIMIT = 1024;
    /**
     * 100 * 1024 = 102400, handed to LogFileMonitor as its delta cap.
     */
    private static final int DEFAULT_DELTA_CAP = 100 * 1024;

    // Members.
    private long captureInterval;
    private String filter;
    private int compressionLimit;
    private int deltaCap;

    public LogTailCapture (String fileType) {
	this (fileType, DEFAULT_INTERVAL, DEFAULT_FILTER,
	      DEFAULT_COMPRESSION_LIMIT, DEFAULT_DELTA_CAP);
    }

    public LogTailCapture (String fileType, long captureInterval,
			   String filter, int compressionLimit, int deltaCap) {
	this.fileType = fileType;
	this.captureInterval = captureInterval;
	this.filter = filter;
	this.compressionLimit = compressionLimit;
	this.deltaCap = deltaCap;
    }

    /**
     * Both exceptions from getFilePath, missing directory or no matching file, are caught and
     * logged here, so this method never throws. In that case no monitor is set up.
     */
    public void setServiceContext (IServiceContext ctx) {
	try {
	    String filePath = getFilePath (ctx, fileType);
	    mon = new LogFileMonitor (filePath, this.filter,
				      this.compressionLimit, this.deltaCap);
	} catch (Exception e) {
	    logger.error ("Cannot initialize file monitor for log capture.", e);
	}
    }

    /**
     * Depends on setServiceContext having already built the monitor. Each call returns only the
     * data that appeared since the monitor's last read.
     */
    public String capture () throws IOException {
	return mon.getCurrentLogDelta().getLogData();
    } 

    private String getFilePath(IServiceContext ctx, String key)
	throws IllegalStateException
    {
	// The logs directory comes from the kernel. A null or non-directory path ends in the
	// IllegalStateException below.
	String pathRoot = ctx.getKernel().getLogsDir();
	String fileNameRoot = LogFileTypeMapper.getLogPath (key);
	
	String result = null;
	File logDirHandle = new File (pathRoot);
	FilenameFilter filter = new StartsWithFilter (fileNameRoot);
	
	if (logDirHandle.isDirectory()) {
	    // list returns null on an I/O error, and that case is handled the same as an empty match.
	    String [] candidateFiles = logDirHandle.list(filter);
	    if (candidateFiles != null && candidateFiles.length > 0) {
		// Pick the lexicographically greatest matching file name.
		String candidate = candidateFiles[0];
		// The comparison is by string order, not by number. Given "app.log.9" and "app.log.10",
		// this picks "app.log.9", because '9' sorts after '1'.
		for (int i = 1; i < candidateFiles.length; i++)
		    if (candidateFiles[i].compareTo(candidate) > 0)
			candidate = candidateFiles[i];
		
		result = pathRoot + File.separator + candidate;
	    } else {
		throw new IllegalArgumentException
		    ("No log files matchine key in logs dir.");
	    }
	} else {
	    throw new IllegalStateException
		("Return value from IServiceContext.getKernel().getLogsDir() " +
		 "not a valid directory.");
	}
	return result;
    }

    private static class StartsWithFilter implements FilenameFilter {
	private String prefix;
	
	StartsWithFilter (String prefix) {
	    this.prefix = prefix;
	}
	/**
	 * The match is case-sensitive and ignores the directory argument. An empty prefix accepts
	 * every file name.
	 */
	public boolean accept(File dir, String fileName) {
	    return fileName.startsWith (prefix);
	}
    }

}
