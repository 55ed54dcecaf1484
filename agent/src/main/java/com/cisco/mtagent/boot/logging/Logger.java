package com.cisco.mtagent.boot.logging;

import com.cisco.mtagent.boot.Controller;
import com.cisco.mtagent.boot.reflection.ReflectionChainUtils;
import com.cisco.mtagent.boot.reflection.ReflectionUtils;
import com.cisco.mtagent.boot.utils.BootUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.nio.channels.FileLock;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Simple logger to handle all logging
 * 
 */
public class Logger {
  
  private static final long NANO_CONVERT = 1000000;
  private static final String MT_AGENT_ENABLE_LOGGING_ERRORS_TO_APM_PROPERTY = "multi.tenant.agent.enable.logging.errors.to.apm";
  private static final String MT_AGENT_ENABLE_DEFAULT_MASKING_PROPERTY = "multi.tenant.agent.enable.default.masking";
  
  private static final String DEFAULT_NUMBERS_MASKING_GROUP_NAME = "DefaultNumbersMaskingGroup";
  private static final String DEFAULT_PROPERTIES_MASKING_GROUP_NAME = "DefaultPropertiesMaskingGroup";
  private static final String DEFAULT_XML_MASKING_GROUP_NAME = "DefaultXMLMaskingGroup";
  public static final String DEFAULT_PHRASE_MASKING_GROUP_NAME = "DefaultPhraseMaskingGroup";
  public static final String DEFAULT_AGENT_CONFIG_MASKING_GROUP_NAME = "DefaultAgentConfigMaskingGroup";
  
  private static final String STARTS_ENDS_SPECIAL_CHAR = "[^a-zA-Z0-9]";
  private static final String STARTS_ENDS_SPECIAL_CHAR_NO_DASH = "[^a-zA-Z0-9-]";
  private static final String ENDS_SPECIAL_CHAR = "(?=[^a-zA-Z0-9])";
  
  
  private final String[] DEFAULT_NUMBERS_MASKING_GROUP = new String[] {
      
      STARTS_ENDS_SPECIAL_CHAR_NO_DASH + "(\\d+\\.\\d+\\.\\d+\\.\\d+)" + ENDS_SPECIAL_CHAR,       // IP Addresses
      STARTS_ENDS_SPECIAL_CHAR + "(\\w+@\\w+\\.\\w+)" + ENDS_SPECIAL_CHAR,       // Email addresses
      
      STARTS_ENDS_SPECIAL_CHAR + "(\\d{3}-\\d{2}-\\d{4})" + ENDS_SPECIAL_CHAR,       // SSN 123-45-6789
      STARTS_ENDS_SPECIAL_CHAR + "(\\d{3}-\\d{3}-\\d{4})" + ENDS_SPECIAL_CHAR,       // Phone 123-345-6789
      STARTS_ENDS_SPECIAL_CHAR + "(\\d{9})" + ENDS_SPECIAL_CHAR,                                  // ID 123456789
      STARTS_ENDS_SPECIAL_CHAR + "(\\d{10})" + ENDS_SPECIAL_CHAR,                                  // ID 1234567890
  };
  
  /*
   * If a key with any of these substrings is found then the value will be masked.
   */
  private final String[] DEFAULT_KEY_NAMES = new String[] {
    "pass", "key", "token", "name", "address", "user", "phone"
  };
  

  private final String REPLACEMENT_MASK = "????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????";
                                           
  private final int MAX_REPLACEMENT_MASK_LEN = REPLACEMENT_MASK.length();
  
  public static final String LOG_ERROR_PREFIX = "ErrorOccurred==>";
  private static final String LOG_DEBUG_PREFIX = "DEBUG: ";
  public static final String LOG_WARNING_PREFIX = "WarningOccurred==>";
  
  public static final String NO_LOG_MASK_FLAG = "NO_LOG_MASK:";
  public static final int NO_LOG_MASK_FLAG_OFFSET = NO_LOG_MASK_FLAG.length();
  
  private static String applicationName = "MultiTenantAgent";
  
  /*
   * Main Logging Stream
   */
  private FileOutputStream logStream;
  
  /*
   * Additional stream that every logged message is also written to.
   */
  private FileOutputStream additionalLogStream;
  
  /*
   * When set, this directory is used for logs instead of the default one.
   */
  private String overrideDefaultLogsDir;
  
  private List<String> keyNamesList = new ArrayList<String>();
  
  private Map<String, MaskingGroup> maskingGroupHash = new ConcurrentHashMap<String, MaskingGroup>();
  
  /*
   * Counter for messages logged
   */
  private long logMessages = 0;
  
  /*
   * Number of errors logged
   */
  private long logErrors = 0;
  
  /*
   * Number of warnings logged
   */
  private long logWarnings = 0;
  
  /*
   * Number of messages discarded when the queue is full
   * and throttling is turned on.  Best if this is always 0
   */
  private volatile long logMessagesDiscarded = 0;
  
  /*
   * For Stats count how many logged msgs were put in queue and
   * then dequeued to be logged.
   */
  private volatile long logMessagesThrottled = 0;
  
  
  /*
  * Number of times the agent wait 1 second and checks the throttle queue
  */
  private volatile long throttleQueueCheckCycles = 0;
  
  /*
   * Stats for Masking
   */
  private volatile long msgsToMask=0;
  private volatile long msgsMasked=0; // Number of matches of masked content found
  private volatile long sectionsMasked=0; // Number of of sections it replaced that content, usually 1
  private volatile long maskingLatency=0;
  private volatile long msgsContainsMiss=0; // Number of times a msg did not contain the configured contains string
  
  /*
   * Stats for masking a value
   * Just return ?????? when enabled as default key name masking
   */
  private volatile long keysToMask=0;
  private volatile long keysMasked=0; // Number of keys it detected with content to keep secret
  private volatile long keyMaskingLatency=0;
  
  
  /*
   * Name of the Initial Log
   */
  private String initialLogName;
  
