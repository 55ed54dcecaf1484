/*
 * Writes XML files that describe the MBeans found in every MBean server registered in this JVM, so
 * they can be used as metric configuration. Each run clears the output directory and then, for
 * each server, chooses one of two paths. Servers that expose a Perf MBean go through a reflective
 * privileged action that maps PMI module configs to stat descriptor paths. All other servers get
 * one file set per domain, listing each MBean with its numeric and String attributes. Both paths
 * share the counters noOfElementsWritten and fileIndex, and when the counter passes
 * maxNumberOfElementsPerFile the current file is closed and a numbered continuation file is
 * opened.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.xml;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.io.FileUtil;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Agent task whose run does one full discovery pass. The counters, the cached reflective handles
 * and the generic path's writer live in instance fields, so all calls on one instance share that
 * state.
 */
public class JmxConfigMetadataXMLGenerator implements IAgentRunnable {

    private IADLogger logger
            = ADLoggerFactory.getLogger("com.fenvetra.JMX.JmxConfigMetadataXMLGenerator");

    /**
     * Kept so it can be handed to the privileged action and named in the constructor's error
     * message.
     */
    private String agentRuntimeDir;

    private static final String DISCOVERED_MBEANSERVERS_DIR = "discovered-mbeanservers";

    // Websphere specific stuff follows.
    private Method securityContextDoAsMethod = null;

    /**
     * Created on the first call to dumpAvailableMBeanInfoForWAS and then reused, so it keeps the
     * server and directory given at that first creation.
     */
    private RunAsSystemPrivilegedAction runAsSystemPrivilegedAction = null;

    /**
     * Parameter list used to look up runAsSystem reflectively: a single PrivilegedExceptionAction.
     */
    private Class[] runAsSystemMethodSignature = new Class[]{PrivilegedExceptionAction.class};
    /**
     * Operation and method names called either through MBeanServer.invoke on the Perf MBean or
     * reflectively on the objects it returns.
     */
    private static final String GET_CONFIG = "getConfig";
    private static final String GET_CONFIGS = "getConfigs";
    private static final String GET_SHORT_NAME = "getShortName";
    private static final String LIST_STAT_MEMBERS = "listStatMembers";
    private static final String GET_STATS_TYPE = "getStatsType";
    private static final String GET_STATS_ARRAY = "getStatsArray";
    private static final Boolean trueBoolean = new Boolean(true);

    /**
     * MBeanServer.invoke takes its signature as class-name strings, paired index by index with the
     * parameter arrays; getConfigs is passed a null Locale.
     */
    private String[] getConfigsSignature = new String[]{"java.util.Locale"};
    private Object[] getConfigsParams = new Object[]{null};
    /**
     * listStatMembers is invoked with a null descriptor and true, and its result feeds
     * constructCategoryToMetricPathMap.
     */
    private String[] listStatMembersSignature = new String[]{"com.ibm.websphere.pmi.stat.StatDescriptor", "java.lang.Boolean"};
    private Object[] listStatMembersParams = new Object[]{null, trueBoolean};
    /**
     * "[L...;" is the JVM binary name of an array type, here an array of the descriptor class, as
     * invoke signatures require.
     */
    private String[] getStatsArraySignature = new String[]{"[Lcom.ibm.websphere.pmi.stat.StatDescriptor;", "java.lang.Boolean"};
    private String[] getConfigSignature = new String[]{"java.lang.String"};
    /**
     * Shared empty arrays for reflective calls to no-argument methods.
     */
    private Class[] emptyClsParams = new Class[]{};
    private Object[] emptyObjParams = new Object[]{};

    /**
     * Statistic kinds kept by the privileged path; the parsed kind is compared ignoring case.
     */
    private static final String COUNT_STATISTIC_LITERAL = "CountStatistic";
    private static final String RANGE_STATISTIC_LITERAL = "RangeStatistic";
    private static final String TIME_STATISTIC_LITERAL = "TimeStatistic";
    private static final String BOUNDED_RANGE_STATISTIC = "BoundedRangeStatistic";
    /**
     * Fixed values written into every attribute-counter-mapping on both paths.
     */
    private static final String timeRollupDefault = "current";
    private static final String clusterRollupDefault = "individual";
    private static final String counterTypeDefault = "observation";
    /**
     * Property-pattern ObjectName: the trailing wildcard matches any MBean in that domain whose
     * key list includes type=Perf, with any other keys.
     */
    private static final String perfONamePattern = "WebSphere:*,type=Perf";

