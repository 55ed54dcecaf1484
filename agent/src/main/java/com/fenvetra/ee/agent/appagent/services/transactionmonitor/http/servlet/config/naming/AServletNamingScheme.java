/*
 * Base type for the servlet naming schemes: it keeps the naming-scheme contract but makes getName
 * abstract, so each concrete scheme must supply its own.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.INamingScheme;

import java.util.Map;

public abstract class AServletNamingScheme implements INamingScheme
{
    @Override
    public abstract String getName(IMatchPointPayload payload, Map<String, String> properties);
}
