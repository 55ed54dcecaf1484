package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchInterfaceFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchSuperClassNameFilter;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Builds the bytecode transformation rules for JDBC interception from the built-in class lists
 * plus classes named in the service configuration.
 */
public class JDBCDefaultRulesGenerator
{

    private final Map<String, String> serviceConfigProperties;
    private final JDBCRuleSetsUtility ruleSetsUtility;

    public JDBCDefaultRulesGenerator(Map<String, String> serviceConfigProperties, JDBCRuleSetsUtility ruleSetsUtility)
    {
        this.serviceConfigProperties = serviceConfigProperties;
        this.ruleSetsUtility = ruleSetsUtility;
    }

    /**
     * the method generates immutable set of transformation rule instances for embedded insturmenter.
     * 
     * @return
     */
    public RuleSet getImmutableRuleSet()
    {
        Set<TransformationRule> rules = new HashSet<TransformationRule>();
        rules.addAll(getDefaultRuleSet());
        // add rules for the classes listed in the service config
        rules.addAll(getRuleSetFromServiceConfig());
        return new RuleSet("JDCB Common", rules);
    }

    /**
     * generates set of default transformation rules for embedded instrumenter.
     * 
     * @return
     */
    private Set<TransformationRule> getDefaultRuleSet()
    {
        Set<TransformationRule> rules = new HashSet<TransformationRule>();
        rules.addAll(getAllMiscellaneousRules());
        rules.addAll(getAllConnectionRules());
        rules.addAll(getALLBatchExecutionRules());
        rules.addAll(getALLNonOracleStatementRules());
        rules.addAll(getALLNonOraclePreparedStatementRules());
        rules.addAll(getALLCallableStatementRules());
        rules.addAll(getAllResultSetRules());
        rules.addAll(getAllDriverConnectRules());
        return rules;
    }

    /**
     * Generates set transformation rules for interception driverConnect method (of jdbc driver). The class names are from
     * embedded repository.
     * 
     * @return
     */
    public Set<TransformationRule> getAllDriverConnectRules()
    {
        String[] allDriverClassNames = JDBCRulesCollections.getAllDriverClassNames();
        Set<TransformationRule> ruleSet = new HashSet<TransformationRule>();

        for (String className : allDriverClassNames)
        {
            ruleSet.add(this.ruleSetsUtility.getDriverConnectMethodRule(className));
        }
        return ruleSet;
    }

    /**
     * generates set of raw class transformation rules for the jdbc classes listed in the service config properties.
     * 
     * @return
     */
    private Set<TransformationRule> getRuleSetFromServiceConfig()
    {
        Set<TransformationRule> rules = new HashSet<TransformationRule>();
        rules.addAll(ruleSetsUtility.getConnectionRules(StringOperations.parseCommaSeparatedStringAsSet(this.serviceConfigProperties.get("jdbc-connections"))));

        rules.addAll(ruleSetsUtility.getStatementRules(StringOperations.parseCommaSeparatedStringAsSet(this.serviceConfigProperties.get("jdbc-statements"))));

        Set<String> preparedStatements = StringOperations.parseCommaSeparatedStringAsSet(this.serviceConfigProperties.get("jdbc-prepared-statements"));
        Set<String> callableStatements = StringOperations.parseCommaSeparatedStringAsSet(this.serviceConfigProperties.get("jdbc-callable-statements"));

        // Callable classes also listed as prepared are dropped, so a class gets prepared-statement
        // rules only once. Both sets use the prepared-statement rule builder.
        for (Iterator<String> iterator = callableStatements.iterator(); iterator.hasNext();)
        {
            if (preparedStatements.contains(iterator.next()))
                iterator.remove();
        }
        rules.addAll(ruleSetsUtility.getPreparedStatementRules(preparedStatements));
        rules.addAll(ruleSetsUtility.getPreparedStatementRules(callableStatements));

        return rules;

    }

    /**
     * Returns set of JDBC connection rules based on the class names listed in embedded repository.
     * 
     * @return consists of transformation rules for interception connection methods of all connection classes.
     */
    public Set<TransformationRule> getAllConnectionRules()
    {
        return this.ruleSetsUtility.getConnectionRules(JDBCRulesCollections.getAllConnectionClassNames());
    }

    /**
     * Generates set of raw class transformation rules for all statement types.
     * 
     * @return statement rule instances (including interceptors)
     */
    public Set<TransformationRule> getALLStatementRules()
    {
        return this.ruleSetsUtility.getStatementRules(JDBCRulesCollections.getAllStatementClassNames());
    }

    /**
     * Generates set of raw class transformation rules for non Oracle statement types.
     * 
     * @return statement rule instances (including interceptors)
     */
    public Set<TransformationRule> getALLNonOracleStatementRules()
    {
        return this.ruleSetsUtility.getStatementRules(JDBCRulesCollections.getAllNonOracleStatementClassNames());
    }

    /**
     * Generates set of raw class transformation rules for callable/ stored procedure invocation in all JDBC
     * provider's customized implementation of {@link java.sql.CallableStatement}
     * 
     * @return
     */
    public Set<TransformationRule> getALLCallableStatementRules()
    {
        return this.ruleSetsUtility.getPreparedStatementRules(JDBCRulesCollections.getAllCallableStatementClassNames());
    }

    /**
     * Generates set of raw class transformation rules for batch execute method in all JDBC provider's customized
     * implementation of {@link java.sql.Statement}
     * 
     * @return
     */
    public Set<TransformationRule> getALLBatchExecutionRules()
    {
        return this.ruleSetsUtility.getBatchExecutionRules(JDBCRulesCollections.getAllBatchStatementClassNames());
    }

    public Set<TransformationRule> getALLNonOraclePreparedStatementRules()
    {
        return this.ruleSetsUtility.getPreparedStatementRules(JDBCRulesCollections.getALLNonOraclePreparedStatementClassNames());
    }

    public Set<TransformationRule> getAllResultSetRules()
    {
        return this.ruleSetsUtility.getResultSetRules(JDBCRulesCollections.getAllResultSetClassNames());
    }

    /**
     * specialized rules, generally apart from the ones in embedded repository.
     * 
     * @return
     */
    public Set<TransformationRule> getAllMiscellaneousRules()
    {
        Set<TransformationRule> ruleSet = new HashSet<TransformationRule>();

        // Datasource.getConnection
        MatchInterfaceFilter filter = new MatchInterfaceFilter("javax.sql.DataSource", JDBCConstants.getConnectionMethods());
        TransformationRule rule = new TransformationRule(filter, GetConnectionInterceptor.class);
        ruleSet.add(rule);

        // ResultSet.next
        MatchSuperClassNameFilter filter1 = new MatchSuperClassNameFilter("weblogic.jdbc.wrapper.ResultSet", new StringMatchBoot(StringMatchBootType.EQUALS, "next"));
        TransformationRule rule1 = new TransformationRule(filter1, JDBCResultSetInterceptor.class);
        ruleSet.add(rule1);

        // CallableStatement.ExecuteBatch : This is required because
        // generic implementation Callable statement does not extends PreparedStatement for mysql.

        ruleSet.add(ruleSetsUtility.getExecuteBatchInterceptorRule("com.mysql.jdbc.CallableStatement"));

        ruleSet.add(ruleSetsUtility.getExecuteBatchInterceptorRule("com.mysql.cj.jdbc.CallableStatement"));

        // ResultSet.close
        ruleSet.add(ruleSetsUtility.getResultSetCloseRule("weblogic.jdbc.wrapper.ResultSet"));

        return ruleSet;

    }

}
