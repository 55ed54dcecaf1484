/*
 * Gathers everything one segment reports into a single mutable bean, including a nested
 * TransactionSnapshotData. The class only stores what it is given: each setter writes one field,
 * each getter returns it, and no method checks ranges or formats, or whether related fields agree.
 * Arrays are kept by reference, so a caller that alters an array after setting it alters the
 * segment too. toString renders every field and descends into the nested snapshot.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

/**
 * One segment of a request as one tier saw it, sent to the controller with its snapshot: identity (request GUID, business transaction, tier, node), timing and user experience, request details (URL, HTTP parameters, cookies, session, user data, errors), the exit calls and, for a full snapshot, the call graph.
 */
public class RequestSegmentData implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    /**
     * A plain String, null until set; nothing here checks its format.
     */
    private String requestGUID;
    /**
     * These three ids are primitives, so an unset segment reports 0 for each rather than null, and
     * a reader cannot tell an unset id from an id of 0.
     */
    private long businessTransactionId;
    private long applicationComponentId;
    private long applicationComponentNodeId;
    private String diagnosticSessionGUID;
    /**
     * deepDivePolicy is a free String, and the flags after it are set independently of it, so a
     * policy with hasDeepDiveData false can be stored.
     */
    private String deepDivePolicy;
    private boolean hasDeepDiveData;
    private boolean delayedDeepDive;
    /**
     * An int offset with no unit given; it is kept even when delayedDeepDive is false.
     */
    private int delayedDeepDiveOffSet;
    /**
     * firstInChain, endSegment and async are separate flags, so any combination can be stored,
     * including a segment that is both first and end.
     */
    private boolean firstInChain;
    private boolean endSegment;
    private boolean async;
    private String callChain;
    /**
     * localStartTime and serverStartTime are both longs kept side by side, and nothing here
     * converts between them.
     */
    private long localStartTime;
    private long serverStartTime;
    /**
     * Elapsed time is an int of milliseconds, while CPU, wait and block times are longs. An int
     * holds at most Integer.MAX_VALUE ms, about 24.8 days.
     */
    private int timeTakenInMilliSecs;
    private long cpuTimeTakenInMilliSecs;
    /**
     * totalWaitTime and totalBlockTime carry no unit in their names, unlike the two times above
     * them.
     */
    private long totalWaitTime;
    private long totalBlockTime;
    /**
     * endToEndLatency is also an int, with no unit given in this class.
     */
    private int endToEndLatency;
    /**
     * Held as a String, so nothing here limits it to the names of RequestUserExperience; the same
     * holds for endToEndUserExperience.
     */
    private String userExperience;
    private String endToEndUserExperience;
    /**
     * The thresholds are Strings rather than numbers, so any numeric comparison against
     * timeTakenInMilliSecs must parse them first.
     */
    private String warningThreshold;
    private String criticalThreshold;
    private String summary;
    /**
     * errorOccured is set separately from errorIDs, errorDetails and stackTraces and is not
     * derived from them, so it can be true with no error arrays or false with some.
     */
    private boolean errorOccured;
    private long[] errorIDs;
    private NameValuePair[] errorDetails;
    private StackTrace[] stackTraces;
    private NameValuePair[] logMessages;
    /**
     * By JavaBeans naming, getURL and setURL form the property URL, not url, because the name's
     * first two letters are capitals. The same rule gives errorIDs, httpSessionID and securityID.
     */
    private String URL;
    private String httpSessionID;
    private String securityID;
    /**
     * Parameters, cookies, business data and transaction properties are NameValuePair arrays kept
     * exactly as given; duplicate names are not merged here.
     */
    private NameValuePair[] httpParameters;
    private NameValuePair[] cookies;
    private NameValuePair[] businessData;
    private NameValuePair[] transactionProperties;
    private long[] serviceEndPointIds;
    /**
     * threadID is a String, not a long, so whoever sets it must convert any numeric thread id.
     */
    private String threadID;
    private String threadName;
    private String threadPoolName;
    private long threadPoolWaitTime;
    /**
     * stallDump is a single String that toString prints in full, so a large dump makes the string
     * large.
     */
    private String stallDump;
    /**
     * snapshotExitSequence is a String kept beside the snapshotExitCalls array, and nothing here
     * checks that the two describe the same calls.
     */
    private String snapshotExitSequence;
    private SnapshotExitCall[] snapshotExitCalls;
    /**
     * The truncation flag and message are independent: setting the flag leaves the message null
     * unless it is also set, and the calls array is not shortened here.
     */
    private boolean exitCallsDataTruncated;
    private String exitCallsDataTruncationMessage;
    /**
     * Shares the name snapshotData with the field in ProcessSnapshotData but is of type
     * TransactionSnapshotData; null until set.
     */
    private TransactionSnapshotData snapshotData;

    public RequestSegmentData() {
    }

    public String getRequestGUID() {
        return requestGUID;
    }

    public void setRequestGUID(String requestGUID) {
        this.requestGUID = requestGUID;
    }

    public long getBusinessTransactionId() {
        return businessTransactionId;
    }

    public void setBusinessTransactionId(long businessTransactionId) {
        this.businessTransactionId = businessTransactionId;
    }

    public long getApplicationComponentId() {
        return applicationComponentId;
    }

    public void setApplicationComponentId(long applicationComponentId) {
        this.applicationComponentId = applicationComponentId;
    }

    public long getApplicationComponentNodeId() {
        return applicationComponentNodeId;
    }

    public void setApplicationComponentNodeId(long applicationComponentNodeId) {
        this.applicationComponentNodeId = applicationComponentNodeId;
    }

    public String getDiagnosticSessionGUID() {
        return diagnosticSessionGUID;
    }

    public void setDiagnosticSessionGUID(String diagnosticSessionGUID) {
        this.diagnosticSessionGUID = diagnosticSessionGUID;
    }

    public String getDeepDivePolicy() {
        return deepDivePolicy;
    }

    public void setDeepDivePolicy(String deepDivePolicy) {
        this.deepDivePolicy = deepDivePolicy;
    }

    /**
     * By JavaBeans naming, isHasDeepDiveData and setHasDeepDiveData form the boolean property
     * hasDeepDiveData, so renaming either method changes that property name.
     */
    public boolean isHasDeepDiveData() {
        return hasDeepDiveData;
    }

    public void setHasDeepDiveData(boolean hasDeepDiveData) {
        this.hasDeepDiveData = hasDeepDiveData;
    }

    public boolean isDelayedDeepDive() {
        return delayedDeepDive;
    }

    public void setDelayedDeepDive(boolean delayedDeepDive) {
        this.delayedDeepDive = delayedDeepDive;
    }

    public int getDelayedDeepDiveOffSet() {
        return delayedDeepDiveOffSet;
    }

    public void setDelayedDeepDiveOffSet(int delayedDeepDiveOffSet) {
        this.delayedDeepDiveOffSet = delayedDeepDiveOffSet;
    }

    public boolean isFirstInChain() {
        return firstInChain;
    }

    public void setFirstInChain(boolean firstInChain) {
        this.firstInChain = firstInChain;
    }

    public boolean isEndSegment() {
        return endSegment;
    }

    public void setEndSegment(boolean endSegment) {
        this.endSegment = endSegment;
    }

    public boolean isAsync() {
        return async;
    }

    public void setAsync(boolean async) {
        this.async = async;
    }

    public String getCallChain() {
        return callChain;
    }

    public void setCallChain(String callChain) {
        this.callChain = callChain;
    }

    public long getLocalStartTime() {
        return localStartTime;
    }

    public void setLocalStartTime(long localStartTime) {
        this.localStartTime = localStartTime;
    }

    public long getServerStartTime() {
        return serverStartTime;
    }

    public void setServerStartTime(long serverStartTime) {
        this.serverStartTime = serverStartTime;
    }

    public int getTimeTakenInMilliSecs() {
        return timeTakenInMilliSecs;
    }

    public void setTimeTakenInMilliSecs(int timeTakenInMilliSecs) {
        this.timeTakenInMilliSecs = timeTakenInMilliSecs;
    }

    public long getCpuTimeTakenInMilliSecs() {
        return cpuTimeTakenInMilliSecs;
    }

    public void setCpuTimeTakenInMilliSecs(long cpuTimeTakenInMilliSecs) {
        this.cpuTimeTakenInMilliSecs = cpuTimeTakenInMilliSecs;
    }

    public long getTotalWaitTime() {
        return totalWaitTime;
    }

    public void setTotalWaitTime(long totalWaitTime) {
        this.totalWaitTime = totalWaitTime;
    }

    public long getTotalBlockTime() {
        return totalBlockTime;
    }

    public void setTotalBlockTime(long totalBlockTime) {
        this.totalBlockTime = totalBlockTime;
    }

    public int getEndToEndLatency() {
        return endToEndLatency;
    }

    public void setEndToEndLatency(int endToEndLatency) {
        this.endToEndLatency = endToEndLatency;
    }

    public String getUserExperience() {
        return userExperience;
    }

    public void setUserExperience(String userExperience) {
        this.userExperience = userExperience;
    }

    public String getEndToEndUserExperience() {
        return endToEndUserExperience;
    }

    public void setEndToEndUserExperience(String endToEndUserExperience) {
        this.endToEndUserExperience = endToEndUserExperience;
    }

    public String getWarningThreshold() {
        return warningThreshold;
    }

    public void setWarningThreshold(String warningThreshold) {
        this.warningThreshold = warningThreshold;
    }

    public String getCriticalThreshold() {
        return criticalThreshold;
    }

    public void setCriticalThreshold(String criticalThreshold) {
        this.criticalThreshold = criticalThreshold;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public boolean isErrorOccured() {
        return errorOccured;
    }

    public void setErrorOccured(boolean errorOccured) {
        this.errorOccured = errorOccured;
    }

    public long[] getErrorIDs() {
        return errorIDs;
    }

    /**
     * Stores the given array itself, so later changes to it show up in this segment and in
     * toString.
     */
    public void setErrorIDs(long[] errorIDs) {
        this.errorIDs = errorIDs;
    }

    public NameValuePair[] getErrorDetails() {
        return errorDetails;
    }

    public void setErrorDetails(NameValuePair[] errorDetails) {
        this.errorDetails = errorDetails;
    }

    public StackTrace[] getStackTraces() {
        return stackTraces;
    }

    public void setStackTraces(StackTrace[] stackTraces) {
        this.stackTraces = stackTraces;
    }

    public NameValuePair[] getLogMessages() {
        return logMessages;
    }

    public void setLogMessages(NameValuePair[] logMessages) {
        this.logMessages = logMessages;
    }

    public String getURL() {
        return URL;
    }

    public void setURL(String URL) {
        this.URL = URL;
    }

    public String getHttpSessionID() {
        return httpSessionID;
    }

    public void setHttpSessionID(String httpSessionID) {
        this.httpSessionID = httpSessionID;
    }

    public String getSecurityID() {
        return securityID;
    }

    public void setSecurityID(String securityID) {
        this.securityID = securityID;
    }

    public NameValuePair[] getHttpParameters() {
        return httpParameters;
    }

    public void setHttpParameters(NameValuePair[] httpParameters) {
        this.httpParameters = httpParameters;
    }

    public NameValuePair[] getCookies() {
        return cookies;
    }

    public void setCookies(NameValuePair[] cookies) {
        this.cookies = cookies;
    }

    public NameValuePair[] getBusinessData() {
        return businessData;
    }

    public void setBusinessData(NameValuePair[] businessData) {
        this.businessData = businessData;
    }

    public NameValuePair[] getTransactionProperties() {
        return transactionProperties;
    }

    public void setTransactionProperties(NameValuePair[] transactionProperties) {
        this.transactionProperties = transactionProperties;
    }

    public long[] getServiceEndPointIds() {
        return serviceEndPointIds;
    }

    public void setServiceEndPointIds(long[] serviceEndPointIds) {
        this.serviceEndPointIds = serviceEndPointIds;
    }

    public String getThreadID() {
        return threadID;
    }

    public void setThreadID(String threadID) {
        this.threadID = threadID;
    }

    public String getThreadName() {
        return threadName;
    }

    public void setThreadName(String threadName) {
        this.threadName = threadName;
    }

    public String getThreadPoolName() {
        return threadPoolName;
    }

    public void setThreadPoolName(String threadPoolName) {
        this.threadPoolName = threadPoolName;
    }

    public long getThreadPoolWaitTime() {
        return threadPoolWaitTime;
    }

    public void setThreadPoolWaitTime(long threadPoolWaitTime) {
        this.threadPoolWaitTime = threadPoolWaitTime;
    }

    public String getStallDump() {
        return stallDump;
    }

    public void setStallDump(String stallDump) {
        this.stallDump = stallDump;
    }

    public String getSnapshotExitSequence() {
        return snapshotExitSequence;
    }

    public void setSnapshotExitSequence(String snapshotExitSequence) {
        this.snapshotExitSequence = snapshotExitSequence;
    }

    public SnapshotExitCall[] getSnapshotExitCalls() {
        return snapshotExitCalls;
    }

    /**
     * Stores the caller's array itself, not a copy, and its length is not tied to
     * exitCallsDataTruncated.
     */
    public void setSnapshotExitCalls(SnapshotExitCall[] snapshotExitCalls) {
        this.snapshotExitCalls = snapshotExitCalls;
    }

    public boolean isExitCallsDataTruncated() {
        return exitCallsDataTruncated;
    }

    public void setExitCallsDataTruncated(boolean exitCallsDataTruncated) {
        this.exitCallsDataTruncated = exitCallsDataTruncated;
    }

    public String getExitCallsDataTruncationMessage() {
        return exitCallsDataTruncationMessage;
    }

    public void setExitCallsDataTruncationMessage(String exitCallsDataTruncationMessage) {
        this.exitCallsDataTruncationMessage = exitCallsDataTruncationMessage;
    }

    public TransactionSnapshotData getSnapshotData() {
        return snapshotData;
    }

    public void setSnapshotData(TransactionSnapshotData snapshotData) {
        this.snapshotData = snapshotData;
    }

    @Override
    public String toString() {
        // Builds one string from every field in declaration order. Arrays go through
        // Arrays.toString, which calls each element's toString or prints null for a null array,
        // and the nested snapshot uses its own toString. Cookie, session, security id and
        // parameter values appear in full.
        return "RequestSegmentData{" + "requestGUID=" + requestGUID + ", businessTransactionId=" + businessTransactionId + ", applicationComponentId=" + applicationComponentId + ", applicationComponentNodeId=" + applicationComponentNodeId + ", diagnosticSessionGUID=" + diagnosticSessionGUID + ", deepDivePolicy=" + deepDivePolicy + ", hasDeepDiveData=" + hasDeepDiveData + ", delayedDeepDive=" + delayedDeepDive + ", delayedDeepDiveOffSet=" + delayedDeepDiveOffSet + ", firstInChain=" + firstInChain + ", endSegment=" + endSegment + ", async=" + async + ", callChain=" + callChain + ", localStartTime=" + localStartTime + ", serverStartTime=" + serverStartTime + ", timeTakenInMilliSecs=" + timeTakenInMilliSecs + ", cpuTimeTakenInMilliSecs=" + cpuTimeTakenInMilliSecs + ", totalWaitTime=" + totalWaitTime + ", totalBlockTime=" + totalBlockTime + ", endToEndLatency=" + endToEndLatency + ", userExperience=" + userExperience + ", endToEndUserExperience=" + endToEndUserExperience + ", warningThreshold=" + warningThreshold + ", criticalThreshold=" + criticalThreshold + ", summary=" + summary + ", errorOccured=" + errorOccured + ", errorIDs=" + java.util.Arrays.toString(errorIDs) + ", errorDetails=" + java.util.Arrays.toString(errorDetails) + ", stackTraces=" + java.util.Arrays.toString(stackTraces) + ", logMessages=" + java.util.Arrays.toString(logMessages) + ", URL=" + URL + ", httpSessionID=" + httpSessionID + ", securityID=" + securityID + ", httpParameters=" + java.util.Arrays.toString(httpParameters) + ", cookies=" + java.util.Arrays.toString(cookies) + ", businessData=" + java.util.Arrays.toString(businessData) + ", transactionProperties=" + java.util.Arrays.toString(transactionProperties) + ", serviceEndPointIds=" + java.util.Arrays.toString(serviceEndPointIds) + ", threadID=" + threadID + ", threadName=" + threadName + ", threadPoolName=" + threadPoolName + ", threadPoolWaitTime=" + threadPoolWaitTime + ", stallDump=" + stallDump + ", snapshotExitSequence=" + snapshotExitSequence + ", snapshotExitCalls=" + java.util.Arrays.toString(snapshotExitCalls) + ", exitCallsDataTruncated=" + exitCallsDataTruncated + ", exitCallsDataTruncationMessage=" + exitCallsDataTruncationMessage + ", snapshotData=" + snapshotData + "}";
    }
}
