/*
 * Holds one outbound call recorded in a transaction snapshot. It records what was called (an exit
 * point name, a deprecated type, or a custom exit point id), the target component id, time, call
 * and error counts, detail text and name/value properties. Accumulator methods let one instance
 * absorb repeated calls, summing time while tracking per-call max and min, and gather statement
 * data such as result set rows, bind variables and hotspot entries. Hotspot entries live in three
 * parallel arrays kept in step by addHotspotIndex. Properties can be flattened to "name:value;"
 * text by getPropertiesAsString and rebuilt by setPropertiesFromString.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.annotations.FieldPosition;
import com.fenvetra.ee.controller.api.dto.annotations.GenProto;
import com.fenvetra.ee.controller.api.dto.annotations.IgnoreProtoGen;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionExitPointCall;
import com.fenvetra.ee.util.collections.ArrayUtilsHelper;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.string.StringRegexOperations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * Fields carrying FieldPosition use positions 2 through 15, while members marked IgnoreProtoGen,
 * including every constant here, carry no position.
 */
@GenProto(protoFile = "TransactionMonitor.proto")
@UiCodeGen
@TSCodeGen(exclude=true)
public class SnapshotExitCall implements SingularitySerializable {

    /**
     * getExitPointCall treats the call as asynchronous only when a property with exactly this name
     * has exactly the value of ASYNC_EXITCALL_PROPERTY_VALUE_YES, and containsProperty compares
     * both case-sensitively.
     */
    @IgnoreProtoGen
    public static final String ASYNC_EXITCALL_PROPERTY_NAME = "Asynchronous";

    @IgnoreProtoGen
    public static final String ASYNC_EXITCALL_PROPERTY_VALUE_YES = "Yes";

    @IgnoreProtoGen
    public static final String ASYNC_CONTINUATION_PROPERTY_NAME = "Continuation";

    @IgnoreProtoGen
    public static final String SESSION_ID = "Session Id";

    @IgnoreProtoGen
    public static final String DB2_SSID = "db2-ssid";

    @IgnoreProtoGen
    public static final String QUERY_TYPE = "Query Type";

    @IgnoreProtoGen
    public static final String QUERY_STMT_TYPE = "Statement Type";

    @IgnoreProtoGen
    public static final String QUERY_DELIMITER = "|";

    @IgnoreProtoGen
    public static final String QUERY_STMT_TYPE_PREPARED = "Prepared Statement";

    @IgnoreProtoGen
    public static final String QUERY_STMT_TYPE_STRING = "String";

    @IgnoreProtoGen
    public static final String QUERY_DETAILS = "Query Details";

    @IgnoreProtoGen
    public static final String NUM_SOCKET_READS = "Number of socket reads";

    @IgnoreProtoGen
    public static final String NUM_SOCKET_BYTES_READS = "Number of bytes read from socket";

    @IgnoreProtoGen
    public static final String SOCKET_READ_TIME = "Socket read time";

    @IgnoreProtoGen
    public static final String NUM_SOCKET_WRITES = "Number of socket writes";

    @IgnoreProtoGen
    public static final String NUM_SOCKET_BYTES_WRITTEN = "Number of bytes written to socket";

    @IgnoreProtoGen
    public static final String SOCKET_WRITE_TIME = "Socket write time";

    @IgnoreProtoGen
    public static final String HEAP_ALLOCATIONS = "Number of Heap Allocations";

    @IgnoreProtoGen
    public static final char QUERY_DELIMITER_CHAR = '|';

    /**
     * Fixed serialVersionUID; changing it makes previously serialized instances fail to
     * deserialize under Java serialization.
     */
    @IgnoreProtoGen
    private static final long serialVersionUID = 1L;

    @IgnoreProtoGen
    public static final String EXIT_NAME = "ExitName";

    @IgnoreProtoGen
    public static final String ASYNC_START = "AsyncStart";

    @IgnoreProtoGen
    public static final String ASYNC_END = "AsyncEnd";

    @IgnoreProtoGen
    public static final String START_TIME = "Start Time";

    /**
     * Deprecated, yet getExitPointCall still falls back to it when exitPointName is blank, and
     * there it takes precedence over customExitPointId.
     */
    @FieldPosition(2)
    @Deprecated
    private TransactionExitPointType type;

