/*
 * Runs one metric rule against the MBean servers registered for its domain, one attribute
 * definition at a time, and leaves fetching and writing to the subclass hook
 * getMetricValueAndReport. Subclasses also supply getObjectNames, which resolves the rule's
 * pattern to concrete MBean names for each server. State on the attribute definitions and the
 * repository's registered-MBeans map carries over between passes: the ignore flag, the ignored
 * object names, the null-return count and the cache time. An attribute ignored in one pass can
 * therefore be revived in a later one once the rule's object name appears in that map.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver;

import com.fenvetra.ee.agent.appagent.services.jmxservice.JMXServiceConfig;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXAttributeDefinitionDO;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXMetricLimitExceededException;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXMetricRepository;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXMetricRuleDO;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.QueryExp;

public abstract class AJMXMetricReporter
{
    protected final JMXMetricRepository jmxMetricRepository;

    protected final JMXServiceConfig jmxServiceConfig;

    private final JMXDomainsFinder jmxDomainsFinder;

    protected final IADLogger logger;

    public AJMXMetricReporter(JMXMetricRepository jmxMetricRepository, String reporterName, JMXServiceConfig jmxServiceConfig, JMXDomainsFinder jmxDomainsFinder)
    {
        this.jmxMetricRepository = jmxMetricRepository;
        this.jmxServiceConfig = jmxServiceConfig;
        this.jmxDomainsFinder = jmxDomainsFinder;
        // Each reporter logs under its own category, com.fenvetra.JMX followed by reporterName.
        this.logger = ADLoggerFactory.getLogger("com.fenvetra.JMX." + reporterName);
    }

    protected abstract Set<ObjectName> getObjectNames(JMXMetricRuleDO jmxMetricRuleDO, JMXAttributeDefinitionDO attributeDefinitionDO,
                                                      ObjectName domainMbeanPattern, QueryExp initialQueryExp, MBeanServer mbeanServer) throws Exception;

    protected abstract void getMetricValueAndReport(MBeanServer mBeanServer,
                                                    JMXMetricRuleDO jmxMetric,
                                                    JMXAttributeDefinitionDO counterMapping,
                                                    ObjectName mBeanName,
                                                    boolean isPropertyPattern,
                                                    boolean skipThisIteration) throws Exception;

    public void reportMetric(JMXMetricRuleDO jmxMetric, boolean skipThisIteration) throws Exception
    {
        String domain = jmxMetric.getDomain();
        // A domain with no entry in the finder's mapping, or with an empty server set, ends the
        // call before any attribute is touched.
        Set<MBeanServer> mBeanServersSet = jmxDomainsFinder.getDomainMapping().get(domain);

        if ((null == mBeanServersSet) || (0 == mBeanServersSet.size()))
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("No mbean servers exist for domain [" + domain + "]. No metrics will be reported");
            }
            return;
        }

        boolean foundMBeanNamesInAtleastOneServer = false;
        Collection<JMXAttributeDefinitionDO> counterMappings = jmxMetric.getJmxAttributeDefinitionDOs();

        if(counterMappings.isEmpty())
        {
            /*
             * No attributes configured for this metric
             */
            return;
        }

        // Keyed by the rule's object name string. A present key lets an ignored attribute be
        // revived, and a true value marks an entry this method has used to revive one.
        ConcurrentMap<String, Boolean> registeredMBeans = jmxMetricRepository.getRegisteredMbeansMap();

        for(JMXAttributeDefinitionDO counterMapping : counterMappings)
        {
            // A revived attribute is not read in the pass that revives it: after its null count
            // and flag are reset it continues to the next definition and is read on the following
            // pass. Without a registered entry it stays ignored.
            if(counterMapping.isIgnore())
            {
                if ( registeredMBeans.containsKey(jmxMetric.getObjectName().toString()))
                {
                    counterMapping.resetNumberOfTimesNULLValueWasReturned();
                    counterMapping.setIgnore(false);
                    registeredMBeans.replace(jmxMetric.getObjectName().toString(), true);
                    logger.debugParams("Unignoring attribute {}", new Object [] {counterMapping});
                    continue;
                }
                else
                {
                    logger.debugParams("Ignoring attribute {}", new Object [] {counterMapping});
                    continue;
                }
            }

            // Advanced once per pass for each attribute that is not ignored, before any server is
            // queried.
            counterMapping.incrementCacheTime();
            // Servers are tried in set order, and only the first that yields at least one matching
            // MBean is read, because of the break after its names are processed; later servers are
            // not queried for this attribute in this pass.
            for (MBeanServer mbeanServer : mBeanServersSet)
            {
                Set<ObjectName> mBeanNames = getObjectNames(jmxMetric, counterMapping,
                        jmxMetric.getObjectName(), jmxMetric.getQueryExp(), mbeanServer);
                if (null == mBeanNames || mBeanNames.size() == 0)
                {
                    logger.debugParams("Found no MBeans matching pattern [{}] in server [{}]", new Object [] {jmxMetric.getObjectName(), mbeanServer});
                }
                else
                {
                    foundMBeanNamesInAtleastOneServer = true;
                    for(ObjectName mBeanName:mBeanNames)
                    {
                        // One failing MBean does not stop the others.
                        // JMXMetricLimitExceededException is rethrown to end the whole rule, while
                        // any other error drops just this object name for a property pattern, or
                        // the whole attribute otherwise.
                        try
                        {
                            getMetricValueAndReport(mbeanServer, jmxMetric, counterMapping, mBeanName, jmxMetric.isPropertyPattern(), skipThisIteration);
                        }
                        catch (Exception e)
                        {
                            if(e instanceof JMXMetricLimitExceededException)
                            {
                                throw e;
                            }
                            if(jmxMetric.isPropertyPattern())
                            {
                                counterMapping.ignoreObjectName(mBeanName);
                            }
                            else
                            {
                                counterMapping.setIgnore(true);
                            }
                            logger.error("Error in retrieving attribute [" + counterMapping.getAttributeName() + "] using mBeanName [ "
                                    + mBeanName + " ], in server [" + mbeanServer + " ] -- ", e);
                        }                        
                    }
                    break;
                }
            }
            // Checked even when no server matched. For example, with a retries setting of 3 the
            // fourth null return makes the count 4, which exceeds 3 and ignores the attribute.
            // Removing the registered entry when it is marked true keeps a later pass from
            // reviving the attribute until the entry is added again.
            if(counterMapping.getNumberOfTimesNULLValueWasReturned() > jmxServiceConfig.getJmxServerMBeanFinderRetries())
            {
                counterMapping.setIgnore(true);
                if(registeredMBeans.get(jmxMetric.getObjectName().toString()) == Boolean.valueOf(true))
                {
                    registeredMBeans.remove(jmxMetric.getObjectName().toString());
                }
                logger.warn("Ignoring attribute [" + counterMapping.getAttributeName()
                        + "] due to NULL values being retrieved more than " + jmxServiceConfig.getJmxServerMBeanFinderRetries() + " times.");
            }
        }
        // Only a debug note, because finding no MBeans on any server is not treated as an error.
        if (!foundMBeanNamesInAtleastOneServer)
        {
            if (logger.isDebugEnabled()) logger.debug("No MBeans found in any MBean Server ");
        }
    }
}
