/*
 * Captures periodic thread dumps into a per-run temporary directory and bundles them into a ZIP
 * archive. startAsyncThreadDumpProcessor resolves the application, tier and node names once,
 * creates a timestamped directory under the agent log directory, and schedules the subclass task
 * from getThreadDumpTask at a fixed rate. That task passes each rendered dump to
 * writeThreadDumpToTempDir, which counts samples on the active operation and stops the schedule
 * once the target count is reached. finish then zips the directory's files, clears the active
 * operation and returns the directory and archive paths.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring;

import com.fenvetra.ee.agent.appagent.kernel.IAgentDirectoryResolver;
import com.fenvetra.ee.agent.appagent.kernel.IAgentInstallManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.logmonitoring.spi.IThreadMXBeanHandler;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.operations.spi.IThreadDumpOperationInfo;
import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerManager;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;
import com.fenvetra.ee.util.string.StringRegexOperations;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Abstract class for handling thread dumps asynchronously
 */
public abstract class AAsyncThreadDumpTaskHandler implements IThreadMXBeanHandler {

  protected final ILogger logger;
  /**
   * SimpleDateFormat keeps mutable state, so both formatters are used only inside
   * synchronized(dateFormat) blocks; timeFormat relies on that same lock.
   */
  protected final SimpleDateFormat dateFormat = new SimpleDateFormat("MMMddyyyy");
  protected final SimpleDateFormat timeFormat = new SimpleDateFormat("HH_mm_ss_SSS");;
  
  /**
   * Identity names are cached on the first start and are not fetched again on later starts.
   */
  protected String nodeNameDir;
  protected String tierName;
  protected String nodeName;
  protected String applicationName;
  
  /** The specific directory for thread dump operation **/
  protected File tmpDirForThreadDumpFiles = null;
  
  /**
   * Operation whose sample counters writeThreadDumpToTempDir updates; set by
   * startAsyncThreadDumpProcessor and cleared by finish.
   */
  protected IThreadDumpOperationInfo activeOperation;
  
  /**
   * Null whenever no task is scheduled, which makes stopThreadDumpTask do nothing.
   */
  private IAgentScheduledFuture threadDumpTaskFuture;
  
  private final IConfigurationChannel configChannel;
  private final IAgentInstallManager installManager;
  private final IAgentDirectoryResolver directoryResolver;

  /**
   * Only stores collaborators; names and the dump directory are resolved later, when a processor
   * is started.
   */
  protected AAsyncThreadDumpTaskHandler(ILogger logger, IConfigurationChannel configChannel, IAgentInstallManager installManager) {
    this.logger = logger;
    this.configChannel = configChannel;
    this.installManager = installManager;
    this.directoryResolver = installManager.getAgentDirectoryResolver();
  }

  /**
   * Start an async thread dump task processor
   */
  public void startAsyncThreadDumpProcessor(IThreadDumpOperationInfo activeOperation, int intervalInMs) {
    // Each name is fetched only while it is still null, so repeated starts reuse the first values.
    if (this.applicationName == null) {
      this.applicationName = configChannel.getApplicationName();
    }
    
    if (this.tierName == null) {
      this.tierName = configChannel.getComponentName();
    }
    
    if (this.nodeName == null) {
      this.nodeName = configChannel.getComponentNodeName();
    }
    
    if (this.nodeNameDir == null) {
      this.nodeNameDir = installManager.getNodeDirName();
    }
    
    String logsDir = installManager.getAgentLogDirectory(nodeNameDir);
    
    Date now = new Date();
    
    // Date and time come from one Date, so a start at 14:05:09.123 gives a directory name ending
    // in "_14_05_09_123"; starts at least a millisecond apart get different directories.
    synchronized (dateFormat) {
      this.tmpDirForThreadDumpFiles = new File(logsDir, 
                                               "temp_thread_dump_" + dateFormat.format(now) + "_" + timeFormat.format(now));    
    }
    
    if (!this.tmpDirForThreadDumpFiles.exists()) {
      // Create the directory 
      if(!this.tmpDirForThreadDumpFiles.mkdir()){
        // A failed mkdir is only logged; later writes into the missing directory throw, and
        // writeThreadDumpToTempDir catches and logs that.
        logger.warn("Failed to create temporary directory for thread dump files: "+this.tmpDirForThreadDumpFiles);
      }
      else{
        if (logger.isDebugEnabled()) {
          logger.debug("Temp directory for thread dump files created successfully: "+this.tmpDirForThreadDumpFiles.getAbsolutePath());
        }
      }          
    }
    else{
      if (logger.isDebugEnabled()) {
        logger.debug("Temp directory for thread dump files already exists: "+this.tmpDirForThreadDumpFiles.getAbsolutePath());
      }      
    }
    
    // The first run comes one interval after scheduling: with 500 ms the task runs at 500, 1000,
    // 1500 ms and so on, until it is cancelled.
    threadDumpTaskFuture = AgentSchedulerManager.getAgentGlobalScheduler()
                            .scheduleAtFixedRate(getThreadDumpTask(), 
                                                 intervalInMs,
                                                 intervalInMs,
                                                 AgentTimeUnit.MILLISECONDS);
    
    this.activeOperation = activeOperation;
    
    logger.info("Started Async Thread Dump Processor with an interval of ["+intervalInMs+"] ms");
  }
  
