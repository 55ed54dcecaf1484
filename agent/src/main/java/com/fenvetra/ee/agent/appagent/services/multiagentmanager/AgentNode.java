/*
 * Describes one extra agent node hosted in this JVM and boots it in its own class loader. The
 * constructor reads naming and connection settings from a Properties object, optionally filling
 * gaps from the host agent's configuration channel. start snapshots a fixed list of system
 * properties, overwrites them with this node's values, copies the host node's config, loads the
 * entry point through a ParentLastClassLoader and calls its static premain, optionally starts a
 * driver, then restores the snapshot. shutdown reaches the node's driver and JavaAgent by
 * reflection and needs start to have loaded the entry point class first.
 */
package com.fenvetra.ee.agent.appagent.services.multiagentmanager;

import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.multiagentmanager.spi.IMultiAgentDriver;
import com.fenvetra.ee.agent.appagent.services.multiagentmanager.spi.IMultiAgentManagerConstants;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

public class AgentNode implements IMultiAgentManagerConstants {
    protected static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.multiagentmanager.AgentNode");

    /**
     * These classes are resolved by name through the node's class loaders rather than linked into
     * this class.
     */
    protected static final String AGENT_CLASS_LOADER_CLASS_NAME = "com.fenvetra.ee.agent.appagent.kernel.classloader.AgentClassLoader";
    protected static final String JAVA_AGENT_CLASS_NAME = "com.fenvetra.ee.agent.appagent.kernel.JavaAgent";
    private static final String DYNAMIC_SERVICE_MANAGER_NAME = "DynamicServiceManager";
    /**
     * saveSysProperties writes this marker for properties that were unset, and restoreSysProps
     * compares against this same instance.
     */
    private static final String NULL_PROP_VALUE = "null";

    protected final MultiAgentManagerService mainService;

    private final int nodeNum;
    protected String nodeName;
    private String tierName;
    private String appName;
    private String controllerHostName;
    private String accountName;
    private String accountKey;
    private String proxyHost;
    private String proxyUser;
    private String proxyPasswordFile;
    private String logsDir;
    private String agentMetaInfo;
    private boolean sslEnabled;
    private int controllerPort;
    private int proxyPort;
    private String agentVersion;
    private boolean nodeReuse;
    private String nodeReusePrefix;
    protected final String runtimeDirectory;

    /**
     * getPremainMethod sets this during start, and getAgentClassLoader, and through it startDriver
     * and shutdown, need it to be non-null.
     */
    protected Class<?> agentEntryPointClass;
    /**
     * Both this and driverClassName must be set before start for a driver to be launched.
     */
    protected URL[] driverClassLoaderClassPath;
    protected String driverClassName;
    protected IMultiAgentDriver driver;

    private AgentProxyUniqueKey key;
    /**
     * start captures these properties before setSysProps and puts them back afterwards, so the
     * host agent's values survive.
     */
    private static final String[] SYSTEM_PROPS_TO_SAVE = new String[] {
            "appdynamics.agent.tierName",
            "appdynamics.agent.nodeName",
            "appdynamics.agent.applicationName",
            "appdynamics.controller.hostName",
            "appdynamics.controller.port",
            "appdynamics.agent.runtime.dir",
            "appdynamics.controller.ssl.enabled",
            "appdynamics.agent.accountName",
            "appdynamics.agent.accountAccessKey",
            "appdynamics.http.proxyHost",
            "appdynamics.http.proxyPort",
            "appdynamics.agent.logs.dir",
            "appdynamics.service.manager.mbean.name",
            "appdynamics.agent.node.metaInfo",
            "APPDYNAMICS_AGENT_VERSION",
            "appdynamics.agent.reuse.nodeName",
            "appdynamics.agent.reuse.nodeName.prefix"
    };

    /**
     * Passing fillValuesIfNull as true requires JavaAgent's kernel to be available, because init
     * then asks its configuration channel for defaults.
     */
    protected AgentNode(int nodeNum, String runtimeDirectory,
                        MultiAgentManagerService mainService, Properties agentInitProps, boolean fillValuesIfNull) {

        this.nodeNum = nodeNum;
        this.runtimeDirectory = runtimeDirectory;
        this.mainService = mainService;
        init(agentInitProps, fillValuesIfNull);
    }

