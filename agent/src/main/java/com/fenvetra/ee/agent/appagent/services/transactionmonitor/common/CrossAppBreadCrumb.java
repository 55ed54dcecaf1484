/*
 * Records one call that crosses an application boundary. The constructor fixes the caller's app
 * and account, the backend, the exit type and subtype, both components, the business transaction
 * id and whether the call is sync or async, and the start time is taken from the clock at
 * creation. Callers can later fill in the downstream transaction id, the snapshot flag, the parent
 * transaction and exit GUIDs, and an interceptor state object carried through the wrapper
 * interface. toString renders the set fields for diagnostics.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.clock.ClockUtils;

/**
 * As an IInterceptorStateObjectWrapper, the breadcrumb can carry another interceptor's state
 * object alongside its own data, through getWrappedStateObject and setWrappedStateObject.
 */
public class CrossAppBreadCrumb implements IInterceptorStateObjectWrapper {
    public enum CrossAppCorrelationType {
        INTER_ACCOUNT,
        FEDERATED
    }

    public enum CallType {
        SYNC,
        ASYNC
    }

    private final CrossAppCorrelationType crossAppCorrelationType;
    private final String fromAppId;
    private final String fromAccountGuid;
    private final String backendId;
    private final TransactionExitPointType exitType;
    private final String exitSubType;
    /**
     * This initializer runs before the constructor body, so the value is the moment the breadcrumb
     * was created. There is no setter, so it never changes afterwards.
     */
    private final long startTime = ClockUtils.getCurrentTime();
    private final String fromComponent;
    private final String btid;
    private final String toComponent;
    /**
     * Stays null until setDownstreamBTid is called, and toString omits it while null.
     */
    private String downstreamBTid;
    private Object wrappedStateObject;
    private final CallType callType;
    /**
     * Defaults to false until setSnapshotEnabledForCrossAppBT is called.
     */
    private boolean snapshotEnabledForCrossAppBT;
    private String parentTranGUID;
    private String parentExitGUID;

    /**
     * Each argument is stored as given, with no null checks. Any field may therefore be null,
     * which is why toString tests each one before appending it.
     */
    public CrossAppBreadCrumb(final CrossAppCorrelationType crossAppCorrelationType, final String fromAccountGuid, final String fromAppId, final String backendId, final TransactionExitPointType exitType,
                              final String exitSubType, final String fromComponent, final String btid, final String toComponent, final CallType callType) {
        this.fromAppId = fromAppId;
        this.fromAccountGuid = fromAccountGuid;
        this.backendId = backendId;
        this.exitType = exitType;
        this.exitSubType = exitSubType;
        this.fromComponent = fromComponent;
        this.btid = btid;
        this.toComponent = toComponent;
        this.callType = callType;
        this.crossAppCorrelationType = crossAppCorrelationType;
    }

    public String getBackendId() {
        return backendId;
    }

    public TransactionExitPointType getExitType() {
        return exitType;
    }

    public String getExitSubType() {
        return exitSubType;
    }

    public String getFromAppId() {
        return fromAppId;
    }

    public long getStartTime() {
        return startTime;
    }

    @Override
    public Object getWrappedStateObject() {
        return wrappedStateObject;
    }

    @Override
    public void setWrappedStateObject(Object wrappedStateObject) {
        this.wrappedStateObject = wrappedStateObject;
    }

    public String getBtid() {
        return btid;
    }

    public String getFromComponent() {
        return fromComponent;
    }

    public String getToComponent() {
        return toComponent;
    }

    public CallType getCallType() {
        return callType;
    }

    public String getDownstreamBTid() {
        return downstreamBTid;
    }

    public void setDownstreamBTid(String downstreamBTid) {
        this.downstreamBTid = downstreamBTid;
    }

    public void setSnapshotEnabledForCrossAppBT(boolean snapshotEnabledForCrossAppBT) {
        this.snapshotEnabledForCrossAppBT = snapshotEnabledForCrossAppBT;
    }

    public boolean isSnapshotEnabledForCrossAppBT() {
        return snapshotEnabledForCrossAppBT;
    }

    public String getParentTranGUID() {
        return parentTranGUID;
    }

    public void setParentTranGUID(String parentTranGUID) {
        this.parentTranGUID = parentTranGUID;
    }

    public String getParentExitGUID() {
        return parentExitGUID;
    }

    public CrossAppCorrelationType getCrossAppCorrelationType() {
        return crossAppCorrelationType;
    }

    public String getFromAccountGuid() {
        return fromAccountGuid;
    }

    public void setParentExitGUID(String parentExitGUID) {
        this.parentExitGUID = parentExitGUID;
    }

    @Override
    public String toString() {
        // Every present field is appended with a ".  " prefix and the text ends with ".". For
        // example, with fromAppId "7", callType SYNC, startTime 500 and the other printed fields
        // null, the result is "CrossAppBreadCrumb: .  fromAppId=7.  startTime=500.
        // callType=SYNC.".
        final StringBuilder sb = new StringBuilder("CrossAppBreadCrumb: ");
        if (fromAppId != null) {
            sb.append(".  fromAppId=").append(fromAppId);
        }
        if (backendId != null) {
            sb.append(".  backendId=").append(backendId);
        }
        if (exitType != null) {
            sb.append(".  exitType=").append(exitType.toString());
        }
        if (exitSubType != null) {
            sb.append(".  exitSubType=").append(exitSubType.toString());
        }
        // startTime is tested against 0 because it is a primitive long and cannot be null.
        if (startTime != 0) {
            sb.append(".  startTime=").append(Long.toString(startTime));
        }
        if (fromComponent != null) {
            sb.append(".  fromComponent=").append(fromComponent);
        }
        if (btid != null) {
            sb.append(".  btid=").append(btid);
        }
        if (toComponent != null) {
            sb.append(".  toComponent=").append(toComponent);
        }
        if (downstreamBTid != null) {
            sb.append(".  downstreamBTid=").append(downstreamBTid);
        }
        // The wrapped object is printed through its own toString, so its text is embedded in this
        // one.
        if (wrappedStateObject != null) {
            sb.append(".  wrappedStateObject=").append(wrappedStateObject.toString());
        }
        if (callType != null) {
            sb.append(".  callType=").append(callType.toString());
        }
        sb.append(".");
        return sb.toString();
    }
}