  /*
   * Name of the Current log we use.  This changes when a new log
   * is created on reaching the size limit
   */
  private String currentLogName;
  
  /*
   * File object of the CurrentLog
   */
  private File currentLogNameF;
  
  // Maximum size of initial log, separate from the size limit of the later logs
  private int initialLogMaxSize = 0;
  
  private int logMaxSize = 0;
  
  private int maxLogs = 0;
  
  // Maximum number of messages held in the throttle queue
  private int maxLoggingQueueSize = 0;
  
  // Maximum number of messages logged per one-second interval before they get queued
  private int maxLogMsgsPerSecond = 0;
  
  /*
   * Whether to use File Locking or not.
   */
  private boolean useLocking = false;
  
  /*
   * Whether this has been init and flushed buffer queue
   */
  private boolean initted = false;
  
  /*
   * How many times we've created a new log file
   */
  private long currentLogCount = 0;
  
  /**
   * Pairs a rolled log file with its open stream so the file can be closed and deleted when it
   * ages out.
   */
  class LogInfo {
    final File logFile;
    final FileOutputStream logStream;
    
    LogInfo(File logFile, FileOutputStream logStream) {
      this.logFile = logFile;
      this.logStream = logStream;
    }
  }
  
  private LinkedList<LogInfo> activeLogList;
  
  /**
   * Patterns that are scanned together. The containsString lets a message skip the regex when it
   * lacks that text. Only groups marked default are applied to every logged message.
   */
  class MaskingGroup {
    final String name;
    List<String> regexMasks;
    Pattern multilinePattern;
    boolean isDefault;
    // The whole message needs to be String contains check as first
    // approximation to mask or not before pattern matching
    // This should help with latency or masking
    String containsString;
    
    MaskingGroup(String name, boolean isDefault, String containsString) {
      this.name = name;
      this.regexMasks = new ArrayList<String>();
      this.isDefault = isDefault;
      this.containsString = containsString;
    }
    
    boolean checkContainsString(String msg) {
      if (containsString==null) {
        return true;
      }
      boolean shouldDoFullCheck = msg.contains(containsString);
      if (!shouldDoFullCheck) {
        // This counts into the logger's shared stats without synchronization.
        msgsContainsMiss++;
      } 
      return shouldDoFullCheck;
    }
  }
  
  /*
   * A log message held in the buffer queue, either logged before the
   * logger is initialized or queued by throttling, so it can be
   * written out later
   */
  class BufferedLogMsg {
    final boolean stdout;
    final String msg;
    final boolean isUT;
    final long timeStamp;
    final String threadName;
    final String severityTag;
    
    BufferedLogMsg(boolean stdout, String severityTag, String msg, boolean isUT) {
      this.stdout = stdout;
      this.msg = msg;
      this.isUT = isUT;
      this.timeStamp = System.currentTimeMillis(); // Keep the original time of the message
      this.threadName = Thread.currentThread().getName();
      this.severityTag = severityTag;
    }
  }
  
  
  // PUBLIC

  // Singleton
  private static final Logger logger = new Logger();
  
  public static Logger getLogger() {
    return logger;
  }
  
  public void logError(boolean stdout, String msg) {
    _logError(stdout, msg);
  }
  
  public void logWarning(boolean stdout, String msg) {
    _logWarning(stdout, msg);
  }
  
  public void logDebug(boolean stdout, String msg) {
    _logDebug(stdout, msg);
  }
  
  public void logDebug(String msg) {
    _logDebug(false, msg);
  }
  
  public void log(boolean stdout, String msg) {
    _log(stdout, INFO_TAG, msg);
  }
  
  public void log(String msg) {
    _log(false, INFO_TAG, msg);
  }
  
  /*
   * Logs a message without applying the sensitive data masking.
   */
  public void logNoMasking(String msg) {
    this.log(addNoLogMaskFlag(msg));
  }
  
  public void logUT(String msg) {
    _log(false, INFO_TAG, msg, true);
  }
  
  public void initLogging(String overrideDefaultLogsDir) throws Exception {
    
    this.initLogging(null, overrideDefaultLogsDir);
  }
  
  public boolean isInitted() {
    return initted;
  }
  
  public void setLoggerApplicationName(String newApplicationName) {
    this.applicationName = newApplicationName;
  }
  
  private void initDefaultMaskingGroups() {
    
    // Mask default numbers as this is most common
    for (String numberPattern: DEFAULT_NUMBERS_MASKING_GROUP) {
      this.addMaskSensitiveDataPatternToMaskingGroup(DEFAULT_NUMBERS_MASKING_GROUP_NAME, numberPattern, true);
    }
    
    // Add default keys
    for (String key: DEFAULT_KEY_NAMES) {
      this.maskKey(key);
    }
     
  }
  
  public void initLogging(String logName, String overrideDefaultLogsDir) throws Exception {
    
    // Set defaults
    this.overrideDefaultLogsDir = overrideDefaultLogsDir;
    
    // Default groups are added on every call, so calling initLogging again appends the same
    // patterns and keys a second time.
    initDefaultMaskingGroups();
    
    /*
     * Without a given logName a fresh initial log name is used
     */
    controller = Controller.getController();
    if (logName == null) {
      // With no name given, a new dated name is built from the logs dir and pid. This must follow
      // setting controller, which getInitialLogName reads.
      initialLogName = currentLogName = getInitialLogName();
    } else {
      if (controller.isReplicator()) {
        currentLogName = logName;
        initialLogName = logName;
      } else {
        currentLogName = logName;
        initialLogName = logName;
      }
    }
    currentLogNameF = new File(currentLogName);
    if (!controller.isReplicator()) {
      new File(initialLogName).getParentFile().mkdirs();
    }
    
    logStream = new FileOutputStream(initialLogName);
    activeLogList = new LinkedList<LogInfo>();
    initted = true;
    // This must come after initted is set, or the buffered messages would be queued again and
    // never written.
    flushPreInitLoggingBufferListOnInit(false);
  }
  
