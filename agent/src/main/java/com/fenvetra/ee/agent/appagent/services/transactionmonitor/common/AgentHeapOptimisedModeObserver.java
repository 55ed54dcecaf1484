/*
 * Adjusts the bound and policy of one map when told that optimised heap mode has switched on or
 * off. As an Observer it receives a Boolean from notifyObservers and acts only if the map is an
 * IBoundedCollection; other maps are left alone. In optimised mode the bound drops to 80% of the
 * normal limit under the chosen policy, and the map is cleared if it already holds more. Otherwise
 * the normal limit returns with WARN_IF_BOUND_EXCEEDED.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.collections.bounded.IBoundedCollection;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentMap;

public class AgentHeapOptimisedModeObserver implements Observer{

    private final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.AgentHeapOptimisedModeObserver");

    private ConcurrentMap concurrentHashMap;
    private final int normalLimit;
    private final BoundsPolicy policyToBeUsed;
    private final String description;

    public AgentHeapOptimisedModeObserver(ConcurrentMap concurrentHashMap, int normalLimit, String description) {
        // The optimised-mode policy defaults to SILENT_FAIL_BOUND_EXCEEDED.
        this(concurrentHashMap, normalLimit, BoundsPolicy.SILENT_FAIL_BOUND_EXCEEDED, description);
    }


    public AgentHeapOptimisedModeObserver(ConcurrentMap concurrentHashMap, int normalLimit, BoundsPolicy policyToBeUsed, String description) {
        this.concurrentHashMap = concurrentHashMap;
        this.normalLimit = normalLimit;
        this.policyToBeUsed = policyToBeUsed;
        this.description = description;
    }


    /**
     * This method is called whenever the observed object is changed. An
     * application calls an <tt>Observable</tt> object's
     * <code>notifyObservers</code> method to have all the object's
     * observers notified of the change.
     *
     * @param o   the observable object.
     * @param arg an argument passed to the <code>notifyObservers</code>
     */
    @Override
    public void update(Observable o, Object arg) {

        if (concurrentHashMap instanceof IBoundedCollection) {
            // arg must be a non-null Boolean; any other type fails at the cast, and null fails
            // when it is unboxed.
            updateMap((Boolean)arg, (IBoundedCollection)concurrentHashMap);
        }
    }

    private void updateMap(boolean optimisedHeapMode, IBoundedCollection boundedConcurrentMap) {
        if (optimisedHeapMode) {
            // Integer math multiplies first: normalLimit 1000 gives 8000/10 = 800, and 7 gives
            // 56/10 = 5.
            int newUpperLimit = 8 * normalLimit/10;
            boundedConcurrentMap.setNewPolicy(policyToBeUsed);
            boundedConcurrentMap.setNewUpperBound(newUpperLimit);
            // When the map still holds more than the new bound, for example 900 entries against
            // 800, the whole map is cleared rather than trimmed.
            if(newUpperLimit < concurrentHashMap.size()) {
                concurrentHashMap.clear();
                logger.info("cleared the map " + description +
                        " because it overshoot the upperlimit and resize didnot reduce it");
            }
        } else {
            boundedConcurrentMap.setNewPolicy(BoundsPolicy.WARN_IF_BOUND_EXCEEDED);
            boundedConcurrentMap.setNewUpperBound(normalLimit);
        }
        logger.info("Enforced policy " + boundedConcurrentMap.getBoundsEnforcer().getPolicy() +
                " and new upper limit " + boundedConcurrentMap.getBoundsEnforcer().getUpperLimit() +
                " on " + description);
    }
}
