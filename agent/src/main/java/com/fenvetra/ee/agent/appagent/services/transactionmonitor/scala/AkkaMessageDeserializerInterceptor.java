/*
 * Runs after a remote Akka message has been deserialized and links the resulting object to
 * tracking data that ScalaUtils stashed earlier. The incoming correlation header is always
 * attached; the incoming metrics payload is attached only when AkkaConfiguration enables akka
 * metrics. The begin hook does nothing. The end hook drops null results and system messages, and
 * unwraps ActorSelectionMessage through its msg method. It then passes the final object to
 * ScalaUtils.trackObject and afterwards to trackAkkaMetrics, so one object keys both the header
 * and the metrics.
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
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * On method end this interceptor takes the deserialized message (the return value) and attaches the stashed incoming
 * correlation header to it, and, if akka metrics are enabled, the stashed incoming metrics as well.
 * System messages are ignored.
 */
@Singleton
public class AkkaMessageDeserializerInterceptor extends AFastTrackedMethodInterceptor {

    /**
         * The logical name of this interceptor
         */
        private static final String NAME = "com.fenvetra.AkkaMessageDeserializerInterceptor";

        /**
         * The description of this interceptor
         */
        private static final String DESCRIPTION = "scala.akka.remote.correlation.deserializer";

        /**
         * ID assigned to this interceptor
         */
       private static final int ID = FastInterceptorClassRegistry.Id.AkkaMessageDeserializerInterceptor.ordinal();

       /**
        * THe logger
        */
       private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm." + "scala.Akka220MessageDeserializerInterceptor");

        /**
         * Resolved once in the constructor and reused for every metrics hand-off.
         */
        private final TransactionMonitor txMonitor;
        private final AkkaConfiguration akkaConfiguration;

        @Inject
        public AkkaMessageDeserializerInterceptor(TransactionMonitoringService tms, AkkaConfiguration akkaConfiguration) {
                // Calls into the service while this singleton is being built, so the service must
                // already be able to return its monitor at that point.
                txMonitor = tms.getTransactionMonitorInstance();
                this.akkaConfiguration = akkaConfiguration;
        }

        @Override
        public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
                // all work is done on method end
                return null;
        }

        @Override
        public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {

            // Logged before any filtering, so skipped null results and system messages still show
            // up at debug level.
            if (logger.isDebugEnabled()) logger.debug("message deserialize, return value class is " + (returnValue == null ? "null" : returnValue.getClass().getName()));

            // With nothing deserialized, neither stash getter is called and nothing is tracked.
            if (returnValue == null) {
                return;
            }

            // if returned value is a system message then we will ignore it
            if (ScalaUtils.SYS_MSGS.contains(returnValue.getClass().getName())) {
                // The match is on the exact class name, so a subclass of a listed system message
                // type is not skipped.
                return;
            }

            // Read once before branching, so the same header goes either to the unwrapped inner
            // message or to the returned object.
            String header = ScalaUtils.getStashedIncomingCorrelationHeader();

            // ActorSelectionMessage is a wrapper message -- we need to extract the message object through its msg method
            if ("akka.actor.ActorSelectionMessage".equals(returnValue.getClass().getName())) {
                // Any Throwable from the reflective msg call or from tracking is logged here and
                // not rethrown from the end hook.
                try {
                    Object msgObject = ReflectionUtility.call(logger, returnValue, "msg");
                    // A null inner message gets neither header nor metrics.
                    if (msgObject != null) {
                        // The inner message, not the ActorSelectionMessage wrapper, becomes the
                        // tracking key.
                        ScalaUtils.trackObject(msgObject, header);
                        trackAkkaMetrics(msgObject);
                    }
                } catch (Throwable t) {
                    logger.error("Error occurred while attempting to extract message object", t);
                }
            } else {
                // Header first, then metrics, both keyed on the returned object itself.
                ScalaUtils.trackObject(returnValue, header);
                trackAkkaMetrics(returnValue);
            }
        }

    /**
     * When metrics are disabled the metrics stash is never read. When enabled but the stash yields
     * null, nothing is added.
     */
    private void trackAkkaMetrics(Object trackingKey){
        if (akkaConfiguration.isAkkaMetricsEnabled()) {
            AkkaMetricPayload metrics = ScalaUtils.getStashedIncomingMetricsPostDeserialization();
            if (metrics != null) {
                // The payload is switched to consume mode before the monitor registers it against
                // trackingKey.
                metrics.enableConsume();
                txMonitor.trackObjectAcrossThreadsCorrelationInfo(trackingKey, metrics);
            }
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

        /**
         * Must stay true, because all tracking happens in onMethodEndTracked.
         */
        @Override
        public boolean shouldCallOnMethodEnd() {
                return true;
        }

        @Override
        public boolean shouldPassParamsToOnMethodBegin() {
                return true;
        }

        /**
         * onMethodEndTracked reads returnValue to find the deserialized message, so the value has
         * to be passed in.
         */
        @Override
        public boolean shouldPassReturnValueToOnMethodEnd() {
                return true;
        }

}
