package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IServiceConfigListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.config.INamedServiceConfigListener;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.JMXDomainsFinder;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.jmx.JMXMetricRule;
import com.fenvetra.ee.rest.controller.request.spi.IAppAgentConfigurationRequest;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Applies the JMX metric rules the controller sends with the configuration: the rules in the
 * answer are the whole current set, so rules added or changed are put into the repository and
 * rules no longer present are deleted. The domain mapping is loaded first when it is still empty,
 * so new rules can register their MBean notifications.
 */
@Singleton
public class JMXServiceConfigListener implements IServiceConfigListener, INamedServiceConfigListener
{
    public static final String SERVICE_NAME = "JMXService";

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.JMX.JMXServiceConfigListener");

    private final JMXMetricRepository jmxMetricRepository;

    private final JMXDomainsFinder jmxDomainsFinder;

    @Inject
    public JMXServiceConfigListener(JMXMetricRepository jmxMetricRepository, JMXDomainsFinder jmxDomainsFinder)
    {
        this.jmxMetricRepository = jmxMetricRepository;
        this.jmxDomainsFinder = jmxDomainsFinder;
    }

    @Override
    public String getServiceName()
    {
        return SERVICE_NAME;
    }

    @Override
    public void updateAppAgentConfigurationRequest(IAppAgentConfigurationRequest appAgentConfigurationRequest)
    {
        // The rules come with every configuration answer; nothing to ask for.
    }

    @Override
    public void serviceConfigChanged(IAppAgentConfigurationRequest appAgentConfigurationRequest)
    {
        // The configuration answer carries the JMX rules when its class implements
        // JMXMetricRulesCarrier.
        if (!(appAgentConfigurationRequest instanceof JMXMetricRulesCarrier))
        {
            return;
        }
        JMXMetricRule[] rules = ((JMXMetricRulesCarrier) appAgentConfigurationRequest).getJmxMetricRules();
        if (rules == null)
        {
            // No JMX section in this answer: the current rules stay.
            return;
        }
        // An empty array is not null, so it deletes every rule the repository holds.
        applyRules(rules);
    }

    /**
     * Implemented by a configuration answer that carries the controller's JMX metric rules; null
     * means the answer has no JMX section.
     */
    public interface JMXMetricRulesCarrier
    {
        JMXMetricRule[] getJmxMetricRules();
    }

    /**
     * Makes the repository hold exactly the given rules (metric and exclude rules).
     */
    public void applyRules(JMXMetricRule[] rules)
    {
        try
        {
            // Any failure here, including an Error, is only logged, and the rules are applied
            // anyway.
            if (jmxDomainsFinder.getDomainMapping().isEmpty())
            {
                jmxDomainsFinder.loadAndGetDomainMapping();
            }
        }
        catch (Throwable e)
        {
            logger.warn("Could not load the MBean server domains before applying JMX rules", e);
        }

        // This starts as every held rule id. Each id seen in the answer is removed below, so
        // whatever remains is deleted.
        Set<Long> current = new HashSet<Long>();
        for (Object id : jmxMetricRepository.getCurrentConfig().keySet())
        {
            current.add((Long) id);
        }
        // A rule the repository holds unchanged is left alone: re-adding it would drop its metrics.
        List<JMXMetricRule> changed = new ArrayList<JMXMetricRule>();
        for (JMXMetricRule rule : rules)
        {
            // Null entries are skipped. They neither keep an id nor count as changed.
            if (rule != null)
            {
                current.remove(rule.getId());
                JMXMetricRuleDO held = (JMXMetricRuleDO) jmxMetricRepository.getCurrentConfig().get(rule.getId());
                // Exclude rules are always re-added, even when unchanged. The enabled flag is
                // compared on its own, besides equals.
                if (held == null || !rule.equals(held.getDelegate()) || rule.isEnabled() != held.getDelegate().isEnabled()
                        || rule.isExclude())
                {
                    changed.add(rule);
                }
            }
        }
        if (!current.isEmpty())
        {
            // The ids left here appear nowhere in the answer, so none of them is re-added by the
            // call below.
            jmxMetricRepository.deleteMetricRules(current);
        }
        // An answer identical to the held set makes no repository call and logs nothing.
        if (changed.isEmpty() && current.isEmpty())
        {
            return;
        }
        // This can be called with an empty array when the answer only removed rules.
        jmxMetricRepository.addOrUpdateMetricRules(changed.toArray(new JMXMetricRule[0]));
        logger.info("Applied " + changed.size() + " new or changed JMX metric rule(s) of " + rules.length + ", removed " + current.size());
    }
}
