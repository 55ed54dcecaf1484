package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.IBTDataLifecycleListener;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class InterceptorHealthMediator implements IBTDataLifecycleListener {

    /** The following specifies a time constant for the life cycle of the mediator. I't used only in the context
     * of the scheduler setup. */
    private static final int PERIOD_DURATION = 60;

    /** System property name used to specify the pardon threshold duration in minutes, which defaults to
     * {@link #PARDON_THRESHOLD_DEFAULT}: {@value #PARDON_THRESHOLD_PROPERTY} */
    static final String PARDON_THRESHOLD_PROPERTY = "appdynamics.unhealthy.location.reset.period";

    /** The default threshold in minutes for pardoning violations,
     * unless overwritten using {@link #PARDON_THRESHOLD_PROPERTY} */
    static final int PARDON_THRESHOLD_DEFAULT = 60;

    /** The minimum number of complaints that are required to trigger action on a faulty, complained-about location. */
    static final int THRESHOLD = 5;

    /** Logger */
    private final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.errorsafety.InterceptorHealthMediator");

    /** This is used to determine the class name and method name for an interception point. */
    private final IBCIEngineService bciEngine;

    /** Complaint records keyed by transformation id. */
    private final Map<Integer, LocationRecord> locationMap = new ConcurrentHashMap<>();

    /** Pardon complaints after this many minutes since the most recent one. */
    private final int pardonThreshold;

    /**
     * Counts minutes since the scheduler started; complaints are timed in these ticks, not
     * wall-clock time.
     */
    private volatile int drumbeat;

    @Inject
    public InterceptorHealthMediator(IBCIEngineService bciEngine, IAgentSchedulerManager schedulerManager) {
        this.bciEngine = bciEngine;
        String stringValue = System.getProperty(PARDON_THRESHOLD_PROPERTY);
        int intValue = StringOperations.safeParseInteger(stringValue, PARDON_THRESHOLD_DEFAULT);
        // Zero or negative values would pardon every complaint at once, so they fall back to the
        // default.
        if (intValue < 1) {
            logger.warn("Invalid value " + intValue + " specified, using " + PARDON_THRESHOLD_DEFAULT);
            intValue = PARDON_THRESHOLD_DEFAULT;
        }
        pardonThreshold = intValue;

        // Set up the scheduling mechanism. The pardonThreshold means that this is used for pardoning
        // instrumentation locations that have not been the source of any recent complaints.
        schedulerManager.getAgentGlobalScheduler().scheduleWithFixedDelay(new IAgentRunnable() {
            @Override
            public void run() {
                nextDrumbeat();
            }
        }, 4 * PERIOD_DURATION, PERIOD_DURATION, AgentTimeUnit.SECONDS);
    }

    protected void nextDrumbeat() {
        ++drumbeat;
    }

    /** Records a complaint about a faulty interceptor at some location. If that location is verified as
     * malfunctioning, disabling it, or at least trying to do so, is attempted. */
    public void recordUnhealthyInterceptor(int transformationId) {
        LocationRecord record = locate(transformationId);
        // Only the complaint that crosses the threshold returns true, so disableLocation runs at
        // most once per record.
        if (record.acceptComplaint(transformationId)) {
            disableLocation(transformationId);
        }
    }

    private LocationRecord locate(int id) {
        // The get then put is not atomic; two threads may each create a record and one record's
        // complaints can be lost.
        Integer key = id; // beware of autoboxing
        LocationRecord result = locationMap.get(key);
        if (result == null) {
            result = new LocationRecord();
            locationMap.put(key, result);
        }
        return result;
    }

    protected Neutralizer getNeutralizer() {
        return InterceptorStatusMediator.getNeutralizer();
    }

    private void disableLocation(int transformationId) {
        String methodDetail = fullMethodName(transformationId);
        Neutralizer neutralizer = getNeutralizer();
        if (neutralizer != null) {
            logger.warn("Disabling instrumentation at " + methodDetail);
            // Assumes the rule engine still knows this id; a null info would throw here.
            TransformationInfo transInfo = bciEngine.geTransformationRuleEngine().getTransformationInfo(transformationId);
            String className = className(transInfo);
            String methodName = transInfo.getMethodInfo().getName();
            neutralizer.blacklistInstrumentationPoint(className, methodName, transformationId);
        } else {
            logger.error("Unable to disable instrumentation at " + methodDetail);
        }
    }

    private String fullMethodName(int transformationId) {
        TransformationInfo transInfo = bciEngine.geTransformationRuleEngine().getTransformationInfo(transformationId);
        StringBuilder buffer = new StringBuilder();
        buffer.append(transInfo.getClassName());
        buffer.append(".");
        buffer.append(transInfo.getMethodInfo().getName());
        buffer.append(transInfo.getMethodInfo().getDesc());
        return buffer.toString();
    }

    private String className(TransformationInfo transInfo) {
        // Internal slash-separated names become dotted, e.g. a/b/C becomes a.b.C.
        return transInfo.getClassName().replace('/', '.');
    }

    private class LocationRecord {
        private int lastUpdate;
        private int numberOfComplaints;
        private boolean approvedForDisablement;

        /**
         * The approvedForDisablement check is outside the lock; a racing complaint may still enter
         * approveComplaint.
         */
        boolean acceptComplaint(int id) {
            if (approvedForDisablement) {
                // This location has already been approved for disablement.
                if (logger.isDebugEnabled()) {
                    logger.debug("Still receiving complaints about already disabled location at " + InterceptorHealthMediator.this.fullMethodName(id));
                }
                return false;
            }
            return approveComplaint();
        }

        private synchronized boolean approveComplaint() {
            // If the pardon period has passed since the last complaint, counting restarts at 1.
            if (InterceptorHealthMediator.this.drumbeat - lastUpdate >= InterceptorHealthMediator.this.pardonThreshold) {
                numberOfComplaints = 1;
                logger.info("Resetting violation count");
            } else if (lastUpdate != InterceptorHealthMediator.this.drumbeat) {
                if (++numberOfComplaints >= InterceptorHealthMediator.THRESHOLD) {
                    // This just might be a serious problem and it's time to handle it.
                    approvedForDisablement = true;
                    return true;
                }
            }
            lastUpdate = InterceptorHealthMediator.this.drumbeat;
            return false;
        }
    }

    @Override
    public void onTransactionMonitorHotDisable() {
        logger.trace("onTransactionMonitorHotDisable");
        //Forget about all locations... In case the BTM is re-enabled, we start afresh.
        locationMap.clear();
    }

    @Override
    public void onTransactionMonitorHotEnable() {
        //Do nothing
        logger.trace("onTransactionMonitorHotEnable");
    }
}