    /**
     * Set to the first pattern match during the privileged run; if nothing matches, it keeps its
     * earlier value, which is null before any match.
     */
    private ObjectName perfOName;

    /**
     * Counts output lines that open or close elements in the current file. A generic metric with N
     * kept attributes adds 4 + 7N, so 3 attributes add 25.
     */
    private int noOfElementsWritten;
    /**
     * 0 selects the base file name; n of 1 or more adds ".n" before "-jmx-config.xml".
     */
    private int fileIndex;
    private String discovered_mbeans_dir;
    public static final int MAX_NUMBER_OF_ELEMENTS_PER_FILE_DEFAULT = 10000;
    /**
     * Public, static and mutable, so any change affects every instance and both discovery paths.
     */
    public static int maxNumberOfElementsPerFile = MAX_NUMBER_OF_ELEMENTS_PER_FILE_DEFAULT;

    /**
     * Used by the generic path and assigned as a side effect of initializeWriterForFileName; the
     * privileged action uses its own local writer instead.
     */
    private PrintWriter xml_writer;

    /*
    * JMX Summary/Dump Directory => <agentRuntimeDir>/conf/<nodeDirName>/discovered-mbeanservers
    */
    public JmxConfigMetadataXMLGenerator(String agentRuntimeDir, String nodeDirName) {
        this.agentRuntimeDir = agentRuntimeDir;
        this.noOfElementsWritten = 0;
        this.fileIndex = 0;

        StringBuilder sb = new StringBuilder();

        sb.append(agentRuntimeDir).append(File.separator)
                .append("conf").append(File.separator)
                .append(nodeDirName).append(File.separator)
                .append(DISCOVERED_MBEANSERVERS_DIR);

        this.discovered_mbeans_dir = sb.toString();

        // If the directory cannot be created, the constructor throws, so any instance that exists
        // found or made its output directory.
        if (!(new File(discovered_mbeans_dir).exists())) {
            if (!(new File(discovered_mbeans_dir).mkdirs())) {
                throw new RuntimeException("Failed to create directory [" +
                        discovered_mbeans_dir + "]. No MBeans will be discovered. Ensure that the directory ["
                        + agentRuntimeDir + "] has read/write permissions");
            }
        }
    }


    private void dumpAvailableMBeanServersInfo() {
        try {
            // A null agent id makes MBeanServerFactory return every server it has registered in
            // this JVM; servers created elsewhere are not found.
            List<MBeanServer> servers = MBeanServerFactory.findMBeanServer(null);

            // Clears files from the previous pass before anything is written, even when the list
            // is empty.
            cleanupJmxDumpDir();

            for (MBeanServer server : servers) {
                // A ParserConfigurationException is logged and the next server is tried; any other
                // Throwable reaches the outer catch and ends the whole pass.
                try {
                    if (isIBMWAS(server)) {
                        dumpAvailableMBeanInfoForWAS(server);
                    } else {
                        dumpAvailableMBeanInfo(server);
                    }
                } catch (ParserConfigurationException e) {
                    logger.error("Error occurred while generating jmx config metadata : " + e);
                }
            }
        } catch (Throwable e) {
            logger.error("Error occurred while generating mbeans info : ", e);
        }
    }

    /**
     * Walks the tree breadth-first, using the list as a FIFO queue. Files are deleted, while
     * directories are only expanded, so the subdirectories remain, empty, afterwards.
     */
    private void cleanupJmxDumpDir() {
        File path = new File(discovered_mbeans_dir);
        List<File> queue = new LinkedList<File>();

        if (path.exists()) {
            // First, files at current level
            File[] files = path.listFiles();
            queue.addAll(Arrays.asList(files));

            while (!queue.isEmpty()) {
                // A fresh iterator each time takes the head of the queue; removing it through the
                // iterator is what makes the list act as a queue.
                Iterator<File> it = queue.iterator();
                File file = it.next();
                it.remove();

                if (file.isDirectory()) {
                    queue.addAll(Arrays.asList(file.listFiles()));
                } else {
                    if (!file.delete()) {
                        logger.warn("Failed to delete : " + file.getAbsolutePath());
                    }
                }
            }
        }
    }

