package com.fenvetra.ee.agent.appagent.services.transactionmonitor.ejb.config.naming;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.INamingScheme;

/**
 * Base class for all ejb naming schemes.
 */
public abstract class AEJBNamingScheme implements INamingScheme {
}