  /*
   * This Flushes the System.out in case we have an error to ensure our startup errors
   * get to log and user sees better what happened
   * Fully inits logger so in case other threads need to use it before shutdown their logs will
   * get there
   */
  public void flushLoggingForPremainError() {
    try {
      if (!initted) {
        this.initLogging(overrideDefaultLogsDir);
      }
    } catch (Exception e) {
      flushPreInitLoggingBufferListOnInit(true);  // If logging is broken, end goal is to get error to stdout
    }
  }
  
  /*
   * Inits the logger on premain shutdown so the buffered messages get flushed to the log file
   */
  public void flushLoggingIfPremainShutdown() {
    try {
      if (!initted) {
        this.initLogging(overrideDefaultLogsDir);
      }
    } catch (Exception e) {
      flushPreInitLoggingBufferListOnInit(true); // If logging is broken, send the buffered messages to stdout
    }
  }
  
  private void flushPreInitLoggingBufferListOnInit(boolean toStdout) {
    int flushed = logMsgsBufferQueue.size();
    while (logMsgsBufferQueue.size()>0) {
      BufferedLogMsg preInitMsg = logMsgsBufferQueue.remove();
      if (toStdout) {
        System.out.println("Multi-Tenant Agent==> " + preInitMsg.msg);
        continue;
      }
      this._log(preInitMsg.stdout, preInitMsg.severityTag, preInitMsg.msg, preInitMsg.isUT, preInitMsg);
    }
    // This reads controller, so it throws a NullPointerException if it is reached before
    // initLogging has assigned it.
    if (!controller.isUnitTesting()) {
      log("Done flushing " + flushed + " premain bootstrap logging messages...");
    }
  }
  
  
  /*
   * For Masking of Sensitive Data in Logs, we have a couple Types
   * 
   * 1. Just hide strings, regex that match the sensitive data
   * 2. Properties values that need to be masked by key of ones with the value
   * 3. XML element contents that need to be masked by element name
   */
  
  // Whether Default Masking is enabled.  This is what is checked before any
  // masking is performed and can be turned on/off queried.
  private boolean isEnableDefaultMasking = BootUtils.getPropertyOrEnv(MT_AGENT_ENABLE_DEFAULT_MASKING_PROPERTY, "true").equals("true");

  
  public static final String PROPERTY_MASK_PREFIX = "Property:";
  public static final String XML_MASK_PREFIX = "XML:";
  public static final String MASK_PHRASE_PREFIX = "PHRASE:";   // This will mask what was matched
  public static final String MASK_KEY_PREFIX = "KEY:";    // This will mask whatever is in value if key contains substring
  
  /*
   * Captures the value after '=' of a property whose key contains the name
   */
  public String maskProperty(String name) {
    // The value captured is the text after the first '=' that follows a key containing the name,
    // up to a comma, semicolon, '&', quote or whitespace. (?i) makes the key match ignore case.
    // For example, "pass" against "dbPassword=abc,x=1" captures "abc".
    return "(?i)[^,\\s]*" + name + ".*?[=]([^,;&\"\\s]*)";
  }
  
  public String maskXML(String name) {
    // The greedy ".*" pieces can span several elements on one line, so the captured content may be
    // more than one element's body.
    return "(?i)<.*" + name + ".*>(.*)</";
  }
  
  public String maskPhrase(String phrase) {
    // Only '$' is escaped. Other regex characters in the phrase keep their meaning, and the whole
    // phrase becomes the masked group.
    phrase = phrase.replace("$", "\\$");
    return "(" + phrase + ")"; // protect whatever was found
  }
  
  /*
   * Add a Property to look for in a Key
   * 
   *  Add the property to masking group
   *  
   *  Key is a standard substring string and not a REGEX
   */
  public void maskKey(String key) {
    this.keyNamesList.add(key); // This will replace what the key has after mask
    this.addMaskSensitiveDataPatternToMaskingGroup(DEFAULT_PROPERTIES_MASKING_GROUP_NAME, maskProperty(key), true, "=");
    this.addMaskSensitiveDataPatternToMaskingGroup(DEFAULT_XML_MASKING_GROUP_NAME, maskXML(key), true, "<");
  }
  
  /*
   * Get the List of Property keys or XML elements to capture
   */
  public List<String> getKeyNamesList() {
    return this.keyNamesList;
  }
  
  /*
   * Remove Masking Group
   */
  public void removeMaskSensitiveDataMaskingGroup(String source) {
    if (this.maskingGroupHash.get(source)==null) {
      return; // No such group
    }
    // The map is copied, changed and then swapped in, so a thread looping over the old values in
    // maskMessageSensitiveDataUsingDefaultMaskingGroups keeps a consistent view.
    Map<String, MaskingGroup> tmpMaskingGroupHash = new ConcurrentHashMap<String, MaskingGroup>(maskingGroupHash);
    tmpMaskingGroupHash.remove(source);
    maskingGroupHash = tmpMaskingGroupHash;
  }
  
  /*
   * Add a Mask Sensitive Data to a Masking Group
   * 
   * Pattern will be pre-compiled for fastest matching
   */
  public boolean addMaskSensitiveDataPatternToMaskingGroup(String source, String maskPattern, boolean isDefault) {
    return addMaskSensitiveDataPatternToMaskingGroup(source, maskPattern, isDefault, null);
  }
  