    private void init(Properties agentInitProps, boolean fillValuesIfNull) {
        String controllerPortString = null;
        String sslEnabledString = null;
        String proxyPortString = null;
        String nodeReuseString = null;

        // With null props every field stays null, false or zero unless fillValuesIfNull supplies
        // it below.
        if (agentInitProps != null) {
            controllerHostName = agentInitProps.getProperty("controller.host.name");
            appName = agentInitProps.getProperty("app.name");
            tierName = agentInitProps.getProperty("tier.name");
            nodeName = agentInitProps.getProperty("node.name");
            sslEnabledString = agentInitProps.getProperty("ssl.enabled");
            accountName = agentInitProps.getProperty("account.name");
            accountKey = agentInitProps.getProperty("account.key");
            proxyHost = agentInitProps.getProperty("proxy.host");
            proxyUser = agentInitProps.getProperty("proxy.user");
            proxyPasswordFile = agentInitProps.getProperty("proxy.passwordFile");
            logsDir = agentInitProps.getProperty("logs.dir");
            proxyPortString = agentInitProps.getProperty("proxy.port");
            agentVersion = agentInitProps.getProperty("agentversion");
            nodeReuseString = agentInitProps.getProperty("reuse.node");
            nodeReusePrefix = agentInitProps.getProperty("reuse.node.prefix");
            controllerPortString = agentInitProps.getProperty("controller.port");
            agentMetaInfo = agentInitProps.getProperty("metadata");
        }

        // A port that is present but unparseable falls back to 8090; an absent one leaves 0 here,
        // and the channel may replace it below.
        if (controllerPortString != null) {
            controllerPort = StringOperations.safeParseInteger(
                    controllerPortString, 8090);
        }

        if (sslEnabledString != null) {
            sslEnabled = StringOperations.safeParseBoolean(sslEnabledString, false);
        }

        // The proxy port stays 0 when it is missing or unparseable.
        if (proxyPortString != null) {
            proxyPort = StringOperations.safeParseInteger(
                    proxyPortString, 0);
        }

        if (nodeReuseString != null) {
            nodeReuse = StringOperations.safeParseBoolean(nodeReuseString, false);
        }

        nodeReusePrefix = StringOperations.defaultIfEmpty(nodeReusePrefix, "");

        // Only null values are replaced, so an empty string from the props is kept as is.
        if (fillValuesIfNull) {
            IConfigurationChannel channel = JavaAgent.getInstance().getKernel().getConfigManager().getIConfigChannel();

            if (controllerHostName == null) {
                controllerHostName = channel.getControllerHost();
            }

            if (appName == null) {
                appName = channel.getApplicationName();
            }

            if (tierName == null) {
                tierName = channel.getComponentName();
            }

            // A name given in the props is used unchanged; a derived name gets the node number
            // appended, so channel name web with nodeNum 2 becomes web.2, which keeps sibling
            // nodes distinct.
            if (nodeName == null) {
                nodeName = channel.getComponentNodeName();
                nodeName = nodeName + "." +  Integer.toString(nodeNum);
            }

            // This tests the raw string, so an unparseable configured port keeps 8090 instead of
            // taking the channel port.
            if (controllerPortString == null) {
                controllerPort = channel.getControllerPort();
            }

            // This runs after nodeName is resolved because the default log directory ends in the
            // node name.
            if (logsDir == null) {
                logsDir = createDefaultLogDirectoryName();
            }
        }
    }

    /**
     * System.setProperty throws NullPointerException for null values, so tierName, nodeName,
     * appName, controllerHostName and runtimeDirectory must be non-null by now; callers passing
     * fillValuesIfNull as false have to supply them through the props.
     */
    protected void setSysProps() {
        System.setProperty("appdynamics.agent.tierName", tierName);
        System.setProperty("appdynamics.agent.nodeName", nodeName);
        System.setProperty("appdynamics.agent.applicationName", appName);
        System.setProperty("appdynamics.controller.hostName", controllerHostName);
        System.setProperty("appdynamics.controller.port", Integer.toString(controllerPort));
        System.setProperty("appdynamics.agent.runtime.dir", runtimeDirectory);
        System.setProperty("appdynamics.agent.reuse.nodeName", Boolean.toString(nodeReuse));
        System.setProperty("appdynamics.agent.reuse.nodeName.prefix", nodeReusePrefix);
        System.setProperty("appdynamics.controller.ssl.enabled", Boolean.toString(sslEnabled));

        if (accountName != null) {
            System.setProperty("appdynamics.agent.accountName", accountName);
            // the access key is always set along with the account name, empty when none is given
            if (accountKey != null) {
                System.setProperty("appdynamics.agent.accountAccessKey", accountKey);
            } else {
                System.setProperty("appdynamics.agent.accountAccessKey", "");
            }
        }

        // Proxy settings are written only when a proxy host exists, and the port is written even
        // when it is 0.
        if (proxyHost != null) {
            System.setProperty("appdynamics.http.proxyHost", proxyHost);
            System.setProperty("appdynamics.http.proxyPort", Integer.toString(proxyPort));
            if (proxyUser != null) {
                System.setProperty("appdynamics.http.proxyUser", proxyUser);

                // the password file is only passed along with a proxy user
                if (proxyPasswordFile != null) {
                    System.setProperty("appdynamics.http.proxyPasswordFile", proxyPasswordFile);
                }
            }
        }

        if (logsDir != null) {
            System.setProperty("appdynamics.agent.logs.dir", logsDir);
        }

        if ((agentMetaInfo != null) && (agentMetaInfo.length() > 0)) {
            System.setProperty("appdynamics.agent.node.metaInfo", agentMetaInfo);
        }

        if (agentVersion != null) {
            System.setProperty("APPDYNAMICS_AGENT_VERSION", agentVersion);
        }

        // This gives each node a distinct value, for example DynamicServiceManager.3 for node 3.
        System.setProperty("appdynamics.service.manager.mbean.name", DYNAMIC_SERVICE_MANAGER_NAME + "." +
                Integer.toString(nodeNum));
    }

