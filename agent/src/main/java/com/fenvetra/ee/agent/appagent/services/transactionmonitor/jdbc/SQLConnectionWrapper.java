/*
 * Adapts JDBC objects to the agent's ISQL wrapper interfaces. The connection wrapper hands out
 * statement and metadata wrappers, and a statement wrapper runs a query and returns a result-set
 * wrapper. Each wrapper forwards its calls to the wrapped java.sql object. Constructors take
 * Object and cast it, so an argument that is not the expected JDBC type fails with
 * ClassCastException when the wrapper is built.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Statement;

public class SQLConnectionWrapper implements ISQLConnectionWrapper {

    private final Connection connection;

    static class MetaDataWrapper implements ISQLMetaDataWrapper {

        private final DatabaseMetaData metaData;

        MetaDataWrapper(DatabaseMetaData metaData) {
            this.metaData = metaData;
        }

        public String getDatabaseProductVersion() throws Exception {
            return metaData.getDatabaseProductVersion();
        }

        public String getDatabaseProductName() throws Exception {
            return metaData.getDatabaseProductName();
        }

        public String getURL() throws Exception {
            return metaData.getURL();
        }
    }

    static class SQLStatementWrapper implements ISQLStatementWrapper {

        private final Statement statement;

        SQLStatementWrapper(Object statement) {
            this.statement = (Statement) statement;
        }

        public ISQLResultSetWrapper executeQuery(String query) throws Exception {
            return new SQLResultSetWrapper(statement.executeQuery(query));
        }

        public void close() throws Exception {
            statement.close();
        }

        public ISQLConnectionWrapper getConnection() throws Exception {
            // A new connection wrapper is created on every call, wrapping whatever connection the
            // driver reports for this statement.
            return new SQLConnectionWrapper(statement.getConnection());
        }
    }

    static class SQLResultSetWrapper implements ISQLResultSetWrapper {

        private final ResultSet resultSet;

        SQLResultSetWrapper(ResultSet resultSet) {
            this.resultSet = resultSet;
        }

        public void next() throws Exception {
            resultSet.next();
        }

        /**
         * The column index follows JDBC rules and starts at 1.
         */
        public String getString(int i) throws Exception {
            return resultSet.getString(i);
        }

        public void close() throws Exception {
            resultSet.close();
        }
    }

    SQLConnectionWrapper(Object connection) {
        this.connection = (Connection) connection;
    }

    public ISQLMetaDataWrapper getMetaData() throws Exception {
        return new MetaDataWrapper(connection.getMetaData());
    }

    /**
     * Static variant for callers that already hold a DatabaseMetaData as a plain Object and have
     * no connection wrapper.
     */
    public static ISQLMetaDataWrapper createMetaDataWrapper(Object metaData) throws Exception {
        return new MetaDataWrapper((DatabaseMetaData) metaData);
    }

    public ISQLStatementWrapper createStatement() throws Exception {
        return new SQLStatementWrapper(connection.createStatement());
    }


    /**
     * Returns the wrapped Connection field itself, not a copy.
     */
    public Object getNativeObject() {
        return connection;
    }
}
