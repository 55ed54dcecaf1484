/*
 * Controls whether the Spring WS dispatch interceptor is instrumented, and feeds it XPath
 * namespace prefixes. The constructor binds a SpringWs20DocumentParseInterceptor that shares this
 * object's namespace helper, then registers this object for config property changes. update stores
 * the latest XML service config element. While enabled, it also rebuilds the prefix-to-URI map
 * from that element and pushes it into the helper. setEnableSpringWsDomParserRules switches the
 * feature, refreshes the namespaces when turning it on, and reapplies rules. applyRules wraps the
 * rule set in startApplyingNewSet and finishApplyingNewSet, and adds the dispatch rule only when
 * enabled.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.xml.spring;

import com.appdynamics.org.w3c.dom.Element;
import com.fenvetra.ee.agent.appagent.boot.util.NamespaceDocumentParserHelper;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfigData;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ServiceConfigDataTypes;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.xml.XMLParseUtility;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Instruments SOAP DOM parsing using Spring WS. This is one of the servlet split Strategies.
 * <p/>
 * To parse a SOAP request in spring-ws 2.0, one intercepts
 * org.springframework.ws.server.MessageDispatcher.dispatch (MessageContext)
 * and one gets the soap message by using
 * messageContext.getRequest().getDocument();
 */
@NodePropertyListener(id = "SpringWsDomParserRuleApplier")
public class SpringWsDomParserRuleApplier {

    private static final IADLogger logger = ADLoggerFactory
            .getLogger("com.fenvetra.tm.xml.SpringWsDomParserRuleApplier");

    public static final String SPRING_WS_RECEIVER = "org.springframework.ws.server.MessageDispatcher";
    public static final String SPRING_SERVICE_RECEIVER_METHOD = "dispatch";

    private static final String ENABLE_SPRING_WS_DOM_PARSER_RULES_PROPERTY = "enable-spring-ws-dom-parser-rules";
    /**
     * The rules stay off until the node property turns them on.
     */
    private static final boolean DEFAULT_ENABLE_SPRING_WS_DOM_PARSER_RULES = false;
    private static final String PREFIX = "prefix";
    private static final String URI = "uri";

    private boolean enableSpringWsDomParserRules;
    /**
     * The most recent XML config element is kept so that enabling the feature later can build the
     * namespace map without waiting for a new config. It is null until update receives XML config.
     */
    private Element lastElement;
    private final NamespaceDocumentParserHelper namespaceDocumentParserHelper;
    private final BCIRuleApplier ruleApplier;

    public SpringWsDomParserRuleApplier(IBCIEngineService bciEngine, IConfigManager configManager) {
        this(configManager, new BCIRuleApplier(logger, bciEngine),
                new NamespaceDocumentParserHelper(),
                DEFAULT_ENABLE_SPRING_WS_DOM_PARSER_RULES);
    }

    protected SpringWsDomParserRuleApplier(IConfigManager configManager, BCIRuleApplier ruleApplier,
                                           NamespaceDocumentParserHelper namespaceDocumentParserHelper,
                                           boolean enableSpringWsDomParserRules) {
        this.namespaceDocumentParserHelper = namespaceDocumentParserHelper;
        this.ruleApplier = ruleApplier;
        this.enableSpringWsDomParserRules = enableSpringWsDomParserRules;
        // The interceptor instance is built with namespaceDocumentParserHelper, so updates made by
        // this class are visible to it.
        bindInterceptors();
        configManager.registerConfigPropertyChangeListener(this);
    }

    private void bindInterceptors() {
        FastInterceptorClassRegistryBoot
                .bindFastInterceptorInstance(new SpringWs20DocumentParseInterceptor(
                        namespaceDocumentParserHelper));
    }

    public void configure(IServiceConfig serviceConfig) {
        // Config without custom data is ignored; the previous lastElement and namespaces stay in
        // place.
        if (serviceConfig != null && serviceConfig.getCustomConfig() != null) {
            update(serviceConfig.getCustomConfig());
        }
    }

