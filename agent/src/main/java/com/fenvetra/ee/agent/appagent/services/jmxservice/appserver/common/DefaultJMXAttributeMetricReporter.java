/*
 * Reports JMX attribute metrics as performance counters. It resolves each rule's MBean names
 * through a per-server cache, falling back to a query run on the agent metric scheduler with a
 * bounded wait. It skips excluded, ignored or throttled attributes, reads values through the MBean
 * helper and derives instance names from MBean key properties. Each value is reported to the
 * reporter helper and, when the rule names a bean and a field, also written into a managed object.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.agent.appagent.services.jmxservice.JMXServiceConfig;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.AJMXAttributeMetricsReporter;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.JMXDomainsFinder;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.QueryHandler;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.QueryHandlerTask;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.statistics.AManagedObject;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.metrics.boot.PerformanceCounter;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.TimeoutException;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.QueryExp;

/**
 * {@link DefaultJMXAttributeMetricReporter} class provides default implementation of retrieving mbean attribute value.
 *<p>
 * Repository {@link JMXMetricRepository} is used to get hold of all the metric definitions
 * which needs to be reported as performance counters
 *</p>
 */
@Singleton
public class DefaultJMXAttributeMetricReporter extends AJMXAttributeMetricsReporter {

	/**
	 * Together with metricScheduler, used only by getObjectNames to run cache-miss queries off the
	 * calling thread.
	 */
	private final QueryHandler queryHandler;
	private final IAgentScheduledExecutorService metricScheduler;
	protected ManagedObjectFactory managedObjectFactory;

	@Inject
	public DefaultJMXAttributeMetricReporter(final JMXMetricRepository jmxMetricRepository,
            IAgentSchedulerManager schedulerManager,
			final QueryHandler queryHandler,
            final JMXMetricReporterHelper ijmxReporterHelper,
            final ManagedObjectFactory managedObjectFactory,
			final JMXMBeanHelper jmxmBeanHelper,
			final JMXServiceConfig jmxServiceConfig,
			final JMXDomainsFinder jmxDomainsFinder,
            final JMXMetricValueUtility jmxMetricValueUtility) {
		super(jmxMetricRepository,  ijmxReporterHelper,jmxmBeanHelper, "DefaultJMXAttributeMetricReporter",
                jmxServiceConfig, jmxDomainsFinder, jmxMetricValueUtility);


		this.queryHandler = queryHandler;
		// The query scheduler is the scheduler manager's metric-reporter executor, fetched once at
		// construction.
		metricScheduler = schedulerManager.getAgentMetricReporter();

		this.managedObjectFactory = managedObjectFactory;
	}

	@Override
	public String getInstanceName(JMXMetricRuleDO jmxMetric, ObjectName mbeanName) {
		// An explicit instance name on the rule wins. Otherwise a split expression is tried, then
		// comma-separated key properties, and with no identifier at all the default identifier's
		// key property is used.
		String instanceName = jmxMetric.getInstanceName();

		if (null == instanceName) {

			String instanceIdentifier = jmxMetric.getInstanceIdentifier();

			if (instanceIdentifier != null) {
				String splitName = getInstanceNameIfUsingSplitter(mbeanName, instanceIdentifier);
				if (splitName != null) {
					return splitName;
				}
				StringTokenizer tokenizer = new StringTokenizer(instanceIdentifier, ",");
				while (tokenizer.hasMoreTokens()) {
					String propName = tokenizer.nextToken();
					if (logger.isTraceEnabled()) {
						logger.trace("Getting instance name from key property -> (" + propName + " = " + mbeanName.getKeyProperty(propName) + ")");
					}
					// An identifier of exactly "none" makes every token pass leave instanceName
					// null, so the method returns null.
					if (instanceIdentifier.equals("none")) {
						instanceName = null;
						continue;
					}
					String propValue = mbeanName.getKeyProperty(propName);
					// Blank values are skipped; non-blank values are joined with "|". Example:
					// identifier "type,name" on an MBean with type=Foo and name=Bar gives
					// "Foo|Bar".
					if (!StringOperations.isEmptyAfterTrim(propValue)) {
						if (!StringOperations.isEmptyAfterTrim(instanceName)) {

							instanceName = instanceName + "|" + propValue;
						} else {
							instanceName = propValue;
						}
					}
				}
			} else {
				if (logger.isTraceEnabled()) {
					logger.trace("Getting instance name from default id  ->" + mbeanName.getKeyProperty(getDefaultInstanceIdentifier()));
				}
				instanceName = mbeanName.getKeyProperty(getDefaultInstanceIdentifier());
			}
		}
		return instanceName;
	}

