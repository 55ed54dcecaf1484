/*
 * A privileged-action variant whose getPrivilegedMethod returns null. It also holds a helper that
 * loads a class by name from an MBean server's class loader repository.
 */
package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.security;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.lang.reflect.Method;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.loading.ClassLoaderRepository;

public class WebsphereJMXPrivilegedAction extends AJMXPrivilegedAction
{
   private static final IADLogger logger =
      ADLoggerFactory.getLogger("com.fenvetra.JMX.WebsphereJMXPrivilegedAction");
   private static final String SECURITY_CONTEXT_CLZ_STR = "com.ibm.ws.security.core.SecurityContext";

   @Override
   public Method getPrivilegedMethod()
   {
      return null;
   }

   /**
    * Attempt to load the class from MBeanServer's class loader repository.
    * @return the loaded class, or null if the server has no class loader repository
    */
   private Class tryLoadingClassFromMBeanServerClassLoaderRepository(
      MBeanServer server, String className) throws ClassNotFoundException
   {
      Class clz = null;

      // The repository is obtained from MBeanServerFactory. Its loadClass throws
      // ClassNotFoundException rather than returning null, so a missing class reaches the caller
      // as that exception.
      ClassLoaderRepository repository = MBeanServerFactory.getClassLoaderRepository(server);

      if (null != repository) {
          clz = repository.loadClass(className);
          // Log levels are checked first so the message strings are built only when they will be
          // written.
          if ((null != clz) && (logger.isTraceEnabled())) {
              logger.trace("Loaded clz [" + className + " from repository ["
                  + repository + "]");
          }
      } else {
          if (logger.isDebugEnabled()) {
              logger.debug("ClassLoader repository is null from MBeanServer ["
                  + server + "]");
          }
      }
      // A null return here means the server had no repository, not that the class was missing.
      return clz;

   }
}
