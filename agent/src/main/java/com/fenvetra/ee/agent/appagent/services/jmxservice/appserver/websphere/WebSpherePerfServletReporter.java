/*
 * Reads WebSphere PMI statistics over HTTP from the perf servlet and turns matching ones into
 * agent counters. generateMetrics sends one request per module key and hands each response body to
 * parseAndReport, which streams it through a SAX StatHandler. The handler keeps a stack of the
 * enclosing Stat names. For each statistic element it picks the value attribute by element type,
 * tests every non-ignored rule with matches, and calls report to work out the category, instance
 * name and counter. A metric-limit exception raised inside the SAX callbacks is wrapped in
 * IllegalStateException; findLimit recovers it from the cause chain, which ends the whole pass.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere;

import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.MBeanServerFinderFactory;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXAttributeDefinitionDO;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXMetricLimitExceededException;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXMetricReporterHelper;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXMetricRuleDO;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXMetricValueUtility;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.metrics.boot.PerformanceCounter;
import com.fenvetra.ee.util.httpclient.HttpExecutionRequest;
import com.fenvetra.ee.util.httpclient.HttpExecutionResponse;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads WebSphere PMI statistics from the perf servlet (one request per PMI module named by the
 * rules' path0) instead of the Perf MBean, and reports the statistics whose names match the rules'
 * attribute definitions. A statistic's path is the names of its enclosing Stat elements; it
 * matches a rule when the rule's PMI tree path is a prefix of it (deeper stats only for property
 * patterns).
 */
public class WebSpherePerfServletReporter
{
    /**
     * The same logger is handed to the HTTP client for each request, so the client's messages
     * appear under this category too.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.JMX.WebSpherePerfServletReporter");

    /**
     * The module key, passed through JMXMetricRepository.unquote, follows this suffix to form the
     * query for one PMI module.
     */
    private static final String MODULE_OPTION = "?module=";

    /**
     * Used only in report, to look up a counter by category, instance and name and then to report
     * a value on it.
     */
    private final JMXMetricReporterHelper reporterHelper;

    /**
     * Turns a statistic's string value into a Long through the attribute's delegate; report drops
     * null or negative results.
     */
    private final JMXMetricValueUtility jmxMetricValueUtility;

    public WebSpherePerfServletReporter(JMXMetricReporterHelper reporterHelper, JMXMetricValueUtility jmxMetricValueUtility)
    {
        this.reporterHelper = reporterHelper;
        this.jmxMetricValueUtility = jmxMetricValueUtility;
    }

    /**
     * Rules keyed by PMI module; a failure on one module is logged and the next module is read.
     * Reaching the JMX metric limit is logged and ends the pass.
     */
    public void generateMetrics(Map<String, List<JMXMetricRuleDO>> rulesByModule)
    {
        // A null helper, a null map or an empty map ends the pass before any request is made.
        WebSpherePerfServletHelper helper = MBeanServerFinderFactory.getWebSpherePerfServletHelper();
        if (helper == null || rulesByModule == null || rulesByModule.isEmpty())
        {
            return;
        }
        for (Map.Entry<String, List<JMXMetricRuleDO>> entry : rulesByModule.entrySet())
        {
            // A null key cannot form the module query, so that entry is skipped and the others are
            // still read.
            if (entry.getKey() == null)
            {
                continue;
            }
            try
            {
                String url = helper.getPerfServletUrlAsString() + MODULE_OPTION + JMXMetricRuleDOName.unquote(entry.getKey());
                HttpExecutionResponse response = helper.getHttpClient().executeHttpOperation(new HttpExecutionRequest(url), logger);
                // Both a non-OK status and an exception inside the client only skip this module;
                // the loop carries on with the next key.
                if (response.isStatusNotOk() || response.isExceptionHappened())
                {
                    logger.warn("Perf servlet request [" + url + "] failed; no PMI metrics for this module in this pass");
                    continue;
                }
                InputStream body = response.getResponseBodyAsStream();
                try
                {
                    parseAndReport(body, entry.getValue());
                }
                finally
                {
                    // Closing in finally releases the body even when parsing throws; a response
                    // without a body gives null, hence the check.
                    if (body != null)
                    {
                        body.close();
                    }
                }
            }
            catch (Exception e)
            {
                // The handler can only throw unchecked exceptions, so a limit exception arrives
                // wrapped and is searched for along the cause chain.
                JMXMetricLimitExceededException limit = findLimit(e);
                if (limit != null)
                {
                    logger.error(limit.getMessage());
                    // Returning skips all remaining modules, because further counters would exceed
                    // the same limit.
                    return;
                }
                // Any other failure costs only this module; the loop moves on.
                logger.error("Error reading perf servlet module [" + entry.getKey() + "]", e);
            }
        }
    }

    void parseAndReport(InputStream body, List<JMXMetricRuleDO> rules) throws Exception
    {
        // newDefaultInstance uses the platform's built-in parser rather than one found by service
        // lookup, and a new factory is built on every call.
        SAXParserFactory factory = SAXParserFactory.newDefaultInstance();
        factory.setValidating(false);
        SAXParser parser = factory.newSAXParser();
        // A fresh handler per parse means each module starts with an empty Stat path.
        parser.parse(body, new StatHandler(rules));
    }

    /**
     * Walks getCause links and returns the first limit exception found, or null when the chain has
     * none.
     */
    private static JMXMetricLimitExceededException findLimit(Throwable t)
    {
        while (t != null)
        {
            if (t instanceof JMXMetricLimitExceededException)
            {
                return (JMXMetricLimitExceededException) t;
            }
            t = t.getCause();
        }
        return null;
    }

