/*
 * Checks that JMXServiceConfigListener.applyRules passes only new or changed rules to the
 * repository, and deletes rules that a later answer leaves out. A recording subclass of
 * JMXMetricRepository logs each id it is asked to add or remove. Its getCurrentConfig returns the
 * held map, which the add and delete overrides keep in step. Each test feeds a series of rule
 * arrays to one listener and then checks the logs in call order.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenvetra.ee.controller.api.dto.jmx.JMXMetricRule;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanQuery;
import com.fenvetra.ee.controller.api.dto.jmx.QueryExpression;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

/**
 * The controller sends the whole set of JMX rules with every configuration answer; only new or
 * changed rules reach the repository, since re-adding a held rule drops its metrics.
 */
class JMXServiceConfigListenerTest
{
    /** Holds what it is given and counts the rules added and removed. */
    static class RecordingRepository extends JMXMetricRepository
    {
        /**
         * Maps a rule id to its stored rule object. getCurrentConfig hands out this map, and only
         * the add and delete overrides change it.
         */
        final ConcurrentMap<Long, JMXMetricRuleDO> held = new ConcurrentHashMap<Long, JMXMetricRuleDO>();
        /**
         * Ids passed to addOrUpdateMetricRules, one entry per rule per call, in order. Duplicates
         * are kept, so applying the same id a second time shows up here.
         */
        final List<Long> added = new ArrayList<Long>();
        /**
         * Ids passed to deleteMetricRules, in the order they were given.
         */
        final List<Long> removed = new ArrayList<Long>();

        RecordingRepository()
        {
            super(null, null, null);
        }

        @Override
        public ConcurrentMap getCurrentConfig()
        {
            return held;
        }

        @Override
        public void addOrUpdateMetricRules(JMXMetricRule[] rules)
        {
            for (JMXMetricRule rule : rules)
            {
                added.add(rule.getId());
                try
                {
                    // The ObjectName constructor throws a checked exception on a malformed
                    // pattern. The override's signature allows no checked exceptions, so the
                    // exception is rethrown unchecked.
                    held.put(rule.getId(), new JMXMetricRuleDO(rule, new ObjectName(rule.getMbeanQuery().getMbeanPattern()), null));
                }
                catch (Exception e)
                {
                    throw new IllegalStateException(e);
                }
            }
        }

        @Override
        public void deleteMetricRules(Set<Long> ids)
        {
            removed.addAll(ids);
            // Drops the deleted ids from the held map, so getCurrentConfig no longer returns them.
            held.keySet().removeAll(ids);
        }
    }

    /**
     * Builds an enabled rule whose query always targets java.lang:type=Threading with an empty
     * expression array. Only the id and metric path vary, so the tests change a rule through its
     * path or its enabled flag.
     */
    private static JMXMetricRule rule(long id, String metricPath)
    {
        JMXMetricRule rule = new JMXMetricRule();
        rule.setId(id);
        rule.setEnabled(true);
        rule.setMetricPath(metricPath);
        MBeanQuery query = new MBeanQuery();
        query.setDomain("java.lang");
        query.setMbeanPattern("java.lang:type=Threading");
        query.setQueryExpressions(new QueryExpression[0]);
        rule.setMbeanQuery(query);
        return rule;
    }

    @Test
    void onlyNewOrChangedRulesReachTheRepository()
    {
        RecordingRepository repository = new RecordingRepository();
        JMXServiceConfigListener listener = new JMXServiceConfigListener(repository, null);

        listener.applyRules(new JMXMetricRule[] { rule(1, "Threading") });
        // The identical rule is sent twice, and the added log must still hold a single 1.
        listener.applyRules(new JMXMetricRule[] { rule(1, "Threading") });
        assertEquals(List.of(1L), repository.added, "the same rule sent again is left alone");

        // Rule 1 now has the path Threads and rule 2 is new, so both are expected to be added,
        // making the log 1, 1, 2.
        listener.applyRules(new JMXMetricRule[] { rule(1, "Threads"), rule(2, "Threading") });
        assertEquals(List.of(1L, 1L, 2L), repository.added, "a changed rule and a new one are applied");

        // Same id and path as the held rule 2; only the enabled flag differs.
        JMXMetricRule disabled = rule(2, "Threading");
        disabled.setEnabled(false);
        listener.applyRules(new JMXMetricRule[] { rule(1, "Threads"), disabled });
        assertEquals(List.of(1L, 1L, 2L, 2L), repository.added, "turning a rule off is a change");

        // Rule 2 is missing from this answer and rule 1 is unchanged. So 2 goes to the removed log
        // and the add count stays at 4.
        listener.applyRules(new JMXMetricRule[] { rule(1, "Threads") });
        assertEquals(List.of(2L), repository.removed, "a rule left out of the answer is removed");
        assertEquals(4, repository.added.size());
    }

    @Test
    void aRuleWithoutQueryExpressionsSentAgainIsLeftAlone()
    {
        RecordingRepository repository = new RecordingRepository();
        JMXServiceConfigListener listener = new JMXServiceConfigListener(repository, null);
        JMXMetricRule first = rule(1, "Threading");
        // Both copies carry null instead of an empty expression array. This checks that two equal
        // rules with null expressions still count as unchanged.
        first.getMbeanQuery().setQueryExpressions(null);
        JMXMetricRule again = rule(1, "Threading");
        again.getMbeanQuery().setQueryExpressions(null);

        listener.applyRules(new JMXMetricRule[] { first });
        listener.applyRules(new JMXMetricRule[] { again });
        assertEquals(List.of(1L), repository.added, "the same rule sent again is left alone");
    }
}
