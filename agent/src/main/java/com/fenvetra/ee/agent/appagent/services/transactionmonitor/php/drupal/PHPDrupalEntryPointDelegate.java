/*
 * Entry-point delegate for Drupal page callbacks, built on the shared PHP base with its own type,
 * tag and match-rule parser.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.php.drupal;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.php.AProxyEntryPointDelegate;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.transactiondefinition.config.xml.IMatchPointRuleParser;
import com.fenvetra.ee.transactiondefinition.config.xml.php.drupal.PHPDrupalMatchRuleParser;

public final class PHPDrupalEntryPointDelegate extends AProxyEntryPointDelegate
{
    public PHPDrupalEntryPointDelegate()
    {
        // The enum value and the entry-point string are kept in step by hand; both read
        // PHP_DRUPAL.
        super(BusinessTransactionType.PHP_DRUPAL, "PHP_DRUPAL");
    }


    @Override
    protected String getEntryPointTagName()
    {
        // Unlike the type string, this tag name does not follow the PHP_ prefix pattern.
        return "drupal-page-callbacks-entry-points";
    }

    @Override
    protected IMatchPointRuleParser getMatchRuleParser()
    {
        // Returns the shared parser instance, not a new parser on each call.
        return PHPDrupalMatchRuleParser.getInstance();
    }
}