  public void stopThreadDumpTask(){
    if(threadDumpTaskFuture != null){
      // cancel(false) lets a pass that is already running finish; clearing the field makes a
      // second call a silent no-op.
      threadDumpTaskFuture.cancel(false);
      threadDumpTaskFuture = null;
      logger.info("Stopped Async Thread Dump Processor");
    }
  }

  /**
   * Zips first and then drops the operation; the array from zipThreadDumpFiles is returned
   * unchanged, so it may be null, empty, or hold the two paths.
   */
  public String[] finish() {
    String[] fileNames = zipThreadDumpFiles();
    this.activeOperation = null;
    return fileNames;
  }
  
  protected abstract IAgentRunnable getThreadDumpTask();
  
  /**
   * An IOException is logged only at debug level, so the zip loop continues with the next file.
   */
  protected void closeQuietly(Closeable closeable) {
    try {
      closeable.close();
    } catch (IOException e) {
      if (logger.isDebugEnabled()) {
        logger.debug("Error closing - ", e);
      }
    }
  }
  
  /**
   * Any exception is logged and not rethrown; if the failure comes before the increment, the
   * sample is not counted.
   */
  protected void writeThreadDumpToTempDir(String threadDump, long timeStamp){
    if (logger.isDebugEnabled()) {
      logger.debug("Writing thread dump sample w/ timestamp=" + timeStamp + "to temporary directory");
    }
    
    FileOutputStream out = null;
    PrintWriter pw = null;

    try
    {
      Date date = new Date(timeStamp);
      StringBuilder sb = new StringBuilder();
      
      // The name uses the sample's own timestamp rather than the write time, giving
      // Thread_Dump_Sample_<date>_<HH_mm_ss_SSS>.tdump.
      synchronized (dateFormat) {
        sb.append("Thread_Dump_Sample_").append(dateFormat.format(date)).append("_").append(timeFormat.format(date))
        .append(".tdump");
      }
      
      File threadDumpTempFile = new File(tmpDirForThreadDumpFiles, sb.toString());
      out = new FileOutputStream(threadDumpTempFile);
      pw = new PrintWriter(out);
      pw.print(threadDump);
      
      activeOperation.incrementNumThreadDumpSamplesWritten();
      
      // With a maximum of 3, the third write sets the target flag and cancels the schedule,
      // without interrupting the pass that is running.
      if(activeOperation.getNumThreadDumpSamplesWritten() >= activeOperation.getMaxThreadDumpSamplesWritten()){
        activeOperation.setTargetSamplesWrittenToDisk(true);
        stopThreadDumpTask();
      }
      
      if (logger.isDebugEnabled()) {
        logger.debug("Successfully wrote thread dump sample to file");
      }
      
      pw.flush();
    }
    catch(Exception e){
      logger.error("Error occurred trying to write thread dump sample to temp dir - ", e);
    }
    finally{
      // Closing pw also closes out; the separate close of out covers the case where pw was never
      // created.
      if(pw != null){
        pw.close();
      }
      if(out != null){
        try
        {
          out.close();
        }
        catch (IOException e)
        {
          logger.warn("Failed to close - ", e);
        }
      }
    }
  }
  
