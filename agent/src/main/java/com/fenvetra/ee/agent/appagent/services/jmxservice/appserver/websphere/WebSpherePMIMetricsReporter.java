/*
 * Reports PMI statistics by querying every MBean in the WebSphere domain with type=Perf. For each
 * matched MBean, it delegates to a WebSpherePMIStatsHandler that is kept per MBeanServer instance.
 * Handlers are created lazily on first use and reused on later calls. A metric-limit exception
 * found two levels down in a failure's cause chain is unwrapped and rethrown directly.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere;

import com.fenvetra.ee.agent.appagent.services.jmxservice.JMXServiceConfig;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.AJMXMetricReporter;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.JMXDomainsFinder;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.IJMXReporterHelper;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXAttributeDefinitionDO;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXMetricLimitExceededException;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXMetricReporterHelper;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXMetricRepository;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXMetricRuleDO;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXMetricValueUtility;

import java.util.IdentityHashMap;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.QueryExp;

/**
 * Reports WebSphere PMI (Performance Monitoring Infrastructure) statistics
 * read from the WebSphere Perf MBeans.
 */
@Singleton
public class WebSpherePMIMetricsReporter  extends AJMXMetricReporter {

	/**
	 * Passed to each new stats handler; it is not used directly by this class.
	 */
	private final JMXMetricValueUtility jmxMetricValueUtility;

	/**
	 * Remains null if constructing the ObjectName throws, because that exception is swallowed in
	 * the constructor.
	 */
	private ObjectName perfONamePattern;
	private IJMXReporterHelper reporterHelper;

	//NOTE: An identity hash map is used here as we are maintaining one stats handler for each
	//MBeanServer instance discovered.
	private IdentityHashMap<MBeanServer, WebSpherePMIStatsHandler> pmiStatHandlers = new IdentityHashMap<MBeanServer, WebSpherePMIStatsHandler>(1);
	/**
	 * Passed to each new stats handler.
	 */
	private WebSphereUtil webSphereUtil;

	@Inject
	public WebSpherePMIMetricsReporter(JMXMetricRepository jmxMetricRepository, JMXMetricReporterHelper reporterHelper, JMXServiceConfig jmxServiceConfig, JMXDomainsFinder jmxDomainsFinder, JMXMetricValueUtility jmxMetricValueUtility, WebSphereUtil webSphereUtil) {
		// The string is this reporter's name as passed to the base class.
		super(jmxMetricRepository, "WebSpherePMIMetricsReporter", jmxServiceConfig, jmxDomainsFinder);

		this.reporterHelper = reporterHelper;
		this.jmxMetricValueUtility = jmxMetricValueUtility;
        try {
			// The trailing ",*" makes this a property pattern, so it matches Perf MBeans whatever
			// other key properties they carry.
			this.perfONamePattern = new ObjectName("WebSphere:type=Perf,*");
		} catch (MalformedObjectNameException e) {
			//ignore
		}
		this.webSphereUtil = webSphereUtil;
	}

	@Override
	protected Set<ObjectName> getObjectNames(JMXMetricRuleDO jmxMetric, JMXAttributeDefinitionDO jmxAttributeDefinition, ObjectName pattern, QueryExp expression, MBeanServer server) throws Exception {
		// The rule's own pattern and query expression are ignored, so every rule sees the same set
		// of Perf MBeans on the given server.
		return server.queryNames(perfONamePattern, null);
	}

	@Override
	protected void getMetricValueAndReport(MBeanServer mBeanServer, JMXMetricRuleDO jmxMetric, JMXAttributeDefinitionDO attributeDefinition, ObjectName mBeanName, boolean propertyPattern, boolean skipThisIteration) throws Exception {

		try {
			// The lookup is by reference identity, so two distinct servers that compare equal
			// still get separate handlers.
			WebSpherePMIStatsHandler pmiStatsHandler = pmiStatHandlers.get(mBeanServer);
			if(null == pmiStatsHandler) {
				pmiStatsHandler = new WebSpherePMIStatsHandler(mBeanServer, reporterHelper, jmxMetricValueUtility, webSphereUtil);
                pmiStatHandlers.put(mBeanServer, pmiStatsHandler);
			}
			// The handler walks the PMI statistics beneath this MBean and reports the values that
			// match the rule and attribute definition.
			pmiStatsHandler.reportMetricValuesRecursively(mBeanName, jmxMetric, attributeDefinition);
		} catch (Exception e) {
			// now check if this is cause by JMXMetricLimitExceededException
			if (e.getCause() != null && e.getCause().getCause() != null && e.getCause().getCause() instanceof JMXMetricLimitExceededException) {
				throw (JMXMetricLimitExceededException) e.getCause().getCause();
			} else
				throw e;
		}
	}
}
