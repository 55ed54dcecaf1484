/*
 * Resolves an ObjectName pattern to the matching MBean names on a given MBeanServer, with special
 * handling for the WebSphere domain and for wildcards excluded by config. Callers get an empty set
 * instead of an exception when a query fails or is skipped.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver;

import com.fenvetra.ee.agent.appagent.services.jmxservice.JMXServiceConfig;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.Collections;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.QueryExp;

@Singleton
public class QueryHandler {
  private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.JMX.QueryHandler");
  public static final String WEB_SPHERE_DOMAIN = "WebSphere";
  public static final String WEB_SPHERE_TYPE_PERF_QUERY_PATTERN = "WebSphere:type=Perf,*";

  private final JMXServiceConfig jmxServiceConfig;

  /**
   * Built on the first WebSphere query and reused afterwards.
   */
  private ObjectName perfONamePattern;

  @Inject
  public QueryHandler(final JMXServiceConfig jmxServiceConfig) {
    this.jmxServiceConfig = jmxServiceConfig;
  }

  /**
   * Takes one of three paths. A WebSphere-domain pattern queries the fixed Perf pattern and
   * ignores expression. A concrete name is returned as itself, without asking the server whether
   * it is registered. A wildcard or null pattern is queried only if the config allows it;
   * otherwise the empty set is returned.
   */
  public Set<ObjectName> queryForObjectNames(ObjectName pattern, QueryExp expression, MBeanServer server) {
    Set<ObjectName> returnValue = Collections.emptySet();
    long startTime = 0;
    final boolean isDebug = logger.isDebugEnabled();
    if (isDebug) {
      startTime = System.currentTimeMillis();
    }

    try {
      if (pattern != null && pattern.getDomain().equals(WEB_SPHERE_DOMAIN)) {
        // WebSphere domain patterns are always replaced by the fixed Perf MBean query
        if (perfONamePattern == null) {
          perfONamePattern = new ObjectName(WEB_SPHERE_TYPE_PERF_QUERY_PATTERN);
        }
        returnValue = server.queryNames(perfONamePattern, null);
      } else if (pattern != null && !pattern.isPattern()) {
        returnValue = Collections.singleton(pattern);
      } else if (!jmxServiceConfig.isExcludeObjectNamesWithWildcards()) {
        // wildcard patterns are only queried when the config does not exclude them
        returnValue = server.queryNames(pattern, expression);
      }
    } catch (Throwable e) {
      // Any Throwable, including a malformed pattern string, is logged, and the result stays at
      // its prior value, normally the empty set.
      logger.error("Error querying for MBeans for pattern [" + pattern + "] : ", e);
    }
    if (isDebug) {
      String msg = "Retrieved pattern [%s] with expression [%s] from MBeanServer [%s] in [%d] ms";
      logger.debug(String.format(msg, pattern, expression, server, System.currentTimeMillis() - startTime));
    }
    return returnValue;
  }
}
