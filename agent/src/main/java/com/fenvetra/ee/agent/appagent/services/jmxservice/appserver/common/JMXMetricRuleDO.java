package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.controller.api.dto.jmx.JMXAttributeDefinition;
import com.fenvetra.ee.controller.api.dto.jmx.JMXMetricRule;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanQuery;
import com.fenvetra.ee.controller.api.dto.jmx.QueryExpression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.management.ObjectName;
import javax.management.Query;
import javax.management.QueryExp;

/**
 * Agent-side wrapper around a controller JMX metric rule: the parsed ObjectName, the query
 * expression built from the rule's MBean query, one attribute wrapper per attribute definition,
 * the ignore flag and the query-timeout count.
 */
public class JMXMetricRuleDO
{
    public static final String WEBSPHERE_PMI_DOMAIN = "WebSpherePMI";

    public static final String WEBSPHERE_DOMAIN = "WebSphere";

    private static final String PMI_PATH_KEY = "path";

    private final JMXMetricRule delegate;

    private final ObjectName objectName;

    private final QueryExp queryExp;

    private final List<JMXAttributeDefinitionDO> jmxAttributeDefinitionDOs;

    private final String[] pmiTreePath;

    /**
     * Volatile so readers see a change made by another thread without taking the lock.
     */
    private volatile boolean ignore = false;

    /**
     * Read and written only inside the synchronized methods, so the increment and the limit test
     * happen as one step.
     */
    private int timeoutCount = 0;

    /**
     * A WebSphere PMI StatDescriptor built on first report and kept for later reports.
     */
    private volatile Object statDescriptor;

    public JMXMetricRuleDO(JMXMetricRule delegate, ObjectName objectName, JMXAttributeDefinitionFactory attributeDefinitionFactory)
    {
        this.delegate = delegate;
        this.objectName = objectName;
        this.queryExp = buildQueryExp(delegate.getMbeanQuery());
        List<JMXAttributeDefinitionDO> attributes = new ArrayList<JMXAttributeDefinitionDO>();
        JMXAttributeDefinition[] definitions = delegate.getAttributeDefinitions();
        if (definitions != null)
        {
            for (JMXAttributeDefinition definition : definitions)
            {
                if (definition != null)
                {
                    attributes.add(attributeDefinitionFactory.getJMXAttributeDefinitionDO(definition));
                }
            }
        }
        // Null definitions are dropped, and the list is read-only, so callers cannot change the
        // rule's attributes.
        this.jmxAttributeDefinitionDOs = Collections.unmodifiableList(attributes);
        this.pmiTreePath = buildPmiTreePath(objectName);
    }

    /**
     * Builds the query from the rule's expressions: "equals" compares the attribute with the value,
     * the substring types use the JMX substring queries. Expressions are joined with OR when the
     * rule's operator is OR, else with AND. No expressions give a null query (match all).
     */
    static QueryExp buildQueryExp(MBeanQuery mbeanQuery)
    {
        if (mbeanQuery == null || mbeanQuery.getQueryExpressions() == null)
        {
            return null;
        }
        // Any other operator, including null, joins with AND, and "or" in any case counts as OR.
        boolean or = MBeanQuery.OR.equalsIgnoreCase(mbeanQuery.getQueryLogicalOperator());
        QueryExp result = null;
        for (QueryExpression expression : mbeanQuery.getQueryExpressions())
        {
            // Expressions without a name or value are skipped, so a rule whose expressions are all
            // incomplete also gives a null query.
            if (expression == null || expression.getName() == null || expression.getVaue() == null)
            {
                continue;
            }
            QueryExp one;
            String type = expression.getQueryExpressionType();
            if (QueryExpression.QUERY_EXPRESION_TYPE_STARTS_WITH.equals(type))
            {
                one = Query.initialSubString(Query.attr(expression.getName()), Query.value(expression.getVaue()));
            }
            else if (QueryExpression.QUERY_EXPRESION_TYPE_CONTAINS.equals(type))
            {
                one = Query.anySubString(Query.attr(expression.getName()), Query.value(expression.getVaue()));
            }
            else if (QueryExpression.QUERY_EXPRESION_TYPE_ENDS_WITH.equals(type))
            {
                one = Query.finalSubString(Query.attr(expression.getName()), Query.value(expression.getVaue()));
            }
            else
            {
                // Any type other than the three substring types, including null, falls back to
                // equality.
                one = Query.eq(Query.attr(expression.getName()), Query.value(expression.getVaue()));
            }
            if (result == null)
            {
                result = one;
            }
            else
            {
                // The joins nest to the left in list order: e1, e2 and e3 under AND become
                // and(and(e1, e2), e3).
                result = or ? Query.or(result, one) : Query.and(result, one);
            }
        }
        return result;
    }