  /**
   * Returns null when there is no directory and an empty array when the directory is empty or
   * unreadable or zipping fails; on success it returns {directoryPath, zipPath}.
   */
  protected String[] zipThreadDumpFiles(){
    if(tmpDirForThreadDumpFiles == null){
      logger.warn("Thread dump temporary directory not present, unable to compose ZIP archive");
      return null;      
    }
    
    FileOutputStream fout = null;
    BufferedOutputStream bos = null;
    ZipOutputStream zout = null;
    FileInputStream fis = null;
    BufferedInputStream bis = null;

    int BUFFER = 8192;
    try {
      // These local formatters shadow the shared fields, so no lock is needed here; this time
      // pattern stops at seconds.
      SimpleDateFormat dateFormat = new SimpleDateFormat("MMMddyyyy");
      SimpleDateFormat timeFormat = new SimpleDateFormat("HH_mm_ss");
      Date now = new Date();
      String dateFormattedString = dateFormat.format(now);
      String timeFormattedString = timeFormat.format(now);
      
      StringBuilder sb = new StringBuilder();
      // The file list is taken before the archive is created, so the ZIP written into the same
      // directory is not included in itself.
      File[] files = tmpDirForThreadDumpFiles.listFiles();
      if (null != files && files.length > 0) {
        sb.setLength(0);
        // The name follows the pattern tier_node_application_date_time_Thread_Dumps.zip, with
        // special characters removed from the three names.
        sb.append(this.tmpDirForThreadDumpFiles.getAbsolutePath())
                .append(File.separator)
                .append(StringRegexOperations.removeAllSpecialCharacters(this.tierName))
                .append("_")
                .append(StringRegexOperations.removeAllSpecialCharacters(this.nodeName))
                .append("_")
                .append(StringRegexOperations.removeAllSpecialCharacters(this.applicationName))
                .append("_")
                .append(dateFormattedString)
                .append("_")
                .append(timeFormattedString)
                .append("_")
                .append("Thread_Dumps")
                .append(".zip");
        String zipFile = sb.toString();
        fout = new FileOutputStream(zipFile);
        bos = new BufferedOutputStream(fout);
        zout = new ZipOutputStream(bos);

        // Sums the uncompressed bytes read across all files; this total is only logged.
        int totalBytes = 0;
        int count;
        byte data[] = new byte[BUFFER];
        for (File file : files) {
          fis = new FileInputStream(file);
          bis = new BufferedInputStream(fis, BUFFER);
          ZipEntry entry = new ZipEntry(file.getName());
          zout.putNextEntry(entry);
          while ((count = bis.read(data, 0, BUFFER)) != -1) {
            totalBytes += count;
            zout.write(data, 0, count);
          }
          zout.flush();
          zout.closeEntry();
          // Inputs are closed on each pass of the loop; the finally block matters for them only
          // when an exception breaks out of the loop.
          closeQuietly(bis);
          closeQuietly(fis);
        }
        // finish writes the ZIP central directory; the streams themselves are closed in the
        // finally block.
        zout.finish();

        logger.info("Zipped " + totalBytes + " bytes into [" + zipFile + "]");
        
        String threadDumptempDir = this.tmpDirForThreadDumpFiles.getAbsolutePath();
        // Clearing the field makes a later call return null instead of zipping again; the
        // directory stays on disk and its path goes back to the caller.
        this.tmpDirForThreadDumpFiles = null;
        return new String[]{threadDumptempDir, zipFile};
      }
    } catch (Exception e) {
      logger.error("Error - ", e);
    } finally {
      // Closing zout also closes bos and fout beneath it; each later close has its own try, so one
      // failure does not skip the others.
      if (zout != null) {
        try {
          zout.close();
          zout = null;
        } catch (IOException e) {
          logger.error(ERROR_CLOSING_RESOURCES, e);
        }
      }
      if (bos != null) {
        try {
          bos.close();
          bos = null;
        } catch (IOException e) {
          logger.error(ERROR_CLOSING_RESOURCES, e);
        }
      }
      if (fout != null) {
        try {
          fout.close();
          fout = null;
        } catch (IOException e) {
          logger.error(ERROR_CLOSING_RESOURCES, e);
        }
      }
      if (bis != null) {
        try {
          bis.close();
          bis = null;
        } catch (IOException e) {
          logger.error(ERROR_CLOSING_RESOURCES, e);
        }
      }
      if (fis != null) {
        try {
          fis.close();
          fis = null;
        } catch (IOException e) {
          logger.error(ERROR_CLOSING_RESOURCES, e);
        }
      }
    }
    // Reached when the directory listing is null or empty, or after an exception.
    return new String[] {};
  }

  public static final String ERROR_CLOSING_RESOURCES = "Error closing resources";
}
