/*
 * Intercepts a transaction rollback on a JDBC connection, which is taken from the invoked object.
 * Each snapshot exit call gets DETAIL as its detail string and DETAIL_TYPE under the "Query Type"
 * property. DB2RuleApplier attaches it to methods named "rollback" on the DB2 connection
 * interfaces.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.sql.Connection;
import java.sql.SQLException;

public class ConnectionRollbackInterceptor extends AJDBCInterceptor {

  private static final String NAME = "com.fenvetra.ConnectionRollbackInterceptor";
  private static final String DESCRIPTION = "exit.jdbc.Rollback";

  public static final String DETAIL = "ROLLBACK";
  public static final String DETAIL_TYPE = "DB Transaction Rollback";
  private static final NameValuePair[] PROPS = {
      new NameValuePair("Query Type", DETAIL_TYPE)
  };
  /**
   * Ordinal of the registry Id constant, so it shifts if constants are added before it or
   * reordered.
   */
  private static final int ID = FastInterceptorClassRegistry.Id.JDBCConnectionRollbackInteceptor.ordinal();

  @Override
  protected Connection getConnection(Object invokedObject, Object[] paramValues, Object returnValue) throws SQLException {
    return (Connection) invokedObject;
  }

  @Override
  protected void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall, Object invokedObject, String className, String methodName,
      Object[] paramValues, Throwable thrownException, Object returnValue, SnapshotExitCall exitCallDetail) {

    // Fixed values only: nothing from the call's parameters, result or exception reaches the
    // snapshot.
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
