/*
 * Builds bytecode-instrumentation TransformationRules for JDBC classes. Each rule pairs a
 * MatchClassNameFilter, naming one class and some of its methods, with the interceptor class that
 * runs there. The public set builders loop over a set of class names and call the single-rule
 * getters. Every getter goes through one of the overloaded getMatchClassNameFilterRule helpers.
 * Java picks the overload by the compile-time type of the method description: an exact-name
 * StringMatchBoot, a name array, a MethodInfo or a list of them. The object keeps no fields, so
 * one instance can serve every caller.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.methodfilters.MethodNameListWithFirstParameterFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.dbcam.DBCamIntegrationPreparedStatementInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.dbcam.DBCamIntegrationStatementInterceptor;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class JDBCRuleSetsUtility
{
  @Inject
  public JDBCRuleSetsUtility()
  {
  }

  /**
   * Each connection class name yields four rules: prepareStatement, prepareCall, commit and
   * rollback. For example, two class names give up to eight rules in the returned set, and an
   * empty input gives an empty set.
   */
  protected Set<TransformationRule> getConnectionRules(Set<String> allConnectionClassNames)
  {
    Set ruleSet = new HashSet();
    for (String className : allConnectionClassNames)
    {
      ruleSet.add(getConnectionPreparedStmtMappingRule(className));
      ruleSet.add(getConnectionCallableStmtMappingRule(className));
      ruleSet.add(getConnectionCommitRule(className));
      ruleSet.add(getConnectionRollBackRule(className));
    }
    return ruleSet;
  }

  /**
   * One rule per class covers the whole method list from
   * JDBCRulesCollections.getAllStatementMethods and routes it to StatementInterceptor.
   */
  public Set<TransformationRule> getStatementRules(Set<String> classNames)
  {
    Set statementSet = new HashSet();
    for (String statement : classNames)
    {
      statementSet.add(getStatementTransformationRule(statement));
    }
    return statementSet;
  }

  /**
   * Uses the same method list as getStatementRules, so the two builders differ only in routing
   * calls to DBCamIntegrationStatementInterceptor.
   */
  public Set<TransformationRule> getOracleDBCamStatementRules(Set<String> allStatementClassNames)
  {
    Set statementSet = new HashSet();
    for (String statement : allStatementClassNames)
    {
      statementSet.add(getDBCamStatementTransformationRule(statement));
    }
    return statementSet;
  }

  /**
   * Two rules per class: the prepared-statement method list with PreparedStatementInterceptor, and
   * close with PreparedStatementCloseInterceptor. Three classes therefore give up to six rules.
   */
  public Set<TransformationRule> getPreparedStatementRules(Set<String> classNames)
  {
    Set statementSet = new HashSet();
    for (String statementClass : classNames)
    {
      statementSet.add(getPreparedStatementFilterRule(statementClass));
      statementSet.add(getPreparedStatementCloseRule(statementClass));
    }
    return statementSet;
  }

  /**
   * Differs from getPreparedStatementRules only in the first rule's interceptor; the close rule
   * comes from the same getPreparedStatementCloseRule.
   */
  public Set<TransformationRule> getOracleDBCamPreparedStatementRules(Set<String> classNames)
  {
    Set statementSet = new HashSet();
    for (String statementClass : classNames)
    {
      statementSet.add(getDBCamPreparedStatementFilterRule(statementClass));
      statementSet.add(getPreparedStatementCloseRule(statementClass));
    }
    return statementSet;
  }

  /**
   * Two rules per class: typed set methods filtered by name and first parameter type, and the
   * setNull method with its own interceptor.
   */
  public Set<TransformationRule> getBindInterceptorRules(Set<String> classNames)
  {
    Set statementSet = new HashSet();
    for (String statementClass : classNames)
    {
      statementSet.add(getPreparedStatementBindInterceptorRule(statementClass));
      statementSet.add(getPreparedStatementNullBindInterceptorRule(statementClass));
    }
    return statementSet;
  }

  /**
   * Pairs an addBatch rule with an executeBatch rule for each class; batch execution is routed to
   * UpdateBatchInterceptor.
   */
  public Set<TransformationRule> getBatchExecutionRules(Set<String> classNames)
  {
    Set ruleSet = new HashSet();
    for (String statementClass : classNames)
    {
      ruleSet.add(getAddBatchInterceptorRule(statementClass));
      ruleSet.add(getExecuteBatchInterceptorRule(statementClass));
    }
    return ruleSet;
  }

  /**
   * For each class, next goes to JDBCResultSetInterceptor and close goes to
   * JDBCResultSetCloseInterceptor.
   */
  public Set<TransformationRule> getResultSetRules(Set<String> classNames)
  {
    Set ruleSet = new HashSet();
    for (String className : classNames)
    {
      ruleSet.add(getResultSetNextRule(className));
      ruleSet.add(getResultSetCloseRule(className));
    }
    return ruleSet;
  }

  /**
   * Matches only a method named exactly connect, through an EQUALS StringMatchBoot. None of the
   * set builders here call it, so callers request it one driver class at a time.
   */
  public TransformationRule getDriverConnectMethodRule(String className)
  {
    return getMatchClassNameFilterRule(className, new StringMatchBoot(StringMatchBootType.EQUALS, "connect"), ConnectInterceptor.class);
  }

  /**
   * prepareStatement and the prepareCall rule below share PreparedStatementMappingInterceptor, so
   * callable statements are mapped the same way as prepared ones.
   */
  public TransformationRule getConnectionPreparedStmtMappingRule(String className)
  {
    return getMatchClassNameFilterRule(className, new StringMatchBoot(StringMatchBootType.EQUALS, "prepareStatement"), PreparedStatementMappingInterceptor.class);
  }

  public TransformationRule getConnectionCallableStmtMappingRule(String className)
  {
    return getMatchClassNameFilterRule(className, new StringMatchBoot(StringMatchBootType.EQUALS, "prepareCall"), PreparedStatementMappingInterceptor.class);
  }

  public TransformationRule getConnectionCommitRule(String className)
  {
    return getMatchClassNameFilterRule(className, new StringMatchBoot(StringMatchBootType.EQUALS, "commit"), ConnectionCommitInterceptor.class);
  }

  public TransformationRule getConnectionRollBackRule(String className)
  {
    return getMatchClassNameFilterRule(className, new StringMatchBoot(StringMatchBootType.EQUALS, "rollback"), ConnectionRollbackInterceptor.class);
  }

  public TransformationRule getStatementTransformationRule(String className)
  {
    return getMatchClassNameFilterRule(className, JDBCRulesCollections.getAllStatementMethods(), StatementInterceptor.class);
  }

  public TransformationRule getDBCamStatementTransformationRule(String className)
  {
    return getMatchClassNameFilterRule(className, JDBCRulesCollections.getAllStatementMethods(), DBCamIntegrationStatementInterceptor.class);
  }

  public TransformationRule getPreparedStatementFilterRule(String className)
  {
    return getMatchClassNameFilterRule(className, JDBCRulesCollections.getAllPreparedStatementMethods(), PreparedStatementInterceptor.class);
  }

  /**
   * Both prepared-statement set builders use this getter, so close handling is the same with or
   * without DBCam integration.
   */
  public TransformationRule getPreparedStatementCloseRule(String className)
  {
    return getMatchClassNameFilterRule(className, JDBCRulesCollections.getPreparedStatementCloseMethod(), PreparedStatementCloseInterceptor.class);
  }

  public TransformationRule getDBCamPreparedStatementFilterRule(String className)
  {
    return getMatchClassNameFilterRule(className, JDBCRulesCollections.getAllPreparedStatementMethods(), DBCamIntegrationPreparedStatementInterceptor.class);
  }

  /**
   * The only getter that uses the four-argument helper: the name array and the first-parameter
   * type string together decide which set methods match.
   */
  public TransformationRule getPreparedStatementBindInterceptorRule(String className)
  {
    return getMatchClassNameFilterRule(className, JDBCRulesCollections.getSetMethodsForPreparedStatement(), JDBCRulesCollections.getSetMethodFirstParameterType(), PreparedStatementBindInterceptor.class);
  }

  /**
   * setNull gets its own rule and PreparedStatementNullBindInterceptor instead of going through
   * the first-parameter filter.
   */
  public TransformationRule getPreparedStatementNullBindInterceptorRule(String className)
  {
    return getMatchClassNameFilterRule(className, JDBCRulesCollections.getSetNullMethodForPreparedStatement(), PreparedStatementNullBindInterceptor.class);
  }

  public TransformationRule getAddBatchInterceptorRule(String className)
  {
    return getMatchClassNameFilterRule(className, JDBCRulesCollections.getAddBatchMethods(), AddBatchInterceptor.class);
  }

  public TransformationRule getExecuteBatchInterceptorRule(String className)
  {
    return getMatchClassNameFilterRule(className, JDBCRulesCollections.getExecuteBatchMethod(), UpdateBatchInterceptor.class);
  }

  public TransformationRule getResultSetNextRule(String className)
  {
    return getMatchClassNameFilterRule(className, new StringMatchBoot(StringMatchBootType.EQUALS, "next"), JDBCResultSetInterceptor.class);
  }

  public TransformationRule getResultSetCloseRule(String className)
  {
    return getMatchClassNameFilterRule(className, new StringMatchBoot(StringMatchBootType.EQUALS, "close"), JDBCResultSetCloseInterceptor.class);
  }

  /**
   * Overload for a list of MethodInfo descriptions. Like the others, it wraps a new
   * MatchClassNameFilter and the interceptor class in a new TransformationRule, so every call
   * returns a fresh rule object.
   */
  private TransformationRule getMatchClassNameFilterRule(String statementClass, List<MethodInfo> methodInfos, Class<? extends AMethodInterceptor> interceptorClass)
  {
    MatchClassNameFilter preparedStatementFilter = new MatchClassNameFilter(statementClass, methodInfos);
    TransformationRule newRule = new TransformationRule((ClassMethodFilter) preparedStatementFilter, (Class) interceptorClass);
    return newRule;
  }

  private TransformationRule getMatchClassNameFilterRule(String statementClass, MethodInfo methodInfo, Class<? extends AMethodInterceptor> interceptorClass)
  {
    MatchClassNameFilter preparedStatementFilter = new MatchClassNameFilter(statementClass, methodInfo);
    TransformationRule newRule = new TransformationRule((ClassMethodFilter) preparedStatementFilter, (Class) interceptorClass);
    return newRule;
  }

  /**
   * Method-name array variant, chosen when the argument's static type is String[].
   */
  private TransformationRule getMatchClassNameFilterRule(String statementClass, String[] methodInfos, Class<? extends AMethodInterceptor> interceptorClass)
  {
    MatchClassNameFilter preparedStatementFilter = new MatchClassNameFilter(statementClass, methodInfos);
    TransformationRule newRule = new TransformationRule((ClassMethodFilter) preparedStatementFilter, (Class) interceptorClass);
    return newRule;
  }

  /**
   * Used by every getter that passes a single StringMatchBoot, such as the EQUALS matches on
   * connect, commit or next.
   */
  private TransformationRule getMatchClassNameFilterRule(String statementClass, StringMatchBoot stringMatchBoot, Class<? extends AMethodInterceptor> interceptorClass)
  {
    MatchClassNameFilter preparedStatementFilter = new MatchClassNameFilter(statementClass, stringMatchBoot);
    TransformationRule newRule = new TransformationRule((ClassMethodFilter) preparedStatementFilter, (Class) interceptorClass);
    return newRule;
  }

  /**
   * Builds the class filter without a method description, then sets its method filter to
   * MethodNameListWithFirstParameterFilter. That filter takes the names as a set plus the required
   * first parameter type, so a method must match on both.
   */
  private TransformationRule getMatchClassNameFilterRule(String statementClass, String[] methodInfos, String type, Class<? extends AMethodInterceptor> interceptorClass)
  {
    MatchClassNameFilter preparedStatementBindMethodFilter = new MatchClassNameFilter(statementClass);
    preparedStatementBindMethodFilter.setMethodFilter(new MethodNameListWithFirstParameterFilter(CollectionHelper.asSet(methodInfos), type));
    return new TransformationRule((ClassMethodFilter) preparedStatementBindMethodFilter, (Class) interceptorClass);
  }
}