  public boolean addMaskSensitiveDataPatternToMaskingGroup(String source, String maskPattern, boolean isDefault, String containsString) {
    
    // With default masking off no groups are built, yet callers still get true, so configuration
    // keeps loading.
    if (!isEnableDefaultMasking) {
      return true;  // Fake success
    }

    // Handle the XML or Property or general masks specially
    boolean doMaskAnyway = false;
    if (maskPattern.startsWith(PROPERTY_MASK_PREFIX)) {
      maskPattern = maskProperty(maskPattern.substring(PROPERTY_MASK_PREFIX.length()));
    } else if (maskPattern.startsWith(XML_MASK_PREFIX)){
      maskPattern = maskXML(maskPattern.substring(XML_MASK_PREFIX.length()));
    } else if (maskPattern.startsWith(MASK_PHRASE_PREFIX)){
      doMaskAnyway=true; // The phrase itself is hidden when the added mask is logged
      maskPattern = maskPhrase(maskPattern.substring(MASK_PHRASE_PREFIX.length()));
    } else if (maskPattern.startsWith(MASK_KEY_PREFIX)) {
      this.maskKey(maskPattern.substring(MASK_KEY_PREFIX.length()));
      return true;
    } 
    
    try {
      Pattern.compile(maskPattern);
    } catch(Exception e) {
      logger.logWarning(false, "Could not add sensitive data mask " + maskPattern + ", Error: " + e);
      return false;
    }
    String printMask=maskPattern;
    if (doMaskAnyway) {
      printMask = getMaskReplacement(maskPattern);
    }
    // This goes through logNoMasking so the pattern text is not run through the masks it
    // describes. For a PHRASE: mask the pattern is shown as question marks instead.
    logger.logNoMasking("Now adding mask from group " + source + ", pattern: " + 
      printMask + ", default: " + isDefault + ", contains: " + containsString);
    
    MaskingGroup maskingGroup = maskingGroupHash.get(source);
    if (maskingGroup == null) {
      maskingGroup = new MaskingGroup(source, isDefault, containsString);
      maskingGroupHash.put(source, maskingGroup);
    }
    maskingGroup.regexMasks.add(maskPattern);
    StringBuilder sbuf = new StringBuilder();
    for (String pattern: maskingGroup.regexMasks) {
      if (sbuf.length()>0) {
        sbuf.append("|");
      }
      sbuf.append(pattern);
    }
    // The group's patterns are joined by "|" into one pattern and recompiled on every add, so a
    // message is scanned once per group. Each pattern was compiled on its own just above, so one
    // bad pattern is rejected without spoiling the combined pattern.
    maskingGroup.multilinePattern = Pattern.compile(sbuf.toString(), Pattern.MULTILINE);
   
    return true;
  }
  
  
  /*
   * To temporarily turn off Masking on an entry when printing
   */
  public String addNoLogMaskFlag(String msg) {
    if (isEnableDefaultMasking) {
      return NO_LOG_MASK_FLAG + msg;
    }
    return msg;
  }
  
  public String getMaskReplacement(String toMask) {
    // The replacement matches the masked text length, up to the length of REPLACEMENT_MASK. A
    // longer value is replaced by a shorter mask.
    int minMaskLen = Math.min(toMask.length(), MAX_REPLACEMENT_MASK_LEN);
    return REPLACEMENT_MASK.substring(0, minMaskLen);
  }

  public String maskMessageSensitiveDataUsingDefaultMaskingGroups(String message) {
    
    // A flagged message skips every group and only loses its prefix.
    if (message.startsWith(NO_LOG_MASK_FLAG)) {
      return message.substring(NO_LOG_MASK_FLAG_OFFSET); // Strip off the Prefix
    }
    for (MaskingGroup maskingGroup: maskingGroupHash.values()) {
      if (maskingGroup.isDefault) {
        message = this.maskMessageSensitiveDataUsingThisMaskingGroup(maskingGroup, message);
      }
    }
    return message;
  }

  
  public String maskMessageSensitiveDataInKeyValuePairs(String key, String value) {
    
    if (!this.isEnableDefaultMasking || key==null) {
      return value;
    }
    
    keysToMask++;
    
    long startStamp = System.nanoTime();
    
    // The key is lowercased but the names list is not, so names added with upper-case letters
    // never match here.
    String lowerCaseKey = key.toLowerCase();
    
    for (String thisKey: this.keyNamesList) {
      if (lowerCaseKey.contains(thisKey)) {
        // A match returns at once, so the latency below is added only for keys that were not
        // masked.
        keysMasked++;
        return getMaskReplacement(value);
      }
    }
    
    keyMaskingLatency+=(System.nanoTime()-startStamp);
    
    return value;
  }
  
  public String maskMessageSensitiveDataUsingThisMaskingGroup(String maskingGroup, String message) {
    return maskMessageSensitiveDataUsingThisMaskingGroup(maskingGroupHash.get(maskingGroup), message);
  }
  
  private boolean reportMaskingErrorOnce = false;
  
  private String maskMessageSensitiveDataUsingThisMaskingGroup(MaskingGroup maskingGroup, String message) {
    
    if (!this.isEnableDefaultMasking || message==null || maskingGroup==null || maskingGroup.multilinePattern == null) {
      return message;
    }

    long startStamp = System.nanoTime();

    try {
      
      msgsToMask++;
      
      if (maskingGroup.checkContainsString(message)) {
      
        StringBuilder sb = new StringBuilder(message);
        
        /*
         * The pattern needs a leading and trailing non-number or non-character to parse
         * at least space to remove the space I add
         */
        Matcher matcher = maskingGroup.multilinePattern.matcher(" " + message + " ");
        int shift = 0;
        while (matcher.find()) {
          msgsMasked++;
          // Groups from all patterns of the group are joined by "|", so only the group of the
          // branch that matched is non-null. Each non-null group is masked on its own.
          for (int i=1; i<=matcher.groupCount(); i++) {
            if (matcher.group(i) != null) {
              
            /*
             * This is the path that formats to flip to debug to see what is getting masked
             * Useful for debugging to be sure you get everything in the Masking you want and not get
             * too much.
             */
              if (controller.isDebug()) {
                  String replacing = sb.substring(matcher.start(i)-1+shift, matcher.end(i)-1+shift);
                logNoMasking("Mask Replacement Debug, Masking: " + replacing + "  replacewith: " + getMaskReplacement(matcher.group(i)));
              }
              
                sectionsMasked++;
      
                // Sub 1 because we had a space on each side we removed to make the pattern
                String replacement = getMaskReplacement(matcher.group(i));
                sb.replace(matcher.start(i)-1+shift, matcher.end(i)-1+shift, replacement);
                shift += replacement.length() - (matcher.end(i) - matcher.start(i));
              }
            }
          
        }
        message = sb.toString();
      }
    
    } catch (Throwable t) {
      if (!reportMaskingErrorOnce) {
        // Probably a bad regex; report it only once
        reportMaskingErrorOnce=true;
        message = "Error Masking " + message + ", Error: " + t;
      }
    }
    
    maskingLatency+=(System.nanoTime()-startStamp);
    
    return message;
  }
  
