/*
 * A serializable record of one captured transaction snapshot. It holds the snapshot's identifiers
 * (snapshot, session, node, component and business transaction), its timing, call chain, error
 * state, exit calls, properties and truncation flags. validate() either returns true or throws
 * IllegalArgumentException for negative durations or counts. Transaction properties can be
 * flattened to a "name:value;" string and parsed back into an array. toString prints a one-line
 * summary followed by one line per exit call.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.dto.APersistentObject;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.string.StringRegexOperations;

import java.util.ArrayList;
import java.util.List;

/**
 * getId(), used by toString, comes from APersistentObject and not from this class.
 */
@UiCodeGen
@TSCodeGen(exclude = true)
public class TransactionSnapshot extends APersistentObject implements SingularitySerializable
{
    private static final long serialVersionUID = 1L;
    private String snapshotGuid;
    private String sessionGuid;
    private long applicationNodeId;
    private long applicationComponentId;
    private long businessTransactionId;
    private long startTime;
    /**
     * validate() requires this to be zero or more.
     */
    private int timeTakenInMilliSecs;
    private boolean firstInChain;
    private String callChain;
    private boolean errorOccured;
    private String errorDetail;
    /**
     * Stays null until a setter assigns it; both string conversions accept that null.
     */
    private NameValuePair[] transactionProperties;
    private String snapshotExitSequence;
    private SnapshotExitCall[] snapshotExitCalls;
    private TransactionSnapshotData data;
    private String reason;
    private String policy;
    private int localID;
    /**
     * Independent of the truncation message below: setting one never sets the other.
     */
    private boolean exitCallsDataTruncated;
    private String exitCallsDataTruncationMessage;
    private boolean delayedSnapshot;
    /**
     * the milli seconds taken from the start of the BT to this point*/
    private int offsetFromStart;

    /**
     * Never returns false, so a caller only needs to catch the exception. Checks run in this
     * order: snapshot duration, offset, then each exit call's duration and error count, and the
     * first failure stops the check. A null exit-call array skips the per-call checks.
     */
    public boolean validate()
    {
        if (timeTakenInMilliSecs < 0)
        {
            // The message embeds this.toString(), so it carries the whole snapshot, including
            // every exit call.
            throw new IllegalArgumentException("Negative value for 'timeTakenInMillis' for Snapshot: " + this);
        }
        if (offsetFromStart < 0)
        {
            throw new IllegalArgumentException("Negative value for 'OffsetFromStart' for Snapshot: " + this);
        }
        if (snapshotExitCalls != null)
        {
            for (SnapshotExitCall exitcall:snapshotExitCalls)
            {
                // The message names the check but prints the snapshot, not the one failing exit
                // call, so that call must be found in the listed exit calls.
                if (exitcall.getTimeTakenInMillis() < 0)
                {
                    throw new IllegalArgumentException("Negative value for 'timeTakenInMillis' for Snapshot exit call: " +
                        this);
                }
                if (exitcall.getErrorCount() < 0)
                {
                    throw new IllegalArgumentException("Negative value for 'ErrorCount' for Snapshot exit call: " + this);
                }
            }
        }
        return true;
    }

    @Override
    public String toString()
    {
        // The capacity of 100 is only a starting size; the builder grows as the exit calls are
        // appended.
        StringBuilder sb = new StringBuilder(100);
        // A null guid, call chain, sequence or data prints as "null" and does not throw.
        sb.append("id:").append(getId()).append(" guid:").append(snapshotGuid).append(" bt:").append(
            businessTransactionId).append(" component:").append(applicationComponentId).append(" node").append(
            applicationNodeId).append(" timeTaken:").append(timeTakenInMilliSecs).append(" callChain:").append(
            callChain).append(" seq:").append(snapshotExitSequence).append(" data:" + data);
        if (snapshotExitCalls != null)
        {
            for (SnapshotExitCall exitCall: snapshotExitCalls)
            {
                // Each exit call goes on a new line, using its own toString.
                sb.append("\n").append(exitCall);
            }
        }

        return sb.toString();
    }

    public String getReason()
    {
        return reason;
    }

    public boolean isExitCallsDataTruncated()
    {
        return exitCallsDataTruncated;
    }

    public void setExitCallsDataTruncated(boolean exitCallsDataTruncated)
    {
        this.exitCallsDataTruncated = exitCallsDataTruncated;
    }

    public String getExitCallsDataTruncationMessage()
    {
        return exitCallsDataTruncationMessage;
    }

    public void setExitCallsDataTruncationMessage(String exitCallsDataTruncationMessage)
    {
        this.exitCallsDataTruncationMessage = exitCallsDataTruncationMessage;
    }

    public void setReason(String reason)
    {
        this.reason = reason;
    }

    public boolean isFirstInChain()
    {
        return firstInChain;
    }

    public void setFirstInChain(boolean firstInChain)
    {
        this.firstInChain = firstInChain;
    }

    public String getSnapshotGuid()
    {
        return snapshotGuid;
    }

    public void setSnapshotGuid(String snapshotGuid)
    {
        this.snapshotGuid = snapshotGuid;
    }

    public String getSessionGuid()
    {
        return sessionGuid;
    }

