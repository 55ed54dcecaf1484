/*
 * Configures WordPress page template entry points as a proxy entry point delegate of business
 * transaction type PHP_WORDPRESS, read under the tag wordpress-page-template-entry-points.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.php.wordpress;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.php.AProxyEntryPointDelegate;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.transactiondefinition.config.xml.IMatchPointRuleParser;
import com.fenvetra.ee.transactiondefinition.config.xml.php.wordpress.PHPWordpressMatchRuleParser;

public final class PHPWordpressEntryPointDelegate extends AProxyEntryPointDelegate
{
    public PHPWordpressEntryPointDelegate()
    {
        super(BusinessTransactionType.PHP_WORDPRESS, "PHP_WORDPRESS");
    }

    @Override
    protected String getEntryPointTagName() {
        return "wordpress-page-template-entry-points";
    }

	@Override
	protected IMatchPointRuleParser getMatchRuleParser() {
		// Unlike the web service delegate, this returns the parser's shared instance instead of
		// building a new one per call.
		return PHPWordpressMatchRuleParser.getInstance();
	}
}
