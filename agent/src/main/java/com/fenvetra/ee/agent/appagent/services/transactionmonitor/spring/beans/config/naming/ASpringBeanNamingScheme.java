/*
 * Abstract base that every Spring bean naming scheme here extends; it adds nothing to
 * INamingScheme.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.beans.config.naming;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.INamingScheme;

public abstract class ASpringBeanNamingScheme implements INamingScheme {
}