    public void applyRules() {
        try {
            // The set is always started and finished, even when disabled; in that case the new set
            // holds no Spring WS rule. A retransform failure is logged, not thrown.
            ruleApplier.startApplyingNewSet();
            if (enableSpringWsDomParserRules) {
                applySpringWsDomParserRules();
            }
            ruleApplier.finishApplyingNewSet();
        } catch (UnableToRetransformException e) {
            logger.error("Failed to (un)apply transformation rules", e);
        }
    }

    private void applySpringWsDomParserRules() {
        // Matches only the class name MessageDispatcher exactly and methods named exactly
        // "dispatch".
        MatchClassNameFilter receiveFilter = new MatchClassNameFilter(SPRING_WS_RECEIVER,
                new StringMatchBoot(StringMatchBootType.EQUALS, SPRING_SERVICE_RECEIVER_METHOD));
        TransformationRule springWs20ReceiverRule = new TransformationRule(receiveFilter,
                SpringWs20DocumentParseInterceptor.class);
        ruleApplier.applyInterceptor(springWs20ReceiverRule);
    }

    public void update(IServiceConfigData serviceConfigData) {
        ServiceConfigDataTypes type = serviceConfigData.getConfigType();
        // Non-XML config is ignored, and lastElement is left untouched.
        if (type != ServiceConfigDataTypes.XML) return;
        updateLastElement((Element) serviceConfigData.getConfigElement());
        // When disabled, the element is only stored; the namespace map is built from it once the
        // property turns the rules on.
        if (enableSpringWsDomParserRules) {
            Map<String, String> prefixToUri = getPrefixToUri(lastElement);
            namespaceDocumentParserHelper.updateNamespaceURI(prefixToUri);
            logger.info("Updated namespace contexts");
        }
    }

    /**
     * Reads the first direct "xpath-namespace-context" child, then each of its direct "config"
     * children, and uses their "prefix" and "uri" attributes. Entries with either attribute empty
     * are dropped, and a repeated prefix keeps the last URI. For example, config prefix="s"
     * uri="urn:a" yields {s=urn:a}.
     */
    private Map<String, String> getPrefixToUri(Element rootElement) {
        Element namespaceContextRoot = XMLParseUtility
                .getFirstDirectChildUnderWithName(rootElement,
                        "xpath-namespace-context");
        List<Element> namespaceElements = XMLParseUtility
                .getListOfDirectSiblingsUnderWithName(namespaceContextRoot,
                        "config");
        Map<String, String> prefixToUri = new ConcurrentHashMap<String, String>();
        for (Element element : namespaceElements) {
            Map<String, String> attributes = XMLParseUtility.getAttributeMapForElement(element);
            String prefix = attributes.get(PREFIX);
            String uri = attributes.get(URI);
            if (StringOperations.isNotEmpty(prefix) && StringOperations.isNotEmpty(uri)) {
                prefixToUri.put(prefix, uri);
            }
        }
        return prefixToUri;
    }

    @NodeProperty(key = ENABLE_SPRING_WS_DOM_PARSER_RULES_PROPERTY, description = "Enable SOAP message (DOM) parsing in Spring WS Ver 2.0+ for BT split", defaultValue = "false")
    public void setEnableSpringWsDomParserRules(boolean enabled) {
        // An unchanged value returns early, so rules are not reapplied needlessly.
        if (enabled == enableSpringWsDomParserRules) {
            return;
        }
        enableSpringWsDomParserRules = enabled;
        logger.info("enableSpringWsDomParserRules set to " + enabled);
        if (enableSpringWsDomParserRules) {
            Map<String, String> prefixToUri = getPrefixToUri(lastElement);
            namespaceDocumentParserHelper.updateNamespaceURI(prefixToUri);
            logger.info("Updated namespace contexts");
        }
        // Runs in both directions: enabling adds the dispatch rule, and disabling applies a set
        // without it.
        applyRules();
    }

    /**
     * Only stores the element; unlike update, it does not refresh namespaces.
     */
    void updateLastElement(Element lastElement) {
        this.lastElement = lastElement;
    }

}
