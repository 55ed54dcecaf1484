/*
 * Registers bytecode transformation rules with the BCI engine so that DOM document parsing and
 * DOM4J XPath single-node selection are routed to two interceptor classes. The constructor binds
 * both interceptors into the interceptor registry under their fully qualified names, and
 * applyRules then registers one rule per library. The DOM path first overrides the engine's system
 * exclusion for the abstract DocumentBuilder and the JDK's internal builder, and only then
 * registers its rule; the DOM4J path registers its rule without any override.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.xml;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.SystemExcludeOverride;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchSuperClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.xml.xpath.dom.DocumentParseInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.xml.xpath.dom4j.DOM4JXPathEvaluator;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

public class DOMParserRuleApplier
{
	public static final String DOCUMENT_BUILDER_CLASS = "javax.xml.parsers.DocumentBuilder";
	public static final String JDK_DOCUMENT_BUILDER = "com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderImpl";

    public static final String PARSE_METHOD = "parse";
    public static final String DOCUMENT_RETURN_TYPE = "org.w3c.dom.Document";
    public static final String PARAM_INPUT_SOURCE_CLASS = "org.xml.sax.InputSource";

    public static final String DOM4J_XPATH_EVALUATOR = "org.dom4j.xpath.DefaultXPath";
    public static final String DOM4J_SELECT_SINGLE_NODE = "selectSingleNode";

	/**
	 * Rule engine shared with the caller; every rule and exclusion override in this class is
	 * registered through it.
	 */
	private IBCIEngineService bciEngine;
	
	public DOMParserRuleApplier(IBCIEngineService bciEngine)
	{
		this.bciEngine = bciEngine;

        // Binding happens at construction, before applyRules registers any rule that names these
        // interceptor classes.
        InterceptorClassRegistryBoot.bindClass(DocumentParseInterceptor.class.getName(), DocumentParseInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(DOM4JXPathEvaluator.class.getName(), DOM4JXPathEvaluator.class);
	}

	public void applyRules()
	{
        applyDOMParserRules();
        applyDOM4JRules();
	}

    private void applyDOMParserRules()
    {
        // The filter is built from the DocumentBuilder class name plus the parse method signature
        // from getParseMethodInfo.
        com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchSuperClassNameFilter docBuilderFilter = new com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchSuperClassNameFilter(DOCUMENT_BUILDER_CLASS, getParseMethodInfo());
        TransformationRule docBuilderRule = new TransformationRule(docBuilderFilter, DocumentParseInterceptor.class);

        // Exact-name overrides for the abstract builder and the JDK internal implementation, both
        // of which are JDK classes; they are issued before the rule itself is registered.
        bciEngine.geTransformationRuleEngine().overrideSystemExclude(new SystemExcludeOverride(new StringMatchBoot(StringMatchBootType.EQUALS, DOCUMENT_BUILDER_CLASS)));
        bciEngine.geTransformationRuleEngine().overrideSystemExclude(new SystemExcludeOverride(new StringMatchBoot(StringMatchBootType.EQUALS, JDK_DOCUMENT_BUILDER)));

		bciEngine.geTransformationRuleEngine().registerTransformationRule(docBuilderRule);
	}

    private MethodInfo getParseMethodInfo()
    {
        // Describes parse taking a single InputSource and returning a Document.
        MethodInfo docParseMethod = new MethodInfo(PARSE_METHOD, DOCUMENT_RETURN_TYPE);
        docParseMethod.addParam(PARAM_INPUT_SOURCE_CLASS);

        return docParseMethod;
    }

    private void applyDOM4JRules()
    {
        // Exact class name DefaultXPath combined with an EQUALS match on the method name, so
        // selectSingleNode is matched, whereas names such as selectNodes are not.
        MatchClassNameFilter docBuilderFilter = new MatchClassNameFilter(DOM4J_XPATH_EVALUATOR, new StringMatchBoot(StringMatchBootType.EQUALS, DOM4J_SELECT_SINGLE_NODE));
        TransformationRule docBuilderRule = new TransformationRule(docBuilderFilter, DOM4JXPathEvaluator.class);

        bciEngine.geTransformationRuleEngine().registerTransformationRule(docBuilderRule);
    }

}
