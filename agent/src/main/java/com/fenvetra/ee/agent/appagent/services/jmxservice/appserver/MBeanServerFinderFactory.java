/*
 * Loads the known MBean servers from mbean-servers.xml in the JMX config directory, and holds a
 * lazily built, cached WebSphere perf servlet helper. getMBeanServersInfoFromConfigFile reads the
 * file through a retrying loader and turns each server element into an MBeanServerInfo. It logs
 * and swallows exceptions, returning whatever entries it collected. The helper accessor shares
 * static counters that throttle its repeated error logs. MBeanServerInfo holds one server's
 * matching rules, plus a name-and-version label that is filled in through its setter.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver;

import com.appdynamics.org.w3c.dom.Document;
import com.appdynamics.org.w3c.dom.Element;
import com.appdynamics.org.w3c.dom.Node;
import com.appdynamics.org.w3c.dom.NodeList;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JMXService;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere.WebSpherePerfServletHelper;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.xml.XMLParseUtility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MBeanServerFinderFactory {

  private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.JMX.MBeanServerFinderFactory");

  private static final String jmxMBeanServerInfoFile = "mbean-servers.xml";

  private static final String SERVER_TAG = "server";

  private static final String MBEAN_SERVER_NAME = "mbean-server-name";
  private static final String MBEAN_NAME_PATTERN_ATTRIBUTE = "mbean-name-pattern";
  private static final String MBEAN_SERVER_LOOKUP_STRING_ATTRIBUTE = "mbean-server-lookup-string";
  private static final String VERSION_ATTRIBUTE_ATTRIBUTE = "version-attribute";
  private static final String VERSION_CONTAINS_ATTRIBUTE = "version-contains";
  private static final String VERSION_STARTS_WITH_ATTRIBUTE = "version-startsWith";


  /**
   * Once set, nothing here clears this field, so changes to the perf servlet settings after the
   * first successful build are not picked up.
   */
  private static WebSpherePerfServletHelper helper;
  /**
   * Static counters shared by all callers; each throttles one of the two error logs in
   * getWebSpherePerfServletHelper.
   */
  private static int perfservletUrlEmptyCount = 0;
  private static int perfservletUrlErrorCount = 0;

  /**
   * Returns the cached helper, or tries to build it from the JMXService perf servlet settings. It
   * returns null while the URL is empty or construction fails, so callers must handle null.
   */
  public static WebSpherePerfServletHelper getWebSpherePerfServletHelper() {
    try {
      if (null == helper) {
        if (!StringOperations.isEmpty(JMXService.PERF_SERVLET_URL)) {
          helper = new WebSpherePerfServletHelper(JMXService.PERF_SERVLET_URL, JMXService.PERF_SERVLET_USERNAME, JMXService.PERF_SERVLET_PASSWORD, null, null);
        } else {
          // Logs only when the counter is a multiple of 500. Starting at 0, the first call logs
          // and moves the counter to 1, and each later call adds one until it reaches 500 and logs
          // again.
          if (perfservletUrlEmptyCount % 500 == 0) {
            logger.error("The node property 'perfservlet-url' is NULL or Empty. Please enter a valid value or set the node property 'mbean-finder-option' to 'default'");
            if (++perfservletUrlEmptyCount > 1) {
              perfservletUrlEmptyCount = 0;
            }
          } else {
            perfservletUrlEmptyCount++;
          }
        }
      } else {
        // Reset counts
        perfservletUrlEmptyCount = 0;
        perfservletUrlErrorCount = 0;
      }
    } catch (Exception e) {
      // A failure here, such as the helper constructor throwing, leaves helper null, so the next
      // call retries the build; the log uses the same every-500 throttle.
      if (perfservletUrlErrorCount % 500 == 0) {
        logger.error("Error occurred while creating Perf Servlet Helper - ", e);
        if (++perfservletUrlErrorCount > 1) {
          perfservletUrlErrorCount = 0;
        }
      } else {
        perfservletUrlErrorCount++;
      }
    }
    return helper;
  }

  /**
   * Parses the file up to five times, sleeping 500 ms after each of the first four IOException
   * failures and rethrowing the fifth. Other exceptions from the parser propagate at once without
   * a retry.
   */
  private static Document getMBeanServersXMLDocumentByRetryingOnFailure(String jmxConfigDir) throws Exception {
    int noOfRetries = 1;
    int maxNoOfRetries = 5;
    File file = new File(jmxConfigDir + File.separator + jmxMBeanServerInfoFile);
    while (noOfRetries <= maxNoOfRetries) {
      try {
        return XMLParseUtility.getXmlDocumentFromFile(file);
      } catch (IOException ioe) {
        logger.error("Error occurred while reading [" + file + "]. Will sleep for 500 ms and re-attempt to read the file again.");
        // noOfRetries counts the attempt about to be made: after the fifth failure it becomes 6,
        // exceeds the limit, and the IOException is rethrown.
        if(++noOfRetries > maxNoOfRetries) {
          logger.error("Failed to read [" + file + "] after a maximum of 5 attempts.");
          throw ioe;
        }
        else {
          try {
            // An interrupt during the pause is swallowed, and the next attempt follows at once.
            Thread.sleep(500l);
          } catch (InterruptedException ie) {
            // consume exception
          }
        }
      }
    }
    return null;
  }

  /**
   * Despite the throws clause, every exception from loading or walking the document is caught and
   * logged here. A missing or malformed file therefore yields an empty list, and an error midway
   * yields the entries read so far.
   */
  static List<MBeanServerInfo> getMBeanServersInfoFromConfigFile(String jmxConfigDir) throws IOException {
    List<MBeanServerInfo> mbeanServersInfo = new ArrayList<MBeanServerInfo>();
    try {
      Document doc = getMBeanServersXMLDocumentByRetryingOnFailure(jmxConfigDir);
      if (null != doc) {
        // getElementsByTagName searches the whole document, so server elements at any depth are
        // included, in document order.
        NodeList serversTags = doc.getElementsByTagName(SERVER_TAG);
        int len = serversTags.getLength();
        if (len > 0) {
          for (int i = 0; i < len; i++) {
            Node node = serversTags.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
              Element server = (Element) node;
              // Empty attributes get a null default, so absent attributes leave the info's fields
              // null rather than empty.
              String serverKey = StringOperations.defaultIfEmpty(server.getAttribute(MBEAN_SERVER_NAME), null);
              String mbeanNamePattern = StringOperations.defaultIfEmpty(server.getAttribute(MBEAN_NAME_PATTERN_ATTRIBUTE), null);
              String versionAttribute = StringOperations.defaultIfEmpty(server.getAttribute(VERSION_ATTRIBUTE_ATTRIBUTE), null);
              boolean doVersionContainsCheck = false;
              boolean doVersionStartsWithCheck = false;
              // version-contains wins over version-startsWith, so at most one flag is set. When
              // neither attribute is present, versionValue keeps the empty string that
              // getAttribute returns for the absent startsWith attribute, and both flags stay
              // false.
              String versionValue = server.getAttribute(VERSION_CONTAINS_ATTRIBUTE);
              if (!StringOperations.isEmpty(versionValue)) {
                doVersionContainsCheck = true;
              } else {
                versionValue = server.getAttribute(VERSION_STARTS_WITH_ATTRIBUTE);
                if (!StringOperations.isEmpty(versionValue)) {
                  doVersionStartsWithCheck = true;
                }
              }
              // A non-null lookup string makes the constructor mark the entry as needing a JNDI
              // lookup.
              String mbeanServerLookupString = StringOperations.defaultIfEmpty(server.getAttribute(MBEAN_SERVER_LOOKUP_STRING_ATTRIBUTE), null);
              mbeanServersInfo.add(
                  new MBeanServerInfo(serverKey, mbeanNamePattern, versionAttribute,
                      versionValue, mbeanServerLookupString,
                      doVersionContainsCheck, doVersionStartsWithCheck));
            }
          }
        }
      }
    } catch (Exception e) {
      logger.error("Error occurred while reading " + jmxConfigDir + File.separator + jmxMBeanServerInfoFile, e);
    }
    return mbeanServersInfo;
  }

  /**
   * Every field except serverNameAndVersion is set only by the constructor. Equality and hash use
   * serverName alone, so two entries with the same mbean-server-name collapse in a set whatever
   * their other fields hold.
   */
  public static final class MBeanServerInfo {

    private String serverName;
    private String serverNameAndVersion;
    private String mbeanNamePattern;
    private String versionAttribute;
    private String versionToMatch;
    private String mbeanServerLookupString;
    /**
     * Derived from mbeanServerLookupString in the constructor rather than passed in.
     */
    private boolean requiresJNDILookup = false;
    private boolean doVersionContainsCheck = false;
    /**
     * This default never survives construction, because the constructor assigns both check flags
     * from its arguments.
     */
    private boolean doVersionStartsWithCheck = true;

    public MBeanServerInfo(String serverAndVersionName,
                           String mbeanNamePattern,
                           String versionAttribute,
                           String versionToMatch,
                           String mbeanServerLookupString, boolean doVersionContainsCheck, boolean doVersionStartsWithCheck) {
      this.serverName = serverAndVersionName;
      this.mbeanNamePattern = mbeanNamePattern;
      this.versionAttribute = versionAttribute;
      this.versionToMatch = versionToMatch;
      this.mbeanServerLookupString = mbeanServerLookupString;
      this.requiresJNDILookup = this.mbeanServerLookupString != null;
      this.doVersionContainsCheck = doVersionContainsCheck;
      this.doVersionStartsWithCheck = doVersionStartsWithCheck;
    }

    public String getServerName() {
      return serverName;
    }

    public String getMbeanNamePattern() {
      return mbeanNamePattern;
    }

    public String getVersionAttribute() {
      return versionAttribute;
    }

    public String getVersionToMatch() {
      return versionToMatch;
    }

    public String getMbeanServerLookupString() {
      return mbeanServerLookupString;
    }

    public boolean requiresJNDILookup() {
      return requiresJNDILookup;
    }

    public String getServerNameAndVersion() {
      return serverNameAndVersion;
    }

    /**
     * A value that Float.parseFloat accepts is appended to the server name: serverName "jboss"
     * with "7.1" gives "jboss-7.1". Anything else, such as "7.1.0" or null, is stored as given.
     */
    public void setServerNameAndVersion(String foundVersion) {
      try {
        float fVersion = Float.parseFloat(foundVersion);
        Float ftObj = Float.valueOf(fVersion);
        serverNameAndVersion = serverName + "-" + foundVersion;
      } catch (Exception e) {
        // version is not numeric
        serverNameAndVersion = foundVersion;
      }
    }

    public boolean isDoVersionContainsCheck() {
      return doVersionContainsCheck;
    }

    public boolean isDoVersionStartsWithCheck() {
      return doVersionStartsWithCheck;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      MBeanServerInfo that = (MBeanServerInfo) o;

      // equals and hashCode both dereference serverName, so entries need a non-null
      // mbean-server-name.
      if (!serverName.equals(that.serverName)) return false;

      return true;
    }

    @Override
    public int hashCode() {
      return serverName.hashCode();
    }

    @Override
    public String toString() {
      // The text includes the lookup and version settings but not the two check flags or
      // serverNameAndVersion.
      StringBuilder sb = new StringBuilder();
      sb.append("MBeanServerInfo : ")
      .append("serverName [").append(serverName).append("], ")
      .append("mbeanNamePattern [").append(mbeanNamePattern).append("], ")
      .append("mbeanServerLookupString [").append(mbeanServerLookupString).append("], ")
      .append("requiresJNDILookup [").append(requiresJNDILookup).append("], ")
      .append("versionAttribute [").append(versionAttribute).append("], ")
      .append("versionToMatch [").append(versionToMatch).append("], ");
      return sb.toString();
    }
  }
}
