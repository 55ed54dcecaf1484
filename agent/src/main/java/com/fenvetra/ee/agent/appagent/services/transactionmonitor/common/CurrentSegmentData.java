/*
 * Carries what is recorded for one segment of a business transaction. The transaction, the request
 * GUID and the threshold comparison result are set at construction and have no setters. Thread
 * identity, start time, CPU time, user experience, errors, user data, data gatherers, the snapshot
 * flag and service endpoint ids are filled in afterwards through setters. Every value is stored
 * and returned as given, with no copying or checks, and toString writes out all fields for logs.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.collection.hppc.LongArrayList;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestUserExperience;
import com.fenvetra.ee.util.collections.CollectionHelper;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class CurrentSegmentData {
    private AgentBusinessTransaction businessTransaction;
    private boolean async;
    private RequestUserExperience userExperience;
    private String requestGUID;
    private List<IRequestDataGatherer> dataGatherers;
    private Map<String,String> userData;
    private Collection<IErrorObject> errors;
    private boolean snapshotEnabled;
    private String threadID;
    private String threadName;
    private long localStartTime;
    private long cpuTimeTakenNanos;
    private String summary;
    private ThresholdCompareResult thresholdCompareResult;
	/**
	 * Service endpoint ids held as a list of primitive longs; null until setServiceEndPoints is
	 * called.
	 */
	private LongArrayList serviceEndPoints;

	/**
	 * Only these three fields are set here; the rest stay null, false or 0 until their setters
	 * run.
	 */
	public CurrentSegmentData(AgentBusinessTransaction businessTransactions, String requestGUID, ThresholdCompareResult thresholdCompareResult) {
        this.businessTransaction = businessTransactions;
        this.requestGUID = requestGUID;
        this.thresholdCompareResult = thresholdCompareResult;
    }

    public AgentBusinessTransaction getBusinessTransaction() {
		return businessTransaction;
	}

    public ThresholdCompareResult getThresholdCompareResult() {
        return thresholdCompareResult;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public boolean isAsync() {
        return async;
    }

    public void setAsync(boolean async) {
        this.async = async;
    }

    public RequestUserExperience getUserExperience() {
        return userExperience;
    }

    public void setUserExperience(RequestUserExperience userExperience) {
        this.userExperience = userExperience;
    }

    public String getRequestGUID() {
        return requestGUID;
    }

    /**
     * May be null if setDataGatherers was never called.
     */
    public List<IRequestDataGatherer> getDataGatherers() {
        return dataGatherers;
    }

    public void setDataGatherers(List<IRequestDataGatherer> dataGatherers) {
        // The caller's list is kept as is, so later changes to it show up here.
        this.dataGatherers = dataGatherers;
    }

    public String getThreadID() {
        return threadID;
    }

    public void setThreadID(String threadID) {
        this.threadID = threadID;
    }

    public long getLocalStartTime() {
        return localStartTime;
    }

    public void setLocalStartTime(long localStartTime) {
        this.localStartTime = localStartTime;
    }

    public long getCpuTimeTakenNanos() {
        return cpuTimeTakenNanos;
    }

    public void setCpuTimeTakenNanos(long cpuTimeTakenNanos) {
        this.cpuTimeTakenNanos = cpuTimeTakenNanos;
    }

    public String getThreadName() {
        return threadName;
    }

    public void setThreadName(String threadName) {
        this.threadName = threadName;
    }

    public Collection<IErrorObject> getErrors() {
        return errors;
    }

    public void setErrors(Collection<IErrorObject> errors) {
        // Stored by reference, so the caller's collection and this object share the same errors.
        this.errors = errors;
    }

    public boolean isSnapshotEnabled() {
        return snapshotEnabled;
    }

    public void setSnapshotEnabled(boolean snapshotEnabled) {
        this.snapshotEnabled = snapshotEnabled;
    }

    public Map<String, String> getUserData() {
        return userData;
    }

    public void setUserData(Map<String, String> userData) {
        this.userData = userData;
    }
    
    
    public LongArrayList getServiceEndPoints() {
		return serviceEndPoints;
	}

	public void setServiceEndPoints(LongArrayList serviceEndPoints) {
		this.serviceEndPoints = serviceEndPoints;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("CurrentSegmentData");
		sb.append("{businessTransaction=").append(businessTransaction);
		sb.append(", async=").append(async);
		sb.append(", userExperience=").append(userExperience);
		sb.append(", requestGUID='").append(requestGUID).append('\'');
		sb.append(", dataGatherers=").append(CollectionHelper.collectionToString(dataGatherers));
		sb.append(", errors=").append(CollectionHelper.collectionToString(errors));
		sb.append(", snapshotEnabled=").append(snapshotEnabled);
		sb.append(", threadID='").append(threadID).append('\'');
		sb.append(", threadName='").append(threadName).append('\'');
		sb.append(", localStartTime=").append(localStartTime);
		sb.append(", cpuTimeTakenNanos=").append(cpuTimeTakenNanos);
		sb.append(", summary='").append(summary).append('\'');
		// The endpoint list is printed with its own toString.
		sb.append(", serviceEndPointIds=").append(serviceEndPoints).append('\'');
		sb.append('}');
		return sb.toString();
	}
}