    public void setSessionGuid(String sessionGuid)
    {
        this.sessionGuid = sessionGuid;
    }

    public long getApplicationNodeId()
    {
        return applicationNodeId;
    }

    public void setApplicationNodeId(long applicationNodeId)
    {
        this.applicationNodeId = applicationNodeId;
    }

    public long getBusinessTransactionId()
    {
        return businessTransactionId;
    }

    public void setBusinessTransactionId(long businessTransactionId)
    {
        this.businessTransactionId = businessTransactionId;
    }

    public long getStartTime()
    {
        return startTime;
    }

    public void setStartTime(long startTime)
    {
        this.startTime = startTime;
    }

    public int getTimeTakenInMilliSecs()
    {
        return timeTakenInMilliSecs;
    }

    public void setTimeTakenInMilliSecs(int timeTakenInMilliSecs)
    {
        this.timeTakenInMilliSecs = timeTakenInMilliSecs;
    }

    public TransactionSnapshotData getData()
    {
        return data;
    }

    public void setData(TransactionSnapshotData data)
    {
        this.data = data;
    }

    public String getCallChain()
    {
        return callChain;
    }

    public void setCallChain(String callChain)
    {
        this.callChain = callChain;
    }

    public String getSnapshotExitSequence()
    {
        return snapshotExitSequence;
    }

    public void setSnapshotExitSequence(String snapshotExitSequence)
    {
        this.snapshotExitSequence = snapshotExitSequence;
    }

    public boolean isErrorOccured()
    {
        return errorOccured;
    }

    public void setErrorOccured(boolean errorOccured)
    {
        this.errorOccured = errorOccured;
    }

    public String getErrorDetail()
    {
        return errorDetail;
    }

    public void setErrorDetail(String errorDetail)
    {
        this.errorDetail = errorDetail;
    }

    public SnapshotExitCall[] getSnapshotExitCalls()
    {
        return snapshotExitCalls;
    }

    public void setSnapshotExitCalls(SnapshotExitCall[] snapshotExitCalls)
    {
        this.snapshotExitCalls = snapshotExitCalls;
    }

    public long getApplicationComponentId()
    {
        return applicationComponentId;
    }

    public void setApplicationComponentId(long applicationComponentId)
    {
        this.applicationComponentId = applicationComponentId;
    }

    /**
     * Method to return String representation of txn properties.
     *
     * @return String representation
     */
    public String getTransactionPropertiesAsString()
    {
        // Returns "" when the array is null or empty, so a caller cannot tell those two cases
        // apart from the result.
        String propStr = "";
        if (getTransactionProperties() != null)
        {
            for (NameValuePair pair : getTransactionProperties())
            {
                // Every pair ends with ';', including the last. For example, pairs (a,1) and (b,2)
                // give "a:1;b:2;". A null name or value is written as "null".
                propStr += pair.getName() + ":" + pair.getValue() + ";";
            }
        }
        return propStr;
    }

    public void setTransactionPropertiesFromString(String propStr)
    {
        // Null, empty and whitespace-only input all give an empty array, not null. This means the
        // "" produced by getTransactionPropertiesAsString for no properties maps back to an empty
        // array.
        if ((propStr == null) || (propStr.trim().length() == 0))
        {
            setTransactionProperties(new NameValuePair[0]);
        }
        else
        {
            List<NameValuePair> pairList = new ArrayList<NameValuePair>();
            String[] propStrs = StringRegexOperations.split(propStr, ";");
            for (String keyVal:propStrs)
            {
                // The limit of 2 keeps any later ':' characters inside the value.
                String[] keyVals = StringRegexOperations.split(keyVal, ":", 2);
                NameValuePair pair = new NameValuePair();
                // A key with no ':' becomes a name with value "". For example "flag" gives name
                // "flag" and value "". The value is everything after the first ':'.
                pair.setName(keyVals[0]);
                if (keyVals.length == 1)
                {
                    // means there is no value
                    pair.setValue("");
                }
                else
                {
                    pair.setValue(keyVals[1]);
                }
                pairList.add(pair);
            }
            // The parsed pairs replace any earlier properties array as a whole; nothing is merged.
            NameValuePair[] props = (NameValuePair[]) CollectionHelper.collectionToArray(pairList,
                new NameValuePair[pairList.size()]);
            setTransactionProperties(props);
        }
    }

    public NameValuePair[] getTransactionProperties()
    {
        return transactionProperties;
    }

    public void setTransactionProperties(NameValuePair[] transactionProperties)
    {
        this.transactionProperties = transactionProperties;
    }

    public int getLocalID()
    {
        return localID;
    }

    public void setLocalID(int localID)
    {
        this.localID = localID;
    }

    public String getPolicy()
    {
        return policy;
    }

    public void setPolicy(String policy)
    {
        this.policy = policy;
    }

    public boolean isDelayedSnapshot()
    {
        return delayedSnapshot;
    }

    public void setDelayedSnapshot(boolean delayedSnapshot)
    {
        this.delayedSnapshot = delayedSnapshot;
    }

    public int getOffsetFromStart()
    {
        return offsetFromStart;
    }

    public void setOffsetFromStart(int offsetFromStart)
    {
        this.offsetFromStart = offsetFromStart;
    }
}