	/**
	 * Handles identifiers like "name.split(-)[0,2]". For an MBean with name=a-b-c, splitExpression
	 * becomes "split(-)[0,2]" and splitChar becomes "-", so the value splits into [a,b,c].
	 * Positions 0 and 2 are appended with no separator, giving "ac". The split text is used as a
	 * regular expression by String.split. An out-of-range position appends "null". A missing
	 * property, a malformed expression or any exception (such as a non-numeric position) returns
	 * null, and getInstanceName then falls back to key-property tokens.
	 */
	public String getInstanceNameIfUsingSplitter(ObjectName mbeanName, String instanceIdentifier) {
		try {
			int splitAt = instanceIdentifier.indexOf(".split(");
			if (splitAt == -1) {
				return null;
			}
			String splitExpression = instanceIdentifier.substring(splitAt + 1);
			if (!splitExpression.startsWith("split(") || !splitExpression.endsWith("]")) {
				return null;
			}
			String propName = instanceIdentifier.substring(0, splitAt);
			String propValue = mbeanName.getKeyProperty(propName);
			int ic = splitExpression.indexOf("(");
			int jc = splitExpression.indexOf(")");
			String splitChar = splitExpression.substring(ic + 1, jc);
			int i = splitExpression.indexOf("[");
			int j = splitExpression.indexOf("]");
			if (i > 0 && j > 0 && i < j && null != propValue) {
				String[] propValueSplits = propValue.split(splitChar);
				String[] splitPositions = splitExpression.substring(i + 1, j).split(",");
				StringBuilder builder = new StringBuilder();
				for (int loop = 0; loop < splitPositions.length; loop++) {
					String splitPosStr = splitPositions[loop];
					int position = Integer.parseInt(splitPosStr);
					if (position < propValueSplits.length) {
						// we are within the scope of the split, otherwise put "null"
						builder.append(propValueSplits[position]);
					} else {
						builder.append("null");
					}
				}
				return builder.toString();
			}
		} catch (Throwable e) {
			logger.error("Error in splitting the instance identifier [" + instanceIdentifier + "], " + e);
		}
		return null;
	}

	@Override
	public Object getMetricValue(MBeanServer server, JMXAttributeDefinitionDO attributeDefinition, ObjectName mbeanName)
			throws Exception {


        // Whether an operation read may fall back to an attribute query comes from the service
        // config on every call.
        return jmxmBeanHelper.getMBeanAttributeValue(logger, server, attributeDefinition, mbeanName, jmxServiceConfig.isFallBackToAttributeQueryForOperation());
	}