    /**
     * Captures the current value of each name in SYSTEM_PROPS_TO_SAVE and records unset ones with
     * the NULL_PROP_VALUE marker, so that restoreSysProps removes them instead of leaving this
     * node's values behind.
     */
    protected static Properties saveSysProperties() {
        Properties savedProperties = new Properties();
        for (String propName : SYSTEM_PROPS_TO_SAVE) {
            String propValue = System.getProperty(propName);
            if (propValue != null) {
                savedProperties.setProperty(propName, propValue);
            } else {
                savedProperties.setProperty(propName, NULL_PROP_VALUE);
            }
        }

        return savedProperties;
    }

    /**
     * Applies a snapshot from saveSysProperties: real values are set back, and marked entries are
     * removed from the system properties.
     */
    protected static void restoreSysProps(Properties propsToRestore) {
        for (Map.Entry<Object, Object> nextProp : propsToRestore.entrySet()) {
            String key = (String) nextProp.getKey();
            String value = (String)nextProp.getValue();
            // reference comparison: only the marker stored by saveSysProperties means "was unset"
            if (value != NULL_PROP_VALUE) {
                System.setProperty(key, value);
            } else {
                System.getProperties().remove(key);
            }
        }
    }

    /**
     * Builds <install dir>/logs/<nodeName> from the appagent.install.dir property and creates it
     * with any missing parents; the result of mkdirs is not checked, so the path is returned even
     * if the directory already existed or could not be made.
     */
    private String createDefaultLogDirectoryName() {
        String installDirectory = System.getProperty("appagent.install.dir");
        
        StringBuilder sb = new StringBuilder(installDirectory);
        sb.append(File.separator).append("logs").append(File.separator).append(nodeName);

        new File(sb.toString()).mkdirs();

        return sb.toString();
    }

    /**
     * Creates <runtimeDirectory>/conf/<nodeName> and, when the original node's
     * conf/<originalNodeName> is a directory, copies that whole tree into it because the filter is
     * null. Nothing is copied otherwise, and copy failures surface as IOException.
     */
    protected void prepareRuntimeDirectory(String originalAgentRuntimeDir, String originalNodeName) throws IOException {
        File targetConfDir = new File(new File(new File(runtimeDirectory), "conf"), nodeName);
        targetConfDir.mkdirs();

        // copy the config files from the original node into the proxy's node runtime dir
        File sourceConfDir = new File(new File(new File(originalAgentRuntimeDir), "conf"), originalNodeName);
        if (sourceConfDir.isDirectory()) {
            FileUtils.copyDirectory(sourceConfDir, targetConfDir, null);
        }
    }

    /**
     * The property changes last only for the duration of this call; the finally block restores the
     * snapshot even when premain or the driver throws, and the exception still reaches the caller.
     */
    public void start(Instrumentation instrumentation, URL[] classPath, String originalAgentRuntimeDir,
                      String originalNodeName) throws Exception {
        Properties savedSysProps = saveSysProperties();
        try {
            setSysProps();
            prepareRuntimeDirectory(originalAgentRuntimeDir, originalNodeName);
            Method premainMethod = getPremainMethod(classPath);
            // premain is static, so no target object is passed; the node gets an empty argument
            // string and the host's Instrumentation.
            premainMethod.invoke(null, new Object[]{"", instrumentation});
            if ((driverClassLoaderClassPath != null) && (driverClassName != null)) {
                startDriver();
            }
        } finally {
            restoreSysProps(savedSysProps);
        }
    }

