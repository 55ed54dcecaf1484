/*
 * Describes JDBC calls by method name and signature: PreparedStatement setter names, batch,
 * execute and close methods, and getConnection overloads, returned as name arrays or MethodInfo
 * descriptors. Every getter builds a new array or list on each call, so a caller may change its
 * copy without affecting other callers. The class is abstract and also inherits string constants
 * from JDBCStringConstants.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;

import java.util.ArrayList;
import java.util.List;

public abstract class JDBCConstants extends JDBCStringConstants {
    /**
     * setNull is returned by itself, apart from the value setters listed below.
     */
    public static final String[] getSetNullMethodForPreparedStatement(){
        return new String[]{
                        "setNull"
               };
    }

    /**
     * Each name matches a JDBC PreparedStatement setter whose first argument is the 1-based int
     * parameter index, the type given by getSetMethodFirstParameterType.
     */
    public static String[] getSetMethodsForPreparedStatement(){
        return new String[]{
                        "setBigDecimal",
                        "setBoolean",
                        "setByte",
                        "setDate",
                        "setDouble",
                        "setFloat",
                        "setInt",
                        "setLong",
                        "setObject",
                        "setShort",
                        "setString",
                        "setTime",
                        "setTimestamp",
                        "setURL"
               };
    }

    public static String getSetMethodFirstParameterType(){
        return "int";
    }

    protected static List<MethodInfo> getAddBatchMethods() {
        List<MethodInfo> addBatchMethods = new ArrayList<MethodInfo>();
        // Note : PreparedStatement overloads addBatch to have no parameters while Statement overloads addBatch to
        //      take a String.
        addBatchMethods.add(new MethodInfo("addBatch", new String[]{}));
        // The order is fixed: the no-argument form comes first, then the String form.
        addBatchMethods.add(new MethodInfo("addBatch", new String[]{"java.lang.String"}));
        return addBatchMethods;
    }

    protected static MethodInfo getExecuteBatchMethod() {
        return new MethodInfo("executeBatch", new String[]{});
    }
    protected static MethodInfo getCloseMethod() {
       return new MethodInfo("close", new String[]{});
    }

    /**
     * Builds four overloads for one name and return type: (String), (String, int), (String, int[])
     * and (String, String[]). With "execute" and "boolean" these match the four Statement.execute
     * overloads, and with "executeUpdate" and "int" the four executeUpdate overloads.
     */
    protected static List<MethodInfo> getExecuteMethodInfoForStatement(String executeMethodName, String returnType) {
        List<MethodInfo> methodInfoList = new ArrayList<MethodInfo>();

        MethodInfo executeMethodOne =  new MethodInfo(executeMethodName, returnType);
        executeMethodOne.addParam("java.lang.String");
        methodInfoList.add(executeMethodOne);

        MethodInfo executeMethodTwo = new MethodInfo(executeMethodName, returnType);
        executeMethodTwo.addParam("java.lang.String");
        executeMethodTwo.addParam("int");
        methodInfoList.add(executeMethodTwo);

        MethodInfo executeMethodThree = new MethodInfo(executeMethodName, returnType);
        executeMethodThree.addParam("java.lang.String");
        executeMethodThree.addParam("int[]");
        methodInfoList.add(executeMethodThree);

        MethodInfo executeMethodFour = new MethodInfo(executeMethodName, returnType);
        executeMethodFour.addParam("java.lang.String");
        executeMethodFour.addParam("java.lang.String[]");
        methodInfoList.add(executeMethodFour);

        return methodInfoList;
    }

    /**
     * Covers the no-argument form and the (String, String) form, the same shapes as the two
     * javax.sql.DataSource getConnection signatures.
     */
    protected static List<MethodInfo> getConnectionMethods() {
        List<MethodInfo> getConnectionMethods = new ArrayList<MethodInfo>();

        MethodInfo getConnectionOne = new MethodInfo("getConnection", new String[]{});
        getConnectionMethods.add(getConnectionOne);

        MethodInfo getConnectionTwo = new MethodInfo("getConnection", new String[]{"java.lang.String", "java.lang.String"});
        getConnectionMethods.add(getConnectionTwo);

        return getConnectionMethods;
    }


    /**
     * Yields nine descriptors: executeQuery(String), then four execute and four executeUpdate
     * overloads; only the single-String form of executeQuery is included.
     */
    public static List<MethodInfo> getAllStatementMethods() {
        List<MethodInfo> allStatementMethods = new ArrayList<MethodInfo>();

        MethodInfo executeQueryMethodInfo = new MethodInfo("executeQuery", "java.sql.ResultSet");
        executeQueryMethodInfo.addParam("java.lang.String");
        allStatementMethods.add(executeQueryMethodInfo);

        allStatementMethods.addAll(getExecuteMethodInfoForStatement("execute", "boolean"));

        allStatementMethods.addAll(getExecuteMethodInfoForStatement("executeUpdate", "int"));

        return allStatementMethods;
    }

    /**
     * Unlike the Statement list, no addParam call is made, so each descriptor carries only a name
     * and a return type, since a prepared statement runs SQL it already holds.
     */
    public static List<MethodInfo> getAllPreparedStatementMethods() {

        List<MethodInfo> allPreparedStatementMethods = new ArrayList<MethodInfo>();

        allPreparedStatementMethods.add(new MethodInfo("execute", "boolean"));
        allPreparedStatementMethods.add(new MethodInfo("executeUpdate", "int"));
        allPreparedStatementMethods.add(new MethodInfo("executeQuery", "java.sql.ResultSet"));

        return allPreparedStatementMethods;
    }

    /**
     * This has the same signature as getCloseMethod but is public and returns its own new
     * instance.
     */
    public static MethodInfo getPreparedStatementCloseMethod() {
        return new MethodInfo("close", new String[]{});
    }
}