  /*
   * Splits the content by the delimiter into a key/value pair Map
   */
  public Map<String, String> parseToKeyValueMap(String content, String delimit) {
    Map<String, String> kvMap = new HashMap<String, String>();
    if (content == null) {
      return kvMap;
    }
    // The delimiter is a regex. A pair keeps only the text between the first and second '=', and a
    // value with no '=' maps to "".
    for (String param : content.split(delimit)) {
        String[] pair = param.split("=");
        if (pair.length > 1) {
          kvMap.put(pair[0], pair[1]);
        } else {
          kvMap.put(pair[0], "");
        }
    }
    return kvMap;
  }
  
  public String getCurrentLogName() {
    return currentLogName;
  }
  
  public String getInitialLogName() {
    if (initialLogName!=null) {
      return initialLogName;
    }
    // The runtime name is usually "pid@host", so args[0] is used as the pid in the file name.
    String[] args = ManagementFactory.getRuntimeMXBean().getName().split("@");
    if (controller==null) {
      return "mt=agent-error.log";
    }
    return getLogsDir() + File.separator + "mt-agent-initial-" + (controller.isUnitTesting()?"unit-testing-":"")+ controller.getFileTimeStamp() + "_" + args[0] + ".log";
  }
 
  
  /*
   * Creates a New Log and updates the globals to keep the new one
   * then it cyles any other old ones and deletes them
   */
  private void createNewLog() throws Exception {
    
    currentLogCount++;
    
    currentLogName = getLogsDir() + File.separator + "mt-agent-count-" + currentLogCount + "-dated-" + (controller.isUnitTesting()?"unit-testing-":"") + controller.getFileTimeStamp() + ".log";
    currentLogNameF=new File(currentLogName);
    logStream = new FileOutputStream(currentLogName);
    
    activeLogList.add(new LogInfo(currentLogNameF, logStream));

    // Only rolled files are in activeLogList. The initial log is never deleted here. When the list
    // grows past maxLogs, the oldest rolled file is closed and removed. The stream being replaced
    // is left open.
    if (this.activeLogList.size() > this.maxLogs) {
      LogInfo logInfo = activeLogList.removeFirst();
      logInfo.logStream.close();
      // With backups configured, the removed log is kept as "<name>.backup", up to maxLogBackups files
      File backup = new File(logInfo.logFile.getPath() + ".backup");
      if (maxLogBackups > 0 && logInfo.logFile.renameTo(backup)) backupLogList.add(backup);
      else logInfo.logFile.delete();
      while (backupLogList.size() > maxLogBackups) backupLogList.removeFirst().delete();
    }
  }
  
  private int maxLogBackups = 0;
  private final LinkedList<File> backupLogList = new LinkedList<File>();

  /*
   * Masking under the names the agent and its tenants call. A tenant's groups are named
   * "<tenant>:<group>" so they can be found and removed per tenant.
   */
  private static final String TENANT_GROUP_SEPARATOR = ":";
  private static final String MT_AGENT_ENABLE_TENANT_MASKING_PROPERTY = "multi.tenant.agent.enable.tenant.masking";
  private boolean isEnableTenantMasking = BootUtils.getPropertyOrEnv(MT_AGENT_ENABLE_TENANT_MASKING_PROPERTY, "true").equals("true");
  private boolean isEnableDefaultAgentMaskingFromTenant = true;

  public boolean addMaskingPIIPatternToAgentDefaultMaskingGroup(String source, String maskPattern, boolean isDefault) {
    return addMaskSensitiveDataPatternToMaskingGroup(source, maskPattern, isDefault, null);
  }

  public boolean addMaskingPIIPatternToAgentDefaultMaskingGroup(String source, String maskPattern, boolean isDefault, String containsString) {
    return addMaskSensitiveDataPatternToMaskingGroup(source, maskPattern, isDefault, containsString);
  }

  public boolean addMaskingPIIPatternToTenantDefaultMaskingGroup(String tenant, String source, String maskPattern, boolean isDefaultAgentMasking) {
    return addMaskingPIIPatternToTenantDefaultMaskingGroup(tenant, source, maskPattern, isDefaultAgentMasking, null);
  }

  // The tenant's default group masks every log line (like the agent's default groups)
  public boolean addMaskingPIIPatternToTenantDefaultMaskingGroup(String tenant, String source, String maskPattern, boolean isDefaultAgentMasking, String containsString) {
    if (!isEnableTenantMasking) return false;
    if (isDefaultAgentMasking) setEnableDefaultAgentMaskingFromTenant(true);
    return addMaskSensitiveDataPatternToMaskingGroup(tenant + TENANT_GROUP_SEPARATOR + source, maskPattern, true, containsString);
  }

