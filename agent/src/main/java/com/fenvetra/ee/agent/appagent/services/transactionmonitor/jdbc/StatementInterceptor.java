/*
 * Records the snapshot details of a plain JDBC statement call whose SQL text is the first
 * argument. The SQL is trimmed and given a cheap query-type guess. A session id comes from the
 * grabber registered for the statement object, and the DB2 subsystem id from the inherited
 * getDB2SSID. These are packed into a property array sized to hold only the values actually found.
 * The registry is supplied once through the injected constructor, and the sqlCacheHolder used here
 * is inherited.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.sessiongrabber.DBSessionGrabberRegistry;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StatementInterceptor extends AJDBCStatementInterceptor
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jdbc.StatementInterceptor");
    private static final String NAME = "com.fenvetra.StatementInterceptor";
    private static final String DESCRIPTION = "exit.jdbc.Statement";
    /**
     * One shared pair is placed into every property array built below rather than a new one per
     * call.
     */
    private static final NameValuePair stmt_type = new NameValuePair("Statement Type", "String");
    /**
     * Taken from the enum's ordinal, so reordering the registry's Id constants changes this value.
     */
    public static final int ID = FastInterceptorClassRegistry.Id.JDBCStatementInterceptor.ordinal();

    public final DBSessionGrabberRegistry dbSessionGrabberRegistry;

    @Inject
    public StatementInterceptor(DBSessionGrabberRegistry dbSessionGrabberRegistry){
        this.dbSessionGrabberRegistry =  dbSessionGrabberRegistry;
    }

    /**
     * Expects params[0] to be a non-null String; anything else throws. The bind-variable slot is
     * always null here.
     */
    protected RawSQLData getQueryForMethod(Object invokedObject, Object[] params, int timeTaken) {
        return new RawSQLData(((String)params[0]).trim(), null, timeTaken);
    }


    @Override
    protected void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, SnapshotExitCall exitCall) {
        String rawSql =((String) paramValues[0]).trim();
        String queryType = SQLNormalizer.cheapSQLTypeFind(rawSql);
        exitCall.setDetailString(rawSql);
        // A result of zero or below is treated as "no session" by the checks that follow.
        long dbSessionId = dbSessionGrabberRegistry.getGrabber(invokedObject).grab(invokedObject);
        String db2SSID = getDB2SSID(invokedObject, paramValues, returnValue, sqlCacheHolder);
        // Two fixed slots plus one for each optional value. Session 42 with no SSID gives length 3
        // and Session Id at index 2; with both, length 4 and db2-ssid at index 3.
        int length = 2;
        if ( db2SSID != null ) {
            length ++;
        }
        if(dbSessionId > 0) {
            length++;
        }
        NameValuePair[] props = new NameValuePair[length];
        props[0] = new NameValuePair("Query Type", queryType);
        props[1] = stmt_type;
        if(dbSessionId > 0){
            props[2] = new NameValuePair("Session Id",dbSessionId);
        }
        if(db2SSID != null)
            props[dbSessionId > 0 ? 3 : 2] = new NameValuePair("db2-ssid", db2SSID);
        exitCall.setProperties(props);
        // The query is normalized only for this trace line, so the cost is paid only when tracing
        // is on.
        if(logger.isTraceEnabled()){
            SQLNormalizer.NormalizedQuery normalizedQuery = SQLNormalizer.getNormalizedQuery(new RawSQLData(rawSql,null,exitCall.getTimeTakenInMillis()));
            logger.trace("For "+className+"."+methodName+"reporting detail for snapshot normalized query ["+normalizedQuery.getNormalizedQuery() +"] Query type ["+queryType+"] DB Session Id ["+ dbSessionId+"]");
        }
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