    /**
     * Set to -1 by the no-argument constructor and left at 0 by the type-based constructor.
     * getExitPointCall uses it only when exitPointName is blank and type is null.
     */
    @FieldPosition(3)
    private long customExitPointId;

    /**
     * Being volatile, a value written by one thread is visible to readers on other threads without
     * locking.
     */
    @FieldPosition(4)
    private volatile String detailString;

    /**
     * Null after the no-argument constructor, while the two other value constructors start it as
     * an empty array. The copy constructor shares this same array reference with its source.
     */
    @FieldPosition(5)
    private NameValuePair[] properties;

    @FieldPosition(6)
    private String toComponentId;

    /**
     * Total time: setTimeTakenInMillis replaces it and addTimeTaken adds to it, while
     * maxTimeTakenInMs and minTimeTakenInMs follow the individual values passed in.
     */
    @FieldPosition(7)
    private int timeTakenInMillis;

    /**
     * Starts at 1 in the no-argument constructor; incrementCount adds to it when further calls are
     * merged in.
     */
    @FieldPosition(8)
    private int count;

    @FieldPosition(9)
    private int errorCount;

    @FieldPosition(10)
    private String errorDetails;

    @FieldPosition(11)
    private String snapshotSequenceCounter;

    @FieldPosition(12)
    private String callingMethod;

    @FieldPosition(13)
    private String exitPointName;

    @FieldPosition(14)
    private long timestamp;
    
    @FieldPosition(15)
    private String remoteSnapshotGuid;
    
    @IgnoreProtoGen
    private boolean customActivity;

    /**
     * Transient, so Java serialization does not write it; within this class it is only stored,
     * copied and returned.
     */
    @IgnoreProtoGen
    private transient boolean cloned;

    /**
     * Count of result set rows read for the current statement.
     */
    @IgnoreProtoGen
    private transient int resultSetRows = 0;

    /**
     * The total time taken by the client of the driver to iterate over all the
     * elements in result set.
     */
    @IgnoreProtoGen
    private transient long iterationTime = 0;

    @IgnoreProtoGen
    private transient long base = 0;
    /**
     * Set to true once the prepared statement values have been inserted into the query string.
     */
    @IgnoreProtoGen
    private transient boolean prepStmtValuesSubstituted = false;

    /**
     * Parallel with hotspotIndicesTimeTaken and hotspotIndicesErrorDetails: slot i in each
     * describes the same hotspot. Null until the first addHotspotIndex, and unused slots hold -1.
     */
    @IgnoreProtoGen
    private short[] hotspotIndices = null;

    /**
     * These are the time taken time-values corresponding to the hotspot indices.
     */
    @IgnoreProtoGen
    private int[] hotspotIndicesTimeTaken = null;

    /**
     * These are the error details corresponding to the hotspot indices.
     */
    @IgnoreProtoGen
    private String[] hotspotIndicesErrorDetails = null;

    /**
     * The index for the next hotspot.  Used in addHotspotIndex() to index the next used slot
     */
    @IgnoreProtoGen
    private transient short nextHotspotIndex = 0;

    /**
     * Only ever raised, by updateMaxTimeTakenInMs; until a time is reported, getMaxTimeTakenInMs
     * returns the helper-supplied start value.
     */
    @IgnoreProtoGen
    private transient int maxTimeTakenInMs = SnapshotExitCallHelper.getMinInt();

    /**
     * Mirror of maxTimeTakenInMs: only ever lowered, by updateMinTimeTakenInMs.
     */
    @IgnoreProtoGen
    private transient int minTimeTakenInMs = SnapshotExitCallHelper.getMaxInt();

    /**
     * Created lazily as an ArrayList by addBindVariables. Each element is one row of bind values,
     * so a batch contributes several elements.
     */
    @IgnoreProtoGen
    private transient volatile List<Object[]> listOfBindVariables;

    /**
     * The number of queries that were dropped.
     */
    @IgnoreProtoGen
    private transient int queryDroppedCount;

    /**
     * whether or not this exit call contains any prepared statement batches
     */
    @IgnoreProtoGen
    private transient boolean preparedStmtBatch = false;

    /**
     * how many time add batch has been called for this statement
     */
    @IgnoreProtoGen
    private transient int addBatchCountForPS = 0;