  // A tenant's specific group is used only when asked for by name (maskPIIUsingThisMaskingGroup), unless isDefault
  public boolean addMaskingPIIPatternToSpecificMaskingGroups(String tenant, String source, String maskPattern, boolean isDefault, String containsString) {
    if (!isEnableTenantMasking) return false;
    return addMaskSensitiveDataPatternToMaskingGroup(tenant + TENANT_GROUP_SEPARATOR + source, maskPattern, isDefault, containsString);
  }

  public String maskPIIUsingDefaultMaskingGroups(String message) {
    return maskMessageSensitiveDataUsingDefaultMaskingGroups(message);
  }

  public String maskPIIInKeyValuePairsUsingDefaultMasking(String key, String value) {
    return maskMessageSensitiveDataInKeyValuePairs(key, value);
  }

  public String maskPIIUsingThisMaskingGroup(String tenant, String maskingGroup, String message) {
    String group = tenant + TENANT_GROUP_SEPARATOR + maskingGroup;
    return maskMessageSensitiveDataUsingThisMaskingGroup(maskingGroupHash.containsKey(group) ? group : maskingGroup, message);
  }

  public void removeTenantMasking(String tenant) {
    for (String group : maskingGroupHash.keySet()) {
      if (group.startsWith(tenant + TENANT_GROUP_SEPARATOR)) removeMaskSensitiveDataMaskingGroup(group);
    }
  }

  public int getTenantMaskingGroupCount() {
    int count = 0;
    for (String group : maskingGroupHash.keySet()) {
      if (group.contains(TENANT_GROUP_SEPARATOR)) count++;
    }
    return count;
  }

  public boolean isDefaultAgentMaskingEnabled() {
    return isEnableDefaultMasking && isEnableDefaultAgentMaskingFromTenant;
  }

  public boolean isTenantMaskingEnabled() {
    return isEnableDefaultMasking && isEnableTenantMasking;
  }

  public void setEnableDefaultAgentMaskingFromTenant(boolean enable) {
    isEnableDefaultAgentMaskingFromTenant = enable;
  }

  public void logNoMaskingWarning(boolean stdout, String msg) {
    logWarnings++;
    _log(stdout, WARNING_TAG, addNoLogMaskFlag(LOG_WARNING_PREFIX + " " + msg));
  }

  public boolean isEnableDefaultMasking() {
    return isEnableDefaultMasking;
  }

  public boolean isEnableLoggingErrorsToAPM() {
    return isEnableLoggingErrorsToAPM;
  }

  public void setEnableLoggingErrorsToAPM(boolean isEnableLoggingErrorsToAPM) {
    this.isEnableLoggingErrorsToAPM = isEnableLoggingErrorsToAPM;
  }
  
  public void logToAPM(String message, String severity) {
    try {
      this.isEnableLoggingErrorsToAPM = false;    // errors met while reaching the APM agent are logged, not sent back here
      /*
       * Calls the APM agent's logger method named by severity
       * using this entry point
       */
      ReflectionUtils reflectionUtils = new ReflectionUtils();
      ReflectionChainUtils reflectionChainUtils = new ReflectionChainUtils(reflectionUtils, new BootUtils(), this);
      StringBuilder errorBuffer = new StringBuilder();
      Object agentKernel = reflectionChainUtils.executeScript("com.fenvetra.ee.agent.appagent.AgentEntryPoint.getJavaAgent().getKernel()", errorBuffer);
      // A failure anywhere in this chain turns APM error forwarding off for the rest of the run.
      Object logger = reflectionUtils.getFieldValue("logger", agentKernel.getClass());
      reflectionUtils.executeMethod(severity, logger, new Class[] { String.class }, new Object[] { message });
      this.isEnableLoggingErrorsToAPM = true;
    } catch (Exception e) {
      this.isEnableLoggingErrorsToAPM = false;    // Turn it off if we can't log for whatever reason
      this.logError(false, "Could not get logger from APM Agent..." + getStackTrace(e));
    }
  }
  
  public void setAdditionalLogStream(FileOutputStream additionalLogStream) {
    this.additionalLogStream = additionalLogStream;
  }
  
  /*
   * Logs directory used when unit testing
   */
  private String utLogsDir;
  
  public void setUTLogsDir(String utLogsDir) {
    this.utLogsDir = utLogsDir;
  }
  
  private Controller controller;
  
  /*
   * Get Default Dir to store logs
   */
  public String getLogsDir() {
    if (overrideDefaultLogsDir!=null) {
      return overrideDefaultLogsDir;
    } else if (utLogsDir != null) {
      return utLogsDir;
    } else if (controller==null || controller.getInstanceDir()==null) {
      return "multi-tenant-premain-shutdown";
    } else {
      return controller.getInstanceDir() + File.separator + "logs";
    }
  }
  
  public String getStackTrace(Throwable t) {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    t.printStackTrace(pw);
    return sw.toString();
  }
  
  public long getLogMessages() {
    return logMessages;
  }
  
  public long getLogMessagesDiscarded() {
    return this.logMessagesDiscarded;
  }
  
  public long getLogMessagesThrottled() {
    return this.logMessagesThrottled;
  }
  
  public long getLogErrors() {
    return logErrors;
  }
  
  public long getLogWarnings() {
    return logWarnings;
  }
  
  public void clearLogErrors() {
    logErrors = 0;
  }
  
  public long getMsgsToMask() {
      return this.msgsToMask;
  }

  public long getMsgsMasked() {
    return this.msgsMasked;
  }
  
  public long getSectionsMasked() {
    return this.sectionsMasked;
  }
  
  public long getMaskingLatency() {
    return this.maskingLatency;
  }
  
  public long getMsgsContainMiss() {
    return this.msgsContainsMiss;
  }
  
  public void clearWarningErrors() {
    logWarnings = 0;
  }
  
  public long getKeysToMask() {
    return this.keysToMask;
  }

  public long getKeysMasked() {
    return this.keysMasked;
  }

  public long getKeyMaskingLatency() {
    return this.keyMaskingLatency;
  }
  
