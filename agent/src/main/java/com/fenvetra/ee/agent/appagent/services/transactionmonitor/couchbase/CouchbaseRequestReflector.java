/*
 * Reads Couchbase client objects by reflection so the agent can describe an exit call: the server
 * pool from the seed nodes, the bucket, the service context map and the statement. Each getter
 * catches ReflectionException, logs it only when the exception does not report itself as cached,
 * and returns a fallback ("", "DEFAULT" or an empty map) instead of throwing. The class keeps no
 * per-call state, so the one singleton serves every caller.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.couchbase;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class CouchbaseRequestReflector {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.couchbase.CouchbaseRequestReflector");
    /**
     * Matches interface names ending in ScopedRequest; getBucket asks only requests whose class
     * implements such an interface for their bucket.
     */
    private static final StringMatchBoot SCOPED_REQUEST_INTERFACE_MATCH = new StringMatchBoot(StringMatchBootType.ENDSWITH, "ScopedRequest");

    @Inject
    public CouchbaseRequestReflector() {
    }

    public String getVendor() {
        return "COUCHBASE";
    }

    /**
     * Builds one line per seed node as address:port, joined by newlines with no trailing newline.
     * For example, nodes a (port 8091) and b (port null) give "a:8091\nb:8091". Returns "" when
     * the seedNodes field is null or empty, or on any reflection failure.
     */
    public String getServerPool(Object invokedObject) {
        try {
            Collection seedNodes = (Collection) ReflectionUtility.getField(invokedObject, "seedNodes");
            if(null == seedNodes || seedNodes.isEmpty()) {
              return "";
            }

            Iterator nodeIterator = seedNodes.iterator();

            StringBuilder serverPoolSb = new StringBuilder();
            // The emptiness check above guarantees that the first next() succeeds. The separator
            // is appended only when another node follows, so the result never ends in a newline.
            while(true) {
              Object node = nodeIterator.next();
              Integer port = (Integer) ReflectionUtility.
                  invokeSimpleGetterRecursiveWithString(node, "clusterManagerPort().value");
              //If there is some change in couchbase and port is coming as null, using the default port instead of exiting with an exception
              serverPoolSb.append(ReflectionUtility.invokeMethod(node, "address"))
                  .append(":").append(port != null ? port : 8091);
              if(!nodeIterator.hasNext()) {
                break;
              }
              serverPoolSb.append("\n");
            }

            return serverPoolSb.toString();
        } catch (ReflectionException e) {
            if(!e.isCached()) {
                logger.error("Error in fetching seed nodes from couchbase invoked object", e);
            }
            return "";
        }
    }

    public String getBucket(Object request) {
        try {
            // A request that doesn't match returns "DEFAULT" without calling bucket() at all.
            if(!ReflectionUtility.implementsInterface(request.getClass(), SCOPED_REQUEST_INTERFACE_MATCH)) {
              return "DEFAULT";
            }

            return (String) ReflectionUtility.invokeMethod(request, "bucket");
        } catch (ReflectionException e) {
            if(!e.isCached()) {
                logger.error("Error in fetching bucket from couchbase request", e);
            }
            return "DEFAULT";
        }
    }

    public Map<String, Object> getRequestContext(Object request) {
        try {
            return (Map<String, Object>)ReflectionUtility.invokeMethod(request, "serviceContext");
        } catch (ReflectionException e) {
            if(!e.isCached()) {
                logger.error("Error in retrieving service context from couchbase request", e);
            }
            return Collections.<String, Object>emptyMap();
        }
    }

    public String getStatement(Object request) {
        try {
            return (String)ReflectionUtility.invokeMethod(request, "statement");
        } catch (ReflectionException e) {
            if(!e.isCached()) {
                logger.error("Error in retrieving statement from couchbase request", e);
            }
            return "";
        }
    }

}
