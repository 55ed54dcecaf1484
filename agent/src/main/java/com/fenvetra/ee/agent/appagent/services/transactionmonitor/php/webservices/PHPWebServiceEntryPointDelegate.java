/*
 * Configures PHP web service entry points as a proxy entry point delegate of business transaction
 * type PHP_WEB_SERVICE, read under the tag php-web-service-entry-point.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.php.webservices;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.php.AProxyEntryPointDelegate;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.transactiondefinition.config.xml.IMatchPointRuleParser;
import com.fenvetra.ee.transactiondefinition.config.xml.php.webservices.PHPWebServiceMatchRuleParser;

public class PHPWebServiceEntryPointDelegate extends AProxyEntryPointDelegate
{
    public PHPWebServiceEntryPointDelegate()
    {
        super(BusinessTransactionType.PHP_WEB_SERVICE, "PHP_WEB_SERVICE");
    }

    @Override
    protected String getEntryPointTagName() {
        return "php-web-service-entry-point";
    }

    @Override
    protected IMatchPointRuleParser getMatchRuleParser() {
        // A new match rule parser is built on every call, so no parser state is shared between
        // calls.
        return new PHPWebServiceMatchRuleParser();
    }
}