    /**
     * As a side effect this stores the loaded entry point class in agentEntryPointClass for later
     * reflective calls.
     */
    private Method getPremainMethod(URL[] classPath) throws NoSuchMethodException, MalformedURLException,
                                                                ClassNotFoundException {
        // The parent is AgentNode's own loader, and every call creates a new loader.
        ClassLoader classLoader = new ParentLastClassLoader(classPath,
                AgentNode.class.getClassLoader());
        agentEntryPointClass = classLoader.loadClass("com.fenvetra.ee.agent.appagent.AgentEntryPoint");

        // Hands ParentLastClassLoader.FORCE_DELEGATE_CLASSES to the static
        // setDelegateDirectToParentClassExprs of the node's AgentClassLoader class; the lookup
        // uses that value's runtime class as the parameter type, so getMethod finds the method
        // only when the two types match exactly.
        if (mainService.isShouldShareClassesWithHostAgent())
        {
          try
          {
            Class<?> agentClassLoaderClass = classLoader.loadClass(AGENT_CLASS_LOADER_CLASS_NAME);
            
            Method setDelegateDirectToParentClassExprsMethod = agentClassLoaderClass.getMethod("setDelegateDirectToParentClassExprs", new Class[] { ParentLastClassLoader.FORCE_DELEGATE_CLASSES.getClass() });
            setDelegateDirectToParentClassExprsMethod.setAccessible(true);
            setDelegateDirectToParentClassExprsMethod.invoke(null, new Object[] { ParentLastClassLoader.FORCE_DELEGATE_CLASSES });
            
          }
          catch (Exception e)
          {
            // A failure here is only logged, and the node still goes on to premain.
            logger.error(e.toString(), e);
          }
        }
        Method premainMethod = agentEntryPointClass.getMethod("premain", new Class[]{String.class,
                Instrumentation.class});
        return premainMethod;
    }

    /**
     * Returns the result of the node's static getClassLoader on the entry point class; before
     * start has set agentEntryPointClass, this throws NullPointerException.
     */
    private ClassLoader getAgentClassLoader() throws NoSuchMethodException, IllegalAccessException,
                                                        InvocationTargetException {
        Method getClassLoaderMethod = agentEntryPointClass.getMethod("getClassLoader");
        return (ClassLoader)getClassLoaderMethod.invoke(null);
    }

    public String getNodeName() {
        return nodeName;
    }

    public String getTierName() {
        return tierName;
    }

    public String getAppName() {
        return appName;
    }

    public void setDriverClassLoaderClassPath(URL[] driverClassLoaderClassPath) {
        this.driverClassLoaderClassPath = driverClassLoaderClassPath;
    }

    public void setDriverClassName(String driverClassName) {
        this.driverClassName = driverClassName;
    }

    /**
     * The driver loader's parent is the node's agent class loader, so classes on the driver class
     * path can link against the node's agent classes; newInstance needs an accessible no-argument
     * constructor on the driver class.
     */
    protected void startDriver() throws NoSuchMethodException, IllegalAccessException,
                                        InvocationTargetException, ClassNotFoundException, InstantiationException {
        ClassLoader agentClassLoader = getAgentClassLoader();
        if (agentClassLoader != null) {
            ClassLoader driverClassLoader = new URLClassLoader(driverClassLoaderClassPath,
                    agentClassLoader);
            Class<? extends IMultiAgentDriver> driverClass = (Class<? extends IMultiAgentDriver>)driverClassLoader.loadClass(
                    driverClassName);
            driver = driverClass.newInstance();
            // Hands the driver the same cached key that getKey returns.
            driver.start(nodeName, getKey(), runtimeDirectory);
        } else {
            logger.warn("Can't start driver, as the Agent ClassLoader cannot be determined");
        }
    }

    /**
     * Stops the driver before the agent it runs on, then calls shutdown on the JavaAgent singleton
     * resolved through the node's agent class loader rather than the host's JavaAgent import used
     * in init. Any failure, including a null class loader, is logged and not rethrown.
     */
    void shutdown() {
        if (driver != null) {
            driver.shutdown();
        }

        try {
            Class<?> javaAgentClass = getAgentClassLoader().loadClass(JAVA_AGENT_CLASS_NAME);
            Method getInstanceMethod = javaAgentClass.getMethod("getInstance");
            Object javaAgent = getInstanceMethod.invoke(null);
            Method shutdownMethod = javaAgentClass.getMethod("shutdown");
            shutdownMethod.invoke(javaAgent);
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }
    }

    /**
     * The first call builds the key from the current fields and caches it, so later changes to
     * nodeName do not update it.
     */
    public AgentProxyUniqueKey getKey() {
        if (key == null) {
            key = new AgentProxyUniqueKey(appName, tierName, nodeName, controllerHostName, controllerPort, accountName,
                    accountKey);
        }
        return key;
    }

}
