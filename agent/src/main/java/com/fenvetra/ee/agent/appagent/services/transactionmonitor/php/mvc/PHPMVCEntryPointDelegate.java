/*
 * Entry-point delegate for PHP MVC actions, built on the shared PHP base with its own type, tag
 * and match-rule parser.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.php.mvc;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.php.AProxyEntryPointDelegate;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.transactiondefinition.config.xml.IMatchPointRuleParser;
import com.fenvetra.ee.transactiondefinition.config.xml.php.mvc.PHPMVCMatchRuleParser;

public final class PHPMVCEntryPointDelegate extends AProxyEntryPointDelegate
{
    public PHPMVCEntryPointDelegate()
    {
        // The enum value and the entry-point string are kept in step by hand; both read PHP_MVC.
        super(BusinessTransactionType.PHP_MVC, "PHP_MVC");
    }

    @Override
    protected IMatchPointRuleParser getMatchRuleParser()
    {
        // Returns the shared parser instance, not a new parser on each call.
        return PHPMVCMatchRuleParser.getInstance();
    }

    @Override
    protected String getEntryPointTagName()
    {
        return "mvc-action-entry-points";
    }
}