    /**
    * this stores whether or not this SnapshotExitCall has been added to a CallGraph
    */
    @IgnoreProtoGen
    private transient volatile boolean addedToCG = false;

    /**
     * Stays -1 until setTimeTakenInNanos is called; the copy constructor does not carry it over,
     * so copies report -1.
     */
    @IgnoreProtoGen
    private int timeTakenInNanos = -1;

    @IgnoreProtoGen
    private transient CallElement callElement;

    /**
     * Starts true, and setValid is the only method that changes it.
     */
    @IgnoreProtoGen
    private transient boolean valid = true;

    @IgnoreProtoGen
    private transient List<SnapshotExitCall> nestedAsyncCalls = null;

    /**
     * Orders exit calls by timeTakenInMillis, longest first. Integer.compare is used instead of
     * subtraction so values of opposite sign cannot overflow. For example, comparing a 120 ms call
     * with a 40 ms call returns a negative number, putting the 120 ms call first.
     */
    public static class SnapshotExitCallTimeTakenComparator implements Comparator<SnapshotExitCall> {
        @Override
        public int compare(SnapshotExitCall b1, SnapshotExitCall b2) {
            // longest time first
            return Integer.compare(b2.getTimeTakenInMillis(), b1.getTimeTakenInMillis());
        }

    }