    @Override
    protected void reportValue(JMXMetricRuleDO jmxMetric,
                               JMXAttributeDefinitionDO attributeDefinition,
                               ObjectName mBeanName,
                               Long counterValue,
                               String instanceName)
				throws  JMXMetricLimitExceededException
    {

			// The counter report happens first, so a failure in the managed-object update below
			// does not undo it.
			PerformanceCounter counter = reporterHelper.getCounter(jmxMetric.getCategory(), instanceName, attributeDefinition.getCounterName(),
					attributeDefinition);
			reporterHelper.reportCounter(counter, attributeDefinition, counterValue);

			// also push the value into the managed object bound to this bean, if any
			if( !StringOperations.isEmpty( jmxMetric.getBeanName() ) && !StringOperations.isEmpty( attributeDefinition.getFieldName() )){
				// The managed object is looked up by bean name, category and the MBean's canonical
				// name, so each MBean instance gets its own object.
				AManagedObject managedObject = managedObjectFactory.getManagedObject(jmxMetric.getBeanName(), jmxMetric.getCategory(),  mBeanName.getCanonicalName());
				if( managedObject != null ){
					try {
						// The Long value is narrowed with intValue() before it is set. A
						// ReflectionException is logged and not rethrown.
						managedObject.setValue( attributeDefinition.getFieldName(), counterValue.intValue() );
					} catch (ReflectionException e) {
						logger.error("Error in reporting attribute [" + attributeDefinition.getAttributeName() + "] using mBeanName [ " + mBeanName, e);
					}
				}
			}

    }

    /**
     * Checks run in a fixed order and the first match returns true: repository exclusion, then
     * forever-increasing attributes when this iteration is to be skipped, then MBean names the
     * attribute marked ignored after earlier exceptions.
     */
    @Override
	protected boolean isAttributeSkipped(ObjectName mBeanName, JMXAttributeDefinitionDO jmxAttributeDefinitionDO, boolean skipThisIteration) {
                //check if this mBeanName is part of excludes list, if yes skip it
                if (jmxMetricRepository.shouldExclude(mBeanName)) {
                    if( logger.isDebugEnabled()){
                        logger.debug("Excluding mBeanName = " + mBeanName);
                    }
                   return true;

                }

        if (jmxAttributeDefinitionDO.isForeverIncreasing()) {
                    if (skipThisIteration) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Skipped reporting for [" + jmxAttributeDefinitionDO + "] for this iteration");
                        }
                        return true;
                    }
                }

                //if the attribute has been ignored due to a previous exception, then skip collecting its metric
                if (jmxAttributeDefinitionDO.isObjectNameIgnored(mBeanName)) {
                    if( logger.isDebugEnabled()) {
						logger.debug("MBean named [ " + mBeanName + " ] is ignored due to previous exception(s)");
                    }
                    return true;
				}


		return false;
	}

    @Override
    protected Set<ObjectName> getObjectNames(JMXMetricRuleDO jmxMetric, JMXAttributeDefinitionDO jmxAttributeDefinition, ObjectName pattern, QueryExp expression, MBeanServer server) throws Exception {
        // The cache is per attribute definition and per server; a null result means no cached set
        // yet and triggers a query.
        Set<ObjectName> mBeanNames = jmxAttributeDefinition.getCachedMBeans(server);
        if (mBeanNames == null) {
            QueryHandlerTask queryTask = new QueryHandlerTask(queryHandler, pattern, expression, server);
            // Zero delay runs the query as soon as the metric scheduler can, while this thread
            // waits on the future with a 5000 limit.
            IAgentScheduledFuture future = metricScheduler.schedule(queryTask, 0, AgentTimeUnit.MILLISECONDS);

            try {
                mBeanNames = (Set<ObjectName>) future.get(5000);
                // A successful query resets the rule's timeout count and caches the result, so
                // later calls skip the query.
                jmxMetric.resetTimeoutCount();
                jmxAttributeDefinition.addToMBeanCache(server, mBeanNames);
            } catch (TimeoutException e) {
                // On timeout, the query is cancelled and the rule decides, against the helper's
                // limit, whether to log that the attribute will be ignored. mBeanNames stays null
                // and is returned as null; other exceptions from get propagate to the caller.
                future.cancel(true);
                if (jmxMetric.timeoutHasOccurred(jmxmBeanHelper.getJmxQueryTimeoutLimit())) {
                    String msg = "Setting attribute [%s] to be ignored due to query timeout ";
                    logger.info(String.format(msg, jmxAttributeDefinition));
                }
            }
        }
        return mBeanNames;
    }


}
