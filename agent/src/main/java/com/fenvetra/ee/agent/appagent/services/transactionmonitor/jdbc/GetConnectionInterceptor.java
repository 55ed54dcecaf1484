/*
 * Treats the intercepted method's return value as a JDBC connection and records the call as an
 * exit call by overriding hooks of its base interceptor. The connection exists only once the call
 * returns, so host resolution is turned off at method begin and on at method end. Snapshot details
 * are fixed text, the same for every call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache.SqlCacheHolder;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.sql.Connection;
import java.sql.SQLException;

public class GetConnectionInterceptor extends AJDBCInterceptor
{
    private static final String NAME = "com.fenvetra.GetConnectionInterceptor";
    private static final String DESCRIPTION = "exit.jdbc.GetConnection";

    public static final String CALLGRAPH_NAME = "JDBC DataSource";
    public static final String DETAIL = "Get Pooled Connection From Datasource";
    public static final String DETAIL_TYPE = "Datasource.GetConnection";

    private static final NameValuePair[] PROPS = { new NameValuePair("Query Type", "Datasource.GetConnection") };

    /**
     * Derived from the enum constant's ordinal, so reordering that enum changes this id.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.JDBCGetConnectionInteceptor.ordinal();

    public GetConnectionInterceptor()
    {
        super();
    }

    protected GetConnectionInterceptor(SqlCacheHolder sqlCacheHolder, JDBCReflector jdbcReflector,
                                       IAgentSchedulerManager schedulerManager, JDBCHostResolver jdbcHostResolver,
                                       JDBCConfiguration jdbcConfiguration, AFTEPConstructorArgs aftepConstructorArgs)
    {
        super(sqlCacheHolder, jdbcReflector, schedulerManager, jdbcHostResolver, jdbcConfiguration, aftepConstructorArgs);
    }

    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall)
    {
        // No connection is known yet at method begin, since it is only available as the return
        // value.
        return false;
    }

    @Override
    protected boolean isHostResolverOnMethodEnd(CurrentExitCall currentExitCall)
    {
        return true;
    }

    protected void setupExitCall(Connection connection, JDBCCurrentExitCall exitCall)
    {
        exitCall.setInvokedConnection(connection);
        // Records the returned connection as the invoked one and marks it as not physical,
        // matching the pooled connection the detail text describes.
        exitCall.setPhysicalConnection(false);

    }

    @Override
    protected Connection getConnection(Object invokedObject, Object[] paramValues, Object returnValue) throws SQLException {
        // A null return value gives null; a non-null value that is not a Connection throws
        // ClassCastException.
        return (Connection)returnValue;
    }

    @Override
    protected void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, SnapshotExitCall exitCallDetail) {
        // Parameters, exception and return value are ignored, so every snapshot gets this detail
        // string and the shared PROPS array.
        exitCallDetail.setDetailString(DETAIL);
        exitCallDetail.setProperties(PROPS);
    }

    public int getInterceptorId() {
        return ID;
    }

    public String getName()
    {
        return NAME;

    }

    public String getDescription()
    {
        return DESCRIPTION;

    }

}
