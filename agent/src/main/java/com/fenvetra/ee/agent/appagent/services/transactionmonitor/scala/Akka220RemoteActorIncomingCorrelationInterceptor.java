/*
 * Handles the receiving side of Akka 2.2+ remote correlation: after the intercepted method
 * returns, it reads the method's first argument as a protobuf ByteString and decides what the
 * string carries. A string containing appId or notxdetect is treated as a correlation header. When
 * Akka metrics are enabled, a string that AkkaMetricPayload can parse is treated as metrics. In
 * both cases the last length-delimited field is removed from the invoked object's result before
 * the value is stashed through ScalaUtils, and any other string is left in place.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akka.AkkaConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akka.AkkaMetricPayload;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Correlates the parent transaction to the remote actor by deserializing the Protobuf entry to detect
 * correlation header sent by the other end of this call.
 *
 */
@Singleton
public class Akka220RemoteActorIncomingCorrelationInterceptor extends AFastTrackedMethodInterceptor {

    private static final int ID = FastInterceptorClassRegistry.Id.Akka220RemoteActorIncomingCorrelationInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.Akka220RemoteActorIncomingCorrelationInterceptor";
    private static final String DESCRIPTION = "scala.akka.actor.220.incoming.correlation";
    private final TransactionMonitor txMonitor;
    private final AkkaConfiguration akkaConfiguration;

    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.scala.Akka220RemoteActorIncomingCorrelationInterceptor");

    @Inject
    public Akka220RemoteActorIncomingCorrelationInterceptor(TransactionMonitoringService tms,
                                                            AkkaConfiguration akkaConfiguration) {
        txMonitor = tms.getTransactionMonitorInstance();
        this.akkaConfiguration = akkaConfiguration;
    }

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        return null;
    }

    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        // Only correlate on Akka 2.2+ threads that were marked by AkkaMarkerInterceptor.
        if (ScalaUtils.identifyAkkaVersion(invokedObject.getClass().getClassLoader()).ordinal() >=
                ScalaUtils.AKKA_VERSION.ATLEAST_22X.ordinal() && AkkaMarkerInterceptor.isMarked()) {
            logger.debug("remote incoming found a marked thread");
            readAndSetUpCorrelationHeader(invokedObject, paramValues[0]);
        }
    }

    /**
     * Returns false on every path, and onMethodEndTracked ignores the result; the effects are the
     * field removal and the ScalaUtils stash.
     */
    protected boolean readAndSetUpCorrelationHeader(Object invokedObject, Object byteStringObj) {
        boolean result = false;
        try {
            // toStringUtf8 decodes the field bytes; if the reflective call fails, it is caught
            // below and the object is left unchanged.
            String header = (String) ReflectionUtility.invokeMethod(byteStringObj, "toStringUtf8");
            AkkaMetricPayload payload = null;
            if (isACorrelationHeader(header)) {
                // The field is removed before stashing, so if removal throws a ReflectionException
                // the header is not stashed either.
                removeField(invokedObject);
                if (logger.isDebugEnabled()) {
                    logger.debug("Found a correlation header: " + header);
                }
                ScalaUtils.stashHeaderForIncomingCorrelation(header);
            } else if (akkaConfiguration.isAkkaMetricsEnabled() &&
                    (payload = AkkaMetricPayload.createAkkaMetricPayload(header, logger)) != null) {
                removeField(invokedObject);
                if (logger.isDebugEnabled()) {
                    logger.debug("Parsed the dispatch time : " + payload.getMessageDispatchTimeInMillis());
                }
                ScalaUtils.stashIncomingMetricsPostDeserialization(payload);
            } else if (logger.isDebugEnabled()) {
                logger.debug("found an unknown field that is not a header: " + header);
            }
        } catch (ReflectionException re) {
            // Logged only when isCached() is false; exceptions flagged as cached produce no log
            // line.
            if (!re.isCached()) {
                logger.error("Exception during remote actor correlation: " + re);
                logger.debug("Exception details: ", re);
            }
        }
        return result;
    }

    private boolean isACorrelationHeader(String header) {
        // A null string is never a header, and a string containing notxdetect anywhere qualifies,
        // with no check on position or format.
        return header != null && (header.contains("appId") || header.contains("notxdetect"));
    }

    /**
     * Assumes the invoked object has a result field whose lengthDelimited list is non-empty and
     * ends with the entry that carried the header.
     */
    private void removeField(Object invokedObject) throws ReflectionException {
        // drop the last length-delimited field, which carried the header
        Object fieldObj = ReflectionUtility.getField(invokedObject, "result");
        List lengthDelimitedList = (List) ReflectionUtility.getField(fieldObj, "lengthDelimited");
        lengthDelimitedList.remove(lengthDelimitedList.size() - 1);
    }

    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    /**
     * Needed so that onMethodEndTracked runs, since all the work happens after the intercepted
     * method returns.
     */
    @Override
    public boolean shouldCallOnMethodEnd() {
        return true;
    }
}