    /**
     * Whether a statistic under the Stat path matches the rule's tree path.
     */
    static boolean matches(List<String> statPath, JMXMetricRuleDO rule)
    {
        String[] treePath = rule.getPmiTreePath();
        // A rule without a tree path never matches, and a Stat path shorter than the tree path
        // cannot contain it as a prefix.
        if (treePath == null || statPath.size() < treePath.length)
        {
            return false;
        }
        for (int i = 0; i < treePath.length; i++)
        {
            if (!treePath[i].equals(statPath.get(i)))
            {
                return false;
            }
        }
        // For example, a tree path [m, p] matches the Stat path [m, p]. It matches [m, p, x] only
        // for a property-pattern rule, and it fails on [m] or [m, q].
        return statPath.size() == treePath.length || rule.isPropertyPattern();
    }

    private void report(JMXMetricRuleDO rule, List<String> statPath, String statisticName, String value) throws JMXMetricLimitExceededException
    {
        for (JMXAttributeDefinitionDO attribute : rule.getJmxAttributeDefinitionDOs())
        {
            // One statistic feeds only the attributes whose name equals the statistic name;
            // ignored attributes are skipped.
            if (attribute.isIgnore() || !statisticName.equals(attribute.getAttributeName()))
            {
                continue;
            }
            Long counterValue = jmxMetricValueUtility.getCounterValue(value, attribute.getDelegate());
            if (counterValue == null || counterValue < 0)
            {
                continue;
            }
            String category = rule.getCategory();
            String[] treePath = rule.getPmiTreePath();
            // A tree path of two or more elements adds its first element to the category, so
            // category C with tree path [m, p] gives C|m.
            if (treePath != null && treePath.length > 1)
            {
                category = category + "|" + treePath[0];
            }
            String instanceName = rule.getInstanceName();
            // Without a fixed instance name, the Stat path after its first element is joined with
            // '|'. The path [m, p, x] gives p|x, while the path [m] leaves the instance name null.
            if (instanceName == null && statPath.size() > 1)
            {
                StringBuilder sb = new StringBuilder();
                for (int i = 1; i < statPath.size(); i++)
                {
                    if (sb.length() > 0)
                    {
                        sb.append('|');
                    }
                    sb.append(statPath.get(i));
                }
                instanceName = sb.toString();
            }
            // The limit exception declared by this method can come from these helper calls and
            // stops reporting for the remaining attributes.
            PerformanceCounter counter = reporterHelper.getCounter(category, instanceName, attribute.getCounterName(), attribute);
            reporterHelper.reportCounter(counter, attribute, counterValue);
        }
    }

    private final class StatHandler extends DefaultHandler
    {
        private final List<JMXMetricRuleDO> rules;

        /**
         * Names of the Stat elements currently open, outermost first; pushed in startElement and
         * popped in endElement.
         */
        private final List<String> statPath = new ArrayList<String>();

        StatHandler(List<JMXMetricRuleDO> rules)
        {
            this.rules = rules;
        }

        @Override
        public InputSource resolveEntity(String publicId, String systemId)
        {
            // The servlet's DTD is not fetched.
            return new InputSource(new StringReader(""));
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts)
        {
            if ("Stat".equals(qName))
            {
                // A Stat element only opens a level; a missing name is pushed as null, which keeps
                // the push and pop balanced and can never equal a tree-path element.
                statPath.add(atts.getValue("name"));
                return;
            }
            // Each statistic type reports one attribute: count for counts, totalTime for times,
            // value for range and bounded range, and mean for averages. Any other element is
            // ignored.
            String valueAttribute;
            if ("CountStatistic".equals(qName))
            {
                valueAttribute = "count";
            }
            else if ("TimeStatistic".equals(qName))
            {
                valueAttribute = "totalTime";
            }
            else if ("RangeStatistic".equals(qName) || "BoundedRangeStatistic".equals(qName))
            {
                valueAttribute = "value";
            }
            else if ("AverageStatistic".equals(qName))
            {
                valueAttribute = "mean";
            }
            else
            {
                return;
            }
            String name = atts.getValue("name");
            String value = atts.getValue(valueAttribute);
            // A statistic lacking its name or its value attribute cannot be matched or converted,
            // so it is skipped.
            if (name == null || value == null)
            {
                return;
            }
            for (JMXMetricRuleDO rule : rules)
            {
                // Every matching rule reports on its own, so one statistic can feed counters under
                // several rules.
                if (!rule.isIgnore() && matches(statPath, rule))
                {
                    try
                    {
                        report(rule, statPath, name, value);
                    }
                    catch (JMXMetricLimitExceededException e)
                    {
                        // SAX callbacks here cannot throw checked exceptions, so the limit
                        // exception is wrapped to escape the parse, and findLimit later unwraps
                        // it.
                        throw new IllegalStateException(e);
                    }
                }
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName)
        {
            // The isEmpty guard keeps an unbalanced closing Stat from failing on an empty path.
            if ("Stat".equals(qName) && !statPath.isEmpty())
            {
                statPath.remove(statPath.size() - 1);
            }
        }
    }

    /**
     * Module names in rules come from quoted ObjectName values.
     */
    private static final class JMXMetricRuleDOName
    {
        /**
         * Delegates to JMXMetricRepository.unquote, which generateMetrics applies to module keys
         * before putting them in the URL.
         */
        static String unquote(String s)
        {
            return com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXMetricRepository.unquote(s);
        }
    }
}