    /**
     * The PMI tree path is the values of the key properties path0, path1, ... in order, without
     * their quotes; the first missing index ends the path. Non-PMI names give null.
     */
    static String[] buildPmiTreePath(ObjectName objectName)
    {
        if (objectName == null || !WEBSPHERE_PMI_DOMAIN.equals(objectName.getDomain()))
        {
            return null;
        }
        List<String> path = new ArrayList<String>();
        // The first missing index stops the scan. For example, path0 and path2 without path1 give
        // only the value of path0.
        for (int i = 0; ; i++)
        {
            String value = objectName.getKeyProperty(PMI_PATH_KEY + i);
            if (value == null)
            {
                break;
            }
            path.add(unquote(value));
        }
        // A PMI name with no path0 gives an empty array, not null.
        return path.toArray(new String[path.size()]);
    }

    public JMXMetricRule getDelegate()
    {
        return delegate;
    }

    public ObjectName getObjectName()
    {
        return objectName;
    }

    public QueryExp getQueryExp()
    {
        return queryExp;
    }

    public String getDomain()
    {
        return objectName.getDomain();
    }

    public boolean isPropertyPattern()
    {
        return objectName.isPropertyPattern();
    }

    public boolean isWebSpherePMI()
    {
        return WEBSPHERE_PMI_DOMAIN.equals(getDomain());
    }

    public boolean isWebSphereMBeanPattern()
    {
        return WEBSPHERE_DOMAIN.equals(getDomain());
    }

    public List<JMXAttributeDefinitionDO> getJmxAttributeDefinitionDOs()
    {
        return jmxAttributeDefinitionDOs;
    }

    /**
     * The metric category: the rule's metric path, else its category, else its name.
     */
    public String getCategory()
    {
        // A path or category made only of whitespace falls through to the next choice; the name is
        // returned as it stands.
        if (!isBlank(delegate.getMetricPath()))
        {
            return delegate.getMetricPath();
        }
        if (!isBlank(delegate.getMetricCategory()))
        {
            return delegate.getMetricCategory();
        }
        return delegate.getName();
    }

    public String getBeanName()
    {
        return delegate.getBeanName();
    }

    public String getInstanceName()
    {
        // Blank values become null, so callers need to test only for null.
        return isBlank(delegate.getInstanceName()) ? null : delegate.getInstanceName();
    }

    public String getInstanceIdentifier()
    {
        return isBlank(delegate.getInstanceIdentifier()) ? null : delegate.getInstanceIdentifier();
    }

    public String[] getPmiTreePath()
    {
        return pmiTreePath;
    }

    public Object getStatDescriptor()
    {
        return statDescriptor;
    }

    public void setStatDescriptor(Object statDescriptor)
    {
        this.statDescriptor = statDescriptor;
    }

    public boolean isIgnore()
    {
        return ignore;
    }

    public void setIgnore(boolean ignore)
    {
        this.ignore = ignore;
    }

    public synchronized void resetTimeoutCount()
    {
        timeoutCount = 0;
    }

    /**
     * Counts one query timeout. When the count reaches the limit the rule is ignored and true is
     * returned, once; below the limit it returns false.
     */
    public synchronized boolean timeoutHasOccurred(long timeoutLimit)
    {
        timeoutCount++;
        // Equality means only the call that reaches the limit returns true; later calls keep
        // counting and return false. A limit of zero or less is never reached because the first
        // call already makes the count 1.
        if (timeoutCount == timeoutLimit)
        {
            // The flag stays set after resetTimeoutCount, which clears only the count.
            ignore = true;
            return true;
        }
        return false;
    }

    /**
     * Strips one pair of enclosing double quotes, as JMXMetricRepository.unquote does.
     */
    private static String unquote(String q)
    {
        int len = q.length();
        // The length check stops a lone '"' from counting as both quotes. "\"x\"" becomes x, while
        // "\"" is returned unchanged.
        return len >= 2 && q.charAt(0) == '"' && q.charAt(len - 1) == '"' ? q.substring(1, len - 1) : q;
    }

    private static boolean isBlank(String s)
    {
        return s == null || s.trim().length() == 0;
    }

    @Override
    public String toString()
    {
        return "JMXMetricRuleDO[objectName=" + objectName + ", ignore=" + ignore + ", rule=" + delegate + "]";
    }
}
