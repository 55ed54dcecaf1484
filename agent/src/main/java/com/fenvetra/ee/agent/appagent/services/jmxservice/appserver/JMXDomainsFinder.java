/*
 * Builds a map from each JMX domain name to the set of MBeanServers that expose that domain, and
 * picks a server name-and-version string along the way. loadAndGetDomainMapping reads server
 * descriptions from the jmx directory under the agent's conf directory. It resolves the
 * descriptions that need JNDI through a reflectively created InitialContext, then adds every
 * server MBeanServerFactory knows about. Each description is tested against servers by querying
 * its MBean pattern and comparing a version attribute. The finished map, a WebSphere flag and a
 * timestamp are then published through volatile fields, which the getters return until the next
 * load.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver;

import com.fenvetra.ee.agent.appagent.kernel.IAgentInstallManager;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere.WebSphereUtil;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;
import com.fenvetra.ee.util.string.StringOperations;

import dagger.CustomImpl;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.security.PrivilegedExceptionAction;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.loading.ClassLoaderRepository;

@CustomImpl
@Singleton
public class JMXDomainsFinder
{

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.JMX.JMXDomainFinder");

    /**
     * Loaded by name through the system class loader in doJNDILookup, and its lookup method is
     * invoked by reflection.
     */
    private static final String INITIAL_CONTEXT_CLASS = "javax.naming.InitialContext";

    private static final String CONTEXT_LOOKUP_METHOD = "lookup";

    /**
     * Name under which an MBeanServer registers its delegate MBean; its ImplementationName and
     * ImplementationVersion attributes supply the string for descriptions whose server name is
     * Platform.
     */
    private static final String MBEAN_SERVER_DELEGATE_OBJ_NAME = "JMImplementation:type=MBeanServerDelegate";

    private static final String IMPL_NAME = "ImplementationName";

    private static final String IMPL_VERSION = "ImplementationVersion";

    /**
     * Stays null until some description matches a server; each later match overwrites it, so the
     * last match in loop order wins.
     */
    private String serverName;

    /**
     * Passed as-is to getMBeanServersInfoFromConfigFile on each load; for a conf directory of
     * /a/conf it is /a/conf/jmx where the separator is a slash.
     */
    private String mbeanServersXmlFilePath;

    /**
     * Empty until the first load finishes. Each load builds a fresh map and swaps this reference
     * instead of editing the published map, so a reader never sees a half-built one.
     */
    private volatile Map<String, Set<MBeanServer>> mBeanServersForDomainMap = new HashMap<String, Set<MBeanServer>>(1);

    /**
     * True only when the last load found an exact WebSphere key and the Perf MBean step did not
     * throw before setting it.
     */
    private volatile boolean containsWebSphereDomain = false;

    /**
     * Long.MIN_VALUE means no load has finished yet. Each load stores the wall-clock time after
     * publishing the map, so a caller can compare it with a value seen earlier to notice a new
     * mapping.
     */
    private volatile long domainMappingsChangedTime = Long.MIN_VALUE;

    private final WebSphereUtil webSphereUtil;

    @Inject
    public JMXDomainsFinder(IAgentInstallManager aim, WebSphereUtil webSphereUtil)
    {
        this.mbeanServersXmlFilePath = aim.getConfDirectory() + File.separator + "jmx";
        this.webSphereUtil = webSphereUtil;
    }

    public String getServerName()
    {
        return serverName;
    }

    public long getDomainMappingsChangedTime()
    {
        return domainMappingsChangedTime;
    }

    /**
     * Returns the last published map without reloading. Every caller gets the same object, so a
     * change one caller makes is visible to the others until the next load.
     */
    public Map<String, Set<MBeanServer>> getDomainMapping()
    {
        return mBeanServersForDomainMap;
    }

    public Map<String, Set<MBeanServer>> loadAndGetDomainMapping()
    {
        Map<String, Set<MBeanServer>> domainsToServer = new HashMap<String, Set<MBeanServer>>();

        boolean webSphereDomainPresent = false;
        // Empty default, so the second pass still runs with nothing to match when reading the
        // config file throws IOException.
        List<MBeanServerFinderFactory.MBeanServerInfo> serversInfo = Collections.emptyList();
        try
        {
            serversInfo = MBeanServerFinderFactory.getMBeanServersInfoFromConfigFile(mbeanServersXmlFilePath);

            for (MBeanServerFinderFactory.MBeanServerInfo infoOfserver : serversInfo)
            {
                // Only descriptions flagged for JNDI are looked up here; the rest are used only
                // for matching in the second pass.
                if (!infoOfserver.requiresJNDILookup())
                {
                    continue;
                }
                MBeanServer server = lookupMBeanServerUsingJNDI(infoOfserver);
                if (null != server)
                {
                    mapDomainsInServer(domainsToServer, server);
                    // A successful check also writes the matched name-and-version into the
                    // description, which is why the string is read back from it next.
                    if (checkIfMBeanServerSupportsMBeanServerInfo(server, infoOfserver))
                    {
                        this.serverName = infoOfserver.getServerNameAndVersion();
                    }
                }
            }

        }
        catch (IOException e)
        {
            logger.error("Error occurred reading MBeanServerInfo - ", e);
        }

        // Passing null asks for every MBeanServer created through MBeanServerFactory in this JVM.
        // A server also reached through JNDI goes into the same per-domain sets, so it appears
        // once when both references are equal.
        List<MBeanServer> findings = MBeanServerFactory.findMBeanServer(null);

        for (MBeanServer server : findings)
        {

            mapDomainsInServer(domainsToServer, server);

            for (MBeanServerFinderFactory.MBeanServerInfo infoOfserver : serversInfo)
            {

                if (checkIfMBeanServerSupportsMBeanServerInfo(server, infoOfserver))
                {
                    this.serverName = infoOfserver.getServerNameAndVersion();
                }
            }

        }
        try
        {
            // Exact key lookup, unlike checkIfMBeanServerContainsWebSphereDomain, which accepts
            // any domain whose name contains WebSphere.
            Set<MBeanServer> _servers = domainsToServer.get("WebSphere");
            if (_servers != null)
            {

                ObjectName perfMBeanNamePattern = new ObjectName("WebSphere:type=Perf,*");
                Set<MBeanServer> pmiServers = new HashSet<MBeanServer>();
                for (MBeanServer _server : _servers)
                {
                    Set<ObjectName> perfMBeanNames = _server.queryNames(perfMBeanNamePattern, null);
                    if (!perfMBeanNames.isEmpty())
                    {
                        pmiServers.add(_server);
                    }
                }
                if (!pmiServers.isEmpty())
                {
                    // WebSpherePMI is an added key, not a real domain, and lists only the
                    // WebSphere servers exposing a Perf MBean; it is left out when none do.
                    domainsToServer.put("WebSpherePMI", pmiServers);

                }
                // Set even when no server has a Perf MBean. If a query throws first, the flag
                // stays false and no WebSpherePMI entry is added, but the map is still published.
                webSphereDomainPresent = true;
            }
        }
        catch (Exception exce)
        {
            logger.error("Error occurred looking up PerfMBean - ", exce);
        }

        // The timestamp is written last, so by volatile ordering a reader that sees the new
        // timestamp and then reads the map or the flag gets this load's values.
        mBeanServersForDomainMap = domainsToServer;
        containsWebSphereDomain = webSphereDomainPresent;
        domainMappingsChangedTime = System.currentTimeMillis();
        return mBeanServersForDomainMap;

    }

    private void mapDomainsInServer(Map<String, Set<MBeanServer>> domainsToServer, MBeanServer server)
    {
        String[] domains = server.getDomains();

        if (null != domains)
        {

            for (String domain : domains)
            {

                Set<MBeanServer> servers = domainsToServer.get(domain);

                // The set for a domain is created the first time any server reports that domain;
                // later servers are added to the same set.
                if (null == servers)
                {
                    servers = new HashSet<MBeanServer>();
                    domainsToServer.put(domain, servers);
                }

                servers.add(server);

            }

            // For domains A and B this logs Found domains [A, B ] in server [s]], and the text is
            // built only when debug logging is on.
            if (logger.isDebugEnabled())
            {

                StringBuilder sb = new StringBuilder();
                sb.append("Found domains [");

                for (int i = 0, length = domains.length; i < length; i++)
                {
                    if (i > 0)
                    {
                        sb.append(", ");
                    }
                    sb.append(domains[i]);
                }

                sb.append(" ] in server [").append(server).append("]]");

                logger.debug(sb.toString());
            }

        }
    }

    /**
     * Tries the lookup with the thread's current context class loader, and if that throws, retries
     * once with the system class loader as context loader. Any Throwable from either attempt is
     * caught, so the result is a server or null and never an exception.
     */
    protected MBeanServer lookupMBeanServerUsingJNDI(MBeanServerFinderFactory.MBeanServerInfo mbeanServerInfo)
    {
        try
        {
            return doJNDILookup(mbeanServerInfo);
        }
        catch (Throwable exce)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("No MBeanServer discovered using JNDI lookup for [" + mbeanServerInfo + "] -- ", exce);
            }

            // Saved so the finally block can restore it whether the retry succeeds or fails,
            // leaving the calling thread's loader as it was.
            ClassLoader classLoaderBeforeSwitch = Thread.currentThread().getContextClassLoader();
            try
            {
                Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());
                if (logger.isDebugEnabled())
                {
                    logger.debug("Switching classloader from [" + classLoaderBeforeSwitch + "] to ["
                            + ClassLoader.getSystemClassLoader() + "]");

                }
                return doJNDILookup(mbeanServerInfo);
            }
            catch (Throwable t)
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("Error attempting JNDI lookup for [" + mbeanServerInfo
                                + "] after switching classloaders -- ", exce);
                }
                return null;
            }
            finally
            {
                Thread.currentThread().setContextClassLoader(classLoaderBeforeSwitch);
            }
        }
    }

    private MBeanServer doJNDILookup(MBeanServerFinderFactory.MBeanServerInfo mbeanServerInfo) throws Exception
    {
        Class initCtxClass = ClassLoader.getSystemClassLoader().loadClass(INITIAL_CONTEXT_CLASS);

        Object context = initCtxClass.newInstance();
        String mbeanServerLookupString = mbeanServerInfo.getMbeanServerLookupString();

        // Calls lookup(String) by reflection. A bound object that is not an MBeanServer fails the
        // cast with ClassCastException, which the caller handles like any other lookup failure.
        MBeanServer mBeanServer = (MBeanServer) ReflectionUtility.invokeMethod(context, CONTEXT_LOOKUP_METHOD,
                    Types.STRING_CLASS_ARRAY, new Object[]
                    { mbeanServerLookupString });
        if (logger.isDebugEnabled())
        {
            logger.debug("MBean Server instance from context lookup : " + mBeanServer);
        }
        return mBeanServer;
    }

    /**
     * Returns true when the description matches this server, and on success stores the matched
     * name-and-version in the description. At least one MBean must match the description's
     * pattern, and any Throwable, including a malformed pattern, gives false.
     */
    private boolean checkIfMBeanServerSupportsMBeanServerInfo(MBeanServer mBeanServer,
            MBeanServerFinderFactory.MBeanServerInfo mbeanServerInfo)
    {
        try
        {
            String mbeanNamePattern = mbeanServerInfo.getMbeanNamePattern();
            Set<ObjectName> mbeanNames = mBeanServer.queryNames(new ObjectName(mbeanNamePattern), null);

            if (mbeanNames.size() > 0)
            {

                for (ObjectName objName : mbeanNames)
                {
                    // The Platform test does not depend on objName, so it is settled on the first
                    // matching MBean; if no delegate is found it falls through to the version
                    // checks.
                    if (mbeanServerInfo.getServerName().equals("Platform"))
                    {
                        ObjectName serverDelegateObjName = new ObjectName(MBEAN_SERVER_DELEGATE_OBJ_NAME);

                        Set<ObjectName> objNames = mBeanServer.queryNames(serverDelegateObjName, null);

                        for (ObjectName _objName : objNames)
                        {

                            // An ImplementationName of X and an ImplementationVersion of 1.0 give
                            // the string X 1.0.
                            String nameAndVersion = mBeanServer.getAttribute(_objName, IMPL_NAME) + " "
                                        + mBeanServer.getAttribute(_objName, IMPL_VERSION);
                            mbeanServerInfo.setServerNameAndVersion(nameAndVersion);
                            return true;

                        }
                    }

                    String versionAttribute = mbeanServerInfo.getVersionAttribute();
                    // With no version attribute configured, the presence of a matching MBean is
                    // enough.
                    if (StringOperations.isEmpty(versionAttribute))
                    {
                        mbeanServerInfo.setServerNameAndVersion(mbeanServerInfo.getServerName());
                        return true;
                    }

                    String versionToMatch = mbeanServerInfo.getVersionToMatch();
                    String version = null;
                    // The privileged read is used only when the server has a WebSphere domain and
                    // WebSphereUtil reports a non-Liberty server using the normal MBean server.
                    if (checkIfMBeanServerContainsWebSphereDomain(mBeanServer) && !webSphereUtil.isLibertyServer()
                            && webSphereUtil.isWebSphereUsingNormalMBeanServer())
                    {
                        version = (String) getAttributeFromWebSphereMBeanServer(mBeanServer, versionAttribute, objName);
                    }
                    else
                    {
                        version = (String) mBeanServer.getAttribute(objName, versionAttribute);
                    }

                    if (!StringOperations.isEmpty(version))
                    {
                        // The starts-with check wins when both flags are set; with neither set, no
                        // version matches and the next MBean is tried. For a version of 2.1.4, an
                        // expected 2.1 passes starts-with, while 1.4 passes only contains.
                        if (mbeanServerInfo.isDoVersionStartsWithCheck())
                        {
                            if (version.startsWith(versionToMatch))
                            {
                                if (logger.isDebugEnabled())
                                {
                                    logger.debug("Version match succeeded for : " + mbeanServerInfo);
                                }
                                mbeanServerInfo.setServerNameAndVersion(version);
                                return true;
                            }
                            else
                            {
                                if (logger.isDebugEnabled())
                                {
                                    logger.debug("Version match failed for " + mbeanServerInfo.getServerName()
                                                + " between versionToMatch : " + versionToMatch
                                                + " and found version : " + version);
                                }
                            }
                        }
                        else if (mbeanServerInfo.isDoVersionContainsCheck())
                        {
                            if (version.contains(versionToMatch))
                            {
                                if (logger.isDebugEnabled())
                                {
                                    logger.debug("Version match succeeded for : " + mbeanServerInfo);
                                }
                                mbeanServerInfo.setServerNameAndVersion(version);
                                return true;
                            }
                            else
                            {
                                if (logger.isDebugEnabled())
                                {
                                    logger.debug("Version match failed for " + mbeanServerInfo.getServerName()
                                                + " between versionToMatch : " + versionToMatch
                                                + " and found version : " + version);
                                }
                            }
                        }
                    }
                    else
                    {
                        if (logger.isDebugEnabled())
                        {
                            logger.debug("NULL was returned for versionAttribute ["
                                                + versionAttribute + "]");
                        }
                    }
                }

            }
            else
            {
                // no related MBean found
                return false;
            }

            return false;

        }
        catch (Throwable e)
        {
            logger.error("Error occurred while trying to query MBean Server during version check - ", e);
            return false;
        }

    }

    /**
     * Matches on substring, so any domain whose name contains WebSphere counts; a null or empty
     * domain array gives false.
     */
    private boolean checkIfMBeanServerContainsWebSphereDomain(MBeanServer mBeanServer)
    {
        String[] domains = mBeanServer.getDomains();
        if (domains != null && domains.length > 0)
        {
            for (String domain : domains)
            {
                if (domain.contains("WebSphere"))
                    return true;

            }
        }
        return false;
    }

    /**
     * Loads the security class through the server's class loader repository and hands an action
     * that reads the attribute to its static runAsSystem, returning that call's result. A missing
     * class throws ClassNotFoundException, and an exception from the action arrives wrapped in
     * InvocationTargetException; checkIfMBeanServerSupportsMBeanServerInfo turns both into false.
     */
    protected Object getAttributeFromWebSphereMBeanServer(final MBeanServer server, final String attribute,
            final ObjectName mbeanName) throws Exception
    {
        Class securityContextClz = tryLoadingClassFromMBeanServerClassLoaderRepository(server,
                    "com.ibm.ws.security.core.SecurityContext");

        Method securityContextDoAsMethod = securityContextClz.getMethod("runAsSystem",
                Types.PRIVILEGED_EXCEPTION_ACTION_CLASS_ARRAY);

        PrivilegedExceptionAction privilegedExceptionAction = new PrivilegedExceptionAction()
        {
            public Object run() throws Exception
            {
                return server.getAttribute(mbeanName, attribute);
            }
        };

        return securityContextDoAsMethod.invoke(null, privilegedExceptionAction);
    }

    /**
     * Returns null when the server has no class loader repository; when a repository exists but
     * cannot load the class, loadClass throws ClassNotFoundException.
     */
    private Class tryLoadingClassFromMBeanServerClassLoaderRepository(MBeanServer server, String clzName)
                throws ClassNotFoundException
    {
        Class clz = null;
        ClassLoaderRepository repository = MBeanServerFactory.getClassLoaderRepository(server);
        if (null != repository)
        {
            clz = repository.loadClass(clzName);
            if (null != clz && logger.isDebugEnabled())
            {
                logger.debug("Loaded clz [" + clzName + " from repository [" + repository + "]");
            }
        }
        else
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("Classloader repository is null from MBeanServer [" + server + "]");
            }
        }
        return clz;
    }
    /**
     * Reflects the last completed load, and is false before the first one.
     */
    public boolean isContainsWebSphereDomain() {
        return containsWebSphereDomain;
    }
}
