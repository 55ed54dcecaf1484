/*
 * Intercepts the close of a physical JDBC connection and records it as an exit call. The
 * connection is the object that close is invoked on. Every snapshot of the call gets the same
 * fixed detail string and one "Query Type" property set to CONNECTION CLOSE. The interceptor is
 * identified by the ordinal of its FastInterceptorClassRegistry.Id constant.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.sql.Connection;
import java.sql.SQLException;

public class ConnectionCloseInterceptor extends AJDBCInterceptor {

  private static final String NAME = "com.fenvetra.ConnectionCloseInterceptor";
  private static final String DESCRIPTION = "exit.jdbc.ConnectionClose";
  public static final String DETAIL = "Close Physical Connection";
  public static final String DETAIL_TYPE = "CONNECTION CLOSE";
  private static final NameValuePair[] PROPS = {
      new NameValuePair("Query Type", DETAIL_TYPE)
  };
  /**
   * Comes from the enum constant's position, so reordering the Id constants changes this value.
   */
  private static final int ID = FastInterceptorClassRegistry.Id.JDBCConnectionCloseInteceptor.ordinal();

  @Override
  protected Connection getConnection(Object invokedObject, Object[] paramValues, Object returnValue) throws SQLException {
    // close() is called on the connection itself, so the parameters and return value are not
    // needed.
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
