/*
 * Reads the backend-resolvers section of the service XML config into sets of custom HTTP, JMS and
 * JDBC backend rules, and answers lookups against those rules. parseConfig runs from the
 * constructor and again on each serviceConfigChanged. It fills fresh local sets, passes each
 * backend-resolver element to the parse method for its type, and only then publishes all three
 * sets through static atomic references. The static match methods read those references and return
 * the first backend whose rules accept the input, or null. After a reparse, the exit call
 * registry's local caches are cleared.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.appdynamics.org.w3c.dom.Element;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentXMLServiceConfigListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfigData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.CustomHTTPBackend;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.CustomJDBCBackend;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.host.CustomJMSBackend;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.transactiondefinition.config.xml.ParserUtil;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicReferenceImpl;
import com.fenvetra.ee.util.spi.IAgentAtomicReference;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.xml.XMLParseUtility;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CustomBackendMatcher implements IAgentXMLServiceConfigListener
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.CustomBackendMatcher");

    /**
     * The references are static so the match methods work without an instance. Each parse replaces
     * a whole set in one set() call, so a reader gets either the previous set or the fully built
     * new one.
     */
    static IAgentAtomicReference<Set<CustomHTTPBackend>> httpBackends = new AgentAtomicReferenceImpl<Set<CustomHTTPBackend>>();
    static IAgentAtomicReference<Set<CustomJMSBackend>> jmsBackends = new AgentAtomicReferenceImpl<Set<CustomJMSBackend>>();
    static IAgentAtomicReference<Set<CustomJDBCBackend>> jdbcBackends = new AgentAtomicReferenceImpl<Set<CustomJDBCBackend>>();

    public CustomBackendMatcher(IServiceConfigData serviceConfigData)
    {
        parseConfig(serviceConfigData);
    }

    /**
     * <backend-resolvers>
     * <backend-resolver name="CustomHttpBackend" type="HTTP" resolution="converge">
     * <match-property name="host">
     * <ends-with value=".google.com" case-sensitive="true"/>
     * </match-property>
     * <match-property name="port">
     * <equals value="80"/>
     * </match-property>
     * <match-property name="query">
     * <ends-with value="Customer ID=NY0001" case-sensitive="false"/>
     * </match-property>
     * </backend-resolver>
     * </backend-resolvers>
     */

    private void parseConfig(IServiceConfigData serviceConfigData)
    {
        // The three sets are filled completely before any is published. If the method returns
        // early, or throws before publishing, the static references keep their previous backends.
        Set<CustomHTTPBackend> localHttpBackends = new HashSet<CustomHTTPBackend>();
        Set<CustomJMSBackend> localJMSBackends = new HashSet<CustomJMSBackend>();
        Set<CustomJDBCBackend> localJDBCBackends = new HashSet<CustomJDBCBackend>();

        // A null config, like a config without a backend-resolvers element, keeps the currently
        // published backends rather than clearing them.
        if (serviceConfigData == null)
        {
            return;
        }

        try
        {
            Element configElement = (Element) serviceConfigData.getConfigElement();

            Element backendResolvers = XMLParseUtility.getFirstDirectChildUnderWithName(configElement, "backend-resolvers");
            if (backendResolvers == null)
            {
                return;
            }

            List<Element> backendResolver = XMLParseUtility.getListOfDirectSiblingsUnderWithName(backendResolvers, "backend-resolver");
            for (Element resolver : backendResolver)
            {
                Map<String, String> attributes = XMLParseUtility.getAttributeMapForElement(resolver);
                // name and type are required here: without them trim() throws, the catch below
                // logs the error, and the whole reparse is abandoned.
                String name = attributes.get("name").trim();
                String type = attributes.get("type").trim();
                // A missing or empty resolution becomes an empty string, so only the exact,
                // case-sensitive value "converge" sets the converge flag. Only HTTP backends use
                // it.
                String resolution = StringOperations.defaultIfEmpty(attributes.get("resolution"), "").trim();
                // The type is compared without regard to case, so "http" and "HTTP" both take this
                // branch. A blank name or an unrecognised type skips the resolver without any log.
                if (StringOperations.eqIgnoresCase("HTTP", type) && !StringOperations.isEmpty(name))
                {
                    CustomHTTPBackend httpBackend = new CustomHTTPBackend(name);
                    parseHTTPBackend(resolver, httpBackend);
                    if (resolution.equals("converge"))
                    {
                        httpBackend.setConverge(true);
                    }
                    localHttpBackends.add(httpBackend);
                } else if (StringOperations.eqIgnoresCase("JMS", type) && !StringOperations.isEmpty(name))
                {
                    CustomJMSBackend jmsBackend = new CustomJMSBackend(name);
                    parseJMSBackend(resolver, jmsBackend);
                    localJMSBackends.add(jmsBackend);
                } else if (StringOperations.eqIgnoresCase("JDBC", type) && !StringOperations.isEmpty(name))
                {
                    CustomJDBCBackend jdbcBackend = new CustomJDBCBackend(name);
                    parseJDBCBackend(resolver, jdbcBackend);
                    localJDBCBackends.add(jdbcBackend);
                }
            }

            httpBackends.set(localHttpBackends);
            jmsBackends.set(localJMSBackends);
            jdbcBackends.set(localJDBCBackends);

            // Logging reads back the references just set, so it reports the newly published sets.
            logConfiguredCustomBackends();

        } catch (Exception e)
        {
            logger.error("Error in parsing custom backend matching config", e);
        }
    }

    private void logConfiguredCustomBackends()
    {
        if (httpBackends.get().size() > 0)
        {
            logger.info("HTTP custom backends configured :" + httpBackends);
        }
        if (jmsBackends.get().size() > 0)
        {
            logger.info("JMS custom backends configured :" + jmsBackends);
        }
        if (jdbcBackends.get().size() > 0)
        {
            logger.info("JDBC custom backends configured :" + jdbcBackends);
        }
    }

    private void parseJDBCBackend(Element resolver, CustomJDBCBackend jdbcBackend)
    {
        List<Element> matchProperties = XMLParseUtility.getListOfDirectSiblingsUnderWithName(resolver, "match-property");
        for (Element matchProperty : matchProperties)
        {
            // Each match-property needs a name attribute. One without it is logged and skipped,
            // and the remaining properties are still read.
            String name = XMLParseUtility.getAttributeMapForElement(matchProperty).get("name");
            if (name == null)
            {
                logger.info("Attribute 'name' must be specified for 'match-property' element");
                continue;
            }
            name = name.trim();

            // The condition is converted before the name is checked, so a property with an unknown
            // name is parsed and then dropped. Only "url" (any case, trimmed) is kept, and a later
            // url property replaces an earlier one.
            StringMatch match = ParserUtil.convertNode(matchProperty);
            if (StringOperations.eqIgnoresCase("url", name))
            {
                jdbcBackend.setUrlMatch(match);
            }
        }
    }

    /**
     * Recognises host, port, query and url, compared without case after trimming; a repeated name
     * lets the last element win. For the sample configuration above, the backend gets a host
     * ends-with rule, a port equals rule and a case-insensitive query ends-with rule.
     */
    private void parseHTTPBackend(Element resolver, CustomHTTPBackend httpBackend)
    {
        List<Element> matchProperties = XMLParseUtility.getListOfDirectSiblingsUnderWithName(resolver, "match-property");
        for (Element matchProperty : matchProperties)
        {
            String name = XMLParseUtility.getAttributeMapForElement(matchProperty).get("name");
            if (name == null)
            {
                logger.info("Attribute 'name' must be specified for 'match-property' element");
                continue;
            }
            name = name.trim();

            StringMatch match = ParserUtil.convertNode(matchProperty);
            if (StringOperations.eqIgnoresCase("host", name))
            {
                httpBackend.setHostMatch(match);
            } else if (StringOperations.eqIgnoresCase("port", name))
            {
                httpBackend.setPortMatch(match);
            } else if (StringOperations.eqIgnoresCase("query", name))
            {
                httpBackend.setQueryMatch(match);
            } else if (StringOperations.eqIgnoresCase("url", name))
            {
                httpBackend.setUrlMatch(match);
            }
        }
    }

    /**
     * Only a "queue" property is kept for JMS backends; other names are converted and ignored.
     */
    private void parseJMSBackend(Element resolver, CustomJMSBackend jmsBackend)
    {
        List<Element> matchProperties = XMLParseUtility.getListOfDirectSiblingsUnderWithName(resolver, "match-property");
        for (Element matchProperty : matchProperties)
        {
            String name = XMLParseUtility.getAttributeMapForElement(matchProperty).get("name");
            if (name == null)
            {
                logger.info("Attribute 'name' must be specified for 'match-property' element");
                continue;
            }
            name = name.trim();

            StringMatch match = ParserUtil.convertNode(matchProperty);
            if (StringOperations.eqIgnoresCase("queue", name))
            {
                jmsBackend.setQueueMatch(match);
            }
        }
    }


    /**
     * Returns the first backend whose isMatch accepts the host. The sets are HashSets, so when
     * several backends match, the one returned does not follow their order in the XML.
     */
    public static CustomHTTPBackend matchHTTPBackend(HTTPHost httpHost)
    {
        // A reference that holds no set gives null, the same answer as no match.
        if (httpBackends.get() == null)
        {
            return null;
        }

        for (CustomHTTPBackend httpBackend : httpBackends.get())
        {
            if (httpBackend.isMatch(httpHost))
            {
                return httpBackend;
            }
        }
        return null;
    }

    public static CustomJMSBackend matchJMSBackend(String queueName)
    {
        if (jmsBackends.get() == null)
        {
            return null;
        }

        for (CustomJMSBackend jmsBackend : jmsBackends.get())
        {
            if (jmsBackend.isMatch(queueName))
            {
                return jmsBackend;
            }
        }
        return null;
    }


    /**
     * Uses the same first-match rule as the HTTP lookup, applied to the JDBC URL; the same
     * ordering caveat holds.
     */
    public static CustomJDBCBackend matchJDBCBackend(String jdbcURL)
    {
        if (jdbcBackends.get() == null)
        {
            return null;
        }

        for (CustomJDBCBackend jdbcBackend : jdbcBackends.get())
        {
            if (jdbcBackend.isMatch(jdbcURL))
            {
                return jdbcBackend;
            }
        }
        return null;
    }


    @Override
    public void serviceConfigChanged(IServiceConfigData serviceConfigData)
    {
        // The new sets are published before the caches are cleared.
        parseConfig(serviceConfigData);
        //clear the local backend cache
        TransactionMonitoringService.getTransactionMonitor().getTransactionRegistry().getExitCallRegistry().clearLocalCaches();
    }
}
