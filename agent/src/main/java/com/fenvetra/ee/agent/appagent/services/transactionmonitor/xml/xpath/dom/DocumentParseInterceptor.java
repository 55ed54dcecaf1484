/*
 * Names a servlet transaction from the XML document that an intercepted parse call returns.
 * Identification runs only at method end and needs no parameters, so the parsed document is read
 * from returnValue. The XPath configs of the servlet rule are split into two index-aligned lists,
 * one of expressions and one of optional flags. These lists and the initial name go to
 * DocumentParseHelper, whose result is returned as is. Any other entry point type, a null result,
 * a rule with no XPath configs or an exception from the helper gives null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.xml.xpath.dom;

import com.fenvetra.ee.agent.appagent.boot.util.DocumentParseHelper;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionIdentificationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.XPathExpressionConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;

import java.util.ArrayList;
import java.util.List;

public class DocumentParseInterceptor extends ATransactionIdentificationInterceptor {

    /**
     * Index of this interceptor in the registry's Id enum, returned by getInterceptorId.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.DocumentParseInterceptor.ordinal();

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.DocumentParseInterceptor");

    private static final String NAME = "com.fenvetra.DocumentParseInterceptor";
    private static final String DESCRIPTION = "entry.DocumentParseInterceptor";

    /**
     * Each interceptor instance holds its own helper.
     */
    private DocumentParseHelper documentParseHelper = new DocumentParseHelper();

    /**
     * Creates a new instance of the tx demarcator
     * @param txMonitor the txMonitor
     */
    public DocumentParseInterceptor(TransactionMonitor txMonitor) {
        super(txMonitor);
    }

    public DocumentParseInterceptor() {
        super();
    }

    public int getInterceptorId() {
        return ID;
    }

    /**
     * Identifying at method end is what makes a returnValue available to read the document from.
     */
    protected boolean identifyOnMethodEnd() {
        return true;
    }

    protected boolean identifyOnMethodBegin() {
        return false;
    }

    protected boolean needsMethodParams() {
        return false;
    }

    protected String getNameForIdentifiedTransaction(Object invokedObject,
                                                     String className, String methodName, Object[] paramValues, Object returnValue,
                                                     int transformationId, String entryPointType,
                                                     IMatchPointRule matchPointRule,
                                                     String initialName, boolean onBegin, IMatchPointPayload matchPointPayload) {
        if (logger.isDebugEnabled()) {
            logger.debugParams("XML Document being parsed in request context [{}] initial name [{}]", new Object[]{entryPointType, initialName});
        }
        // Only servlet requests are named, and entryPointType must be non-null because equals is
        // called on it.
        if (entryPointType.equals("SERVLET") && returnValue != null) {
            // Relies on the rule of a SERVLET entry point being a ServletMatchRule, since this
            // cast sits outside the try block.
            ServletMatchRule servletRule = (ServletMatchRule) matchPointRule;
            XPathExpressionConfig[] xPathList = servletRule.getXpathExpressionConfig();
            if (xPathList == null) {
                return null;
            }
            // The optional flag at index i belongs to the expression at index i; for example
            // configs [a required, b optional] give [a, b] and [false, true].
            List<String> xPathExpressions = new ArrayList<String>();
            List<Boolean> xPathOptional = new ArrayList<Boolean>();

            for (XPathExpressionConfig config : xPathList) {
                xPathExpressions.add(config.getExpression());
                xPathOptional.add(Boolean.valueOf(config.isOptional()));
            }
            try {
                return documentParseHelper.getNameFromXPathList(returnValue, xPathExpressions, xPathOptional, initialName, logger);
            } catch (Exception e) {
                // The failure is logged at info level, and control falls through to return null.
                logger.info("error running xpath expression ", e);
            }
        }

        return null;
    }

    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }

}
