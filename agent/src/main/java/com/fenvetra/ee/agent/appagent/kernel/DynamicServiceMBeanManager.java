/*
 * Registers dynamic-service MBeans with a JMX MBeanServer chosen by matching the ObjectName's
 * domain to a server's default domain, and falls back to the first server found. The list of
 * servers is looked up lazily and cached in a volatile field, and the set of default domain names
 * is cached the same way. Each successful registration is recorded in a bounded map keyed by
 * ObjectName, together with its server, a reflective proxy and the owning service. The proxy
 * forwards getter and setter calls to the bean's attributes through the server. Deregistration
 * works from that map, so only beans registered here can be removed here.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.IDynamicMBeanBase;
import com.fenvetra.ee.agent.appagent.kernel.spi.IDynamicService;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentHashMap;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

@Singleton
class DynamicServiceMBeanManager
{   
    /**
     * Keeps what is needed to reach a registered bean later: the name it was given, the server
     * that holds it, the proxy over it and the service that owns it.
     */
    private static class MBeanRegistrationInfo
    {
        private final ObjectName on;
        private final MBeanServer server;
        private final IDynamicMBeanBase proxy;
        private final IDynamicService dynamicService;

        MBeanRegistrationInfo(ObjectName on, MBeanServer server, IDynamicMBeanBase proxy, IDynamicService dynamicService)
        {
            this.on = on;
            this.server = server;
            this.proxy = proxy;
            this.dynamicService = dynamicService;
        }

        ObjectName getOn()
        {
            return on;
        }

        MBeanServer getServer()
        {
            return server;
        }

        IDynamicMBeanBase getProxy()
        {
            return proxy;
        }

        IDynamicService getDynamicService()
        {
            return dynamicService;
        }
    }

    /**
     * Backs the IDynamicMBeanBase proxy by mapping four method names onto getAttribute and
     * setAttribute calls for one ObjectName on one server; any other method name does nothing and
     * returns null.
     */
    private static class MBeanProxyInvocationHandler implements InvocationHandler
    {
        private final MBeanServer mbeanServer;
        private final ObjectName on;
        
        MBeanProxyInvocationHandler(MBeanServer mbeanServer, ObjectName on)
        {
            this.mbeanServer = mbeanServer;
            this.on = on;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
        {
            Object returnObject = null;
            String methodName = method.getName();
            if(methodName.equals("getObjectName")){
                returnObject = getObjectName();
            }else if(methodName.equals("isEnabled")){
                returnObject = isEnabled();
            }else if(methodName.equals("setEnabled")){
                // Both setters take their single argument as args[0].
                setEnabled(args[0]);
            }else if(methodName.equals("setObjectName")){
                setObjectName(args[0]);
            }
            return returnObject;
        }

        private ObjectName getObjectName()
        {
            try {
                // Failures are logged and become null here, so callers of the proxy never see the
                // JMX exception.
                return (ObjectName) mbeanServer.getAttribute(on, "ObjectName");
            }
            catch (Throwable t) {
                logger.error("Exception: " + t.toString() + " trying to obtain objectName attribute from ObjectName " + on.toString(), t);
                return null;
            }
        }

        private Boolean isEnabled()
        {
            try {
                return (Boolean)mbeanServer.getAttribute(on, "Enabled");
            }
            catch (Throwable t) {
                logger.error("Exception: " + t.toString() + " trying to obtain enabled attribute from ObjectName " + on.toString(), t);
                // When the attribute cannot be read, the bean is reported as disabled rather than
                // failing.
                return Boolean.FALSE;
            }
        }
        
        private void setEnabled(Object arg)
        {
            try {
                mbeanServer.setAttribute(on, new Attribute("Enabled", arg));
            }
            catch (Throwable t) {
                // Setter failures are logged and swallowed, so the proxy call returns normally
                // even if the attribute was not changed.
                logger.error("Exception: " + t.toString() + " trying to set enabled attribute from ObjectName " + on.toString(), t);
            }
        }

        private void setObjectName(Object arg)
        {
            try {
                mbeanServer.setAttribute(on, new Attribute("ObjectName", arg));
            }
            catch (Throwable t) {
                logger.error("Exception: " + t.toString() + " trying to set objectName attribute from ObjectName " + on.toString(), t);
            }
        }
    }

    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.dynamicservice.DynamicServiceMBeanManager");

    /**
     * Filled once by obtainMBeanServers and read without locking; volatile so that other threads
     * see the published array.
     */
    private volatile MBeanServer[] mbeanServers;
    private volatile String[] mbeanServerDomainNames;

    /**
     * Keyed by the name the server returned rather than the requested one; the bounded map is
     * given a limit of 500 entries.
     */
    private final ConcurrentHashMap<ObjectName, MBeanRegistrationInfo> mbeanMap =
            new BoundedConcurrentHashMap<ObjectName, MBeanRegistrationInfo>(500, "AgentOperationService", "DynamicServiceManager-mbeanMap-limit");

    @Inject
    DynamicServiceMBeanManager()
    {
    }

    /**
     * @return The registered object name, or null if registration failed
     */
    public ObjectName registerMBean(IDynamicMBeanBase mbean, ObjectName on, IDynamicService associatedService)
    {
        ObjectName returnON = null;

        // The domain is the part of the name before the colon, so "Foo:type=Bar" gives "Foo".
        String domainName = on.getDomain();
        MBeanServer server = locateMBeanServerMatchingDomainName(domainName);

        if(logger.isDebugEnabled())
        {
            logger.debug("found server for domain name: " + domainName + " " + server);
            logger.debug("mbeanservers  " + (mbeanServers != null ? mbeanServers.length : "null"));
        }        
        // No server matches the domain, so fall back to the first known server.
        if(server == null && mbeanServers != null && mbeanServers.length > 0)
        {
            server = mbeanServers[0];
        }
        if(server == null){
            logger.warn("Unable to find MBean server to register: ["+on+"]");
        }

        if(server != null)
        {
            try
            {
                // The server may assign a name that differs from the one requested, so the
                // returned name is used for the map, the proxy and the write-back below.
                returnON = server.registerMBean(mbean, on).getObjectName();
                logger.info("MBean " + returnON.toString() + " is registered");

                IDynamicMBeanBase mbeanProxy = createProxyObject(server, returnON);

                mbeanMap.put(returnON, new MBeanRegistrationInfo(returnON, server, mbeanProxy, associatedService));
                // Through the proxy, this writes the final name into the bean's own ObjectName
                // attribute on the server.
                mbeanProxy.setObjectName(returnON);
            }
            catch (Exception e) {
                // If registerMBean itself throws, returnON stays null; a failure after a
                // successful registration still returns the registered name.
                logger.error("Exception " + e.toString() + " caught while trying to register MBean with ObjectName " + on.toString(), e);
            }
        }

        return returnON;
    }

    MBeanServer getMBeanServerForObjectName(ObjectName on)
    {
        MBeanRegistrationInfo regInfo = mbeanMap.get(on);
        if(regInfo != null)
        {
            // Returns null for names never registered here or already deregistered.
            return regInfo.server;
        }

        return null;
    }

    MBeanServer locateMBeanServerMatchingDomainName(String domainName)
    {
        MBeanServer returnObject = null;

        // Makes sure the cached server list exists before scanning it; domainName must not be
        // null.
        obtainMBeanServers();
        if(mbeanServers == null){
            return returnObject;
        }
        for(MBeanServer nextServer : mbeanServers)
        {
            // The first server in discovery order whose default domain matches wins.
            if(domainName.equals(nextServer.getDefaultDomain()))
            {
                returnObject = nextServer;
                break;
            }
        }

        return returnObject;
    }

    MBeanServer[] obtainMBeanServers()
    {
        if(mbeanServers == null)
        {
            // A null agent ID asks MBeanServerFactory for every server it has created in this JVM.
            List<MBeanServer> mbeanServerList = MBeanServerFactory.findMBeanServer(null);
            if(mbeanServerList == null || mbeanServerList.isEmpty())
            {
                // No servers found, so use the platform MBean server as a singleton list.
                MBeanServer server = ManagementFactory.getPlatformMBeanServer();
                // After this fallback the list always holds at least the platform server, so the
                // array is non-empty once set.
                mbeanServerList = Collections.singletonList(server);
            }

            if(mbeanServerList != null && mbeanServerList.size() > 0)
            {
                mbeanServers = mbeanServerList.toArray(new MBeanServer[mbeanServerList.size()]);
            }
        }

        return mbeanServers;
    }

    private IDynamicMBeanBase createProxyObject(MBeanServer server, ObjectName on)
    {
        // The proxy is defined in this class's loader and implements only IDynamicMBeanBase.
        IDynamicMBeanBase returnObject =
                (IDynamicMBeanBase) Proxy.newProxyInstance(
                        this.getClass().getClassLoader(),
                        new Class[]{IDynamicMBeanBase.class},
                        new MBeanProxyInvocationHandler(server, on));

        return returnObject;
    }

    public void deregisterMBean(ObjectName on)
    {
        MBeanRegistrationInfo ri = mbeanMap.get(on);
        if(ri != null)
        {
            try {
                // Unregister errors are logged, and the entry is removed from the map either way,
                // so a failed unregister leaves the bean on the server but no longer tracked here.
                ri.getServer().unregisterMBean(on);
            } catch (Exception e) {
                logger.error("Unable to unregister MBean with ObjectName " + on.toString(), e);
            }

            mbeanMap.remove(on);
        }
    }

    public String[] getMBeanServerDomainNames()
    {
        // Computed once and cached, so servers or domains that change later are not reflected;
        // duplicate domains collapse in the set and null domains are skipped.
        if(mbeanServerDomainNames == null)
        {
            Set<String> domainNameSet = new HashSet();

            obtainMBeanServers();
            if(mbeanServers != null)
            {
                for(MBeanServer server : mbeanServers)
                {
                    String domainName = server.getDefaultDomain();
                    if(domainName != null)
                    {
                        domainNameSet.add(domainName);
                    }
                }

                mbeanServerDomainNames = domainNameSet.toArray(new String[domainNameSet.size()]);
            }
        }

        return mbeanServerDomainNames;
    }

    String getDynamicServiceMBeanObjectNames()
    {
        StringBuilder returnString = new StringBuilder();
        // Joins the names with commas in map iteration order, so two beans give
        // "a:type=X,b:type=Y"; with no registrations the result is an empty string.
        for(MBeanRegistrationInfo mri : mbeanMap.values())
        {
            if(returnString.length() > 0)
            {
                returnString.append(",");
            }

            returnString.append(mri.getOn().toString());
        }

        return returnString.toString();
    }

}
