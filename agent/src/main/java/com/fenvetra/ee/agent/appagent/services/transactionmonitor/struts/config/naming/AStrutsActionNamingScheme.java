/*
 * Abstract common type for the Struts action naming schemes; it adds nothing to INamingScheme.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.struts.config.naming;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.INamingScheme;

public abstract class AStrutsActionNamingScheme
        implements INamingScheme

{

}
