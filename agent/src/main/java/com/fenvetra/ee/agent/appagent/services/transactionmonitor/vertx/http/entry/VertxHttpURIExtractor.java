/*
 * Finds the request URI for a Vert.x server response. It reads the response's "conn" field, then
 * reads the current request from that connection through a field name that it discovers once and
 * caches. It then asks VertxHttpReflectorUtils for the URI. If that yields null, it falls back to
 * the URI that VertxHttpURITrackingProducerInterceptor stored under the same connection in the
 * transaction monitor's across-thread correlation info, and removes that entry as it reads it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.URIExtractor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.VertxHttpReflectorUtils;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class VertxHttpURIExtractor implements  URIExtractor{

    /**
     * Tried in this order, and the first one that can be read is kept for all later calls.
     */
    private static final String[] CANDIDATE_FIELDS_NAME = {"responseInProgress", "currentRequest"};
    /**
     * Stays null until a candidate field is read without a ReflectionException, and is shared by
     * every call on this singleton.
     */
    private String foundFieldName = null;
    private final TransactionMonitor txMonitor;
    private final VertxHttpReflectorUtils vertxHttpReflectorUtils;

    @Inject
    public VertxHttpURIExtractor(VertxHttpReflectorUtils vertxHttpReflectorUtils, TransactionMonitoringService tms) {
        this.txMonitor = tms.getTransactionMonitorInstance();
        this.vertxHttpReflectorUtils = vertxHttpReflectorUtils;
    }

    @Override
    public String getUri(IADLogger logger, Object serverResponse)  {
        if (serverResponse == null) {
            logger.debug("requestContext is null");
            return null;
        }

        Object connection = ReflectionUtility.getField(logger,serverResponse, "conn");
        Object requestObject = null;
        if (connection != null) {
            requestObject = getHttpField(logger, connection);
        }

        // If the connection was null before any field had been found, this branch returns null
        // before the map fallback is tried.
        if(foundFieldName == null ) {
            logger.error("unable to get current http request field");
            return null;
        }

        String uri = vertxHttpReflectorUtils.getUri(logger, requestObject);
        if (uri == null && connection!=null) {
            //the way to get the request object from current thread didn't work
            // check the map
            Object uriFromMap = txMonitor.removeObjectAcrossThreadsCorrelationInfo(connection);
            if (uriFromMap!=null) {
                uri = uriFromMap.toString();
            }
        }

        return uri;
    }

    private Object getHttpField(IADLogger logger, Object connection)  {
        // Once a name is cached, only that field is read; otherwise the candidates are probed.
        return foundFieldName == null ? tryGetCurrentHttpRequest(logger, connection) : getCurrentHttpRequest(logger, connection, foundFieldName);
    }

    private Object tryGetCurrentHttpRequest(IADLogger logger, Object connection)  {

        // Example: if the connection class has no responseInProgress but does have currentRequest,
        // the first pass throws and logs, and the second pass caches "currentRequest" and returns
        // its value, even if that value is null.
        for (String candidateFieldName : CANDIDATE_FIELDS_NAME) {
            Object httpRequest = null;
            try {
                httpRequest = ReflectionUtility.getField(connection, candidateFieldName, true);
                foundFieldName= candidateFieldName;
            } catch (ReflectionException e){
                logger.debugParams("field {} not found [{}]", new Object[]{candidateFieldName, e});
            }

            // This method runs only while foundFieldName is null, so a non-null value here means
            // the current candidate was just read.
            if (foundFieldName!=null) {
                return httpRequest;
            }
        }

        // Neither field exists, so foundFieldName stays null and both names are probed again on
        // the next call.
        return null;
    }

    private Object getCurrentHttpRequest(IADLogger logger, Object connection, String fieldName)  {
        Object httpRequest = null;
        try {
            // A failure leaves the cached name in place and returns null, so the caller then
            // relies on the map fallback.
            httpRequest = ReflectionUtility.getField(connection, fieldName, true);
        } catch (ReflectionException e){
            logger.debugParams("field {} not found [{}]", new Object[]{fieldName, e});
        }

        return httpRequest;
    }

    protected String getFoundFieldName() {
        return foundFieldName;
    }
}
