/*
 * Fills in the hooks declared by AJMXAttributeMetricsReporter for WebSphere MBeans. Skipping
 * combines the repository's exclusions with per-attribute settings. Instance names come from the
 * rule or from key properties of each ObjectName. Counters are keyed by the rule's category and
 * that instance string. ObjectName lookups go through a cache that each attribute definition keeps
 * per MBean server, and attribute reads go through the shared MBean helper.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere;

import com.fenvetra.ee.agent.appagent.services.jmxservice.JMXServiceConfig;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.AJMXAttributeMetricsReporter;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.JMXDomainsFinder;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXAttributeDefinitionDO;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXMBeanHelper;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXMetricLimitExceededException;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXMetricReporterHelper;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXMetricRepository;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXMetricRuleDO;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXMetricValueUtility;
import com.fenvetra.ee.metrics.boot.PerformanceCounter;

import java.util.Set;
import java.util.StringTokenizer;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.QueryExp;

/**
 * Reports plain MBean attributes of WebSphere's own "WebSphere" domain. WebSphere's admin MBean
 * server is queried directly (no query task on the scheduler) and its ObjectNames are cached per
 * server like the default reporter does.
 */
@Singleton
public class WebSphereJMXAttributeMetricsReporter extends AJMXAttributeMetricsReporter
{
    private final WebSphereUtil webSphereUtil;

    @Inject
    public WebSphereJMXAttributeMetricsReporter(JMXMetricRepository jmxMetricRepository,
                                                JMXMetricReporterHelper jmxReporterHelper,
                                                JMXMBeanHelper jmxmBeanHelper,
                                                JMXServiceConfig jmxServiceConfig,
                                                JMXDomainsFinder jmxDomainsFinder,
                                                JMXMetricValueUtility jmxMetricValueUtility,
                                                WebSphereUtil webSphereUtil)
    {
        // Also hands the shared services to the base class, which holds the jmxMetricRepository,
        // reporterHelper, jmxmBeanHelper, jmxServiceConfig and logger fields used below.
        super(jmxMetricRepository, jmxReporterHelper, jmxmBeanHelper, "WebSphereJMXAttributeMetricsReporter",
              jmxServiceConfig, jmxDomainsFinder, jmxMetricValueUtility);
        this.webSphereUtil = webSphereUtil;
    }

    @Override
    protected boolean isAttributeSkipped(ObjectName mBeanName, JMXAttributeDefinitionDO attributeDefinitionDO, boolean skipThisIteration)
    {
        // The repository's exclusion is checked first and covers every attribute of that MBean.
        if (jmxMetricRepository.shouldExclude(mBeanName))
        {
            return true;
        }
        // A forever-increasing attribute is skipped only when the caller marks this iteration as
        // one to skip.
        if (attributeDefinitionDO.isForeverIncreasing() && skipThisIteration)
        {
            return true;
        }
        // Otherwise the attribute definition decides by its own per-name ignore rule.
        return attributeDefinitionDO.isObjectNameIgnored(mBeanName);
    }

    /**
     * The rule's instance name wins; else the values of the comma-separated key properties of the
     * instance identifier joined with "|" ("none" gives no instance); else the "name" property.
     */
    @Override
    protected String getInstanceName(JMXMetricRuleDO jmxMetricRuleDO, ObjectName mBeanName)
    {
        String instanceName = jmxMetricRuleDO.getInstanceName();
        // The rule wrapper turns a blank instance name into null, so blank names fall through to
        // the identifier logic.
        if (instanceName != null)
        {
            return instanceName;
        }
        String instanceIdentifier = jmxMetricRuleDO.getInstanceIdentifier();
        if (instanceIdentifier == null)
        {
            // With no identifier, the value of the default key property is used, and it is null
            // when the MBean lacks that property.
            return mBeanName.getKeyProperty(getDefaultInstanceIdentifier());
        }
        if (NO_INSTANCE_IDENTIFIER.equals(instanceIdentifier))
        {
            return null;
        }
        // For example, identifier "type,name" on an MBean with type=ThreadPool,name=WebContainer
        // gives "ThreadPool|WebContainer"; properties that are missing or blank are skipped
        // without adding a separator.
        StringTokenizer tokenizer = new StringTokenizer(instanceIdentifier, ",");
        StringBuilder sb = new StringBuilder();
        while (tokenizer.hasMoreTokens())
        {
            String value = mBeanName.getKeyProperty(tokenizer.nextToken().trim());
            if (value != null && value.trim().length() > 0)
            {
                if (sb.length() > 0)
                {
                    sb.append('|');
                }
                sb.append(JMXMetricRepository.unquote(value));
            }
        }
        // If no listed property had a value, the MBean gets no instance name rather than an empty
        // string.
        return sb.length() == 0 ? null : sb.toString();
    }

    @Override
    protected void reportValue(JMXMetricRuleDO jmxMetricRuleDO, JMXAttributeDefinitionDO attributeDefinition, ObjectName mBeanName,
                               Long counterValue, String valueToWrite) throws JMXMetricLimitExceededException
    {
        // The category is the rule's metric path, category or name, in that order, and
        // valueToWrite is used unchanged as the counter's instance part.
        PerformanceCounter counter = reporterHelper.getCounter(jmxMetricRuleDO.getCategory(), valueToWrite,
                                                               attributeDefinition.getCounterName(), attributeDefinition);
        // A JMXMetricLimitExceededException from the helper passes straight to the caller.
        reporterHelper.reportCounter(counter, attributeDefinition, counterValue);
    }

    @Override
    protected Set<ObjectName> getObjectNames(JMXMetricRuleDO jmxMetricRuleDO, JMXAttributeDefinitionDO attributeDefinitionDO,
                                             ObjectName domainMbeanPattern, QueryExp initialQueryExp, MBeanServer mbeanServer) throws Exception
    {
        // A null result means this attribute holds no names for this server yet; the queried names
        // are then stored through addToMBeanCache for later lookups.
        Set<ObjectName> names = attributeDefinitionDO.getCachedMBeans(mbeanServer);
        if (names == null)
        {
            names = mbeanServer.queryNames(domainMbeanPattern, initialQueryExp);
            attributeDefinitionDO.addToMBeanCache(mbeanServer, names);
        }
        return names;
    }

    @Override
    public Object getMetricValue(MBeanServer mBeanServer, JMXAttributeDefinitionDO jmxAttr, ObjectName key) throws Exception
    {
        // The fallback flag is read from the service config on every call and passed to the
        // helper; read failures propagate as the throws clause allows.
        return jmxmBeanHelper.getMBeanAttributeValue(logger, mBeanServer, jmxAttr, key, jmxServiceConfig.isFallBackToAttributeQueryForOperation());
    }

    public WebSphereUtil getWebSphereUtil()
    {
        return webSphereUtil;
    }
}