  private final String ERROR_TAG = "ERROR";
  private final String WARNING_TAG = "WARNING";
  private final String DEBUG_TAG = "DEBUG";
  private final String INFO_TAG = "INFO";
  
  
  private void _log(boolean stdout, String severityTag, String msg) {
    _log(stdout, severityTag, msg, false);
  }
  
  /*
  * Holds messages logged before init and messages queued by throttling
  */
  private final Queue<BufferedLogMsg> logMsgsBufferQueue = new ConcurrentLinkedQueue<BufferedLogMsg>();
  
  /*
   * Number of messages logged in the current one-second interval.
   * Messages above the per-second maximum are queued instead of written.
   */
  private final AtomicLong loggedMsgsThisInterval = new AtomicLong();
  private boolean throttlingEnabled = true;
  public void setLogThrottlingEnabledForUT(boolean enableDisable) { throttlingEnabled=enableDisable; }
  
  public void launchLoggingThrottleAfterStartup() {
    /*
     * Thread that starts a new throttle interval every second
     */
    Thread t = new Thread("Cisco-Multi-Tenant-Agent-Launch-Logging-Throttling") {
      public void run() {
        try {
          logger.log("Launched Logging Throttling Thread...");
            for (;;) {
              Thread.sleep(1000);
              nextThrottleInterval();
            }
        } catch (Throwable t) {
            logger.logWarning(false, "Could not launch Logging Throttling Thread: " + t);
        }
      }
    };
    t.setDaemon(true);
    // The thread runs forever on a one-second tick and is a daemon, so it does not keep the JVM
    // alive.
    controller.waitOnAgentStartBeforeStartingThread(t, "Launch Logging Throttling Thread...");
  }
  
  public int getThrottleQueueSize() {
    return this.logMsgsBufferQueue.size();
  }
  
  public void resetLoggingForUT() {
    logMessagesDiscarded=0;
    logMessagesThrottled=0;
    logMessages=0;
    throttleQueueCheckCycles=0;
    loggedMsgsThisInterval.set(0);
  }
  
  private void nextThrottleInterval() {
    
    loggedMsgsThisInterval.set(0);
    this.throttleQueueCheckCycles++;
    
    if (logMsgsBufferQueue.size()>0) {
      // At most maxLogMsgsPerSecond queued messages are written per tick. For example, with a
      // limit of 100 and 250 queued, three ticks empty the queue if nothing new arrives. These
      // writes go back through _log and so add to the new interval's count.
      int maxFlush = Math.min(logMsgsBufferQueue.size(), maxLogMsgsPerSecond);
      for (int i=0; i<maxFlush; i++) {
        BufferedLogMsg queuedLogMsg = logMsgsBufferQueue.remove();
        this._log(queuedLogMsg.stdout, queuedLogMsg.severityTag, queuedLogMsg.msg, queuedLogMsg.isUT, queuedLogMsg);
      }
    }
  }
  
  private boolean throttleCheck(boolean stdout, String severityTag, String msg, boolean isUT) {

    // The counter is bumped for every message, including ones that end up queued or discarded. It
    // returns to zero only when the throttle thread starts the next one-second interval.
    boolean queueIt = (throttlingEnabled && (loggedMsgsThisInterval.incrementAndGet() > maxLogMsgsPerSecond));
    
    if (queueIt) {
      // Once the queue holds maxLoggingQueueSize messages, later ones are counted as discarded and
      // lost. A size of 0 discards every message over the per-second limit.
      if (logMsgsBufferQueue.size()>=this.maxLoggingQueueSize) {
        logMessagesDiscarded++;
      } else {
        logMsgsBufferQueue.add(new BufferedLogMsg(stdout, severityTag, msg, isUT));
        logMessagesThrottled++;
      }
    }
  
    return queueIt;
  }
  
  private String pid;
  private String getPid(){
    if(pid != null) return pid;
    String name = ManagementFactory.getRuntimeMXBean().getName();
    int index  = name.indexOf("@");
    pid = name.substring(0, index);
    return pid;
  }

  private String getId(){
    return UUID.randomUUID().toString();
  }
  
  private void _log(boolean stdout, String severityTag, String msg, boolean isUT) {
    _log(stdout, severityTag, msg, isUT, null);
  }
   
  private void _log(boolean stdout, String severityTag, String msg, boolean isUT, BufferedLogMsg queuedLogMsg) {
    
    
    // Messages before init are only buffered. initLogging writes them out in order, keeping their
    // original time and thread name.
    if (!initted) {
      // Add Message to list and can flush once inited
      logMsgsBufferQueue.add(new BufferedLogMsg(stdout, severityTag, msg, isUT));
      return;
    } else if (maxLogMsgsPerSecond>0 && controller.isAgentStarted()) {
      if (throttleCheck(stdout, severityTag, msg, isUT)) {
        return;
      }
    }
    
    logMessages++;
    
    try {
      
      // With detailed logging allowed, no masking happens and a NO_LOG_MASK: prefix stays in the
      // written text.
      if (!controller.isAllowDetailedLogging()) {
        msg = maskMessageSensitiveDataUsingDefaultMaskingGroups(msg);
      }
      
      if (!isUT) {
        if (queuedLogMsg==null) {
          msg = formatLogMessage(severityTag, new Date(), msg, Thread.currentThread().getName());
        } else {
          msg = formatLogMessage(severityTag, new Date(queuedLogMsg.timeStamp), msg, queuedLogMsg.threadName);
        }
      }
      
      if (logStream!=null) {
        FileLock lock = null;
        try {
            // A lock that fails to be taken is ignored and the write goes ahead without it.
            if (useLocking) {
                try {
                   lock = logStream.getChannel().lock();
                } catch (Exception e) {}
            }
  
            logStream.write(msg.getBytes());
            logStream.flush();
  
          if (additionalLogStream!=null) {
            additionalLogStream.write(msg.getBytes());
              additionalLogStream.flush();
          }  
            
        } finally {
            if (lock != null) {
                try {
                    lock.release();
                } catch (Exception e) {}
            }
        }
      }
      
      // Messages also go to stdout when there is no log stream, so nothing is lost.
      if (stdout || logStream==null || controller.isUnitTesting() || controller.isLogToStdout()) {
        System.out.println(msg);
      }

      // This runs after every write, so a file may grow past its limit by the length of one
      // message before it is rolled.
      checkAndAdjustOnLogSize();
      
    } catch (Exception e) {
      System.out.println("Multi-Tenant Agent Could not write to log file: " + e);
      e.printStackTrace();
    }
  }
  
