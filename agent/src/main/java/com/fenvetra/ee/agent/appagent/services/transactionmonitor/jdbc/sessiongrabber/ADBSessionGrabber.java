/*
 * Base for per-driver readers of a database session id. The public grab(Object) takes a JDBC
 * Statement and resolves its Connection. It then answers from a per-connection cache, or calls the
 * subclass's grab(Connection) and caches the result. -1 means unknown, and every failure ends in
 * -1 or the uncached value. getName() is called while the logger field initialises, before
 * subclass constructors run, so overrides must return a constant and not read subclass fields.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.sessiongrabber;

import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentReferenceHashMapBuilder;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.collections.bounded.BoundsExceededException;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;

import java.sql.Connection;
import java.sql.Statement;
import java.util.concurrent.ConcurrentMap;

public abstract class ADBSessionGrabber {
    protected final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jdbc." + getName());

    /**
     * The bounded map throws on insertion past its limit rather than evicting entries. That
     * failure is handled in grab(Object) below.
     */
    private final ConcurrentMap<Connection, Long> sessionIdCache = new BoundedConcurrentReferenceHashMapBuilder()
            .withPolicy(BoundsPolicy.EXCEPTION_IF_BOUND_EXCEEDED)
            .withServiceName("TransactionMonitoringService")
            .withPropertyName("SessionGrabber-connectionVsSessionId-limit")
            .build();

    protected abstract long grab(Connection connection);

    public final long grab(Object invokedObject) {
        long ret = -1;
        try {
            // A non-Statement argument, or a failing getConnection(), throws here. The exception
            // is caught below, logged, and -1 is returned.
            Connection connection = ((Statement) invokedObject).getConnection();
            if (sessionIdCache.containsKey(connection)) {
                ret = sessionIdCache.get(connection);
            } else {
                ret = grab(connection);
                //caution: no updateIfPresent in ConcurrentHashMap, use putIfAbsent instead.
                sessionIdCache.putIfAbsent(connection, ret);
            }
        } catch (Exception e) {
            // Bound-exceeded failures arrive as the cause of the thrown exception and are not
            // logged. Every other exception is logged as an error.
            if (!(e.getCause() instanceof BoundsExceededException)) {
                logger.error("An exception occurred when getting database session id.", e);
            }
        }
        return ret;
    }

    protected abstract String getName();

    /**
     * Converts a reflectively obtained session id (Integer or Long) to a long; -1 if absent or of another type.
     */
    protected final long getLong(Object sessionId) {
        long ret = -1;
        if (sessionId != null) {
            if (sessionId instanceof Integer) {
                // An Integer is widened to long, so 42 becomes 42L. A Long is unboxed as is.
                Integer id = (Integer) sessionId;
                ret = id;
            } else if (sessionId instanceof Long) {
                ret = (Long) sessionId;
            } else if (logger.isDebugEnabled()) {
                logger.debug("Unexpected type of session ID: " + sessionId.getClass().getName());
            }
        }
        return ret;
    }
}