    /**
     * Copies most recorded values from another exit call. The hotspot arrays and nextHotspotIndex
     * are copied into fresh arrays, so adding hotspots to the copy leaves the source unchanged,
     * whereas properties share one array. timestamp, remoteSnapshotGuid, timeTakenInNanos, bind
     * variables, the max/min trackers and the other transient flags are not assigned, so they keep
     * their field initializers (valid is true, timeTakenInNanos is -1).
     */
    public SnapshotExitCall(SnapshotExitCall originatingExitCall) {
        this.type = originatingExitCall.type;
        this.detailString = originatingExitCall.detailString;
        this.properties = originatingExitCall.properties;
        this.toComponentId = originatingExitCall.toComponentId;
        this.timeTakenInMillis = originatingExitCall.timeTakenInMillis;
        this.count = originatingExitCall.count;
        this.errorCount = originatingExitCall.errorCount;
        this.errorDetails = originatingExitCall.errorDetails;
        this.snapshotSequenceCounter = originatingExitCall.snapshotSequenceCounter;
        this.callingMethod = originatingExitCall.callingMethod;
        this.cloned = originatingExitCall.cloned;
        this.resultSetRows = originatingExitCall.resultSetRows;
        this.iterationTime = originatingExitCall.iterationTime;
        this.addBatchCountForPS = originatingExitCall.addBatchCountForPS;
        this.hotspotIndices = originatingExitCall.hotspotIndices;
        this.nextHotspotIndex = originatingExitCall.nextHotspotIndex;
        this.customActivity = originatingExitCall.customActivity;
        this.customExitPointId = originatingExitCall.customExitPointId;
        this.exitPointName = originatingExitCall.exitPointName;
        // Replaces the reference assigned a few lines above with a new array of equal length
        // filled by arraycopy; a null source array stays null.
        this.hotspotIndices = originatingExitCall.hotspotIndices != null ? new short[originatingExitCall.hotspotIndices.length] : null;
        if (this.hotspotIndices != null) {
            System.arraycopy(originatingExitCall.hotspotIndices, 0, this.hotspotIndices, 0, this.hotspotIndices.length);
        }
        this.hotspotIndicesErrorDetails = originatingExitCall.hotspotIndicesErrorDetails != null ? new String[originatingExitCall.hotspotIndicesErrorDetails.length] : null;
        if (this.hotspotIndicesErrorDetails != null) {
            System.arraycopy(originatingExitCall.hotspotIndicesErrorDetails, 0, this.hotspotIndicesErrorDetails, 0, this.hotspotIndicesErrorDetails.length);
        }
        this.hotspotIndicesTimeTaken = originatingExitCall.hotspotIndicesTimeTaken != null ? new int[originatingExitCall.hotspotIndicesTimeTaken.length] : null;
        if (this.hotspotIndicesTimeTaken != null) {
            System.arraycopy(originatingExitCall.hotspotIndicesTimeTaken, 0, this.hotspotIndicesTimeTaken, 0, this.hotspotIndicesTimeTaken.length);
        }
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public CallElement getCallElement() {
        return callElement;
    }

    public void setCallElement(CallElement callElement) {
        this.callElement = callElement;
    }

    public List<SnapshotExitCall> getNestedAsyncCalls() {
        return nestedAsyncCalls;
    }

    public void setNestedAsyncCalls(List<SnapshotExitCall> nestedAsyncCalls) {
        this.nestedAsyncCalls = nestedAsyncCalls;
    }


    /**
     * Returns false for both a null list and an empty one.
     */
    public boolean hasNestedAsyncCalls() {
        return null != nestedAsyncCalls && nestedAsyncCalls.size() > 0;
    }

    public int getTimeTakenInNanos() {
        return timeTakenInNanos;
    }

    public void setTimeTakenInNanos(int timeTakenInNanos) {
        this.timeTakenInNanos = timeTakenInNanos;
    }

    public boolean isCustomActivity() {
        return customActivity;
    }

    public void setCustomActivity(boolean customActivity) {
        this.customActivity = customActivity;
    }

    public boolean hasBeenAddedToCG() {
        return addedToCG;
    }

    public void setAddedToCG(boolean addedToCG) {
        this.addedToCG = addedToCG;
    }

    public boolean isPreparedStmtBatch() {
        return preparedStmtBatch;
    }

    public void setPreparedStmtBatch(boolean isPreparedStmtBatch) {
        this.preparedStmtBatch = isPreparedStmtBatch;
    }

    public List<Object[]> getListOfBindVariables() {
        return listOfBindVariables;
    }

    public void setListOfBindVariables(List<Object[]> listOfBindVariables) {
        this.listOfBindVariables = listOfBindVariables;
    }

    /**
     * Appends one row of bind values, creating the list on first use. The cast requires that any
     * list supplied through setListOfBindVariables is an ArrayList; another List type makes it
     * throw ClassCastException. A null row is added as-is.
     */
    public void addBindVariables(Object[] bindVariables) {
        if (null == listOfBindVariables) {
            listOfBindVariables = new ArrayList<Object[]>();
        }
        ArrayList<Object[]> tempListOfBindVariables = (ArrayList<Object[]>) listOfBindVariables;
        tempListOfBindVariables.add(bindVariables);

    }

    /**
     * Appends every row of a batch in order; a null batch makes addAll throw NullPointerException.
     * The same ArrayList requirement applies as for the single-row overload.
     */
    public void addBindVariables(List<Object[]> batchOfBindVariables) {
        if (null == listOfBindVariables) {
            listOfBindVariables = new ArrayList<Object[]>();
        }
        ArrayList<Object[]> tempListOfBindVariables = (ArrayList<Object[]>) listOfBindVariables;
        tempListOfBindVariables.addAll(batchOfBindVariables);
    }

    public boolean hasBindVariables() {
        return null != listOfBindVariables && listOfBindVariables.size() > 0;
    }

    public int getQueryDroppedCount() {
        return queryDroppedCount;
    }

    public void setQueryDroppedCount(int queryDroppedCount) {
        this.queryDroppedCount = queryDroppedCount;
    }

    /**
     * Builds "name:value;" for each property in array order, so pairs Asynchronous=Yes and Query
     * Type=String give "Asynchronous:Yes;Query Type:String;". A null array gives the empty string,
     * and a null name or value appears as the text null.
     */
    public String getPropertiesAsString() {
        String propStr = "";
        if (getProperties() != null) {
            for (NameValuePair pair : getProperties()) {
                propStr = propStr + pair.getName() + ":" + pair.getValue() + ";";
            }
        }
        return propStr;
    }

    /**
     * Inverse of getPropertiesAsString. Null or whitespace-only input leaves an empty array rather
     * than null. Each ";" piece becomes one pair. A piece that splitKeyValue returns as a single
     * element gets the empty string as its value, and any elements after the second are ignored.
     */
    public void setPropertiesFromString(String propStr) {

        if (propStr == null || propStr.trim().length() == 0) {
            properties = new NameValuePair[0];
            return;
        }

        List<NameValuePair> pairList = new ArrayList<NameValuePair>();
        String[] propStrs = StringRegexOperations.split(propStr, ";");
        for (String keyVal : propStrs) {
            String[] keyVals = StringRegexOperations.splitKeyValue(keyVal, ':');
            NameValuePair pair = new NameValuePair();
            pair.setName(keyVals[0]);
            if (keyVals.length == 1) {
                pair.setValue("");
            } else {
                pair.setValue(keyVals[1]);
            }
            pairList.add(pair);
        }
        // The target array is presized to the number of parsed pairs, which keep their parse
        // order.
        NameValuePair[] props = (NameValuePair[]) CollectionHelper.collectionToArray(pairList, new NameValuePair[pairList.size()]);
        this.properties = props;
    }

    /**
     * Detail text, error details and properties start empty rather than null; customExitPointId
     * stays 0 because it is not assigned here.
     */
    public SnapshotExitCall(TransactionExitPointType type, String toComponentId, int timeTakenInMillis, int count, int errorCount) {
        this.type = type;
        this.detailString = "";
        this.properties = new NameValuePair[0];
        this.toComponentId = toComponentId;
        this.timeTakenInMillis = timeTakenInMillis;
        this.errorDetails = "";
        this.count = count;
        this.errorCount = errorCount;
    }

    /**
     * Same as the type-based constructor but leaves type null, so getExitPointCall falls through
     * to customExitPointId when no exit point name is set.
     */
    public SnapshotExitCall(long customExitPointId, String toComponentId, int timeTakenInMillis, int count, int errorCount) {
        this.customExitPointId = customExitPointId;
        this.detailString = "";
        this.properties = new NameValuePair[0];
        this.toComponentId = toComponentId;
        this.timeTakenInMillis = timeTakenInMillis;
        this.errorDetails = "";
        this.count = count;
        this.errorCount = errorCount;
    }

    /**
     * Leaves detailString, errorDetails and properties null, unlike the other constructors. A
     * count of 1 treats the instance as one call, and a customExitPointId of -1 is set.
     */
    public SnapshotExitCall() {
        this.count = 1;
        this.customExitPointId = -1;
    }

    public TransactionExitPointType getType() {
        return type;
    }

    public void setType(TransactionExitPointType type) {
        this.type = type;
    }

    public String getDetailString() {
        return detailString;
    }

    public void setDetailString(String detailString) {
        this.detailString = detailString;
    }

    public NameValuePair[] getProperties() {
        return properties;
    }

    public void setProperties(NameValuePair[] properties) {
        this.properties = properties;
    }

    public void addProperties(NameValuePair... newProperties) {
        this.properties = NameValuePair.expandArray(this.properties, newProperties);
    }

    public void addProperties(Collection<NameValuePair> newProperties) {
        this.properties = NameValuePair.expandArray(this.properties, newProperties);
    }

    public String getToComponentId() {
        return toComponentId;
    }

    public void setToComponentId(String toComponentId) {
        this.toComponentId = toComponentId;
    }

    public int getTimeTakenInMillis() {
        return timeTakenInMillis;
    }

    /**
     * Replaces the total and also feeds the same value to both trackers, so max and min reflect
     * every value ever set, not only the latest one.
     */
    public void setTimeTakenInMillis(int timeTakenInMillis) {
        this.timeTakenInMillis = timeTakenInMillis;
        updateMaxTimeTakenInMs(timeTakenInMillis);
        updateMinTimeTakenInMs(timeTakenInMillis);
    }

    /**
     * Adds to the running total while max and min track the individual increment. From zero,
     * addTimeTaken(30) then addTimeTaken(10) gives a total of 40, a max of 30 and a min of 10. The
     * int addition wraps past Integer.MAX_VALUE.
     */
    public void addTimeTaken(int timeTakenInMs) {
        this.timeTakenInMillis += timeTakenInMs;
        updateMaxTimeTakenInMs(timeTakenInMs);
        updateMinTimeTakenInMs(timeTakenInMs);
    }


    /**
     * Keeps the largest value seen; an equal value leaves it unchanged.
     */
    public void updateMaxTimeTakenInMs(int timeTakenInMs) {
        if (timeTakenInMs > maxTimeTakenInMs) {
            maxTimeTakenInMs = timeTakenInMs;
        }
    }

    public void updateMinTimeTakenInMs(int timeTakenInMs) {
        if (timeTakenInMs < minTimeTakenInMs) {
            minTimeTakenInMs = timeTakenInMs;
        }
    }

    public int getMaxTimeTakenInMs() {
        return maxTimeTakenInMs;
    }

    public int getMinTimeTakenInMs() {
        return minTimeTakenInMs;
    }

    public String getSnapshotSequenceCounter() {
        return snapshotSequenceCounter;
    }

    public void setSnapshotSequenceCounter(String snapshotSequenceCounter) {
        this.snapshotSequenceCounter = snapshotSequenceCounter;
    }

    public String getRemoteSnapshotGuid() {
		return remoteSnapshotGuid;
	}
    
    public void setRemoteSnapshotGuid(String remoteSnapshotGuid) {
		this.remoteSnapshotGuid = remoteSnapshotGuid;
	}

    public String getErrorDetails() {
        return errorDetails;
    }

    public void setErrorDetails(String errorDetails) {
        this.errorDetails = errorDetails;
    }

    public String getCallingMethod() {
        return callingMethod;
    }

    public void setCallingMethod(String callingMethod) {
        this.callingMethod = callingMethod;
    }


    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void incrementCount(int count) {
        this.count += count;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }

    public void incrementErrorCount(int errorCount) {
        this.errorCount += errorCount;
    }


    public boolean isCloned() {
        return cloned;
    }

    public void setCloned(boolean cloned) {
        this.cloned = cloned;
    }

    public long getCustomExitPointId() {
        return customExitPointId;
    }

    public void setCustomExitPointId(long customExitPointId) {
        this.customExitPointId = customExitPointId;
    }

    /**
     * Resolves the exit point identity in priority order: a non-blank exitPointName first, then
     * the deprecated type, then customExitPointId. Only the name-based result is marked
     * asynchronous, and only when the Asynchronous=Yes property is present. A new object is built
     * on every call.
     */
    public TransactionExitPointCall getExitPointCall() {

        if (exitPointName != null && exitPointName.trim().length() != 0) {
            TransactionExitPointCall exitPointCall = new TransactionExitPointCall(exitPointName);
            if (containsProperty(SnapshotExitCall.ASYNC_EXITCALL_PROPERTY_NAME, SnapshotExitCall.ASYNC_EXITCALL_PROPERTY_VALUE_YES)) {
                exitPointCall.setSynchronous(false);
            }
            return exitPointCall;
        }

        TransactionExitPointType type = getType();
        if (type != null) {
            return new TransactionExitPointCall(EnumHelper.getName(type, type));
        } else {
            return new TransactionExitPointCall(customExitPointId);
        }
    }

    /**
     * Returns true at the first pair whose name and value both equal the arguments exactly. Pairs
     * with a null name or value are skipped, and a null or empty properties array gives false.
     */
    public boolean containsProperty(String propertyName, String propertyValue) {

        if (properties != null && properties.length > 0) {
            for (NameValuePair nv : properties) {
                if (nv.getName() != null && nv.getValue() != null) {
                    if (nv.getName().equals(propertyName) && nv.getValue().equals(propertyValue)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    @Override
    public String toString() {
        // Builds a new TransactionExitPointCall through getExitPointCall each time, so the type
        // text follows the same name, type, custom id priority.
        return "type:" + getExitPointCall() +
                " time:" + timeTakenInMillis +
                " count:" + count +
                " errorCount:" + errorCount +
                " toComponent:" + toComponentId +
                " seq:" + snapshotSequenceCounter;
    }

    public String getExitPointName() {
        return exitPointName;
    }

    public void setExitPointName(String exitPointName) {
        this.exitPointName = exitPointName;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Adds a known row count in one step, whereas incrementResultSetRowCount adds one row per
     * call; both feed resultSetRows.
     */
    public void addResultSetRowsCount(int rows) {
        this.resultSetRows += rows;
    }

    public void incrementResultSetRowCount() {
        this.resultSetRows++;
    }

    /**
     * Adds to iterationTime, which nothing in this class resets, so the total grows for the
     * lifetime of the instance and is carried over by the copy constructor.
     */
    public void addResultSetIterationTime(long timeToIterate) {
        this.iterationTime += timeToIterate;
    }

    public void setBase(long base) {
        this.base = base;
    }

    public long getBase() {
        return this.base;
    }

    public int getResultSetRows() {
        return resultSetRows;
    }

    public long getIterationTime() {
        return iterationTime;
    }

    public short[] getHotspotIndices() {
        return hotspotIndices;
    }

    public int[] getHotspotIndicesTimeTaken() {
        return hotspotIndicesTimeTaken;
    }

    public void setHotspotIndicesTimeTaken(int[] hotspotIndicesTimeTaken) {
        this.hotspotIndicesTimeTaken = hotspotIndicesTimeTaken;
    }


    public String[] getHotspotIndicesErrorDetails() {
        return hotspotIndicesErrorDetails;
    }

    public void setHotspotIndicesErrorDetails(String[] hotspotIndicesErrorDetails) {
        this.hotspotIndicesErrorDetails = hotspotIndicesErrorDetails;
    }

    /**
     * Replaces only the index array; nextHotspotIndex and the two parallel arrays are untouched,
     * so callers must keep all three arrays the same length for addHotspotIndex to stay in bounds.
     */
    public void setHotspotIndices(short[] indices) {
        this.hotspotIndices = indices;
    }

    public short getNextHotspotIndex() {
        return nextHotspotIndex;
    }

    public void setNextHotspotIndex(short nextHotspotIndex) {
        this.nextHotspotIndex = nextHotspotIndex;
    }

    public int getAddBatchCountForPS() {
        return addBatchCountForPS;
    }

    public void setAddBatchCountForPS(int addBatchCountForPS) {
        this.addBatchCountForPS = addBatchCountForPS;
    }

    /**
     * Appends one hotspot across the three parallel arrays at nextHotspotIndex, which is also the
     * number of filled slots. Growth happens only when that counter equals the array length, so
     * the arrays must have equal length and the counter must not pass it. The counter is a short,
     * bounding the index at 32767.
     */
    public void addHotspotIndex(short ptr, int timeTakenInMillis, String errorDetails) {
        // First use allocates five slots per array, with -1 marking unused index and time entries
        // and null marking unused error entries.
        if (hotspotIndices == null) {
            hotspotIndices = new short[]{-1, -1, -1, -1, -1};
            hotspotIndicesTimeTaken = new int[]{-1, -1, -1, -1, -1};
            hotspotIndicesErrorDetails = new String[]{null, null, null, null, null};
        } else if (nextHotspotIndex == hotspotIndices.length) {
            short newindices[] = new short[nextHotspotIndex + 5];
            System.arraycopy(hotspotIndices, 0, newindices, 0, nextHotspotIndex);
            ArrayUtilsHelper.arrayFillShort(newindices, nextHotspotIndex + 1, newindices.length, (short) -1);
            hotspotIndices = newindices;

            int newtimes[] = new int[nextHotspotIndex + 5];
            System.arraycopy(hotspotIndicesTimeTaken, 0, newtimes, 0, nextHotspotIndex);
            ArrayUtilsHelper.arrayFillInt(newtimes, nextHotspotIndex + 1, newtimes.length, -1);
            hotspotIndicesTimeTaken = newtimes;

            String newerrors[] = new String[nextHotspotIndex + 5];
            System.arraycopy(hotspotIndicesErrorDetails, 0, newerrors, 0, nextHotspotIndex);
            ArrayUtilsHelper.arrayFillString(newerrors, nextHotspotIndex + 1, newerrors.length, null);
            hotspotIndicesErrorDetails = newerrors;

        }
        // Writes slot nextHotspotIndex in all three arrays before incrementing, keeping the arrays
        // in step.
        hotspotIndices[nextHotspotIndex] = ptr;
        hotspotIndicesTimeTaken[nextHotspotIndex] = timeTakenInMillis;
        hotspotIndicesErrorDetails[nextHotspotIndex] = errorDetails;
        nextHotspotIndex++;
    }

    public boolean isPrepStmtValuesSubstituted() {
        return prepStmtValuesSubstituted;
    }

    public void setPrepStmtValuesSubstituted(boolean prepStmtValuesSubstituted) {
        this.prepStmtValuesSubstituted = prepStmtValuesSubstituted;
    }

    /**
     * Returns true for every instance of this class.
     */
    public boolean isWirePropagated() {
        return true;
    }
}
