/*
 * Registers bytecode instrumentation rules that attach this package's JDBC interceptors to IBM DB2
 * driver interfaces. start() must run before applyRules(), because it creates the BCIRuleApplier
 * that applyRules() uses; init() does nothing. applyRules() opens a new rule set, adds rules for
 * the DB2 statement interface, the prepared and callable statement interfaces, the connection
 * interfaces and the result set interfaces, then closes the set. Every rule is marked with
 * setBCIFixerExclude before it is applied.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchInterfaceFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotServiceBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IExitPointRuleApplier;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DB2RuleApplier implements IExitPointRuleApplier {
  /**
   * Used by the BCIRuleApplier created in start() and by the error report when retransformation
   * fails.
   */
  private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jdbc.DB2RuleApplier");

  /**
   * Connections on which prepareStatement, prepareCall, commit and rollback are intercepted, four
   * rules per interface.
   */
  private static final String[] connectionInterfaces = {
      "com.ibm.db2.jcc.DB2Connection",
      "com.ibm.db2.jcc.SQLJConnection",
      "com.ibm.db2.jcc.SQLJContext"
  };

  // DB2 specific methods
  private static final String DB2_STATEMENT_INTERFACE_NAME = "com.ibm.db2.jcc.DB2Statement";
  /**
   * DB2-only methods: the optimistic locking query is matched by name on plain statements, and the
   * query batch on prepared and callable statements.
   */
  private static final String DB2_OPTIMISTIC_LOCKING_QUERY = "executeDB2OptimisticLockingQuery";
  private static final String DB2_EXECUTE_DB2_QUERY_BATCH = "executeDB2QueryBatch";


  /**
   * Prepared and callable interfaces get the same treatment: execute rules, the DB2 query batch
   * rule, batch rules and bind rules, seven rules each.
   */
  private static final String[] preparedStatementInterfaces = {
      "com.ibm.db2.jcc.DB2PreparedStatement",
      "com.ibm.db2.jcc.SQLJPreparedStatement",
  };

  private static final String[] callableStatementInterfaces = {
      "com.ibm.db2.jcc.DB2CallableStatement",
      "com.ibm.db2.jcc.SQLJCallableStatement"
  };

  /**
   * Each result set interface gets one rule for next and one for close.
   */
  private static final String[] resultSetInterfaces = {
      "com.ibm.db2.jcc.DB2ResultSet",
      "COM.ibm.db2.jdbc.app.DB2ResultSet",
      "com.ibm.db2.jcc.SQLJResultSet"
  };

  /**
   * Null until start() runs, so calling applyRules() before start() throws NullPointerException.
   */
  private BCIRuleApplier ruleApplier;

  /**
   * Takes no dependencies, which lets DB2RuleApplier_Factory build it with the no-arg constructor.
   */
  @Inject
  public DB2RuleApplier() {
  }

  /**
   * Left empty: the rules use fixed interface and method names, so no service configuration is
   * read.
   */
  @Override
  public void init(IServiceConfig serviceConfig, IConfigManager configManager) {

  }

  @Override
  public void start(IBCIEngineService bciEngine, ITransactionSnapshotServiceBase snapshotService) {
    // Each start builds a fresh BCIRuleApplier bound to the engine passed in, replacing any
    // earlier one.
    ruleApplier = new BCIRuleApplier(logger, bciEngine);
  }

  @Override
  public void applyRules() {

    try {
      // All rules added before finishApplyingNewSet form one set. If UnableToRetransformException
      // is raised, the remaining rules and finishApplyingNewSet are skipped.
      ruleApplier.startApplyingNewSet();

      // Worked count per call: 6 rules for DB2Statement, 7 for each of the 4 prepared and callable
      // interfaces (28), 4 for each of the 3 connection interfaces (12) and 2 for each of the 3
      // result set interfaces (6), 52 in total.
      addStatementInterceptorRules();

      for (String interfaceName : preparedStatementInterfaces) {
        addPreparedStatementInterceptorRules(interfaceName);
        // Adds one rule sending the parameter set methods listed by JDBCConstants to
        // PreparedStatementBindInterceptor.
        addStatementBindInterceptorRules(interfaceName);
      }
      for (String interfaceName : callableStatementInterfaces) {
        // Callable statements reuse the prepared statement rules and interceptors.
        addPreparedStatementInterceptorRules(interfaceName);
        addStatementBindInterceptorRules(interfaceName);
      }
      for (String interfaceName : connectionInterfaces) {
        addConnectionInterceptorRules(interfaceName);
      }
      for (String interfaceName : resultSetInterfaces) {
        addResultSetRules(interfaceName);
      }

      ruleApplier.finishApplyingNewSet();
    } catch (UnableToRetransformException e) {
      // The failure goes to sendError with this message, and applyRules returns normally instead
      // of rethrowing.
      e.sendError(logger, "Failed to apply DB2 rules");
    }
  }

  private void addStatementInterceptorRules(){
    // Plain statements receive the SQL as a method argument, so these rules go to
    // StatementInterceptor rather than PreparedStatementInterceptor.
    MatchInterfaceFilter implementsInterfaceFilter1 = new MatchInterfaceFilter(DB2_STATEMENT_INTERFACE_NAME,
        JDBCConstants.getExecuteMethodInfoForStatement("execute" ,"boolean"));
    MethodInfo executeQueryMethodInfo = new MethodInfo("executeQuery", "java.sql.ResultSet");
    // Gives executeQuery a java.lang.String parameter in its signature; the prepared statement
    // MethodInfo objects get no parameters added.
    executeQueryMethodInfo.addParam("java.lang.String");
    MatchInterfaceFilter implementsInterfaceFilter2 = new MatchInterfaceFilter(DB2_STATEMENT_INTERFACE_NAME, executeQueryMethodInfo);
    MatchInterfaceFilter implementsInterfaceFilter3 = new MatchInterfaceFilter(DB2_STATEMENT_INTERFACE_NAME,
        JDBCConstants.getExecuteMethodInfoForStatement("executeUpdate", "int"));
    // Matched by exact method name only, with no return type or parameters given for the
    // optimistic locking query.
    MatchInterfaceFilter dB2OptimisticLockingQuery = new MatchInterfaceFilter(DB2_STATEMENT_INTERFACE_NAME,
          new StringMatchBoot(StringMatchBootType.EQUALS, DB2_OPTIMISTIC_LOCKING_QUERY));


      TransformationRule ruleForExecute = new TransformationRule(implementsInterfaceFilter1, StatementInterceptor.class);
      TransformationRule ruleForExecuteQuery = new TransformationRule(implementsInterfaceFilter2, StatementInterceptor.class);
      TransformationRule ruleForExecuteUpdate = new TransformationRule(implementsInterfaceFilter3, StatementInterceptor.class);
      TransformationRule ruleForDB2OptimisticLockingQuery = new TransformationRule(dB2OptimisticLockingQuery, StatementInterceptor.class);

      ruleForExecute.setBCIFixerExclude();
      ruleForExecuteQuery.setBCIFixerExclude();
      ruleForExecuteUpdate.setBCIFixerExclude();
      ruleForDB2OptimisticLockingQuery.setBCIFixerExclude();

      ruleApplier.applyInterceptor(ruleForExecute);
      ruleApplier.applyInterceptor(ruleForExecuteQuery);
      ruleApplier.applyInterceptor(ruleForExecuteUpdate);
      ruleApplier.applyInterceptor(ruleForDB2OptimisticLockingQuery);

    // DB2Statement also gets the addBatch and executeBatch rules that prepared and callable
    // interfaces get.
    addBatchRules(DB2_STATEMENT_INTERFACE_NAME);

  }

  private void addResultSetRules(String interfaceName) {
    MatchInterfaceFilter nextFilter = new MatchInterfaceFilter(interfaceName,
        new StringMatchBoot(StringMatchBootType.EQUALS, "next"));
    MatchInterfaceFilter closeFilter = new MatchInterfaceFilter(interfaceName,
        new StringMatchBoot(StringMatchBootType.EQUALS, "close"));

    // Row iteration and closing are split between two interceptor classes.
    TransformationRule ruleForNext = new TransformationRule(nextFilter, JDBCResultSetInterceptor.class);
    ruleForNext.setBCIFixerExclude();
    TransformationRule ruleForClose = new TransformationRule(closeFilter, JDBCResultSetCloseInterceptor.class);
    ruleForClose.setBCIFixerExclude();

    ruleApplier.applyInterceptor(ruleForNext);
    ruleApplier.applyInterceptor(ruleForClose);
  }

  private void addStatementBindInterceptorRules(String interfaceClassName) {
    // One filter covers the whole group of setter methods returned by
    // JDBCConstants.getSetMethodsForPreparedStatement.
    MatchInterfaceFilter preparedStatementSetMethodFilter = new MatchInterfaceFilter(interfaceClassName,
        JDBCConstants.getSetMethodsForPreparedStatement());

    TransformationRule preparedStatementSetMethodRule = new TransformationRule(preparedStatementSetMethodFilter,
        PreparedStatementBindInterceptor.class);
    preparedStatementSetMethodRule.setBCIFixerExclude();
    ruleApplier.applyInterceptor(preparedStatementSetMethodRule);
  }

  private void addPreparedStatementInterceptorRules(String interfaceClassName) {
    // These filters give only the method name and return type; no parameters are added to these
    // MethodInfo objects.
    MatchInterfaceFilter implementsInterfaceFilter1 = new MatchInterfaceFilter(interfaceClassName, new MethodInfo("execute", "boolean"));
    MatchInterfaceFilter implementsInterfaceFilter2 = new MatchInterfaceFilter(interfaceClassName, new MethodInfo("executeQuery", "java.sql.ResultSet"));
    MatchInterfaceFilter implementsInterfaceFilter3 = new MatchInterfaceFilter(interfaceClassName, new MethodInfo("executeUpdate", "int"));
    // executeDB2QueryBatch returns void and goes to UpdateBatchInterceptor, the same interceptor
    // as executeBatch, not to PreparedStatementInterceptor.
    MatchInterfaceFilter executeDB2QueryBatchFilter = new MatchInterfaceFilter(interfaceClassName, new MethodInfo(DB2_EXECUTE_DB2_QUERY_BATCH, "void"));


    TransformationRule ruleForExecute = new TransformationRule(implementsInterfaceFilter1, PreparedStatementInterceptor.class);
    TransformationRule ruleForExecuteQuery = new TransformationRule(implementsInterfaceFilter2, PreparedStatementInterceptor.class);
    TransformationRule ruleForExecuteUpdate = new TransformationRule(implementsInterfaceFilter3, PreparedStatementInterceptor.class);
    TransformationRule ruleForExecuteDB2QueryBatch = new TransformationRule(executeDB2QueryBatchFilter, UpdateBatchInterceptor.class);

    ruleForExecute.setBCIFixerExclude();
    ruleForExecuteQuery.setBCIFixerExclude();
    ruleForExecuteUpdate.setBCIFixerExclude();
    ruleForExecuteDB2QueryBatch.setBCIFixerExclude();

    ruleApplier.applyInterceptor(ruleForExecute);
    ruleApplier.applyInterceptor(ruleForExecuteQuery);
    ruleApplier.applyInterceptor(ruleForExecuteUpdate);
    ruleApplier.applyInterceptor(ruleForExecuteDB2QueryBatch);

    // The shared batch rules target the same interface name as the execute rules above.
    addBatchRules(interfaceClassName);
  }

  private void addBatchRules(String className) {
    // addBatch calls go to AddBatchInterceptor and executeBatch calls to UpdateBatchInterceptor;
    // the method signatures come from JDBCConstants.
    MatchInterfaceFilter filter = new MatchInterfaceFilter(className, JDBCConstants.getAddBatchMethods());
    TransformationRule rule = new TransformationRule(filter, AddBatchInterceptor.class);
    rule.setBCIFixerExclude();
    ruleApplier.applyInterceptor(rule);

    MatchInterfaceFilter filter1 = new MatchInterfaceFilter(className, JDBCConstants.getExecuteBatchMethod());
    TransformationRule rule1 = new TransformationRule(filter1, UpdateBatchInterceptor.class);
    rule1.setBCIFixerExclude();
    ruleApplier.applyInterceptor(rule1);
  }

  private void addConnectionInterceptorRules(String interfaceName) {
    // prepared statement intercept
    MatchInterfaceFilter preparedStatementMappingFilter = new MatchInterfaceFilter(interfaceName, new StringMatchBoot(StringMatchBootType.EQUALS, "prepareStatement"));
    // prepareStatement and prepareCall both use PreparedStatementMappingInterceptor, so callable
    // statements are mapped the same way as prepared ones.
    TransformationRule ruleForPreparedStmt = new TransformationRule(preparedStatementMappingFilter, PreparedStatementMappingInterceptor.class);
    ruleForPreparedStmt.setBCIFixerExclude();
    ruleApplier.applyInterceptor(ruleForPreparedStmt);

    // callable statement intercept
    MatchInterfaceFilter callableStatementMappingFilter = new MatchInterfaceFilter(interfaceName, new StringMatchBoot(StringMatchBootType.EQUALS, "prepareCall"));
    TransformationRule ruleForCallableStmt = new TransformationRule(callableStatementMappingFilter, PreparedStatementMappingInterceptor.class);
    ruleForCallableStmt.setBCIFixerExclude();
    ruleApplier.applyInterceptor(ruleForCallableStmt);

    // Txn commits
    MatchInterfaceFilter connCommitFilter = new MatchInterfaceFilter(interfaceName, new StringMatchBoot(StringMatchBootType.EQUALS, "commit"));
    // Commit and rollback are matched by name on the same connection interface and go to
    // interceptors in this package that read the connection from the invoked object.
    TransformationRule commitRule = new TransformationRule(connCommitFilter, ConnectionCommitInterceptor.class);
    commitRule.setBCIFixerExclude();
    ruleApplier.applyInterceptor(commitRule);

    // Txn rollbacks
    MatchInterfaceFilter connRollbackFilter = new MatchInterfaceFilter(interfaceName, new StringMatchBoot(StringMatchBootType.EQUALS, "rollback"));
    TransformationRule rollbackRule = new TransformationRule(connRollbackFilter, ConnectionRollbackInterceptor.class);
    rollbackRule.setBCIFixerExclude();
    ruleApplier.applyInterceptor(rollbackRule);
  }

}