    /**
     * Returns true when at least one MBean matches the Perf pattern, and false on an empty result
     * or a malformed pattern.
     */
    private boolean isIBMWAS(MBeanServer server) {
        try {
            Set<ObjectName> objNames = server.queryNames(new ObjectName(perfONamePattern), null);
            return (objNames.isEmpty() ? false : true);
        } catch (MalformedObjectNameException e) {
            logger.warn("isIBMWAS check failed due to : ", e);
            return false;
        }
    }

    /**
     * Loads the SecurityContext class through the MBean server's own class loader. If that fails,
     * it returns quietly and writes no file for this server.
     */
    private void dumpAvailableMBeanInfoForWAS(MBeanServer server) {
        try {
            logger.info("Discovering mbeans in WAS environment");
            ClassLoader clzLoader = server.getClass().getClassLoader();
            Class securityContextClz = null;

            try {
                securityContextClz = clzLoader.loadClass("com.ibm.ws.security.core.SecurityContext");
            } catch (Throwable t) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Security Context class not found, JVM is not running Websphere App server");
                }
                return;
            }


            // The Method is looked up once and cached on the instance for later passes.
            if (null == securityContextDoAsMethod) {
                securityContextDoAsMethod = securityContextClz.getMethod("runAsSystem", runAsSystemMethodSignature);
            }
            if (null == runAsSystemPrivilegedAction) {
                runAsSystemPrivilegedAction = new RunAsSystemPrivilegedAction();
                runAsSystemPrivilegedAction.setMBeanServer(server);
                runAsSystemPrivilegedAction.setAgentRuntimeDir(agentRuntimeDir);
            }
            // A null target means the static runAsSystem is called with the action as its single
            // argument. Errors from the lookup, the call or the action itself are caught below and
            // logged as a warning.
            securityContextDoAsMethod.invoke(null, runAsSystemPrivilegedAction);
        } catch (Exception e) {
            logger.warn("Error occurred while generating metadata from WAS : ", e);
        }
    }

    /**
     * Writes a separate file set for each domain: a jmx-configuration root, a server element, then
     * one metric per MBean with its attribute-counter-mappings.
     */
    private void dumpAvailableMBeanInfo(MBeanServer server) throws ParserConfigurationException {
        logger.info("Discovering mbeans in the AppServer environment");

        String name = null;
        String version = null;
        String vendor = null;

        String[] domains = server.getDomains();

        for (int domainIndex = 0; domainIndex < domains.length; domainIndex++) {
            String domain = domains[domainIndex];

            // Reset for each domain so that each domain's first file has no numeric suffix.
            fileIndex = 0;

            try {
                String fileName;
                try {
                    // If the writer cannot be opened, the domain is skipped; continue still runs
                    // the finally block below, which flushes and closes whatever xml_writer holds.
                    fileName = initializeWriterForFileName(domain, domainIndex, fileIndex);
                } catch (Exception e) {
                    logger.warn("Error occurred while creating file - ", e);
                    continue;
                }

                xml_writer.append("<jmx-configuration>").println();

                xml_writer.append("<server");
                noOfElementsWritten = noOfElementsWritten + 1;

                ObjectName serverDelegate;
                try {
                    // This is the standard JMX delegate MBean, and ImplementationName,
                    // ImplementationVendor and ImplementationVersion are its standard attributes.
                    // If reading them fails, the three values stay null and are reused as null in
                    // continuation files.
                    serverDelegate = new ObjectName("JMImplementation:type=MBeanServerDelegate");

                    name = (String) server.getAttribute(serverDelegate, "ImplementationName");
                    vendor = (String) server.getAttribute(serverDelegate, "ImplementationVendor");
                    version = (String) server.getAttribute(serverDelegate, "ImplementationVersion");

                    xml_writer.append(" name=\"").append(name).append("\" vendor=\"").append(vendor).append("\" version=\"").append(version);

                    xml_writer.append("\" >").println();
                } catch (Exception e) {
                    logger.warn("Unable to retrieve mbean server name, vendor and version details : ", e);
                }

                noOfElementsWritten = noOfElementsWritten + 1;


                // "domain:*" matches every MBean in this domain; the order of the returned Set
                // decides the order of the metrics and their category numbers.
                Set<ObjectName> objNames
                        = server.queryNames(new ObjectName(domain + ":*"), null);

                String mbean_name_pattern;
                int category_counter = 0; // numbers the generated categories within the domain

                for (ObjectName objName : objNames) {
                    // Incremented before writing, so the first metric of domain "x" gets category
                    // "x.category1"; numbering continues across continuation files.
                    category_counter++;

                    // The check happens only before each metric and uses a strict greater-than.
                    // With the default 10000, a count of exactly 10000 still lets another whole
                    // metric go into the current file.
                    if (noOfElementsWritten > maxNumberOfElementsPerFile) {
                        noOfElementsWritten = 0;

                        xml_writer.append("</server>").println();
                        xml_writer.append("</jmx-configuration>");
                        xml_writer.flush();

                        xml_writer.close();
                        xml_writer = null;

                        logger.info("Generated file [" + fileName + "]");

                        // With fileIndex 1 the next name ends in ".1-jmx-config.xml".
                        fileIndex = fileIndex + 1;

                        try {
                            fileName = initializeWriterForFileName(domain, domainIndex, fileIndex);
                        } catch (Exception e) {
                            // This RuntimeException is not caught by this method's catches. The
                            // finally block closes the writer and the exception ends the whole
                            // pass in dumpAvailableMBeanServersInfo.
                            throw new RuntimeException(e);
                        }

                        xml_writer = new PrintWriter(fileName);

                        xml_writer.append("<jmx-configuration>").println();

                        xml_writer.append("<server");
                        xml_writer.append(" name=\"").append(name).append("\" vendor=\"").append(vendor).append("\" version=\"").append(version);
                        xml_writer.append("\" >").println();

                        noOfElementsWritten = noOfElementsWritten + 2;
                    }

                    // The canonical name lists key properties in lexical order. Double quotes
                    // become &quot; so the value fits inside the quoted XML attribute.
                    mbean_name_pattern = objName.getCanonicalName().replaceAll("\"", "&quot;");

                    xml_writer.append("<metric");
                    xml_writer.append(" mbean-name-pattern=\"").append(mbean_name_pattern).append("\"");
                    // Builds the category from the domain, the word category and the running
                    // counter, e.g. domain "d", fifth MBean gives "d.category5".
                    xml_writer.append(" category=\"").append(domain).append(".").append("category").append(Integer.toString(category_counter)).append("\" >");
                    xml_writer.println();

                    noOfElementsWritten = noOfElementsWritten + 1;

                    xml_writer.append("<attribute-counter-mappings>").println();

                    noOfElementsWritten = noOfElementsWritten + 1;

                    // If getMBeanInfo fails, the catch below still writes both closing tags, so
                    // the metric element stays properly nested.
                    try {
                        MBeanInfo beanInfo = server.getMBeanInfo(objName);
                        MBeanAttributeInfo[] attrs = beanInfo.getAttributes();

                        for (MBeanAttributeInfo attr : attrs) {
                            String type = attr.getType();
                            // Attributes of unsupported or null types produce no mapping and add
                            // nothing to the count.
                            if (shouldFilter(type)) {
                                continue;
                            }
                            xml_writer.append("<attribute-counter-mapping>").println();

                            xml_writer.append("<attribute-name>").append(attr.getName()).append("</attribute-name>").println();
                            // The counter is named after the attribute itself.
                            xml_writer.append("<counter-name>").append(attr.getName()).append("</counter-name>").println();
                            xml_writer.append("<counter-type>").append(counterTypeDefault).append("</counter-type>").println();
                            xml_writer.append("<time-rollup-type>").append(timeRollupDefault).append("</time-rollup-type>").println();
                            xml_writer.append("<cluster-rollup-type>").append(clusterRollupDefault).append("</cluster-rollup-type>").println();

                            xml_writer.append("</attribute-counter-mapping>").println();

                            // Seven lines were written: the mapping's opening tag, its five
                            // children and its closing tag.
                            noOfElementsWritten = noOfElementsWritten + 7;
                        }

                        xml_writer.append("</attribute-counter-mappings>").println();

                        xml_writer.append("</metric>").println();

                        noOfElementsWritten = noOfElementsWritten + 2;

                    } catch (Exception e) {
                        logger.error("Error while retrieving mbean info for object name [" + mbean_name_pattern + "], ", e);
                        xml_writer.append("</attribute-counter-mappings>").println();
                        xml_writer.append("</metric>").println();
                        noOfElementsWritten = noOfElementsWritten + 2;
                    }
                }

                // Closes the root of the last file for this domain; earlier continuation files
                // were closed at rollover.
                xml_writer.append("</server>").println();
                xml_writer.append("</jmx-configuration>");

                logger.info("Generating file [" + fileName + "]");
            } catch (MalformedObjectNameException e) {
                logger.error("Error occurred while retrieving  mbeans for pattern [" + domain + ":*] ,", e);
            } catch (IOException e) {
                logger.error("Error occurred in closing the io stream : ", e);
            } finally {
                // Runs for every domain, including skipped or failed ones, so each file is flushed
                // and closed before the next domain opens a new one.
                if (null != xml_writer) {
                    xml_writer.flush();
                    xml_writer.close();
                }
            }
        }
    }

    /**
     * Builds the output path and, as a side effect, opens xml_writer on it. The caller reads the
     * file name from the return value and the writer from the field.
     */
    private String initializeWriterForFileName(String domain,
                                               int domainIndex, int fileIndex) {
        StringBuilder sb = new StringBuilder();
        String fileName;

        try {
            CharSequence cseq = FileUtil.makeValidFileName(domain);

            // Drops one trailing '-' from the converted name, so "abc-" becomes "abc". An empty
            // converted name makes charAt(-1) throw, which is not caught here.
            if ('-' == cseq.charAt(cseq.length() - 1)) {
                cseq = cseq.subSequence(0, cseq.length() - 1);
            }

            // With converted name N, index 0 gives "N-jmx-config.xml" and index 2 gives
            // "N.2-jmx-config.xml".
            if (fileIndex == 0) {
                sb.append(discovered_mbeans_dir).append(File.separator)
                        .append(cseq).append("-jmx-config.xml");

                fileName = sb.toString();
            } else {
                sb.append(discovered_mbeans_dir).append(File.separator)
                        .append(cseq).append(".").append(fileIndex).append("-jmx-config.xml");

                fileName = sb.toString();
            }

            xml_writer = new PrintWriter(fileName);
        } catch (FileNotFoundException e) {
            sb.setLength(0);
            if (fileIndex == 0) {
                sb.append(discovered_mbeans_dir).append(File.separator).append("Domain").append(domainIndex)
                        .append("-jmx-config.xml");

                fileName = sb.toString();
            } else {
                sb.append(discovered_mbeans_dir).append(File.separator).append("Domain").append(domainIndex)
                        .append(".").append(fileIndex).append("-jmx-config.xml");

                fileName = sb.toString();
            }

            try {
                xml_writer = new PrintWriter(fileName);
                logger.warn("Failed to create file with prefix [" + domain + "]. Will instead generate [" + fileName + "] for domain [" + domain + "]");
            } catch (FileNotFoundException e1) {
                // If the fallback also fails, the error is wrapped in a RuntimeException that the
                // caller must handle.
                throw new RuntimeException("Failed to create file [" + fileName + "], for domain [" + domain + "] : ", e1);
            }
        }

        return fileName;
    }

    /**
     * Returns true, meaning skip, for null and for every type except int, long, float, double,
     * their boxed types and String. Types such as boolean or short are skipped.
     */
    private boolean shouldFilter(String type) {
        if (null == type) {
            return true;
        }

        return (!(type.equals("int")
                || type.equals("long")
                || type.equals("float")
                || type.equals("double")
                || type.equals("java.lang.Long")
                || type.equals("java.lang.Integer")
                || type.equals("java.lang.Double")
                || type.equals("java.lang.Float")
                || type.equals("java.lang.String")
                || type.equals("String")));
    }

    /**
     * Each call clears the directory and rewrites all files from the current MBean servers.
     */
    public void run() {
        dumpAvailableMBeanServersInfo();
    }

    // Websphere specific stuff follows.

    private class RunAsSystemPrivilegedAction implements PrivilegedExceptionAction {
        private MBeanServer server;
        private String agentRuntimeDir;

        public void setAgentRuntimeDir(String s) {
            this.agentRuntimeDir = s;
        }

        public void setMBeanServer(MBeanServer server) {
            this.server = server;
        }

        /**
         * Writes everything for this server to one fixed base file in the same directory, with
         * numbered continuation files, through a local writer. It always returns null, and the
         * call in dumpAvailableMBeanInfoForWAS discards that result.
         */
        public Object run() {
            if (logger.isTraceEnabled()) {
                logger.trace("Discovering mbeans in privileged mode");
            }

            String name = null;
            String vendor = null;
            String version = null;

            StringBuilder sb;
            String fileName;
            PrintWriter xml_writer = null;

            // Resets the outer instance's shared counters, since this inner class has no counters
            // of its own.
            noOfElementsWritten = 0;
            fileIndex = 0;

            try {

                // Only one Perf MBean is used: the first the Set's iterator yields when several
                // match.
                Set<ObjectName> objNames = server.queryNames(new ObjectName(perfONamePattern), null);
                Iterator it = objNames.iterator();

                if (it.hasNext()) {
                    perfOName = (ObjectName) it.next();
                }

                sb = new StringBuilder(discovered_mbeans_dir);
                sb.append(File.separator).append("WebSphere").append("-jmx-config.xml");
                fileName = sb.toString();
                xml_writer = new PrintWriter(fileName);
                xml_writer.append("<jmx-configuration>").println();

                xml_writer.append("<server");

                noOfElementsWritten = noOfElementsWritten + 1;

                noOfElementsWritten = noOfElementsWritten + 1;

                ObjectName serverDelegate;
                try {
                    serverDelegate = new ObjectName("JMImplementation:type=MBeanServerDelegate");

                    name = (String) server.getAttribute(serverDelegate, "ImplementationName");
                    vendor = (String) server.getAttribute(serverDelegate, "ImplementationVendor");
                    version = (String) server.getAttribute(serverDelegate, "ImplementationVersion");

                    xml_writer.append(" name=\"").append(name).append("\" vendor=\"").append(vendor).append("\" version=\"").append(version);
                } catch (Exception e) {
                    logger.warn("Unable to retrieve mbean server name, vendor and version details : ", e);
                }

                // Written outside the try, so the server tag's closing part appears even if the
                // delegate attributes could not be read.
                xml_writer.append("\" >").println();

                noOfElementsWritten = noOfElementsWritten + 1;

                // Results are read through java.lang.reflect.Array, so no compile-time type for
                // the returned arrays is needed.
                Object pmiModuleConfigs = server.invoke(perfOName, GET_CONFIGS, getConfigsParams, getConfigsSignature);
                Object statDescriptors = server.invoke(perfOName, LIST_STAT_MEMBERS, listStatMembersParams, listStatMembersSignature);
                // The category map is built once per run and then looked up for each module config
                // by its short name.
                Map<String, List<String>> categoryToMetricPathMap = constructCategoryToMetricPathMap(statDescriptors, perfOName);

                int len = Array.getLength(pmiModuleConfigs);

                // Each module config yields one metric per metric path listed under its short
                // name; a config with no map entry writes nothing.
                for (int moduleIndex = 0; moduleIndex < len; moduleIndex++) {
                    Object pmiModuleConfig = Array.get(pmiModuleConfigs, moduleIndex);

                    try {
                        // If one module fails, the catch below logs it and the loop moves on to
                        // the next module config.
                        String category = (String) ReflectionUtility.invokeMethod(pmiModuleConfig, GET_SHORT_NAME, emptyClsParams, emptyObjParams);
                        List<String> paths = categoryToMetricPathMap.get(category);
                        String metricPath;

                        if (null != paths) {
                            for (String path : paths) {
                                metricPath = path;
                                // Same rollover rule as the generic path; continuation files take
                                // the fixed base name plus "." and fileIndex.
                                if (noOfElementsWritten > maxNumberOfElementsPerFile) {
                                    noOfElementsWritten = 0;

                                    xml_writer.append("</server>").println();
                                    xml_writer.append("</jmx-configuration>");
                                    xml_writer.flush();

                                    xml_writer.close();
                                    xml_writer = null;

                                    fileIndex = fileIndex + 1;

                                    sb = new StringBuilder(discovered_mbeans_dir);
                                    sb.append(File.separator).append("WebSphere").append(".").append(fileIndex).append("-jmx-config.xml");
                                    fileName = sb.toString();
                                    xml_writer = new PrintWriter(fileName);

                                    xml_writer.append("<jmx-configuration>").println();

                                    xml_writer.append("<server");
                                    xml_writer.append(" name=\"").append(name).append("\" vendor=\"").append(vendor).append("\" version=\"").append(version);
                                    xml_writer.append("\" >").println();

                                    noOfElementsWritten = noOfElementsWritten + 2;
                                }

                                xml_writer.append("<metric");

                                xml_writer.append(" category=\"").append(category).append("\"");
                                // Every metric on this path names the same Perf MBean; only the
                                // category and the metric-path, which is the descriptor's
                                // toString, tell them apart.
                                xml_writer.append(" mbean-name-pattern=\"").append(perfOName.getCanonicalName()).append("\"");
                                xml_writer.append(" metric-path=\"").append(metricPath).append("\"");
                                xml_writer.append(" >");
                                xml_writer.println();

                                noOfElementsWritten = noOfElementsWritten + 1;

                                xml_writer.append("<attribute-counter-mappings>").println();

                                noOfElementsWritten = noOfElementsWritten + 1;

                                try {
                                // listAllData is called on the module config, not on the path, so
                                // every path in one category gets the same list of statistics.
                                Object pmidatainfoarray = ReflectionUtility.invokeMethod(pmiModuleConfig, "listAllData", emptyClsParams, emptyObjParams);
                                int dataLength = Array.getLength(pmidatainfoarray);

                                for (int dataIndex = 0; dataIndex < dataLength; dataIndex++) {
                                    Object pmiDataInfo = Array.get(pmidatainfoarray, dataIndex);
                                    String toString = (String) ReflectionUtility.invokeMethod(pmiDataInfo, "toString", emptyClsParams, emptyObjParams);
                                    // The statistic kind is parsed from the toString text, taken
                                    // between "type=" and the next comma. If "type=" is missing,
                                    // index is -1, so parsing starts at offset 4. If no comma
                                    // follows, substring throws and the rest of this path's
                                    // statistics are skipped.
                                    int index = toString.indexOf("type=");
                                    int indexOfComma = toString.indexOf(",", index);
                                    String unit = toString.substring(index + 5, indexOfComma);

                                    // Statistics of any other kind are skipped without adding to
                                    // the count.
                                    if (COUNT_STATISTIC_LITERAL.equalsIgnoreCase(unit) ||
                                            RANGE_STATISTIC_LITERAL.equalsIgnoreCase(unit) ||
                                            TIME_STATISTIC_LITERAL.equalsIgnoreCase(unit) ||
                                            BOUNDED_RANGE_STATISTIC.equalsIgnoreCase(unit)) {
                                        String statisticName = (String) ReflectionUtility.invokeMethod(pmiDataInfo, "getName", emptyClsParams, emptyObjParams);

                                        xml_writer.append("<attribute-counter-mapping>").println();

                                        xml_writer.append("<attribute-name>").append(statisticName).append("</attribute-name>").println();
                                        xml_writer.append("<counter-name>").append(statisticName).append("</counter-name>").println();
                                        xml_writer.append("<counter-type>").append(counterTypeDefault).append("</counter-type>").println();
                                        xml_writer.append("<time-rollup-type>").append(timeRollupDefault).append("</time-rollup-type>").println();
                                        xml_writer.append("<cluster-rollup-type>").append(clusterRollupDefault).append("</cluster-rollup-type>").println();

                                        xml_writer.append("</attribute-counter-mapping>").println();

                                        noOfElementsWritten = noOfElementsWritten + 7;
                                    }
                                }
                                } catch (Exception e) {
                                    logger.error("Error occurred while reading statistics for metric path [" + metricPath + "] : ", e);
                                }

                                // Written after the catch, so both closing tags appear even if
                                // reading the statistics failed partway through.
                                xml_writer.append("</attribute-counter-mappings>").println();
                                xml_writer.append("</metric>").println();

                                noOfElementsWritten = noOfElementsWritten + 2;
                            }
                        }
                    } catch (Exception e) {
                        logger.error("Error occurred while generating the websphere metadata file " + " : ", e);
                    }
                }

                xml_writer.append("</server>").println();
                xml_writer.append("</jmx-configuration>");
            } catch (FileNotFoundException e) {
                logger.error("Error occurred while creating file : ", e);
                return null;
            } catch (Exception e) {
                logger.error("Error occurred while trying to retrieve pmi module configs or stat descriptors : ", e);
                return null;
            } finally {
                if (null != xml_writer) {
                    xml_writer.flush();
                    xml_writer.close();
                }
            }

            // The privileged action has no result to report, so null is returned.
            return null;
        }


        /**
         * For each stat descriptor, asks the Perf MBean for its stats, takes the first stats
         * object's stats type, looks up the module config for that type, and files the
         * descriptor's toString under the config's short name.
         */
        private Map<String, List<String>> constructCategoryToMetricPathMap(Object statDescriptors, ObjectName perfOName) {
            Map<String, List<String>> map = new HashMap<String, List<String>>();
            try {
                int len = Array.getLength(statDescriptors);
                if (len > 0) { // query the perf mbean for the category of each stat descriptor
                    Object statDescriptor = Array.get(statDescriptors, 0); // obtain an handle for com.ibm.websphere.pmi.stat.StatDescriptor
                    Class statDescriptorClz = statDescriptor.getClass();
                    // Built with Array.newInstance so the one-element array has the descriptor's
                    // runtime class, matching the array type in the invoke signature. The same
                    // array and parameter arrays are reused, rewritten before each call.
                    Object newStatDescriptorsArray = Array.newInstance(statDescriptorClz, 1);
                    Object[] getStatsArrayParams = new Object[]{null, trueBoolean};

                    Object[] getConfigParams = new Object[]{null};
                    // dump the information into the map
                    for (int i = 0; i < len; i++) {
                        statDescriptor = Array.get(statDescriptors, i);

                        Array.set(newStatDescriptorsArray, 0, statDescriptor);

                        Array.set(getStatsArrayParams, 0, newStatDescriptorsArray);
                        Array.set(getStatsArrayParams, 1, trueBoolean);

                        Object statsArray = server.invoke(perfOName, GET_STATS_ARRAY, getStatsArrayParams, getStatsArraySignature);

                        // A null or empty stats array skips that descriptor with a warning, so it
                        // never appears under any category.
                        if (null == statsArray || Array.getLength(statsArray) < 1) {
                            logger.warn("Warning - getStatsArray is null for : " + statDescriptor);
                            continue;
                        }
                        Object stats = Array.get(statsArray, 0);

                        String statsType = (String) ReflectionUtility.invokeMethod(stats, GET_STATS_TYPE, emptyClsParams, emptyObjParams);

                        Array.set(getConfigParams, 0, statsType);

                        Object pmiModuleConfig = server.invoke(perfOName, GET_CONFIG, getConfigParams, getConfigSignature);

                        String category = (String) ReflectionUtility.invokeMethod(pmiModuleConfig, GET_SHORT_NAME, emptyClsParams, emptyObjParams);

                        // Duplicate paths are kept, so two descriptors with the same toString in
                        // one category produce two metrics.
                        if (!map.containsKey(category)) map.put(category, new ArrayList<String>());
                        List<String> paths = map.get(category);
                        paths.add(statDescriptor.toString());
                    }
                }
            } catch (Exception e) {
                // Any exception stops the loop, and the map is returned with the entries added so
                // far. If the third of five descriptors fails, only the first two are mapped.
                logger.error("Error occurred while creating metricPathMap " + e);
            }
            return map;
        }
    }
}
