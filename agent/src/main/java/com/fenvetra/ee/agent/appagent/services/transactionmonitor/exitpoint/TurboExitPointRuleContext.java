/*
 * Holds a per-rule cache for turbo exit points: one exit call and one snapshot exit call. Each is
 * kept in an atomic reference and is set at most once until the cache is cleared. The interceptor
 * reads both on every call and fills them on the first. clearCache empties both, so the next set
 * stores again. Construction also loads the two cached classes and logs, rather than throws, if
 * that fails.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AClassTransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ITransformationRuleListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.util.concurrent.atomic.AtomicReference;

public class TurboExitPointRuleContext extends ExitPointRuleContext implements ITransformationRuleListener{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.TurboExitPointRuleContext");

    private final AtomicReference<CurrentExitCall> exitCallAtomicReference = new AtomicReference<CurrentExitCall>(null);
    private final AtomicReference<SnapshotExitCall> snapshotExitCallAtomicReference = new AtomicReference<SnapshotExitCall>(null);
    private final TurboExitPropertyListener turboExitPropertyListener;


    public TurboExitPointRuleContext(long exitPointID, String exitPointType,
                                     TurboExitPropertyListener turboExitPropertyListener) {
        super(exitPointID,exitPointType);
        this.turboExitPropertyListener = turboExitPropertyListener;

        // A loading failure is logged, so the rule context is still constructed.
        try {
            preLoadReferencedClasses();
        } catch (Exception e) {
            logger.error(String.format("%s caught in TurboExitPointRuleContext constructor", e), e);
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public void onRuleApplied(AClassTransformationRule rule, String baseClassName, MethodInfo methodInfo, int transformationIdx) {

    }

    /**
     * compareAndSet from null makes the first stored value stick; later calls with other values
     * are ignored until clearCache runs.
     */
    public void setExitCall(CurrentExitCall currentExitCall){
        exitCallAtomicReference.compareAndSet(null,currentExitCall);
    }

    public CurrentExitCall getExitCall(){
        return exitCallAtomicReference.get();
    }

    public SnapshotExitCall getSnapshotExitCall(){
        return snapshotExitCallAtomicReference.get();
    }

    public void setSnapshotExitCall(SnapshotExitCall snapshotExitCall) {
        snapshotExitCallAtomicReference.compareAndSet(null,snapshotExitCall);
    }

    @SuppressWarnings("UnusedDeclaration")
    public void clearCache(){
        // Both references return to null, so the next setExitCall and setSnapshotExitCall store
        // their values.
        exitCallAtomicReference.set(null);
        snapshotExitCallAtomicReference.set(null);
    }

    //Force preload of referenced classes
    void preLoadReferencedClasses() throws ClassNotFoundException {
        // Class.forName loads and initializes each class by name through the caller's class
        // loader.
        Class.forName(CurrentExitCall.class.getName());
        Class.forName(SnapshotExitCall.class.getName());
    }

}
