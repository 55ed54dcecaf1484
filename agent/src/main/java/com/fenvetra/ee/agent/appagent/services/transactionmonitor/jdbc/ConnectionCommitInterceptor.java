/*
 * Intercepts a transaction commit on a JDBC connection and takes the connection from the invoked
 * object. Each snapshot exit call is tagged with the detail "DB Transaction Commit" and a "Query
 * Type" property of COMMIT. DB2RuleApplier binds this interceptor to methods named exactly
 * "commit" on the DB2 connection interfaces.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.sql.Connection;
import java.sql.SQLException;

public class ConnectionCommitInterceptor extends AJDBCInterceptor {

  private static final String NAME = "com.fenvetra.ConnectionCommitInterceptor";
  private static final String DESCRIPTION = "exit.jdbc.Commit";
  private static final String CALLGRAPH_NAME = "JDBC Connection";
  public static final String DETAIL = "DB Transaction Commit";
  public static final String DETAIL_TYPE = "COMMIT";
  /**
   * Built once when the class loads; the same array reference is passed to every snapshot.
   */
  private static final NameValuePair[] PROPS = {
      new NameValuePair("Query Type", DETAIL_TYPE)
  };
  private static final int ID = FastInterceptorClassRegistry.Id.JDBCConnectionCommitInteceptor.ordinal();

  @Override
  protected Connection getConnection(Object invokedObject, Object[] paramValues, Object returnValue) throws SQLException {
    // commit() is called on the connection, so the invoked object is the connection; a target that
    // is not a Connection throws ClassCastException.
    return (Connection) invokedObject;
  }

  @Override
  protected void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall, Object invokedObject, String className,
                                                  String methodName, Object[] paramValues, Throwable thrownException, Object returnValue,
                                                  SnapshotExitCall exitCallDetail) {
    exitCallDetail.setDetailString(DETAIL);
    exitCallDetail.setProperties(PROPS);
  }

  @Override
  public int getInterceptorId() {
    return ID;
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public String getDescription() {
    return DESCRIPTION;
  }

}
