/*
 * Decides whether a SOAP request payload meets a web service match rule by checking the rule's
 * service name, port and operation, in that order. A check is skipped when the rule leaves that
 * part null. A part that is present but not met fails the whole match. A part that is met sets a
 * shared flag. The result is true only if every present part matched and at least one part was
 * present, so a rule with all three parts null never matches.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointRuleMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.webservices.WebServiceMatchRule;
import com.fenvetra.ee.util.javaspecific.mutable.ADBoolean;

public class WebServiceMatcher implements IMatchPointRuleMatcher {

    @Override
    public TransactionMatchType matchPayLoad(IMatchPointPayload payLoad, IMatchPointRule matchRule, String applicationName, boolean isMatchRuleExcludeRule)
    {
        ADBoolean match = new ADBoolean(false);
        // Both casts sit outside the try in matchWebService, so a payload or rule of another type
        // throws ClassCastException to the caller instead of giving NO_MATCH.
        SOAPPayload soapRequest = (SOAPPayload) payLoad;
        WebServiceMatchRule webServiceMatchRule = (WebServiceMatchRule)matchRule;
        return matchWebService(soapRequest, webServiceMatchRule, match) ? TransactionMatchType.MATCH : TransactionMatchType.NO_MATCH;
    }

    public boolean matchWebService(SOAPPayload soapRequest, WebServiceMatchRule webServiceMatchRule, ADBoolean match)
    {
        try {
            if (!matchWebServiceName(soapRequest, webServiceMatchRule, match)) {
                return false;
            }

            if (!matchWebServicePort(soapRequest, webServiceMatchRule, match)) {
                return false;
            }

            if (!matchWebServiceOperation(soapRequest, webServiceMatchRule, match)) {
                return false;
            }

            // Example: the rule has name "Orders", a null port and operation "get", and the
            // payload has name "Orders" and operation "list". The name check sets the flag, the
            // port check is skipped and the operation check fails, so the result is false. With
            // operation "get" in the payload, the result is true.
            return match.get();
        }
        catch (Exception e) {
            // Any exception thrown by a rule matcher or a payload getter counts as no match.
            return false;
        }
    }

    private boolean matchWebServiceName(SOAPPayload soapRequest, WebServiceMatchRule webServiceMatchRule, ADBoolean match)
    {

        if (webServiceMatchRule.getWebServiceName() != null) {
            if (webServiceMatchRule.getWebServiceName().matchString(soapRequest.getWebServiceName()) == false) {
                return false;
            }
            match.set(true);
        }
        return true;
    }

    private boolean matchWebServicePort(SOAPPayload soapRequest, WebServiceMatchRule webServiceMatchRule, ADBoolean match)
    {
        if (webServiceMatchRule.getWebServicePort() != null) {
            if (webServiceMatchRule.getWebServicePort().matchString(soapRequest.getWSDLPort()) == false) {
                return false;
            }
            match.set(true);
        }
        return true;
    }

    private boolean matchWebServiceOperation(SOAPPayload soapRequest, WebServiceMatchRule webServiceMatchRule, ADBoolean match)
    {
        if (webServiceMatchRule.getOperationName() != null) {
            if (webServiceMatchRule.getOperationName().matchString(soapRequest.getOperationName()) == false) {
                return false;
            }
            match.set(true);
        }
        return true;
    }
}
