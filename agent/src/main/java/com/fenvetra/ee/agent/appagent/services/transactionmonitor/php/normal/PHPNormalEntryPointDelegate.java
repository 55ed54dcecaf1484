/*
 * Entry-point delegate for plain PHP web requests, built on the shared PHP base with its own type,
 * tag and match-rule parser.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.php.normal;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.php.AProxyEntryPointDelegate;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.transactiondefinition.config.xml.IMatchPointRuleParser;
import com.fenvetra.ee.transactiondefinition.config.xml.php.web.PHPNormalMatchRuleParser;

public final class PHPNormalEntryPointDelegate extends AProxyEntryPointDelegate
{
    public PHPNormalEntryPointDelegate()
    {
        // The type is PHP_WEB, while the class name and the tag say normal.
        super(BusinessTransactionType.PHP_WEB, "PHP_WEB");
    }


    @Override
    protected String getEntryPointTagName()
    {
        return "normal-entry-points";
    }

    @Override
    protected IMatchPointRuleParser getMatchRuleParser()
    {
        // A new parser is made on each call, where the other PHP delegates return a shared
        // getInstance result.
        return new PHPNormalMatchRuleParser();
    }
}
