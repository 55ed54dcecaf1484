/*
 * Lets the live-mode handler introspect instrumented calls while a live-mode request is pending.
 * The begin hook looks up the LIVE_MODE operations handler from the agent's transient event
 * manager. It returns a null state unless that handler is waiting for a POJO callback. Otherwise
 * it fills a match-point payload from the current BT context, takes the POJO entry point's
 * transaction acceptor, passes both to the handler and folds the handler's answer into a state
 * value. The end hook reads that state back and ends the live-mode BT in the same BT context when
 * the matching bit is set.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations;

import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.controller.events.AgentTransientEventManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BasicMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionAcceptor;
import com.fenvetra.ee.agent.commonservices.transientoperations.ITransientSessionOperationsHandler;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.transactionmonitor.InterceptorStateUtils;
import com.fenvetra.ee.controller.api.constants.TransientOperationConstants;

public class LiveModeIntrospectionInterceptor extends AFastTrackedMethodInterceptor {

    /**
     * The id comes from this class's position in the fast-interceptor registry enum, so it changes
     * if that enum's entries are reordered.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.LiveModeIntrospectionInterceptor.ordinal();
    private final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.transientevent.bt.UninstrumentedClassInterceptor");

    private IMatchPointPayload getPayLoad(IBTContext btContext, Object invokedObject, String className, String methodName, Object[] paramValues,
                                          boolean isServiceEndPoint, int transformationId) {
        IMatchPointPayload payload = initPayLoad(btContext, invokedObject, className, methodName, paramValues, transformationId);
        return payload;
    }

    /**
     * Takes the BasicMatchPointPayload instance that the BT context returns for that type and has
     * init fill it with the invoked object, class name, method name and arguments; the
     * transformation id is not passed on.
     */
    private IMatchPointPayload initPayLoad(IBTContext btContext, Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        BasicMatchPointPayload payload = (BasicMatchPointPayload) btContext.getCachedPayloadInstance(BasicMatchPointPayload.class);
        return payload.init(invokedObject, className, methodName, paramValues);
    }

    /**
     * Uses the acceptor of the delegate registered under the POJO entry point type, the same type
     * used for the live-mode check in the begin hook.
     */
    protected ITransactionAcceptor getTransactionAcceptor() {
        IEntryPointDelegate entryPointDelegate = TransactionMonitoringService.getEntryPointDelegate("POJO");
        ITransactionAcceptor txAcceptor = entryPointDelegate.getTransactionAcceptor();
        return txAcceptor;
    }

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        AgentTransientEventManager agentTransientEventManager = LifeCycleManager.getAgentTransientEventManager();
        ITransientSessionOperationsHandler transientSessionOperationsHandler = agentTransientEventManager.getOperationsHandler(
                TransientOperationConstants.SESSION_TYPE.LIVE_MODE);
        // The cast throws ClassCastException if the handler registered for LIVE_MODE is of another
        // type.
        LiveModeOperationsHandler liveModeOperationsHandler = (LiveModeOperationsHandler)transientSessionOperationsHandler;

        String entryPointType = "POJO";
        // If there are no live mode requests while this BT is starting then simply return null.
        if(!liveModeOperationsHandler.isWaitingForCallback(entryPointType)) {
            return null;
        }
        TransactionMonitor txMonitor = TransactionMonitoringService.getTransactionMonitor();
        IBTContext btContext = txMonitor.getBTContext();
        boolean isServiceEndPoint = false;
        IMatchPointPayload matchPointPayload = getPayLoad(btContext, invokedObject, className, methodName, paramValues,
                        isServiceEndPoint, transformationId);
        ITransactionAcceptor transactionAcceptor = getTransactionAcceptor();
        // A null payload ends the call with a null state, so the handler is not called and the end
        // hook ignores the call.
        if (null == matchPointPayload) {
            return null;
        }
        boolean discoveredLiveModeBT = liveModeOperationsHandler.handleIntrospectionEvent(invokedObject, paramValues, entryPointType, matchPointPayload,
                transactionAcceptor, transformationId);
        // Only the discovered flag varies here; the end hook tests bit 0x10 of the resulting Byte
        // to decide whether to end the live-mode BT.
        return InterceptorStateUtils.calculateState(false, false, discoveredLiveModeBT, false, false);
    }

    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues,
                                   Throwable thrownException, Object returnValue, int transformationId) {
        // A null state, which both early returns in the begin hook produce, or any other non-Byte
        // state means nothing was started for this call.
        if (!(state instanceof Byte)) {
            return;
        }
        byte stateByte = (Byte)state;
        //If it was live mode check and it was discovered.
        if ((stateByte & 0x10) == 0x10) {
            IBTContext btContext = TransactionMonitoringService.getTransactionMonitor().getBTContext();
            btContext.endLiveModeBT();
        }
    }

    /**
     * The begin hook needs the arguments because they go into the payload and to the handler's
     * introspection call.
     */
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return "com.fenvetra.LiveModeIntrospectionInterceptor";
    }

    public String getDescription() {
        return "diag.livemode.";
    }

    /**
     * End calls are required so that a discovered live-mode BT gets ended.
     */
    @Override
    public boolean shouldCallOnMethodEnd() {
        return true;
    }

}
