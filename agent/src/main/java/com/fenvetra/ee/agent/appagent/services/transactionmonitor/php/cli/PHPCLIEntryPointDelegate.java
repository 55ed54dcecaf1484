/*
 * Entry-point delegate for PHP command-line transactions, built on the shared PHP base with its
 * own type, tag and match-rule parser.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.php.cli;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.php.AProxyEntryPointDelegate;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.transactiondefinition.config.xml.IMatchPointRuleParser;
import com.fenvetra.ee.transactiondefinition.config.xml.php.cli.PHPCLIMatchRuleParser;

/**
 * Unlike the other PHP delegates, this class is not final, so it can be subclassed.
 */
public class PHPCLIEntryPointDelegate extends AProxyEntryPointDelegate
{
    public PHPCLIEntryPointDelegate() 
    {
        // The enum value and the entry-point string are kept in step by hand; both read PHP_CLI.
        super(BusinessTransactionType.PHP_CLI, "PHP_CLI");
    }


    @Override
    protected String getEntryPointTagName()
    {
        return "php-cli-entry-point";
    }

    @Override
    protected IMatchPointRuleParser getMatchRuleParser()
    {
        // Returns the shared parser instance, not a new parser on each call.
        return PHPCLIMatchRuleParser.getInstance();
    }



}
