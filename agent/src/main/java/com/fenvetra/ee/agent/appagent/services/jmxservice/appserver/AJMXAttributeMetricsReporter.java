/*
 * Reads one attribute of one MBean, turns it into a counter and hands it to a subclass for
 * writing, on behalf of the per-attribute loop in the base reporter's reportMetric. Subclasses
 * decide whether the attribute is skipped, how the value is fetched, which instance name is used
 * and how the value is written; this class only puts those steps in order. Failures are recorded
 * on the shared attribute definition. They are kept either as a null-return count or as an ignore
 * flag for one object name or for the whole attribute, and the base loop acts on that state after
 * the pass.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver;

import com.fenvetra.ee.agent.appagent.services.jmxservice.JMXServiceConfig;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.IJMXReporterHelper;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXAttributeDefinitionDO;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXMBeanHelper;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXMetricLimitExceededException;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXMetricRepository;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXMetricRuleDO;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXMetricValueUtility;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

public abstract class AJMXAttributeMetricsReporter extends AJMXMetricReporter
{
    public static final int JMX_QUERY_TIMEOUT_IN_MS = 5000;

    public static final String DEFAULT_INSTANCE_IDENTIFIER = "name";

    public static final String NO_INSTANCE_IDENTIFIER = "none";

    protected IJMXReporterHelper reporterHelper;

    protected JMXMBeanHelper jmxmBeanHelper;


    private final JMXMetricValueUtility jmxMetricValueUtility;

    public AJMXAttributeMetricsReporter(JMXMetricRepository jmxMetricRepository,
                                        IJMXReporterHelper reporterHelper,
                                        JMXMBeanHelper jmxmBeanHelper,
                                        String reporterName,
                                        JMXServiceConfig jmxServiceConfig,
                                        JMXDomainsFinder jmxDomainsFinder,
                                        JMXMetricValueUtility jmxMetricValueUtility)
    {
        super(jmxMetricRepository, reporterName, jmxServiceConfig, jmxDomainsFinder);
        this.reporterHelper = reporterHelper;
        this.jmxmBeanHelper = jmxmBeanHelper;
        this.jmxMetricValueUtility = jmxMetricValueUtility;
    }

    /**
     * Subclasses may override this to use another identifier in place of
     * DEFAULT_INSTANCE_IDENTIFIER.
     */
    protected String getDefaultInstanceIdentifier()
    {
        return DEFAULT_INSTANCE_IDENTIFIER;
    }

    protected abstract boolean isAttributeSkipped(ObjectName mBeanName, JMXAttributeDefinitionDO attributeDefinitionDO, boolean skipThisIteration);

    protected abstract String getInstanceName(JMXMetricRuleDO jmxMetricRuleDO, ObjectName mBeanName);

    protected abstract void reportValue(JMXMetricRuleDO jmxMetricRuleDO,
                                        JMXAttributeDefinitionDO attributeDefinition,
                                        ObjectName mBeanName,
                                        Long counterValue,
                                        String valueToWrite) throws JMXMetricLimitExceededException;

    @Override
    protected void getMetricValueAndReport(MBeanServer mBeanServer,
                                           JMXMetricRuleDO jmxMetric,
                                           JMXAttributeDefinitionDO counterMapping,
                                           ObjectName mBeanName,
                                           boolean isPropertyPattern, boolean skipThisIteration) throws Exception
    {

        // Checked first so a skipped attribute costs no MBean server call; skipThisIteration
        // arrives from the pass counter in BaseMBeanServerReporter through reportMetric.
        if (isAttributeSkipped(mBeanName, counterMapping, skipThisIteration))
        {
            return;
        }

        Object value = null;
        // A missing attribute or MBean is logged and leaves value null, so it is counted below
        // like a null return rather than ignored at once; any other exception propagates to
        // reportMetric, which ignores the object name or the attribute.
        try
        {
            value = getMetricValue(mBeanServer, counterMapping, mBeanName);
        }
        catch (AttributeNotFoundException attributeNotFound)
        {
            logger.warn("Attribute not found for [" + counterMapping.getAttributeName() + "] using mBeanName [ "
                + mBeanName + " ], in server [" + mBeanServer + " ] ");
            if (logger.isDebugEnabled()) logger.debug(attributeNotFound.toString(), attributeNotFound);
        }
        catch (InstanceNotFoundException instanceNotFound)
        {
            logger.warn("Instance not found for [" + counterMapping.getAttributeName() + "] using mBeanName [ "
                + mBeanName + " ], in server [" + mBeanServer + " ] ");
        }

        // Each null adds one to the count that reportMetric compares with the finder-retries
        // setting after the servers are tried; once the count exceeds that setting, the whole
        // attribute is ignored.
        if (null == value)
        {
            logger.warn("Attribute value returned was NULL for Attribute [" + counterMapping.getAttributeName() + "]");
            /* If NULL is returned for a certain number of times set ignore to true irrespective of property pattern */
            counterMapping.incrementNumberOfTimesNULLValueWasReturned();
        }
        else
        {

            // A null counter value means the value's type could not be turned into a counter, and
            // that case is ignored at once rather than counted like a null attribute value.
            Long counterValue = jmxMetricValueUtility.getCounterValue(value, counterMapping.getDelegate());
            if (null != counterValue)
            {
                /* Values less than 0 are not reported */
                if (counterValue > -1)
                {
                    String instanceName = getInstanceName(jmxMetric, mBeanName);
                    // The instance name from getInstanceName is passed in the slot that
                    // reportValue declares as valueToWrite.
                    reportValue(jmxMetric, counterMapping, mBeanName, counterValue, instanceName);
                } else if (logger.isDebugEnabled())
                {
                    logger.debug("Not reporting metric [" + jmxMetric + "], Value < 0 [" + counterValue + "]");
                }
            }
            else
            {
                // For a property pattern only this MBean is dropped, so other MBeans matching the
                // same pattern keep being read; otherwise the single named MBean is the only
                // source and the whole attribute is ignored.
                if (isPropertyPattern)
                {
                    counterMapping.ignoreObjectName(mBeanName);
                }
                else
                {
                    counterMapping.setIgnore(true);
                }
                logger.warn("Invalid Metric Attribute [" + counterMapping.getAttributeName() + "] Attribute Type [" +
                    value.getClass() + "] Value [" + value + "] mBeanName [" + mBeanName + "]. This will be ignored and not reported.");
            }
        }
    }

    /**
     * Implementations may throw AttributeNotFoundException or InstanceNotFoundException to have
     * the failure counted as a null value; any other exception makes reportMetric ignore the
     * object name or the attribute.
     */
    public abstract Object getMetricValue(MBeanServer mBeanServer, JMXAttributeDefinitionDO jmxAttr, ObjectName key)
        throws Exception;
}