  private String formatLogMessage(String severityTag, Date currentDate, String msg, String threadName) {
    return  severityTag + "  " + getISO_8601_Date(currentDate) + "  " + controller.getHostName() + "  " + applicationName + "  " + getPid() + "  " + getId() + "  [Thread=" + threadName + "] " + msg + "\n";
  }
  
  /**
   * SimpleDateFormat is not thread-safe, and this one is shared by every thread that logs.
   */
  private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
  private String getISO_8601_Date(Date date) {
    synchronized (dateFormat) {
      return dateFormat.format(date);
    }
  }
  
  private boolean isConfigSet = false;
  
  public void setLoggingConfig(int initialLogMaxSize, int logMaxSize, int maxLogs, int maxLogBackups, int maxLogMsgsPerSecond, int maxLoggingQueueSize, boolean useLocking) {
    isConfigSet = true;
    this.maxLogBackups = maxLogBackups;
    this.initialLogMaxSize = initialLogMaxSize;
    this.logMaxSize = logMaxSize;
    this.maxLogs = maxLogs;
    this.maxLoggingQueueSize = maxLoggingQueueSize;
    this.useLocking = useLocking;
    this.maxLogMsgsPerSecond = maxLogMsgsPerSecond;

    if (this.maxLogMsgsPerSecond>0) {
      launchLoggingThrottleAfterStartup();
    }
  }
  
  private void checkAndAdjustOnLogSize() throws Exception {
    
    if (!this.isConfigSet) {
      return;
    }
    
    // The first file uses initialLogMaxSize and every rolled file uses logMaxSize. A size of 0
    // rolls to a new file after every message.
    long size = currentLogCount==0?this.initialLogMaxSize:this.logMaxSize;

    if (currentLogNameF.length()>=size) {
      this.createNewLog();
    }
  }
  
  private boolean isEnableLoggingErrorsToAPM = BootUtils.getPropertyOrEnv(MT_AGENT_ENABLE_LOGGING_ERRORS_TO_APM_PROPERTY, "true").equals("true");
  
  private void _logError(boolean stdout, String msg) {
    logErrors++;
    _log(stdout, ERROR_TAG, LOG_ERROR_PREFIX + " " + msg);
    if (isEnableLoggingErrorsToAPM && !Controller.getController().isUnitTesting()) {
      logToAPM("Error from Multi-Tenant-Agent: " + msg, "error");
    }
  }
  
  private void _logWarning(boolean stdout, String msg) {
    logWarnings++;
    _log(stdout, WARNING_TAG, LOG_WARNING_PREFIX + " " + msg);
  }
  
  private void _logDebug(boolean stdout, String msg) {
    // Debug messages add to the error count, not a debug count.
    logErrors++;
    _log(stdout, DEBUG_TAG, LOG_DEBUG_PREFIX + " " + msg);
  }
  
  public String showLogging() {
    
    StringBuilder sbuf = new StringBuilder();
    sbuf.append("<br>Messages: " + logMessages);
    sbuf.append("<br>Messages Discarded: " + this.logMessagesDiscarded);
    sbuf.append("<br>Messages Throttle Queued: " + this.logMsgsBufferQueue.size());
    sbuf.append("<br>Throttle Queue Checks: " + this.throttleQueueCheckCycles);
    sbuf.append("<br>Throttle Queue Size: " + this.logMsgsBufferQueue.size());
    sbuf.append("<br>Throttle Enabled: " + (this.maxLogMsgsPerSecond>0));
    sbuf.append("<br>Logs Directory: " + this.getLogsDir());
    sbuf.append("<br>Initial Log: " + initialLogName);
    sbuf.append("<br>Current Log: " + currentLogName);
    sbuf.append("<br>Errors: " + logErrors);
    sbuf.append("<br>Warnings: " + logWarnings);
    // Counts the initial log plus each rolled file.
    sbuf.append("<br>Log Files Created: " + (currentLogCount+1));
    sbuf.append("<br>Active Additional Log Files: " + activeLogList.size());
    sbuf.append("<br>Active Logging Size: " + getLoggingSize() + " bytes");
    sbuf.append("<br>Keys Checked to Mask: " + logger.getKeysToMask());
    sbuf.append("<br>Keys Checked Latency: " + (logger.getKeyMaskingLatency()/NANO_CONVERT) + " ms");
    sbuf.append("<br>Keys Masked: " + logger.getKeysMasked());
    sbuf.append("<br>Msgs Checked to Mask: " + logger.getMsgsToMask());
    sbuf.append("<br>Msgs Checked Latency: " + (logger.getMaskingLatency()/NANO_CONVERT) + " ms");
    sbuf.append("<br>Msgs Masked: " + logger.getMsgsMasked());
    sbuf.append("<br>Sections Masked: " + logger.getSectionsMasked());
    sbuf.append("<br>Msgs Contains Miss: " + logger.getMsgsContainMiss());
    
    return sbuf.toString();
  }
  
  public long getLoggingSize() {
    long size = 0;
    // This sums every file in the current log's folder, not only the log files.
    File[] fileList = currentLogNameF.getParentFile().listFiles();
    if (fileList!=null) {
      for (File file: fileList) {
        size+=file.length();
      }
    }
    return size;
  }
}
