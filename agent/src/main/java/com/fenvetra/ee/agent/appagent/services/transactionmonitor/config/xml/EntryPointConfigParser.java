/*
 * Turns an entry-point XML element into a TransactionMatchPointConfig made of an enabled flag, an
 * automatic-discovery config (naming scheme, resolution, properties and excludes) and a set of
 * custom transactions. parseMatchPointConfig is the single public entry point. It reads the root
 * element given to the constructor and fans out to the private helpers. Match rules for both
 * custom transactions and excludes are parsed by the injected IMatchPointRuleParser, which also
 * supplies the tag name to look for. The naming-scheme string is resolved by the injected
 * INamingSchemeParser. The parser keeps no state beyond these three references, so calling
 * parseMatchPointConfig again re-reads the same element.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml;

import com.appdynamics.org.w3c.dom.Element;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.INamingScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.transactiondefinition.AgentMatchPointDiscoveryConfig;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.DiscoveryResolutionHelper;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.DiscoveryNamingConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ExcludeRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MatchPointDiscoveryConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.transactiondefinition.config.xml.IMatchPointRuleParser;
import com.fenvetra.ee.transactiondefinition.config.xml.boot.TagNames;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.xml.XMLParseUtility;
import com.fenvetra.ee.util.xml.XMLWriter;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EntryPointConfigParser implements TagNames
{
    /**
     * Shared by all instances; it is also passed to each AgentMatchPointDiscoveryConfig built
     * here, which logs skipped exclude match types through it.
     */
    private final static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.EntryPointConfigParser");

    /**
     * May be null; parseMatchPointConfig then returns a disabled config and no helper reads it.
     */
    private Element rootElement;

    private IMatchPointRuleParser matchRuleParser;
    private INamingSchemeParser namingSchemeParser;

    public EntryPointConfigParser(Element rootElement,
                                  IMatchPointRuleParser matchRuleParser,
                                  INamingSchemeParser namingSchemeParser)
    {
        super();
        this.rootElement = rootElement;
        this.matchRuleParser = matchRuleParser;
        this.namingSchemeParser = namingSchemeParser;
    }

    public TransactionMatchPointConfig parseMatchPointConfig()
    {
        TransactionMatchPointConfig toReturn;
        if (rootElement != null)
        {
            if (logger.isTraceEnabled())
            {
                logger.trace("Parsing match point config for entry point from " +
                             XMLWriter.safeGetStringRepresentationForElement(rootElement));
            }
            // Boolean.parseBoolean gives true only for "true" in any letter case, so a missing,
            // empty or misspelt enabled attribute leaves the entry point disabled.
            boolean enabled = Boolean.parseBoolean(XMLParseUtility.getAttributeMapForElement(rootElement)
                                                                  .get("enabled"));
            MatchPointDiscoveryConfig discoveryConfig = this.getDiscoveryConfig(rootElement);
            // Discovery is parsed before the custom transactions, and an exception from exclude
            // parsing is not caught, so it ends the whole call; a bad custom transaction is only
            // logged and skipped.
            toReturn = new TransactionMatchPointConfig(enabled, discoveryConfig, this.getCustomEntryPointConfig());
        } else
        {
            logger.debug("Returning empty configuration for entry point");
            // Both nested parts are null here rather than empty, so consumers must handle a null
            // discovery config and a null custom set.
            toReturn = new TransactionMatchPointConfig(false, null, null);
        }
        return toReturn;
    }

    private Set<CustomMatchPointDefinition> getCustomEntryPointConfig()
    {
        // Null means there is no custom element at all; a custom element with no transactions
        // yields an empty set instead.
        Set<CustomMatchPointDefinition> toReturn = null;
        Element customConfigElement = XMLParseUtility.getFirstDirectChildUnderWithName(rootElement, "custom");
        if (customConfigElement != null)
        {
            toReturn = getTransactionsForNode(customConfigElement);
        }
        return toReturn;
    }

    private MatchPointDiscoveryConfig getDiscoveryConfig(Element element)
    {
        logger.trace("Parsing discovery configuration");
        Element autoElement = XMLParseUtility.getFirstDirectChildUnderWithName(element,
                                                                               "automatic-transaction-discovery");
        // Without the discovery element, discovery is disabled with no naming scheme and null
        // excludes, so the optimized excluded-class set of the returned config stays null.
        if (autoElement == null)
        {
            logger.debug("no discovery configuration found");
            return new AgentMatchPointDiscoveryConfig(false, null, null, logger);
        }
        boolean enabled = Boolean.parseBoolean(XMLParseUtility.getAttributeMapForElement(autoElement)
                                                              .get("enabled"));
        Element namingSchemeElement = XMLParseUtility.getFirstDirectChildUnderWithName(autoElement, "naming-scheme");
        // The raw type string is used twice: it is turned into an INamingScheme for the config and
        // copied unchanged into the DiscoveryNamingConfig below.
        String namingSchemeType = XMLParseUtility.getAttributeMapForElement(namingSchemeElement)
                                                 .get("type");
        logger.trace("naming scheme parsed " + namingSchemeType);
        INamingScheme namingScheme = namingSchemeParser.parseNamingScheme(namingSchemeType);
        // Excludes go into the constructor, so servlet class-name rules are folded into the
        // excluded-class set at creation; the naming config, resolution and properties are set on
        // the object afterwards.
        MatchPointDiscoveryConfig discoveryConfig = new AgentMatchPointDiscoveryConfig(enabled, namingScheme,
                                                                                       getExcludes(autoElement),
                                                                                       logger);
        DiscoveryNamingConfig namingConfig = new DiscoveryNamingConfig();
        namingConfig.setNamingSchemeType(namingSchemeType);
        discoveryConfig.setNamingConfig(namingConfig);
        String resolution = autoElement.getAttribute("resolution");
        // The resolution is overridden only when the attribute holds text; an absent or empty
        // attribute keeps whatever default the config already has.
        if (resolution != null && !"".equals(resolution))
        {
            discoveryConfig.setDiscoveryResolution(DiscoveryResolutionHelper.getEnumValue(resolution));
        }
        // Properties come from the property children of the naming-scheme element and are stored
        // twice, as a map on the config and as name-value pairs on the naming config, so both
        // views hold the same entries.
        Map<String, String> namingSchemeProperties = XMLParseUtility.getPropertiesForElementAsMap(namingSchemeElement,
                                                                                                  "property");
        discoveryConfig.setNamingSchemeProperties(namingSchemeProperties);
        namingConfig.setProperties(NameValuePair.convertMap(namingSchemeProperties));
        return discoveryConfig;
    }

    private Set<CustomMatchPointDefinition> getTransactionsForNode(Element element)
    {
        List<Element> transactionElements = XMLParseUtility.getListOfDirectSiblingsUnderWithName(element,
                                                                                                "transaction");
        // Definitions are collected in a HashSet, so two that compare equal under
        // CustomMatchPointDefinition.equals collapse into one.
        Set<CustomMatchPointDefinition> transactions = new HashSet<CustomMatchPointDefinition>();
        // Each transaction is parsed on its own, so a failure of any Throwable is logged and
        // skipped while the rest are still returned; for example, three transaction elements with
        // one broken rule give a set of two.
        for (Element transactionElement : transactionElements)
        {
            try
            {
                transactions.add(this.getBusinessTransaction(transactionElement));
            }
            catch (Throwable e)
            {
                logger.warn("Error parsing rule ", e);
            }
        }
        return transactions;
    }

    private CustomMatchPointDefinition getBusinessTransaction(Element txElement)
    {
        Map<String, String> attrs = XMLParseUtility.getAttributeMapForElement(txElement);
        String txName = attrs.get("name");
        // The id attribute goes through safeParseInteger with 0 as its fallback, and the result is
        // then widened to long.
        long id = StringOperations.safeParseInteger(attrs.get("id"), 0);
        // The rule element's tag name comes from the rule parser, so this method handles whatever
        // rule kind that parser understands.
        Element matchRuleElement = XMLParseUtility.getFirstDirectChildUnderWithName(txElement,
                                                                                   this.matchRuleParser.getMatchRuleTagName());
        if (logger.isTraceEnabled())
        {
            logger.trace("Match rule being parsed from element" +
                         XMLWriter.safeGetStringRepresentationForElement(matchRuleElement));
        }
        IMatchPointRule rule = getMatchRule(matchRuleElement);
        if (logger.isTraceEnabled())
        {
            logger.trace("Match rule parsed from element" + rule);
        }
        CustomMatchPointDefinition customMatchPointDefinition = new CustomMatchPointDefinition(txName, rule);
        customMatchPointDefinition.setId(id);
        return customMatchPointDefinition;
    }

    private ExcludeRule[] getExcludes(Element element)
    {
        Element excludesElement = XMLParseUtility.getFirstDirectChildUnderWithName(element, "excludes");
        if (excludesElement == null)
        {
            // An empty array, not null, is returned, and AgentMatchPointDiscoveryConfig then finds
            // nothing to optimize.
            return new ExcludeRule[0];
        }
        List<Element> excludeRuleElements = XMLParseUtility.getListOfDirectSiblingsUnderWithName(excludesElement,
                                                                                                "exclude");
        // The array is sized from the element count and filled in order, so every slot is set.
        // Unlike custom transactions, a failure here is not caught.
        ExcludeRule excludes[] = new ExcludeRule[excludeRuleElements.size()];
        int i = 0;
        for (Element excludeRuleElement : excludeRuleElements)
        {
            Element actualRuleElement = XMLParseUtility.getFirstDirectChildUnderWithName(excludeRuleElement,
                                                                                         this.matchRuleParser.getMatchRuleTagName());
            if (logger.isDebugEnabled())
            {
                logger.debug("Exclude element read" + XMLWriter.safeGetStringRepresentationForElement(actualRuleElement));
            }
            IMatchPointRule excludeMatchRule = getMatchRule(actualRuleElement);
            if (logger.isDebugEnabled())
            {
                logger.debug("exclude rule parsed" + excludeMatchRule);
            }
            // Exclude rules are built without a name; only the match rule is set.
            excludes[i++] = new ExcludeRule(null, excludeMatchRule);
        }
        return excludes;
    }

    private IMatchPointRule getMatchRule(Element matchRuleElement)
    {
        // Both custom-transaction rules and exclude rules pass through here, so a change to rule
        // parsing affects both.
        return matchRuleParser.parseMatchRule(matchRuleElement);
    }
}
