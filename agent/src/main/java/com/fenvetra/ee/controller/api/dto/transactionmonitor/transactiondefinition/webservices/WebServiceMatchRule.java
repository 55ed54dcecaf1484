/*
 * Holds three web service patterns (service name, port, operation), each null until set. Equality
 * requires the exact same class and equal inherited rule settings before the three patterns are
 * compared, and two null patterns count as equal. hashCode starts from ruleSettingsHash and folds
 * in the fields in the same order as equals, keeping the two consistent.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.webservices;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.AMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * Selects web service calls by service name, port and operation.
 */
public class WebServiceMatchRule extends AMatchPointRule {

    private static final long serialVersionUID = 1L;

    private StringMatch webServiceName;
    private StringMatch webServicePort;
    private StringMatch operationName;

    public WebServiceMatchRule() {
    }

    public StringMatch getWebServiceName() {
        return webServiceName;
    }

    public void setWebServiceName(StringMatch webServiceName) {
        this.webServiceName = webServiceName;
    }

    public StringMatch getWebServicePort() {
        return webServicePort;
    }

    public void setWebServicePort(StringMatch webServicePort) {
        this.webServicePort = webServicePort;
    }

    public StringMatch getOperationName() {
        return operationName;
    }

    public void setOperationName(StringMatch operationName) {
        this.operationName = operationName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        WebServiceMatchRule that = (WebServiceMatchRule) o;
        // The inherited settings are checked first, so a difference there short-circuits before
        // any pattern is compared.
        return sameRuleSettings(that)
                && java.util.Objects.equals(webServiceName, that.webServiceName)
                && java.util.Objects.equals(webServicePort, that.webServicePort)
                && java.util.Objects.equals(operationName, that.operationName);
    }

    @Override
    public int hashCode() {
        // Example: with only the operation pattern set, to hash h, the result is
        // ruleSettingsHash() * 29791 + h, because the two null patterns add 0 at their steps.
        int result = ruleSettingsHash();
        result = 31 * result + java.util.Objects.hashCode(webServiceName);
        result = 31 * result + java.util.Objects.hashCode(webServicePort);
        result = 31 * result + java.util.Objects.hashCode(operationName);
        return result;
    }

    @Override
    public String toString() {
        // The inherited rule settings are not printed, so two rules with identical output can
        // still be unequal.
        return "WebServiceMatchRule{" + "webServiceName=" + webServiceName + ", webServicePort=" + webServicePort + ", operationName=" + operationName + "}";
    }
}
